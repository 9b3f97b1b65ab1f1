/*
 * Shows the image and video entries grouped under one clubbed chat message as a vertical list, and
 * lets the user open, download, select, star, forward and delete them. setInitValues has to run
 * before the view is built: it stores the clubbed message and resolves its contact, and
 * onCreateView then passes the message's clubbedChats to the inner adapter, which keeps a filtered
 * copy. Taps and long presses toggle entries in the two selection lists, and the adapter's
 * highlighting, the options menu and the title all read those lists. Deleting goes through an
 * optional starred-message confirmation and then a recall dialog, each of which calls the
 * messaging engine once per message. Static members expose the most recently attached instance, so
 * transfer progress updates and isActive checks can reach it.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GifImageView;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.DialogInfo;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

//
// Fragment listing the images and videos of a clubbed chat message
//
public class ClubbedImagesFragment extends SuperFragment {

    private static final String TAG = "ClubbedImagesFragment";
    /**
     * Created once in onCreateView and reused when the view is recreated. Touch positions index
     * into its own _clubbedChats list, which can be shorter than mClubbedChat.clubbedChats.
     */
    private ClubbedImagesAdapter mAdapter;
    private RecyclerView mRvClubbedImages;
    /**
     * Stays null when the clubbed message has no entries, and then saving and restoring the scroll
     * state both do nothing.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * Set from the main activity in setInitValues. The adapter reads it for the progress holder
     * size, so binding a row whose transfer is running needs setInitValues to have run first.
     */
    private Context mContext;

    /**
     * Contact or group that owns the clubbed message. When it is null, onStart leaves the screen
     * and generateGalleryImage returns without opening anything.
     */
    private AppCommon.MyContact mContact;

    private AppCommon.ChatMsg mClubbedChat;

    /**
     * Set by a long press. It is cleared by back, update and the starred-focus timer, but not by
     * clearSelection. While it is set, a tap toggles a row instead of opening its media.
     */
    private boolean mSelectionMode = false;
    /**
     * The tap handlers add or remove from both lists together. The adapter's setSelection changes
     * only the id list. Ids drive row highlighting and menu visibility, while the message objects
     * drive the title count and the forward, star and delete actions.
     */
    private final List<String> mSelectedChatIds = new ArrayList<>();
    private final List<AppCommon.ChatMsg> mSelectedChats =  new ArrayList<>();
    /**
     * Index in clubbedChats of the starred message found in onStart, or -1 when no entry matched.
     */
    private int mStarredFocusPos = -1;

    /**
     * This type tags toasts, the saved list state and the current-fragment check.
     */
    public ClubbedImagesFragment() {
        mFragmentType = AppCommon.FragmentType.ClubbedImages;
    }

    /**
     * Accepts only a ChatMsg; null or any other type leaves every field unchanged. A group message
     * looks up its contact by the group phone number from getSpGroupPhoneNo, and any other message
     * uses its own phoneNumber.
     */
    public void setInitValues(Object initValue) {

        if(initValue == null){
            return;
        }

        if(initValue instanceof  AppCommon.ChatMsg)
        {
            // Get clubbed chat data
            mClubbedChat = (AppCommon.ChatMsg)initValue;

            // Get contact data
            String phoneNumber = mClubbedChat.isGroup ? AppDataManager.getSpGroupPhoneNo(mClubbedChat.gid) : mClubbedChat.phoneNumber;

            mContact = AppDataManager.getInstance().getMyContact(phoneNumber);

            mContext = MainActivity.getThis();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The static instance is registered before the superclass attaches, so static callers such
        // as updateProgressBar and isActive reach the newest fragment.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.clubbed_images_fragment, container, false);

        RelativeLayout rlRoot = (RelativeLayout)rootView.findViewById(R.id.cifRlRoot);
        mRvClubbedImages = (RecyclerView)rootView.findViewById(R.id.cifRvClubbedImages);

        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());

        // With no clubbed message, or an empty one, no adapter or layout manager is set and the
        // list stays blank. The touch listener below is still added.
        if(mClubbedChat != null) {

            // Display clubbed chat pictures and video
            if(mClubbedChat.clubbedChats.size() > 0) {

                // Reusing the adapter keeps one instance across view recreation. setData also
                // clears both selection lists.
                if(mAdapter == null) {
                    mAdapter = new ClubbedImagesAdapter();
                }

                // setData copies only entries that are not deleted or recalled, have transfer
                // data, and have a thumbnail or file on disk, so the adapter may show fewer rows
                // than clubbedChats holds.
                mAdapter.setData(mClubbedChat.clubbedChats);

                mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL ,false);

                mRvClubbedImages.setLayoutManager(mLayoutManager);
                mRvClubbedImages.setAdapter(mAdapter);
            }
        }

        // Both handlers look the message up by adapter position in mAdapter._clubbedChats, not in
        // mClubbedChat.clubbedChats, so rows and data stay aligned after filtering.
        mRvClubbedImages.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvClubbedImages, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, final int position) {
                final AppCommon.ChatMsg chatMsg = mAdapter._clubbedChats.get(position);

                // In selection mode a tap toggles the row in both lists. A message still in
                // Sending state cannot be selected, and the tap is ignored.
                if (mSelectionMode) {

                    if (chatMsg.status == AppCommon.ChatStatus.Sending) {
                        return;
                    }

                    if (mSelectedChatIds.contains(chatMsg.id)) {
                        mSelectedChatIds.remove(chatMsg.id);
                        mSelectedChats.remove(chatMsg);
                    } else {
                        mSelectedChatIds.add(chatMsg.id);
                        mSelectedChats.add(chatMsg);
                    }

                    // All rows are rebound. The menu is then rebuilt so delete, star and forward
                    // appear or disappear with the selection, and the title switches between the
                    // count and the sender.
                    mAdapter.notifyDataSetChanged();

                    // Toggle menu item show or hide
                    MainActivity.getThis().invalidateOptionsMenu();

                    // Set the title
                    setTitle();

                } else {
                    // Tapping a row whose transfer is running cancels that transfer by message id
                    // instead of opening it.
                    if (chatMsg.ft.isTransferActive) {
                        Moca.instance().cancelFile(chatMsg.id);
                        return;
                    }

                    // check selected file has valid path
                    if (FileUtils.isValidFile(chatMsg.ft.path)) {
                        // Images open in a gallery built from the whole conversation history. Any
                        // other type here is treated as a video and opened on its own.
                        if (chatMsg.type == AppCommon.ChatType.FtImage) {

                            generateGalleryImage(chatMsg);

                        } else {

                            //
                            // Video is clicked
                            //
                            if (GsmPhoneStateListener.isActive(false)) {
                                // A cellular call in progress blocks video playback. The toast is
                                // tagged with this fragment type's ordinal.
                                ToastMgr.add(Lang.getText("W137", "Gsm call is Active"), mFragmentType.ordinal());
                                return;
                            }

                            // An in-app audio or video call also blocks playback.
                            if (AppDataManager.getInstance().isThereActiveAVCall()) {
                                ToastMgr.add(Lang.getText("", "Call is active"), mFragmentType.ordinal());
                                return;
                            }

                            // Only after both call checks pass is a single-video viewer built. Its
                            // phone number uses the group phone number for group messages, the
                            // same choice setInitValues makes for the contact.
                            AppCommon.MediaViewer mediaViewer = new AppCommon.MediaViewer();
                            mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Video;
                            mediaViewer.path = chatMsg.ft.path;
                            mediaViewer.phoneNumber = chatMsg.isGroup ? AppDataManager.getSpGroupPhoneNo(chatMsg.gid) : chatMsg.phoneNumber;
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.MediaViewer, mediaViewer);
                        }
                    } else {
                        // File not available locally, download it
                        MocaBridge.downloadFileByChat(chatMsg);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                // A long press always turns on selection mode, even when the pressed message is
                // still sending and so is not toggled. In that case the menu actions stay hidden
                // because nothing is selected.
                mSelectionMode = true;
                final AppCommon.ChatMsg chatMsg = mAdapter._clubbedChats.get(position);

                // Check chat is in sending or not
                if (chatMsg.status == AppCommon.ChatStatus.Sending) {
                    // Can't long press on ongoing transaction
                    return;
                }

                // This is the same toggle as a tap in selection mode, so a second long press on a
                // selected row deselects it.
                if (mSelectedChatIds.contains(chatMsg.id)) {
                    mSelectedChatIds.remove(chatMsg.id);
                    mSelectedChats.remove(chatMsg);
                } else {
                    mSelectedChatIds.add(chatMsg.id);
                    mSelectedChats.add(chatMsg);
                }

                mAdapter.notifyDataSetChanged();

                // Toggle menu item show or hide
                MainActivity.getThis().invalidateOptionsMenu();

                // Set the title
                setTitle();
            }
        })
        );

        return rootView;
    }

    /*Function to generate image for gallery viewer*/
    private void generateGalleryImage(AppCommon.ChatMsg chatMsg){
        // Builds the play list from every image in the conversation, not only the clubbed ones, so
        // the viewer can move past this group. It returns without switching screens when the
        // contact is unknown, the history is missing or empty, or no image in it has a file on
        // disk.
        if(mContact == null) {
            return;
        }

        // The session lookup gets either the peer number or the group id, never both. For a group
        // message the number is null, and for a direct message the group id is null.
        String phoneNumber = chatMsg.isGroup ? null : chatMsg.phoneNumber;
        String groupId = chatMsg.isGroup ? chatMsg.gid : null;
        String sessionId = AppDataManager.getInstance().getSessionId(phoneNumber, groupId);
        AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
        if (chatHistory == null || chatHistory.messages.size() == 0) {
            return;
        }
        AppCommon.MediaViewer mediaViewer = new AppCommon.MediaViewer();
        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Image;
        // Messages that are not images, or whose file is absent, are skipped, so playList
        // positions count only usable images.
        for (AppCommon.ChatMsg message : chatHistory.messages) {
            if (message.type != AppCommon.ChatType.FtImage || !FileUtils.isValidFile(message.ft.path)) {
                continue;
            }
            if(mediaViewer.playList == null) {
                mediaViewer.playList = new ArrayList<>();
            }

            AppCommon.GalleryImage galleryImage = new AppCommon.GalleryImage();
            galleryImage.id = message.id;
            galleryImage.fileType = AppCommon.GalleryFileType.Image;
            galleryImage.path = message.ft.path;
            galleryImage.thumbnailPath = message.ft.thumbnailPath;
            galleryImage.senderName = message.displayName;
            galleryImage.fileDate = message.msgAt;
            galleryImage.isStarred = message.isStarred;

            // Highlight this image
            if (galleryImage.path.equals(chatMsg.ft.path)) {
                // The index is the list size before this add. For example, if two usable images
                // come before the tapped one, currentImagePos becomes 2. If several entries share
                // the tapped path the last one wins, and if none matches this code never sets
                // currentImagePos.
                mediaViewer.currentImagePos = mediaViewer.playList.size();
            }
            mediaViewer.playList.add(galleryImage);
        }

        if(mediaViewer.playList == null || mediaViewer.playList.size() == 0){
            return;
        }

        MainActivity.getThis().switchFragment(AppCommon.FragmentType.MediaViewer, mediaViewer);
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no contact the screen backs out, and only when this fragment is the one on top, so
        // that another screen is not popped.
        if (mContact == null) {
            if (MainActivity.isCurrentFragment(mFragmentType)) {
                MainActivity.getThis().onBackPressed();
            }
            return;
        }

        // Set the title
        setTitle();

        // Without a starred message to focus, restore the saved list position
        if (TextUtils.isEmpty(mContact.starredImId)) {
            onRestoreSavedRecyclerView();
            return;
        }

        // Find the position of the starred message
        for (int i = 0; i < mClubbedChat.clubbedChats.size(); i++) {
            // Entries are matched by id against starredImId. The first match wins and the loop
            // stops.
            if (mClubbedChat.clubbedChats.get(i).id.equals(mContact.starredImId)) {
                mStarredFocusPos = i;
                break;
            }
        }

        // Scroll to the starred message and highlight it briefly
        if (mStarredFocusPos != -1) {
            // The starred row is scrolled into view and marked selected with focus on. The adapter
            // draws focused selections with the highlight background but without the check mark.
            mRvClubbedImages.scrollToPosition(mStarredFocusPos);
            mAdapter.setSelection(mContact.starredImId, true, true);
            mStarredFocusPos = 0;

            // After one second the mark is removed and starredImId is emptied, so later starts
            // restore the saved position instead; selection mode is also turned off. The runnable
            // runs on the main activity's handler and reads mAdapter and mContact only when it
            // fires.
            MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setSelection(mContact.starredImId, false, false);
                    mContact.starredImId = "";
                    mSelectionMode = false;
                }
            }, 1000);
        }
    }

    /**
     * With a selection, the title is the count: two selected messages give "2 selected" and no
     * subtitle. Otherwise the title names the sender of the first clubbed entry, or the localized
     * self label, and the subtitle counts images and videos and adds that entry's date.
     */
    private void setTitle() {

        if (mSelectedChats.size() != 0) {

            String title = mSelectedChats.size() + " selected";

            // Set the title in main activity
            MainActivity.getThis().setActionBarTitle(false, title, null);

        }
        else {
            // This reads entry 0 of clubbedChats, so the list must be non-empty. update leaves the
            // screen before reaching setTitle when the last entry is deleted.
            String title = MainActivity.isSelf(mClubbedChat.clubbedChats.get(0).phoneNumber) ? Lang.getText("V394",
                    "You") : MocaBridge.getContactDisplayName(mClubbedChat.clubbedChats.get(0).phoneNumber);

            StringBuilder subTitle = new StringBuilder();

            int totalCountOfImages = 0;
            int totalCountOfVideo = 0;

            // Get the total count of images and video
            for(AppCommon.ChatMsg msg: mClubbedChat.clubbedChats){
                if(msg.type == AppCommon.ChatType.FtImage){
                    totalCountOfImages++;
                }
                if(msg.type == AppCommon.ChatType.FtVideo){
                    totalCountOfVideo++;
                }
            }

            // Construct "3 Images, 4 Videos - <date>"

            // construct images count
            if (totalCountOfImages > 0){
                // For 3 images and 1 video this builds "3 Images, 1 Video". The comma is added
                // only when a video count follows. With neither count, the subtitle is just the
                // separator and the date.
                subTitle.append(totalCountOfImages);
                if(totalCountOfImages > 1) {
                    subTitle.append(" Images");
                } else {
                    subTitle.append(" Image");
                }
                subTitle.append((totalCountOfVideo > 0) ? ", " : "");
            }

            // Construct videos count
            if (totalCountOfVideo > 0){
                subTitle.append(totalCountOfVideo);
                if(totalCountOfVideo > 1) {
                    subTitle.append(" Videos");
                } else {
                    subTitle.append(" Video");
                }
            }

            // Append with - symbol
            subTitle.append(" - ");

            // The date comes from the first entry's msgAt, formatted as day, full month name and
            // four-digit year.
            subTitle.append(AppUtils.formatTime("dd MMMM yyyy", mClubbedChat.clubbedChats.get(0).msgAt));

            // Set the title in main activity
            MainActivity.getThis().setActionBarTitle(false, title, subTitle.toString());
        }
    }

    @Override
    public void onPause() {
        // Both dialogs are dismissed and their references dropped before pausing. The scroll
        // position is stored in AppDataManager under this fragment type, and onStart or update
        // restores it.
        dismissGeneralDialog();
        dismissRecallAlertDialog();
        saveRecyclerViewState();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Delete, star and forward show only in selection mode with at least one selected id. A
        // long press on a sending message turns on selection mode but leaves them hidden.
        boolean visible = (!mSelectionMode || mSelectedChatIds.size() <= 0) ? false : true;

        Drawable delete = BitmapUtils.getColorFilter(R.drawable.ic_delete, -1, MainActivity.getColorAppIcon(true));
        menu.findItem(R.id.action_clubbed_delete).setTitle(Lang.getText("D203", "Delete"));
        menu.findItem(R.id.action_clubbed_delete).setIcon(delete).setVisible(visible);

        Drawable star = BitmapUtils.getColorFilter(R.drawable.favourite, -1, MainActivity.getColorAppIcon(true));
        menu.findItem(R.id.action_clubbed_star).setTitle(Lang.getText("D162", "Star"));
        menu.findItem(R.id.action_clubbed_star).setIcon(star).setVisible(visible);

        Drawable forward = BitmapUtils.getColorFilter(R.drawable.icon_chat_forward, -1, MainActivity.getColorAppIcon(true));
        menu.findItem(R.id.action_clubbed_forward).setTitle(Lang.getText("D161", "Forward"));
        menu.findItem(R.id.action_clubbed_forward).setIcon(forward).setVisible(visible);

        if(mContact.isGroup) {
            MocaBridge.amIInGroup(mContact.gid);
        }

        Drawable reply = BitmapUtils.getColorFilter(R.drawable.ic_reply, -1, MainActivity.getColorAppIcon(true));
        // Reply is kept hidden whatever the selection is.
        menu.findItem(R.id.action_clubbed_reply).setIcon(reply).setTitle(Lang.getText("","Reply")).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Forward passes mSelectedChats to the contact picker screen without clearing the
            // selection here.
            case R.id.action_clubbed_forward:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, mSelectedChats);
                break;

            case R.id.action_clubbed_delete:
                // If any selected message is starred, the user first confirms deleting starred
                // messages. Otherwise the recall dialog opens directly on mSelectedChats.
                if(hasStarMsg()) {
                    showDialogConfirmDelete();
                }
                else {
                    showDialogRecallDelete(mSelectedChats);
                }
                break;

            case R.id.action_clubbed_star:
                // Each selected message has its star flipped, with one call per message: starred
                // ones are unstarred and the rest are starred. nI counts the calls that did not
                // return OK.
                int nI = 0;
                for (AppCommon.ChatMsg message : mSelectedChats) {
                    MOCA_STATUS_CODE mocaStatusCode = (message.isStarred) ? Moca.instance().removeStarMessage(message.id)
                            : Moca.instance().setStarMessage(message.id);
                    if (mocaStatusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        nI++;
                    }
                }

                // Only a failure shows a toast and clears the selection. On full success, both the
                // selection and selection mode stay as they are.
                if (nI != 0) {
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                    clearSelection();
                }
                break;

            case R.id.action_clubbed_reply:
                // Reply stores the first selected id in the contact's extras after the replyftid::
                // prefix, then opens the chat view with that contact. An empty id list would throw
                // here.
                mContact.extras = "replyftid::" + mSelectedChatIds.get(0);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, mContact);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Empties both selection lists and refreshes rows, menu and title. mSelectionMode is left
     * unchanged, so callers that end selection mode reset it themselves.
     */
    private void clearSelection() {
        mSelectedChatIds.clear();
        mSelectedChats.clear();
        mAdapter.notifyDataSetChanged();
        MainActivity.getThis().invalidateOptionsMenu();
        setTitle();
    }

    /**
     * True when any selected message is starred. An empty id list returns false without scanning
     * the messages.
     */
    private boolean hasStarMsg() {
        if(mSelectedChatIds.size() != 0) {
            for (int i = 0; i < mSelectedChats.size(); i++) {
                if (mSelectedChats.get(i).isStarred) {
                    return true;
                }
            }
        }
        return false;
    }

    /* Begin Dialog Support */

    private final int DIALOG_ID_DELETE_CHATS_CONFIRM = 1009;
    /**
     * mDialog holds the star-confirmation dialog so onPause can dismiss it. mDialogInfo keeps its
     * id, texts and button labels for the click handlers to read.
     */
    private Dialog mDialog = null;
    private DialogInfo mDialogInfo = null;
    /**
     * A copy of the selection taken when the confirmation opens, so the confirmed delete or recall
     * works on the messages that were selected at that moment.
     */
    private final ArrayList<AppCommon.ChatMsg> mSelectedItems = new ArrayList<>();

    private void showDialogConfirmDelete() {
        mDialogInfo = new DialogInfo(DIALOG_ID_DELETE_CHATS_CONFIRM, null, Lang.getText("W72", "Are you sure want to delete star message also?"));
        mDialogInfo.setButton(Lang.getText("D19", "Yes"), "Cancel");

        mSelectedItems.clear();
        mSelectedItems.addAll(mSelectedChats);

        showGeneralDialog();
    }

    private void showGeneralDialog() {
        // The dialog style follows the app's dark or light theme.
        int style = CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

        // Built on getActivity(), so the fragment must be attached when this runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), style);

        // The title, the message and each button are added only when non-empty, so a DialogInfo
        // without a negative label gives a dialog with a single button.
        if (!TextUtils.isEmpty(mDialogInfo.title)) {
            builder.setTitle(mDialogInfo.title);
        }

        if (!TextUtils.isEmpty(mDialogInfo.message)) {
            builder.setMessage(mDialogInfo.message);
        }

        if (!TextUtils.isEmpty(mDialogInfo.btnPositive)) {
            builder.setPositiveButton(mDialogInfo.btnPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dismissGeneralDialog();

                    // Group chats delete the copy at once, without a recall choice, and then empty
                    // it. Direct chats pass the copy to the recall dialog, whose Cancel empties
                    // it.
                    if(mDialogInfo.id == DIALOG_ID_DELETE_CHATS_CONFIRM) {

                        // For group singular, we expect the star to be deleted.
                        // Plural with mixture of groups can be messy
                        if(mContact.isGroup) {
                            doDeleteConfirmed(mSelectedItems);
                            mSelectedItems.clear();
                        } else {
                            // For chat, show the recall dialog
                            showDialogRecallDelete(mSelectedItems);
                        }
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(mDialogInfo.btnNegative)) {
            builder.setNegativeButton(mDialogInfo.btnNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dismissGeneralDialog();
                    // Cancelling empties the copy but keeps the on-screen selection and selection
                    // mode.
                    if (mDialogInfo.id == DIALOG_ID_DELETE_CHATS_CONFIRM) {
                        mSelectedItems.clear();
                    }
                }
            });
        }

        mDialog = builder.create();
        // A touch outside closes the dialog without running either button handler, so
        // mSelectedItems stays filled until the next confirmation clears it.
        mDialog.setCanceledOnTouchOutside(true);

        mDialog.show();
        // The themed background is applied to the dialog's window once it is showing.
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Works when no dialog exists, and always drops the reference so a second call does nothing.
     */
    private void dismissGeneralDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    /**
     * Deletes each message by id and keeps going after a failure. A single toast reports if any
     * call did not return OK. A null or empty list does nothing, and this method does not change
     * the fragment's lists itself.
     */
    private void doDeleteConfirmed(final List<AppCommon.ChatMsg> chats) {
        if (chats == null || chats.size() == 0) {
            return;
        }

        int nI = 0;
        for (int i = 0; i < chats.size(); ++i) {
            AppCommon.ChatMsg message = chats.get(i);

            MOCA_STATUS_CODE mocaStatusCode = Moca.instance().deleteMessageByImId(message.id);
            if (mocaStatusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ++nI;
            }
        }

        if (nI != 0)
        {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }

    }

    /**
     * Held so that a second request is ignored while one is showing, and so onPause can dismiss
     * it.
     */
    private AlertDialog mRecallAlertDialog = null;
    private void showDialogRecallDelete(List<AppCommon.ChatMsg> chats) {

        if (mRecallAlertDialog != null && mRecallAlertDialog.isShowing()) {
            return;
        }

        // Delete for everyone is offered only when every message was sent by this user, has not
        // been recalled and is not queued. The first message that fails ends the check. An empty
        // list keeps the option on.
        boolean showDeleteForEveryone = true;
        for (AppCommon.ChatMsg chat : chats) {
            // can only recall messages that are sent by self
            if (!chat.isSelf || chat.isRecalled) {
                showDeleteForEveryone = false;
                break;
            }

            // messages must be sent successfully to all recipients
            // before allowing recall
            if (chat.status == AppCommon.ChatStatus.Queued) {
                showDeleteForEveryone = false;
                break;
            }
        }

        int style = CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), style);

        String message;
        // A list of one gets the singular prompt; any other size gets the plural one.
        if (chats.size() == 1) {
            message = Lang.getText("", "Delete Message?");
        } else {
            message = Lang.getText("", "Delete Messages?");
        }

        // The checkbox starts checked. Its state is copied into AppCommon.mIsRemoveMediaFromSdCard
        // when either delete button is pressed, just before the delete calls run.
        View view = MainActivity.getThis().getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialogCbCheckBox);
        checkBox.setText(Lang.getText("", "Delete media from my phone"));
        checkBox.setTextColor(MainActivity.getColorAppDisplaySubText());
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(true);

        builder.setMessage(message);
        builder.setView(view);

        // The list the buttons act on is captured here. It is either mSelectedChats itself or the
        // mSelectedItems copy from the confirmation dialog.
        final List<AppCommon.ChatMsg> selectedItems = chats;
        builder.setNegativeButton(Lang.getText("D319", "Delete for me"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Delete media from my phone - checkbox is CHECKED by default
                AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                doDeleteConfirmed(selectedItems);
            }
        });

        if (showDeleteForEveryone) {
            builder.setPositiveButton(Lang.getText("D320", "Delete for everyone"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Delete media from my phone - checkbox is CHECKED by default
                    AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                    doRecallDeleteConfirmed(selectedItems);
                }
            });
        }

        builder.setNeutralButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The test compares references. Cancelling on the live selection clears it with a
                // full refresh of rows, menu and title, while cancelling on the copy only empties
                // the copy.
                if (selectedItems == mSelectedChats) {
                    clearSelection();
                } else {
                    selectedItems.clear();
                }
            }
        });

        // A cancelable dialog can be closed with back or by touching outside. That runs no button
        // handler and leaves the selection as it is.
        mRecallAlertDialog = builder.create();
        mRecallAlertDialog.setCancelable(true);

        mRecallAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        mRecallAlertDialog.show();
        CustomTheme.getInstance().setDialogBackground(mRecallAlertDialog.getWindow());
    }

    /**
     * Works when nothing is showing, and always drops the reference so showDialogRecallDelete can
     * open a new dialog later.
     */
    private void dismissRecallAlertDialog() {
        if (mRecallAlertDialog != null) {
            if (mRecallAlertDialog.isShowing()) {
                mRecallAlertDialog.dismiss();
            }
            mRecallAlertDialog = null;
        }
    }

    // If selected message are from self, then use recall API else use delete API for others
    private void doRecallDeleteConfirmed(final List<AppCommon.ChatMsg> chats) {
        // A null or empty list does nothing. Every message is processed even after an earlier call
        // fails, and one toast reports any result that was not OK. Recall gets the message's own
        // gid and phoneNumber as stored.
        if (chats == null || chats.size() == 0) {
            return;
        }

        int nI = 0;
        for (int i = 0; i < chats.size(); ++i) {
            AppCommon.ChatMsg message = chats.get(i);

            MOCA_STATUS_CODE mocaStatusCode = (message.isSelf) ? Moca.instance().recallIM(message.gid, message.phoneNumber, message.id)
                    : Moca.instance().deleteMessageByImId(message.id);
            if (mocaStatusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ++nI;
            }
        }

        if (nI != 0)
        {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }
    }

    /**
     * Called from onAttach. The newest attached instance replaces any earlier one.
     */
    private static void setThis(final ClubbedImagesFragment p_this) {
        mThis = p_this;
    }

    public static ClubbedImagesFragment getThis() {
        return mThis;
    }

    /**
     * Last attached instance. Nothing in this class sets it back to null, so it can point to a
     * fragment that is no longer shown, and isActive also checks isActiveView for that reason.
     */
    private static ClubbedImagesFragment mThis = null;

    /**
     * True when the stored fragment is active and, if ids are given, at least one of them matches
     * a clubbed entry; a null or empty list counts as a match. For example, ids [a, b] with only b
     * clubbed returns true.
     */
    public static boolean isActive(List<String> imChatIds) {
        if (mThis == null || !mThis.isActiveView()) {
            return false;
        }

        if (imChatIds == null || imChatIds.size() == 0) {
            return true;
        }

        for (String imChatId : imChatIds) {
            for (AppCommon.ChatMsg message : getThis().mClubbedChat.clubbedChats) {
                if (message.id.equals(imChatId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Back first leaves selection mode and consumes the event. It returns false when no selection
     * is active, so the caller handles navigation.
     */
    public boolean onBackPressed() {
        if (mSelectionMode) {
            clearSelection();
            mSelectionMode = false;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the list after a change, keeping the scroll position saved on entry. For type
     * delete it removes the listed ids from the clubbed message and backs out when none remain. In
     * every other case it clears the selection and rebinds.
     */
    public void update(String type, List<String> data) {
        saveRecyclerViewState();

        // Clear the data
        if (type.equals("delete") && data.size() > 0) {
            // Both loops run backwards, so removing an element does not shift any index still to
            // be visited. Each matched id is also removed from the caller's data list.
            for (int i = data.size() - 1; i >= 0; i--) {
                for (int j = mClubbedChat.clubbedChats.size() - 1; j >= 0; j--) {
                    AppCommon.ChatMsg msg = mClubbedChat.clubbedChats.get(j);
                    if (msg.id.equals(data.get(i))) {
                        mClubbedChat.clubbedChats.remove(msg);
                        data.remove(data.get(i));
                        break;
                    }
                }
            }

            if (mClubbedChat.clubbedChats.size() == 0) {
                mSelectionMode = false;
                // With no entries left the screen closes without rebinding, so setTitle never
                // reads an empty list.
                MainActivity.getThis().onBackPressed();
                return;
            }
        }

        // Set adapter view
        clearSelection();
        mAdapter.setData(mClubbedChat.clubbedChats);
        // Setting the adapter again makes the list rebind from scratch. The scroll position saved
        // at the start of update is restored afterwards.
        mRvClubbedImages.setAdapter(mAdapter);

        onRestoreSavedRecyclerView();
        mSelectionMode = false;
    }

    /**
     * The state is keyed only by fragment type, so the next time this screen starts it gets the
     * same position back.
     */
    private void saveRecyclerViewState() {
        if (mLayoutManager != null) {
            Parcelable mViewState = mLayoutManager.onSaveInstanceState();
            AppDataManager.getInstance().saveListViewState(mFragmentType, mViewState);
        }
    }

    private void onRestoreSavedRecyclerView() {
        Parcelable mViewState = AppDataManager.getInstance().getListViewState(mFragmentType);
        boolean initState = (mViewState != null);
        boolean hasModel = (mLayoutManager != null);
        // Restores only when both a saved state and a layout manager exist. With two plain
        // booleans the non-short-circuit & gives the same result as &&.
        if (initState & hasModel) {
            mLayoutManager.onRestoreInstanceState(mViewState);
        }
    }

    /**
     * Holds the filtered subset of clubbed entries and binds each one as a preview with selection,
     * transfer, star and status indicators. Selection state comes from the fragment's
     * mSelectedChatIds.
     */
    private class ClubbedImagesAdapter extends RecyclerView.Adapter<ClubbedImagesAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivImage;
            private final ImageView ivSelection;
            private final GifImageView gifImageView;
            private final RelativeLayout rlRoot;
            private final RelativeLayout rlProgressHolder;
            private final TextView tvChatTime;
            private final TextView tvFileInfo;
            private final ImageView ivStar;
            private final ImageView ivStatus;
            private final ImageView ivPlayVideo;
            private final ProgressBar pbDownloadProgress;
            private final TextView tvProgressbarText;

            MyViewHolder(final View view) {
                super(view);

                ivImage = (ImageView)view.findViewById(R.id.ciliIvImage);
                ivSelection = (ImageView)view.findViewById(R.id.ciliIvSelection);
                gifImageView = (GifImageView)view.findViewById(R.id.ciliGifImageView);
                rlRoot = (RelativeLayout)view.findViewById(R.id.ciliRlRoot);
                rlProgressHolder = (RelativeLayout)view.findViewById(R.id.ciliRlProgressHolder);
                tvChatTime = (TextView)view.findViewById(R.id.ciliTvChatTime);
                tvFileInfo = (TextView)view.findViewById(R.id.ciliTvFileInfo);
                ivStar = (ImageView)view.findViewById(R.id.ciliIvMsgStar);
                ivStar.setColorFilter(Color.WHITE);
                ivStatus = (ImageView)view.findViewById(R.id.ciliIvMsgStatus);
                ivPlayVideo = (ImageView)view.findViewById(R.id.ciliIvPlayVideo);
                pbDownloadProgress = (ProgressBar)view.findViewById(R.id.ciliPbDownloadProgress);
                tvProgressbarText = (TextView)view.findViewById(R.id.ciliTvProgressbarText);
            }
        }

        private final List<AppCommon.ChatMsg> _clubbedChats;
        /**
         * When true, selected rows show the highlight background but hide the check mark. Each
         * setSelection call overwrites it.
         */
        private boolean mIsFocus = false;

        public ClubbedImagesAdapter() {
            this._clubbedChats = new ArrayList<>();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.clubbed_images_list_item, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            final AppCommon.ChatMsg chatMsg = _clubbedChats.get(position);

            // The preview uses the thumbnail when it exists, and the full file otherwise.
            MyStatusManager.setImageStatus(chatMsg.id, getValidFileOrThumbPath(chatMsg), holder.ivImage, holder.gifImageView);

            if (mSelectedChatIds.contains(chatMsg.id)) {
                if (mIsFocus) {
                    holder.ivSelection.setVisibility(View.GONE);
                } else {
                    holder.ivSelection.setVisibility(View.VISIBLE);
                    holder.ivSelection.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
                }
                holder.rlRoot.setBackgroundColor(CustomTheme.getInstance().getRowSelection());
            } else {
                holder.ivSelection.setVisibility(View.INVISIBLE);
                holder.rlRoot.setBackgroundColor(Color.TRANSPARENT);
            }

            // File transfer progress shows for both send and receive
            if (chatMsg.ft.isTransferActive) {
                holder.ivPlayVideo.setVisibility(View.GONE);
                // The progress holder is resized to the chat view's progress size and centred
                // every time this branch binds.
                holder.rlProgressHolder.setLayoutParams(new RelativeLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.chat_view_progress_bar_size), (int) mContext.getResources().getDimension(R.dimen.chat_view_progress_bar_size)));
                ((RelativeLayout.LayoutParams) holder.rlProgressHolder.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.rlProgressHolder.setVisibility(View.VISIBLE);
                holder.pbDownloadProgress.setVisibility(View.VISIBLE);
                // The maximum and the current value come from the transfer's total and transferred
                // counts. updateProgressBar refreshes transferred and the percentage text, then
                // rebinds the row.
                holder.pbDownloadProgress.setMax((int) chatMsg.ft.total);
                holder.pbDownloadProgress.setProgress((int) chatMsg.ft.transferred);
                holder.tvProgressbarText.setText(chatMsg.ft.uiProgressPercentage);
                holder.tvProgressbarText.setVisibility(View.VISIBLE);
                holder.tvProgressbarText.setText(chatMsg.ft.uiTotal);
                holder.ivImage.setAlpha(1.00f);
            }
            // Received file not downloaded yet: show the download icon over the preview
            else if (!chatMsg.isSelf && !FileUtils.isValidFile(chatMsg.ft.path) && FileUtils.isValidFile(chatMsg.ft.thumbnailPath)) {
                holder.rlProgressHolder.setVisibility(View.GONE);
                holder.ivPlayVideo.setVisibility(View.VISIBLE);
                holder.ivPlayVideo.setImageResource(android.R.drawable.stat_sys_download);
                holder.ivImage.setAlpha(0.80f);
            } else if (!chatMsg.isSelf && !chatMsg.ft.isCompleted) {
                holder.rlProgressHolder.setVisibility(View.GONE);
                holder.ivPlayVideo.setVisibility(View.VISIBLE);
                holder.ivPlayVideo.setImageResource(android.R.drawable.stat_sys_download);
                holder.ivImage.setAlpha(0.80f);
            } else if (chatMsg.type == AppCommon.ChatType.FtVideo) {
                holder.rlProgressHolder.setVisibility(View.GONE);
                holder.ivPlayVideo.setVisibility(View.VISIBLE);
                holder.ivPlayVideo.setImageResource(android.R.drawable.ic_media_play);
                holder.ivImage.setAlpha(1.00f);
            } else {
                holder.rlProgressHolder.setVisibility(View.GONE);
                holder.ivPlayVideo.setVisibility(View.GONE);
                holder.ivImage.setAlpha(1.00f);
            }

            holder.ivStar.setVisibility(chatMsg.isStarred ? View.VISIBLE : View.GONE);
            holder.tvChatTime.setText(chatMsg.uiMsgAt);

            // Indicate that file transfer is ongoing or retry
            if (chatMsg.isSelf) {
                // For the user's own messages, the time text is replaced while sending or after a
                // failed send. A failed send also switches the overlay to an upload icon.
                switch (chatMsg.status) {
                    case Sending:
                        if (chatMsg.isDocShare() && chatMsg.ft != null && chatMsg.ft.isTransferActive) {
                            holder.tvChatTime.setText(Lang.getText("V262", "Downloading.."));
                        } else {
                            holder.tvChatTime.setText(Lang.getText("V250", "Sending.."));
                        }
                        break;

                    case SendFailed:
                        // Retry text is shown for failed sends
                        holder.tvChatTime.setText(Lang.getText("D299", "Retry"));

                        holder.ivPlayVideo.setVisibility(View.VISIBLE);
                        holder.ivPlayVideo.setImageResource(android.R.drawable.stat_sys_upload);
                        break;

                    default:
                        break;
                }
            } else {
                if (chatMsg.status == AppCommon.ChatStatus.ReceiveFailed) {
                    holder.tvChatTime.setText(Lang.getText("",""));
                }
            }

            // Set image
            if (chatMsg.status == AppCommon.ChatStatus.Delivered) {
                // Delivered tints the status icon white and Read tints it blue. Any other status
                // keeps whatever tint an earlier bind left on this recycled holder.
                holder.ivStatus.setColorFilter(Color.WHITE);
            } else if (chatMsg.status == AppCommon.ChatStatus.Read) {
                holder.ivStatus.setColorFilter(Color.BLUE);
            }

            holder.tvFileInfo.setVisibility(View.GONE);

            // Update the message status indicator
            ChatViewRecyclerViewAdapter.setImStatus(chatMsg, holder.ivStatus, holder.ivPlayVideo, holder.tvChatTime, true);
        }

        @Override
        public int getItemCount() {
            return _clubbedChats.size();
        }

        /**
         * Replaces the list and clears both selection lists. An entry is skipped when it is
         * deleted or recalled, has no transfer data, or has neither a thumbnail nor a file on
         * disk.
         */
        void setData(List<AppCommon.ChatMsg> data) {

            mSelectedChatIds.clear();
            mSelectedChats.clear();
            _clubbedChats.clear();

            for (AppCommon.ChatMsg message : data) {
                if (message.isDeleted || message.isRecalled || message.ft == null) {
                    continue;
                }

                if (FileUtils.isValidFile(getValidFileOrThumbPath(message))) {
                    _clubbedChats.add(message);
                    // Update derived fields
                    message.normalize();
                }
            }
        }

        /**
         * Only the id list changes, not mSelectedChats, so a row marked this way is highlighted
         * but is neither counted in the title nor used by the menu actions.
         */
        public void setSelection(String id, boolean checked, boolean isFocus) {
            mIsFocus = isFocus;
            if (checked) {
                if (!mSelectedChatIds.contains(id)) {
                    mSelectedChatIds.add(id);
                }
            } else {
                mSelectedChatIds.remove(id);
            }
            notifyDataSetChanged();
        }

        /**
         * Finds the message by id, stores the new transferred count and sets the percentage text;
         * a total of zero gives empty text. For example, 512 of 2048 gives 25%, and integer
         * division makes 2047 of 2048 give 99%. The total argument is used only for the
         * percentage.
         */
        private void updateProgressBar(String id, long transferred, long total) {
            boolean found = false;
            int position = -1;
            for (position = 0; position < _clubbedChats.size(); position++) {
                AppCommon.ChatMsg message = _clubbedChats.get(position);
                if (message.ft == null) {
                    continue;
                }
                if (message.id.equals(id)) {
                    found = true;
                    message.ft.transferred = transferred;
                    if (total == 0) {
                        message.ft.uiProgressPercentage = "";
                    } else {
                        message.ft.uiProgressPercentage = (transferred * 100 / total) + "%";
                    }
                    break;
                }
            }

            if (found) {
                // Only the changed row is rebound. An unknown id changes nothing.
                notifyItemChanged(position);
            }
        }
    }

    /*If thumbnail file is valid then return thumbnail, else the file path*/
    private String getValidFileOrThumbPath(AppCommon.ChatMsg chatMsg){
        // The full path is returned without checking it, so callers such as setData still have to
        // validate the result.
        String path;

        if(FileUtils.isValidFile(chatMsg.ft.thumbnailPath)){
            path =  chatMsg.ft.thumbnailPath;
        }else{
            path =  chatMsg.ft.path;
        }
        return path;
    }

    /**
     * Static entry point for transfer progress updates. It does nothing until a fragment has
     * attached and built its adapter.
     */
    public static void updateProgressBar(String id, long transferred, long total) {
        if (mThis != null && mThis.mAdapter != null) {
            mThis.mAdapter.updateProgressBar(id, transferred, total);
        }
    }

}
