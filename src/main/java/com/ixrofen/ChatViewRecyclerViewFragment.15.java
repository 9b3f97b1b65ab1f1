package com.ixrofen;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileChooser;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment
        implements View.OnClickListener,
                   TouchFlash.OnFlashListener,
                   CustomAnim.OnCustomAnimListener,
                   FilePicker.OnFilePickerListener,
                   AudioRecorderAnim.OnRecordClickListener {
    private static ChatViewRecyclerViewFragment mThis;
    private static AppCommon.MyContact mContact;
    private static List<AppCommon.MyContact> mBlastContacts;
    private ChatViewRecyclerViewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private boolean mIsSearchOn;
    private boolean mIsShareLocation;
    private AppCommon.ChatHistory mContactChatHistory;
    private String mOutputVideoFileName;
    private EmojiconEditText mEtSendText;
    private TextView mTvUnSeenMsgCount;
    private int mUnseenMsgCount;
    private RelativeLayout mRlScrollToBottomHolder;

    private ScribblePad mScribblePad;
    private String mScribblePadAction;

    private String mSearchQryStr;
    public String mPaginationSearchId;

    private String mEmojiText;
    private PicInPicFragment mPicInPicFragment;

    public void updateNewChatCount() {
        // Unseen messages are counted only while the scroll-to-bottom holder is shown. The counter
        // keeps growing past 99 but the label stops there, so 150 unseen shows "99+".
        if (mRlScrollToBottomHolder.getVisibility() == View.VISIBLE) {
            if (mTvUnSeenMsgCount.getVisibility() == View.GONE) {
                mTvUnSeenMsgCount.setVisibility(View.VISIBLE);
            }
            mUnseenMsgCount++;
            if (mUnseenMsgCount < 100) {
                mTvUnSeenMsgCount.setText("" + mUnseenMsgCount);
            } else {
                mTvUnSeenMsgCount.setText("99+");
            }
        }
    }

    private void resetCount() {
        boolean update = false;
        if (mUnseenMsgCount != 0) {
            update = true;
        }
        mUnseenMsgCount = 0;
        mTvUnSeenMsgCount.setText("" + mUnseenMsgCount);
        if (mTvUnSeenMsgCount.getVisibility() == View.VISIBLE) {
            mTvUnSeenMsgCount.setVisibility(View.GONE);
        }
        // The list is refreshed only if the count was non-zero, which avoids a redundant refresh
        // when nothing was pending.
        if (update) updateListView("resetCount", true);
    }

    private void clearSearchQuery() {
        // Any exception while clearing the query is ignored.
        try {
            if (mContact != null) mContact.searchQryStr = "";
        } catch (Exception ignored) {}
    }

    public static void setContactOffline() {
        // Only a one-to-one chat in the active view refreshes its image; group chats are left
        // alone.
        if (mThis != null && mThis.isActiveView() && (mContact != null && !mContact.isGroup))
            mThis.setImage();
    }

    public static void updateLikeDislike(final String msgId) {
        // These static hooks check mThis and the adapter first because they can be called when no
        // chat view exists.
        if (mThis != null && mThis.mAdapter != null) mThis.mAdapter.updateLikeDislike(msgId);
    }

    public static void updateProgressBar(final String msgId, final long size, final long total) {
        if (mThis != null && mThis.mAdapter != null) {
            mThis.mAdapter.updateProgressBar(msgId, size, total);
        }
    }

    private void update(boolean forceUpdate, final boolean isScrollNeeded) {
        // Without forceUpdate, the refresh is skipped when the history is missing or empty; the
        // last message is read only to test for that.
        if (!forceUpdate) {
            AppCommon.ChatMsg chatMsg = null;
            if (mContactChatHistory != null && mContactChatHistory.messages.size() != 0) {
                int size = mContactChatHistory.messages.size();
                chatMsg = mContactChatHistory.messages.get(size - 1);
            }
            if (chatMsg == null) return;
        }
        updateListView("update", false, true, isScrollNeeded);
    }

    public static AppCommon.MyContact getMyContact() {
        return mContact;
    }

    public static String getBlastContacts() {
        // Builds a comma-separated id list with groups by gid and others by phone number, e.g.
        // "A,B" for two contacts, with no trailing comma.
        StringBuilder contacts = new StringBuilder();
        if (mBlastContacts.size() > 0) {
            for (int i = 0; i < mBlastContacts.size(); i++) {
                AppCommon.MyContact contact = mBlastContacts.get(i);
                contacts.append(contact.isGroup ? contact.gid : contact.phoneNumber);
                if (i != mBlastContacts.size() - 1) contacts.append(",");
            }
        }

        return contacts.toString();
    }

    public static void onReceivedTypingStatus(
            final String from, final String to, final boolean typingStatus) {
        if (mThis == null) return;
        if (!isMatch(to, from)) return;

        // The "from" argument is read as the group id and "to" as the contact who is typing. A
        // non-empty gid means group typing, so the typer's name is looked up; otherwise the open
        // chat's own contact is named.
        final String gid = from, from_contact = to;
        if (!TextUtils.isEmpty(gid)) {
            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(from_contact);
            // The name falls back from uiDisplayName to displayName, then to the raw id when both
            // are empty.
            String displayName = from_contact;
            if (myContact != null) {
                if (!TextUtils.isEmpty(myContact.uiDisplayName)) {
                    displayName = myContact.uiDisplayName;
                } else if (!TextUtils.isEmpty(myContact.displayName)) {
                    displayName = myContact.displayName;
                }
            }
            mThis.setTypingStatus(displayName, typingStatus);
        } else {
            String displayName = from_contact;
            if (!TextUtils.isEmpty(mContact.uiDisplayName)) {
                displayName = mContact.uiDisplayName;
            } else if (!TextUtils.isEmpty(mContact.displayName)) {
                displayName = mContact.displayName;
            }
            mThis.setTypingStatus(displayName, typingStatus);
        }
    }

    public static void onDeletedAudioFT(String msg_id, String audio_path) {
        if (mThis != null && mThis.mAdapter != null) {
            mThis.mAdapter.onDeletedAudioFT(msg_id, audio_path);
        }
    }

    public void setOutputVideoFile(final String path) {
        mOutputVideoFileName = path;
    }

    public boolean isOutputVideoFile() {
        return !TextUtils.isEmpty(mOutputVideoFileName);
    }

    public void sendAttachmentViaGallery(List<Uri> uris, int request_code) {
        AppCommon.ChatType type = AppCommon.ChatType.None;

        if (uris == null || uris.size() == 0) return;
        List<AppCommon.CopyFtFile> list = new ArrayList<>();

        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);

            String filePath;
            if (uri.toString().startsWith("file://")) {
                filePath = FileChooser.getPath(MainActivity.getThis(), uri);
            } else {
                filePath = FileChooser.googlePhotosUriRW(MainActivity.getThis(), uri, null);
            }

            String msg = FileUtils.isValidFTSize(filePath);
            // A file that fails the size check is reported and skipped, and the rest of the list
            // is still processed.
            if (!TextUtils.isEmpty(msg)) {
                ToastMgr.add(msg, mFragmentType.ordinal());
                continue;
            }

            String destFileName = null;
            // set filetype here
            switch (request_code) {
                case 1099: // fall through
                case 1101:
                    type = AppCommon.ChatType.FtImage;
                    // Names are a prefix plus a millisecond timestamp (yyyyMMdd-HHmmssSSS). The
                    // file extension is appended below.
                    destFileName = FileUtils.getImageSentDir() + "IMG-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1102:
                    type = AppCommon.ChatType.FtAudio;
                    destFileName = FileUtils.getAudioSentDir() + "AUD-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1103:
                    type = AppCommon.ChatType.FtVideo;
                    destFileName = FileUtils.getVideoSentDir() + "VID-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1100:
                    type = AppCommon.ChatType.DocShare;
                    destFileName = FileUtils.getDocsSentDir() + "DS-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1104: {
                    String file = FileChooser.getPath(MainActivity.getThis(), uris.get(i));
                    if (!TextUtils.isEmpty(file)) type = AppCommon.FileTransfer.getChatType(file);
                    destFileName = FileUtils.getDocsSentDir() + "DOC-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                }
            }

            if (type != AppCommon.ChatType.None) {
                // Doc share (1100) is sent directly when the new exchange flag is off. Every other
                // case is queued for copying first.
                if (!AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX && request_code == 1100)
                    sendFt(type, filePath, i == uris.size() - 1);
                else {
                    AppCommon.CopyFtFile copyFtFile = new AppCommon.CopyFtFile();
                    String fileName = FileUtils.getFilename(filePath);
                    String fileExt = FileUtils.getFileExt(fileName);
                    if (TextUtils.isEmpty(destFileName)) destFileName = "" + System.currentTimeMillis();
                    destFileName = destFileName + "." + fileExt;
                    if (type == AppCommon.ChatType.DocShare) {
                        copyFtFile.phoneNumbers.add((mContact.isGroup ? mContact.gid : mContact.phoneNumber));
                    }
                    copyFtFile.srcPath = filePath;
                    copyFtFile.destPath = destFileName;
                    copyFtFile.type = type;
                    copyFtFile.isContactPicker = false;
                    copyFtFile.directForward = false;
                    // isLast is true only for the item at the final URI index.
                    copyFtFile.isLast = (i == uris.size() - 1);
                    list.add(copyFtFile);
                }
            }
        }

        if (list.size() != 0) FileUtils.generateCopyChatFiles(list, false);
    }

    private String getMimeType(Context context, Uri uri) {
        String mimeType = "";
        // Returns "" when the URI or its scheme is null. Content URIs ask the resolver and other
        // schemes map the extension, and either lookup can return null.
        if (uri != null && uri.getScheme() != null) {
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver cr = context.getContentResolver();
                mimeType = cr.getType(uri);
            } else {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension.toLowerCase());
            }
        }
        return mimeType;
    }

    public void onRequestPermissionResult(final int request_code) {
        // Each code resumes the action that was waiting on the permission grant.
        switch (request_code) {
            case 20091: {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Camera2Capture);
                break;
            }
            case 2001: {
                startAudioRecorder();
                break;
            }
            case 2002: {
                startVideoRecorder();
                break;
            }
            case 2003: {
                startActivityForVideoRecord(MainActivity.getThis(), 1002);
                // capture video using video recorder
                break;
            }
            case 2004: {
                filePicker("image/*", 1101);
                break;
            }
            case 2005: {
                filePicker("audio/*", 1102);
                break;
            }
            case 2006: {
                filePicker("video/*", 1103);
                break;
            }
            case 2007: {
                filePicker("*/*", 1104);
                break;
            }
            case 2008: {
                // open DOC Share page
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare))
                    filePickerForDocShare();
                else AppUtils.showSubscribeDialog();
                break;
            }
            case 2028: {
                openChatViewCamera();
                break;
            }
            case 2029:
            case 2030: {
                // 2029 and 2030 share one handler, and 2030 starts a conference.
                startCallOrConf(request_code == 2030);
                break;
            }
            case 2031: {
                showScribblePad(true);
                break;
            }
        }
    }

    public void onActivityResults(final int request_code, final String path) {
        if (FileUtils.isValidFile(path)) {
            // 1108 crops the image into crop_wallpaper.png under the temp dir, with result code
            // 1112. If starting the crop throws, the uncropped image is set as wallpaper instead.
            if (request_code == 1108) {
                try {
                    final Uri orgUri = Uri.fromFile(new File(path));
                    final Uri dstUri = Uri.fromFile(
                            new File(FileUtils.getTempDir(), "crop_wallpaper.png"));
                    BitmapUtils.performCrop(MainActivity.getThis(),
                            1112, "-1", path, dstUri);
                } catch (Exception ex) {
                    AppUtils.setWallpaper(path);
                }
            } else {
                try {
                    ExifInterface ei = new ExifInterface(path);
                    int orientation = ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // ORIENTATION_UNDEFINED is 0, so only images that carry an orientation tag are
                    // rotated, in place over the same path.
                    if (orientation != 0) {
                        BitmapUtils.resizeAndExifRotate(path, path, -1, -1);
                    }
                } catch (Exception ignored) {
                } finally {
                    // The wallpaper is set even when EXIF reading or rotation throws.
                    AppUtils.setWallpaper(path);
                }
            }
        } else {
            // An invalid path clears the wallpaper.
            AppUtils.removeWallpaper();
        }
    }

    public void onActivityResults(final int request_code, final List<Uri> result_list) {
        if (result_list == null || result_list.size() == 0) return;

        for (int i = 0; i < result_list.size(); i++) {
            Uri uri = result_list.get(i);

            String path;
            if (uri.toString().startsWith("file://")) {
                path = FileChooser.getPath(MainActivity.getThis(), uri);
            } else {
                path = FileChooser.googlePhotosUriRW(MainActivity.getThis(), uri, null);
            }

            String msg = FileUtils.isValidFTSize(path);
            if (!TextUtils.isEmpty(msg)) {
                ToastMgr.add(msg, mFragmentType.ordinal());
                continue;
            }

            // image picked for the scribble pad
            if (request_code == 1352 || request_code == 1351) {
                // The image becomes the scribble pad background only when the action is
                // "bggallery", compared ignoring case.
                mScribblePad.addImage(path,
                        mScribblePadAction.equalsIgnoreCase("bggallery"));
            }
        }
    }

    private void generateGalleryImage(AppCommon.ChatMsg chatMsg) {
        if (mContact == null) return;

        if (mContactChatHistory != null && mContactChatHistory.messages.size() != 0) {
            AppCommon.MediaViewer mediaViewer = new AppCommon.MediaViewer();
            mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Image;

            for (AppCommon.ChatMsg iter : mContactChatHistory.messages) {
                if (iter.type == AppCommon.ChatType.FtImage && iter.ft != null
                        && FileUtils.isValidFile(iter.ft.path)) {
                    // The playlist is created lazily, so it stays null when no image message has a
                    // file on disk, and the viewer then does not open.
                    if (mediaViewer.playList == null)
                        mediaViewer.playList = new ArrayList<>();

                    AppCommon.GalleryImage galleryImage = new AppCommon.GalleryImage();
                    galleryImage.id = iter.id;
                    galleryImage.fileType = AppCommon.GalleryFileType.Image;
                    galleryImage.path = iter.ft.path;
                    galleryImage.fileName = iter.ft.name;
                    galleryImage.caption = iter.caption;
                    galleryImage.thumbnailPath = iter.ft.thumbnailPath;
                    galleryImage.senderName = iter.displayName;
                    galleryImage.fileDate = iter.msgAt;
                    galleryImage.isStarred = iter.isStarred;
                    // currentImagePos is an index into the playlist, not into the message list,
                    // and the tapped image is matched by file path. For messages [text, image A,
                    // image B with its file gone, image C] with C tapped, the playlist is [A, C]
                    // and the position is 1.
                    if (galleryImage.path.equals(chatMsg.ft.path))
                        mediaViewer.currentImagePos = mediaViewer.playList.size();
                    mediaViewer.playList.add(galleryImage);
                }
            }

            if (mediaViewer.playList != null && mediaViewer.playList.size() != 0) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MediaViewer,
                        mediaViewer);
            }
        }
    }

    public void doSearch(boolean isStartSearch, String qryStr, boolean refresh) {
        mIsSearchOn = isStartSearch;
        if (isStartSearch) {
            // query changed: drop the old results and search again
            if (!TextUtils.isEmpty(mSearchQryStr) && !mSearchQryStr.equals(qryStr)) {
                mContactChatHistory.searchMsgs.clear();
                mSearchQryStr = qryStr;
                doSearch(true, qryStr, refresh);
                return;
            }
        } else {
            if (mContactChatHistory != null && mContactChatHistory.searchMsgs.size() != 0) {
                mContactChatHistory.searchMsgs.clear();
            }
        }
        mSearchQryStr = qryStr;

        if (mIsSearchOn && !TextUtils.isEmpty(qryStr)) {
            if (mContactChatHistory != null && mContactChatHistory.searchMsgs.size() > 0) {
                updateListView("doSearch1", false);
                mAdapter.doSearch(mIsSearchOn, qryStr, refresh);
            } else {
                // no results loaded yet: start a paginated search
                String type = mContact.isGroup ? "group" : "contact";
                String id = mContact.isGroup ? mContact.gid : mContact.phoneNumber;
                String session_id = "search" + System.currentTimeMillis();

                if (Moca.instance().searchPaginationData(session_id, -1, -1, type, id, mSearchQryStr)
                        == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    mPaginationSearchId = session_id;
                }
            }
        } else {
            updateListView("doSearch2", false);
            mAdapter.doSearch(mIsSearchOn, qryStr, refresh);
        }
    }

    public void updateSingleItem(AppCommon.ChatMsg chatMsg) {
        if (mThis != null && mThis.mAdapter != null) {
            mThis.mAdapter.updateSingleItem(chatMsg);
        }
    }

    @Override
    public void onStop() {
        // Leaving the view ends location sharing, stops map icon downloads and hides the keyboard.
        mIsShareLocation = false;
        FileUtils.stopMapIconDownloader();
        AppUtils.hideKeyboard(mEtSendText);
        showTypingFooter(true);
        dismissDialog(-1);
        MainActivity.getThis().setDefaultBackground();
        if (!MainActivity.isActivityPaused()) closeActionMode("onStop1");
        else {
            if (!MainActivity.isActivityPaused() && checkScreenLock(MainActivity.getThis()))
                closeActionMode("onStop2");
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The picture-in-picture position is saved before the inline player is stopped.
        super.onDestroy();
        if (mLayoutManager != null) {
            mLayoutManager = null;
        }
        mEmojiText = null;

        savePicInPic();
        stopInlinePlayer();
    }

    private void savePicInPic() {
        // while an incoming call is in progress, save the picture-in-picture player position
        AppCommon.CallObj callObj = AppDataManager.getInstance().getProgressCallObj();
        // The position is saved only while the call in progress is incoming.
        if (callObj == null || callObj.state != AppCommon.CallStatus.Incoming) return;

        if (mPicInPicFragment != null) mPicInPicFragment.saveFilePathPos();
    }

    private boolean checkScreenLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Returns true when the screen is interactive, and false when no PowerManager is
        // available.
        if (powerManager != null && powerManager.isInteractive()) {
            return true;
        }
        return false;
    }
}
