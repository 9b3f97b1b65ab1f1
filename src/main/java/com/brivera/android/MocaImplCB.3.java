package com.brivera.android;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener {
    private static final String TAG;
    private static final HashMap<String, String> mCustomPics;
    private static final List<String> mPendingAutoDeleteIms;
    private DelayTerminatedMsg mDelayTerminatedMsg;
    private final Handler mHandler;
    private final MocaImpl mMocaImpl;
    private final OnMocaListener mUiListener;

    /**
     * Runnable posted on mHandler that later delivers a terminated callback through handleCallback
     * with no extra data.
     */
    private class DelayTerminatedMsg implements Runnable {
        private final int callbackId;
        private final MocaCommon.MOCA_CALLBACK_TYPE type;
        private final String message;

        private DelayTerminatedMsg(int callbackId, MocaCommon.MOCA_CALLBACK_TYPE type, String message) {
            this.callbackId = callbackId;
            this.type = type;
            this.message = message;
        }

        @Override
        public void run() {
            handleCallback(this.callbackId, this.type, this.message, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Keys are a one-letter prefix plus an id. 'g' marks a group and anything else a contact. A
     * key must not be empty, because charAt(0) and substring(1) would throw. Empty values delete
     * the picture.
     */
    protected void addAllCustomPictures(HashMap<String, String> map) {
        List<String> updatedCustomPicList = new ArrayList<>();
        for (String key : map.keySet()) {
            String value = map.get(key);

            String userId = key.substring(1);

            if (TextUtils.isEmpty(value)) {
                if (key.charAt(0) == 'g') {
                    String groupPicFromServer = MocaFileUtil.getFileNameGroup(userId, true);
                    MocaFileUtil.deleteFile(groupPicFromServer);
                    groupPicFromServer = null;
                    mUiListener.onGroupPictureChanged(true, userId, groupPicFromServer);
                } else {
                    HashMap<String, String> attrMap = new HashMap<>();
                    attrMap.put("deletecustompicture", "true");

                    HashMap<String, String> peerMap = new HashMap<>();
                    peerMap.put("contactmobile", userId);

                    handleNotify(MocaCommon.MOCA_CALLBACK_TYPE.NONE, "empty", attrMap, peerMap, null);
                }
            } else {
                mCustomPics.put(key, value);
                updatedCustomPicList.add(key);
            }
        }

        // Pictures are processed only after all of them are stored, since handleCustomPicture
        // reads from mCustomPics.
        for (String key : updatedCustomPicList) {
            boolean isGroup = key.charAt(0) == 'g';
            String userId = key.substring(1);

            handleCustomPicture(isGroup, userId);
        }
    }

    protected void handleCustomPicture(boolean isGroup, String userId) {
        // The key is rebuilt with "g" for groups and "c" for contacts. It must match the keys
        // stored in mCustomPics.
        String key = (isGroup ? "g" : "c") + userId;
        String customPic = mCustomPics.get(key);
        if (TextUtils.isEmpty(customPic)) return;

        HashMap<String, String> map = new HashMap<>();
        if (isGroup) {
            map.put("groupid", userId);
        } else {
            map.put("contactmobile", userId);
            map.put("ccode", "");
        }
        map.put("picdata", customPic);

        this.handleCustomPicture(isGroup, map);
    }

    protected void handleCustomPicture(boolean isGroup, HashMap<String, String> map) {
        MocaFileInfo info = null;

        if (isGroup) {
            String groupId = map.get("groupid");
            if (TextUtils.isEmpty(groupId)) return;

            String url = MocaUtil.base64Decode(map.get("picdata"));
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // The URL is rewritten only when REST is validated and the URL does not already point
            // at baseRestUrl. Both the "rest/" and "rest2/" forms are mapped, so baseUrl +
            // "rest2/a" becomes baseRestUrl + "a".
            if (MocaImpl.mUserAccount.isRestValidated && !url.contains(MocaImpl.mUserAccount.baseRestUrl)) {
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest/", MocaImpl.mUserAccount.baseRestUrl);
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest2/", MocaImpl.mUserAccount.baseRestUrl);
            }

            // The download id is the text between "filename=" and "&custompic". When that is
            // missing, a generated id is used instead.
            String picName = MocaUtil.extract(url, "filename=", "&custompic");
            // Nothing is downloaded unless the group table reports that the custom picture row was
            // updated.
            boolean updated = DB_GroupTable.getInstance().updateCustomPic(groupId, url);
            if (!updated) return;

            if (TextUtils.isEmpty(picName)) {
                // The fallback id is the encoded "cp" + id followed by the current millis, so each
                // call without a filename gets a different id.
                picName = MocaUtil.base64Encode("cp" + groupId, true) + System.currentTimeMillis();
            }

            String fileName = MocaFileUtil.getFileNameGroup(groupId, false);

            info = new MocaFileInfo("download", fileName);
            info.isCustomPic = true;
            info.setId(picName);
            info.setFileName(fileName);
            info.setGroupInfo(groupId, groupId);
            info.setType("download");
            info.setCToken("none");
            info.setDefaultUrl(url);
            info.setUploadUrl(null);
            info.setStatus("uploadurlfound");
        } else {
            String userId = map.get("contactmobile");
            String ccode = map.get("ccode");
            if (TextUtils.isEmpty(userId)) userId = map.get("mobile");
            if (TextUtils.isEmpty(userId)) return;

            String ccMobile = MocaUtil.getCCodePhone(userId, ccode);

            MOCA_CONTACT buddy = mMocaImpl.getMocaContact(false, ccMobile);
            // Picture changes from a contact that blocked this user are ignored.
            if (buddy!= null && buddy.iAmBlocked) {
                return;
            }

            String url = MocaUtil.base64Decode(map.get("picdata"));
            // An empty decoded URL means the picture was removed. No download follows on this
            // path.
            if (TextUtils.isEmpty(url)) {
                boolean deleted = false;
                if (MocaImpl.isSelf(ccMobile)) {
                    String picFilePath = MocaFileUtil.getFileNameSelf(true);
                    MocaFileUtil.deleteFile(picFilePath);
                    MocaImpl.mUserAccount.pictureUrl = null;

                    ContentValues values = new ContentValues();
                    values.put(DB_AccountTable.Column.Picture.name(), "");
                    DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                    mUiListener.onProfilePictureChanged(true, picFilePath);
                } else {
                    String picFilePath = MocaFileUtil.getFileNameBuddy(ccMobile, true);
                    // The UI is told only when the address book row changed or a local file
                    // existed, so repeated removals stay silent.
                    if (DB_AddressBook.getInstance().updateCustomPic(ccMobile, "")
                            || MocaFileUtil.isValidFile(picFilePath)) {
                        MocaFileUtil.deleteFile(picFilePath);
                        deleted = true;
                    }
                    if (deleted) {
                        mUiListener.onReceivedContactPicture(ccMobile, null);
                    }
                }
                return;
            }

            if (MocaImpl.mUserAccount.isRestValidated && !url.contains(MocaImpl.mUserAccount.baseRestUrl)) {
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest/", MocaImpl.mUserAccount.baseRestUrl);
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest2/", MocaImpl.mUserAccount.baseRestUrl);
            }

            String picName = MocaUtil.extract(url, "filename=", "&custompic");
            String fileName;
            // For self, the stored picture path is reloaded first. If it already names a valid
            // file, that file is reported and no download is queued.
            if (MocaImpl.isSelf(ccMobile)) {
                DB_Common.AccountValue value = DB_AccountTable.getInstance().get(MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);
                if (value != null) {
                    MocaImpl.mUserAccount.pictureUrl = value.pictureUrl;
                }
                if (MocaFileUtil.isValidFile(MocaImpl.mUserAccount.pictureUrl)) {
                    mUiListener.onProfilePictureChanged(true, MocaImpl.mUserAccount.pictureUrl);
                    return;
                } else {
                    if (TextUtils.isEmpty(picName)) {
                        picName = MocaUtil.base64Encode("cp" + ccMobile, true) + System.currentTimeMillis();
                    }
                    fileName = MocaFileUtil.getFileNameSelf(false);
                }
            } else {
                boolean updated = DB_AddressBook.getInstance().updateCustomPic(ccMobile, url);
                if (!updated) return;

                if (TextUtils.isEmpty(picName)) {
                    picName = MocaUtil.base64Encode("cp" + ccMobile, true) + System.currentTimeMillis();
                }
                fileName = MocaFileUtil.getFileNameBuddy(ccMobile, false);
            }

            info = new MocaFileInfo("download", fileName);
            info.isCustomPic = true;
            info.setId(picName);
            info.setFileName(fileName);
            info.setContactInfo(ccMobile, ccMobile);
            info.setType("download");
            info.setCToken("none");
            info.setDefaultUrl(url);
            info.setUploadUrl(null);
            info.setStatus("uploadurlfound");
        }

        // The transfer handler is started before the add. Session info is updated only when the
        // handler accepted the record.
        startFtHandler();
        boolean added = MocaFtHandler.add(info);
        if (added) {
            MocaSessionController.updateFtInfo(info);
        }
    }

    protected void deleteIm(boolean isSelfDeleted, String fromNo, String imId, String title, boolean removeFileIfExist) {
        DB_Common.ImValue im = DB_ImTable.getInstance().getById(imId);
        if (im == null) {
            // A self-deletion for an IM not yet stored is remembered, so insertMsgWithMedia drops
            // that IM when it arrives. The contains check keeps ids unique in the list.
            if (isSelfDeleted && !mPendingAutoDeleteIms.contains(imId)) {
                mPendingAutoDeleteIms.add(imId);
            }
            return;
        }

        boolean containsTtlMedia = false;
        if (removeFileIfExist && im.isSessionTypeMedia()) {
            DB_Common.MediaValue media = DB_MediaTable.getInstance().getByFileId(imId);
            if (media != null) {
                containsTtlMedia = !TextUtils.isEmpty(media.ttl);
                // Received files are always removed. An uploaded file is removed only when its
                // name contains the IM id.
                if ((!media.isUpload) || media.fileName.contains(imId)) {
                    MocaFileUtil.deleteFile(media.filePath);
                }
                DB_MediaTable.getInstance().delete(imId);
            }
        }

        if (TextUtils.isEmpty(im.gid)) {
            if (isSelfDeleted) {
                DB_ImTable.getInstance().delete(imId, im);
            }
            if (TextUtils.isEmpty(fromNo)) {
                fromNo = im.rMobileNo;
            }
            mUiListener.onReceivedDeleteIM(isSelfDeleted, fromNo, imId);
        } else {
            if (isSelfDeleted) {
                if (TextUtils.isEmpty(title)) {
                    // A group IM is fully marked deleted only when it has no TTL, no TTL media and
                    // is not Queued. Otherwise it stays unmarked, the UI gets a group delete, and
                    // no recall callback follows.
                    if (TextUtils.isEmpty(im.ttl) && (!containsTtlMedia)
                            && (im.status != MOCA_DIRECTION_STATUS.Queued)) {
                        DB_ImTable.getInstance().setDeleted(imId, true);
                    } else {
                        DB_ImTable.getInstance().setDeleted(imId, false);
                        mUiListener.onReceivedGroupDeleteIM(isSelfDeleted, im.gid, imId);
                        return;
                    }
                } else {
                    DB_ImTable.getInstance().delete(imId, im);
                    mUiListener.onReceivedReviewIM(MocaSettings.ReviewStatus.Approved, im.gid, im.rMobileNo, im.imId, title);
                }
            }

            if (TextUtils.isEmpty(title)) {
                mUiListener.onReceivedRecallIM(im.gid, im.rMobileNo, imId, isSelfDeleted ? "true" : "false");
            }
        }
    }

    private void recallIm(String fromNo, String imId, boolean includeTTLIm) {
        if (TextUtils.isEmpty(imId)) {
            return;
        }

        if (includeTTLIm) {
            DB_Common.ImValue im = DB_ImTable.getInstance().getById(imId);
            // A missing IM, or one already marked for deletion, is ignored. A repeated recall
            // therefore notifies the UI once.
            if ((im != null) && (!im.mark4Delete)) {
                if (im.isSessionTypeMedia()) {
                    DB_Common.MediaValue media = DB_MediaTable.getInstance().getByFileId(imId);
                    if (media != null) {
                        if ((!media.isUpload) || media.fileName.contains(imId)) {
                            MocaFileUtil.deleteFile(media.filePath);
                        }
                        DB_MediaTable.getInstance().delete(imId);
                    }
                }

                DB_ImTable.getInstance().setDeleted(imId, true);
                mUiListener.onReceivedRecallIM(im.gid, im.rMobileNo, imId, "true");
            }
        } else {
            // Without the TTL path nothing is touched in storage, and the UI gets an empty group
            // id.
            mUiListener.onReceivedRecallIM("", fromNo, imId, "false");
        }
    }

    private void insertMsgWithMedia(MocaCommon.MOCA_CALLBACK_TYPE type, boolean showNotification, MOCA_IM moca_im, String name, boolean bToShowPush) {
        try {
            // Ids that were deleted before they arrived are never stored.
            if (mPendingAutoDeleteIms.contains(moca_im.imId)) return;

            // A message with no file info is dropped when it is marked, recalled or has no text.
            if ((moca_im.mark4Delete || moca_im.recalled()
                    || TextUtils.isEmpty(moca_im.message))
                    && (moca_im.fileInfo == null))
                return;

            DB_Common.ImValue im = new DB_Common.ImValue(moca_im);
            // Non-file types keep their text and are decompressed. File and DocShare types store a
            // media row instead.
            if (((im.type != MOCA_IM_TYPE.File) && (im.type != MOCA_IM_TYPE.DocShare))) {
                moca_im.isCompressed = true;
                DB_Common.checkAndDecompress(TAG + "=>" + type, true, im);

            } else {
                if (moca_im.fileInfo == null) return;

                MocaFileInfo temp = new MocaFileInfo("temp", moca_im.fileInfo.name);
                if (moca_im.type == MOCA_IM_TYPE.DocShare) {
                    temp.setDocShare(MocaFileUtil.getFileExt(moca_im.fileInfo.name));
                }

                temp.setMime();
                // For files the stored message becomes the encoded file name, while the original
                // message is decoded into media.url.
                im.message = MocaUtil.base64Encode(moca_im.fileInfo.name, true);
                if (moca_im.type == MOCA_IM_TYPE.DocShare) {
                    im.type = MOCA_IM_TYPE.DocShare;
                } else {
                    im.type = temp.getMimeType();
                }

                DB_Common.MediaValue media = new DB_Common.MediaValue();
                media.fileId = moca_im.imId;
                media.rMobileNo = moca_im.mobileno;
                media.displayName = moca_im.mobileno;
                media.gid = moca_im.gid;
                media.url = MocaUtil.base64Decode(moca_im.message);
                media.fileName = moca_im.fileInfo.name;
                // -1 marks the size as unknown. The status stays Alert until a local file is
                // found.
                media.fileSize = -1;
                media.fileType = temp.getMediaType();
                media.fileStatus = MocaCommon.MOCA_FILE_STATUS.Alert;
                media.when = moca_im.time;
                media.ttl = moca_im.ttl;
                media.slideCount = -1;
                media.isUpload = false;
                // The local path is the type folder + IM id + "." + extension, for example the
                // folder + "42.pdf".
                media.filePath = MocaUtil.getFilePath(im.type) + media.fileId + "." + MocaFileUtil.getFileExt(moca_im.fileInfo.name);
                if (MocaFileUtil.isValidFile(media.filePath)) {
                    media.fileSize = (new File(media.filePath)).length();
                    media.fileStatus = MocaCommon.MOCA_FILE_STATUS.Complete;
                }

                if (TextUtils.isEmpty(media.ttl) && (im.type == MOCA_IM_TYPE.DocShare)) {
                    // The default DocShare TTL is 10 minutes when the message is more than 6 hours
                    // old, otherwise 2 hours. A 7-hour-old message gets ttl 600000 and expireAt =
                    // time + 600000, already in the past.
                    long ttl = System.currentTimeMillis() - moca_im.time > DateUtils.HOUR_IN_MILLIS * 6 ? DateUtils.MINUTE_IN_MILLIS * 10 : DateUtils.HOUR_IN_MILLIS * 2;
                    media.ttl = "" + ttl;
                    media.expireAt = moca_im.time + ttl;
                    im.ttl = "" + ttl;
                    im.expireAt = moca_im.time + ttl;
                }

                DB_MediaTable.getInstance().insert(media);
            }

            DB_ImTable.getInstance().insert(showNotification, im, bToShowPush);
        } catch (Exception e) {
            // a message that cannot be stored is dropped
        }
    }

    private void updateSelfProfileInfo(String presence, String statusMsg) {
        presence = MocaUtil.base64Decode(presence);
        statusMsg = MocaUtil.base64Decode(statusMsg);

        ContentValues values = new ContentValues();
        // Only decoded, non-empty values that differ from the account are written. The update and
        // the UI callback still run when nothing changed.
        if (!TextUtils.isEmpty(presence) && MocaUtil.isUpdated(""+MocaImpl.mUserAccount.presence, presence)) {
            MocaImpl.mUserAccount.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaImpl.mUserAccount.presence);
            values.put(DB_AccountTable.Column.Presence.name(), ""+MocaImpl.mUserAccount.presence);
        }

        if (!TextUtils.isEmpty(statusMsg) && MocaUtil.isUpdated(MocaImpl.mUserAccount.statusMsg, statusMsg)) {
            MocaImpl.mUserAccount.statusMsg = statusMsg;
            values.put(DB_AccountTable.Column.StatusMsg.name(), MocaImpl.mUserAccount.statusMsg);
        }

        DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);
        mUiListener.onProfileInfoChanged(MocaImpl.mUserAccount.displayName, MocaImpl.mUserAccount.presence, MocaImpl.mUserAccount.statusMsg);
    }

    private void existGroupBySelf(String gid, boolean forceUpdate, long when) {
        // forceUpdate skips the lookup. Otherwise the exit counts only when the group row exists.
        boolean wasUpdated = forceUpdate;
        if (!wasUpdated) {
            wasUpdated = (DB_GroupTable.getInstance().getByGroupId(gid) != null);
        }
        mUiListener.onExitedFromGroup(wasUpdated, gid, null);

        if (wasUpdated) {
            MOCA_IM im;
            String message = "You have exited from this conversation";
            boolean removed = DB_GroupContactTable.getInstance().delete(gid, MocaImpl.mUserAccount.ccmobile());
            // The info IM is added only when the own membership row was actually removed.
            if (removed) {
                im = createAndInsertGroupInfo(null, gid, message, when);
                mUiListener.onReceivedGroupIM(im.gid, im.imId, im);
            }

            DB_GroupTable.getInstance().setDelete(gid);
            // The group row is re-queried after setDelete. The last argument tells the UI whether
            // the row still exists.
            boolean deleted = (DB_GroupTable.getInstance().getByGroupId(gid) == null);
            mUiListener.onDeletedGroup(true, gid, null, !deleted);
        }
    }

    private void deleteGroupBySelf(String gid, boolean wasUpdated) {
        // Order is IMs, members, group row, then the group picture file. The lookup afterwards
        // reports any row left behind.
        if (wasUpdated) {
            DB_ImTable.getInstance().deleteByGroupId(gid);
            List<String> members = DB_GroupContactTable.getInstance().getContactNosByGroupId(gid);
            if ((members != null) && (members.size() != 0)) {
                DB_GroupContactTable.getInstance().deleteByGroupId(gid);
            }
            DB_GroupTable.getInstance().delete(gid);
            MocaFileUtil.deleteFile(MocaFileUtil.getFileNameGroup(gid, true));
        }

        boolean deleted = (DB_GroupTable.getInstance().getByGroupId(gid) == null);
        mUiListener.onDeletedGroup(wasUpdated, gid, null, !deleted);
    }

    private void doEndCallById(String ccMobile, String message) {
        // message must not be null. The incoming call timeout is removed before the native CallEnd
        // so it cannot fire for an ended call.
        this.removeIncomingCallTimeout(ccMobile);

        MocaImpl.mBriveRaInterface.CallEnd(ccMobile, "");
        mMocaImpl.prepareOnCallEnd(ccMobile);

        if (message.equals("switchdevice")) {
            MocaImpl.showToast("Switch device completed");
        } else if (message.equals("transferred")) {
            MocaImpl.showToast("Call transferred");
        }

        mUiListener.onReceivedCallEnd(ccMobile, "");
    }

    private void removeDelayTerminatedMsg() {
        // Cancels the pending run and clears the reference, so calling this twice is harmless.
        if (mDelayTerminatedMsg != null) {
            mHandler.removeCallbacks(mDelayTerminatedMsg);
            mDelayTerminatedMsg = null;
        }
    }

    private boolean isBlockedContact(String ccMobile) {
        // An empty number, the own number or an unknown contact is never treated as blocked.
        if (TextUtils.isEmpty(ccMobile) || MocaImpl.isSelf(ccMobile)) return false;

        DB_Common.ContactValue buddy = DB_AddressBook.getInstance().get(ccMobile);
        return ((buddy != null) && buddy.isBlocked);
    }
}
