package com.brivera.android;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import java.util.List;

/**
 * Receives file-transfer callbacks and forwards them to mUiListener. Transfer callbacks are posted
 * to mHandler, so listener calls and database writes for them run on that handler's thread.
 */
final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener {

    private final Handler mHandler;

    private final OnMocaListener mUiListener;
    private final MocaImpl mMocaImpl;

    /**
     * Marks a contact as unregistered and posts a "left" notice to every group that contains the
     * contact's number. If the contact is in no group, only the address book row changes.
     */
    private void updateUnregister(DB_Common.ContactValue cvl, long when) {
        List<String> gidList = DB_GroupContactTable.getInstance().getGroupIdsByContactNo(cvl.rMobileNo);  //Get group ids By MobileNo
        for (String gid : gidList) {
            // No notice is posted when the number is the user's own.
            if (!MocaImpl.isSelf(cvl.rMobileNo)) {

                // The id joins gid, the hashCode of the number and the time. The same contact and
                // time always give the same id, and different groups stay apart.
                final MOCA_IM ims =
                        createAndInsertGroupInfo("gid" + gid + "_removed" + cvl.rMobileNo.hashCode() + "_" + when, gid,
                                "<b>" + cvl.rDisplayName + "</b> left", when);
                mUiListener.onReceivedGroupIM(ims.gid, ims.imId, ims);
            }
        }

        // The address book is updated after the group notices, and whether or not any were posted.
        ContentValues vals = new ContentValues();
        vals.put(DB_AddressBook.Column.IsServerContact.name(), false);                                         // isServerContact
        vals.put(DB_AddressBook.Column.State.name(), DB_Common.ContactState.NotRegistered.ordinal());
        vals.put(DB_AddressBook.Column.Presence.name(), "Offline");
        DB_AddressBook.getInstance().update(vals, cvl.rMobileNo);
    }

    /**
     * Stores each received status entry once and then hands the whole parsed list to the UI,
     * including entries that were skipped.
     */
    private void handleMyStatus(boolean isNew, String xml) {
        List<MOCA_MYSTATUS_INFO> myStatusList = MocaUnrollXml.getMyStatusList(xml);

        for (MOCA_MYSTATUS_INFO ms_info : myStatusList) {
            DB_Common.MyStatusValue msval = DB_MyStatus.getInstance().get(ms_info.id);
            // An id that is already in DB_MyStatus is skipped, so a repeated delivery adds no
            // second row.
            if (msval != null) {
                // already stored
                continue;
            }

            // File statuses carry a URL in payload and take their text from the file name. Text
            // statuses keep payload as text.
            boolean isUrl = ms_info.isFt();

            //Insert mystatus Table
            msval = new DB_Common.MyStatusValue();
            msval.sid = ms_info.id;
            msval.mobileNo = ms_info.mobile;
            msval.caption = ms_info.caption;
            if (isUrl) {
                msval.url = ms_info.payload;
                msval.text = ms_info.fileInfo.name;
                msval.filename = MocaFileUtil.getFilename(ms_info.fileInfo.name);
                msval.filepath = ms_info.fileInfo.path;
                msval.filesize = ms_info.fileInfo.size;
            } else {
                msval.text = ms_info.payload;
            }
            msval.type = ms_info.type;
            msval.time = ms_info.time;

            // ttl is stored as a string, but expiry is computed from the number. For example, time
            // 1000 with a default ttl of 500 gives expiryAt 1500, in the same unit as time.
            msval.ttl = "" + DB_Common.MyStatusValue.getDefaultTtl();
            msval.expiryAt = msval.time + DB_Common.MyStatusValue.getDefaultTtl();
            msval.status = MOCA_DIRECTION_STATUS.Received;

            DB_MyStatus.getInstance().insert(msval);

            // File statuses also get a media row with status None, the same expiry and the default
            // URL. The file itself is not fetched here.
            if (isUrl) {
                MocaFileInfo fi = new MocaFileInfo("temp", msval.filename);
                fi.setContactInfo(ms_info.mobile, ms_info.mobile);
                fi.setFileName(msval.filename);
                fi.setFileSize(msval.filesize);
                fi.setTtl(msval.ttl);
                fi.setId(msval.sid);
                fi.isMyStatus = true;
                fi.setMime();
                fi.setTime(msval.time);
                fi.setDefaultUrl(msval.url);

                //Insert Media Table
                DB_Common.MediaValue mVal = new DB_Common.MediaValue();
                mVal.fileId = fi.getId();
                mVal.rMobileNo = fi.getContactNo(true);
                mVal.gid = fi.getGid(true);
                mVal.displayName = fi.getDisplayName(true);
                mVal.filePath = fi.getPath(true);
                mVal.fileName = fi.getFileName();
                mVal.fileSize = fi.getFileSize();
                mVal.fileType = fi.getMediaType();
                mVal.fileStatus = MocaCommon.MOCA_FILE_STATUS.None;
                mVal.when = fi.getTime();
                mVal.ttl = fi.getTtl();
                mVal.expireAt = msval.expiryAt;
                mVal.url = fi.getDefaultUrl();

                DB_MediaTable.getInstance().insert(mVal);
            }
        }

        // isNew picks the callback, onReceivedMyStatusList for new entries and onMyStatusList
        // otherwise.
        if (!isNew) {
            mUiListener.onMyStatusList(myStatusList);

        } else {
            mUiListener.onReceivedMyStatusList(myStatusList);
        }
    }

    /**
     * Posts a group info line when a role change succeeded. Only the moderator and participant
     * roles produce text. Any other role ordinal leaves msg null, and nothing is posted.
     */
    private void postRoleChangedMsg(boolean result, String gid, String contactNo, int role, long when) {
        if (!result) {
            return;
        }

        String msg = null;
        if (MocaImpl.isSelf(contactNo)) {
            if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()) {
                msg = "You are Moderator for this conversation now";
            } else if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal()) {
                msg = "You are no longer Moderator for this conversation now";
            }
        } else {
            // For other members the text uses the address-book display name, with different
            // wording than the user's own message.
            final String cName = DB_AddressBook.getInstance().getDisplayName(contactNo);

            if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()) {
                msg = "<b>" + cName + "</b> is Moderator for this conversation now";
            } else if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal()) {
                msg = "<b>" + cName + "</b> is no longer a Moderator for this conversation";
            }
        }

        if (!TextUtils.isEmpty(msg)) {
            final MOCA_IM ims = createAndInsertGroupInfo(null, gid, msg, when);
            mUiListener.onReceivedGroupIM(gid, ims.imId, ims);
        }
    }

    /**
     * Progress callback. Profile and group picture transfers never report progress. Exceptions are
     * swallowed so a failing listener cannot break the handler thread.
     */
    @Override
    public void onMocaFtStatus(final MocaFileInfo fileInfo, final long transfered, final long total) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fileInfo.isCustomPic) {

                        return;
                    }

                    mUiListener.onFileTransferStatus(fileInfo.getGid(), fileInfo.getContactNo(), fileInfo.getId(),
                            fileInfo.getPath(), transfered, total, fileInfo.getUiWhat());
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Final-status callback. Picture transfers are handled on their own and return early. Other
     * files go through UI notification first and then media, IM and session bookkeeping.
     */
    @Override
    public void onMocaFtStatus(final MocaFileInfo fileInfo, final boolean result, final MocaCommon.MOCA_FILE_STATUS status, final String error) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String filePath = "";
                try {

                    // profile or group picture transfer
                    if (fileInfo.isCustomPic) {
                        // Only a successful, completed transfer changes a picture. A successful
                        // one that is still incomplete does nothing.
                        if (result && fileInfo.isCompleted()) {

                            if (fileInfo.isUpload()) {
                                // For picture uploads the file name is sent as the message id.
                                String imId = fileInfo.getFileName();
                                long when = fileInfo.getTime();
                                // A time of zero or less is replaced by the current time before it
                                // is sent.
                                if (when <= 0) {
                                    when = System.currentTimeMillis();
                                }
                                MOCA_STATUS_CODE status;
                                if (fileInfo.isGroup()) {
                                    status = MocaRequestBuilder.postCustomPicFileUploadRequest(fileInfo.getId(),
                                            fileInfo.getGid(true),
                                            imId,
                                            "" + fileInfo.getFileSize(), when);
                                } else {
                                    status = MocaRequestBuilder.postFileUploadRequest(false,
                                            fileInfo.getId(),
                                            fileInfo.getContactNo(true),
                                            imId,
                                            "" + fileInfo.getFileSize(), "", when, "");
                                }

                                // The UI and the stored account picture change only when the
                                // server request returns OK.
                                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    if (fileInfo.isGroup()) {
                                        mUiListener.onGroupPictureChanged(true, fileInfo.getGid(), fileInfo.getPath());

                                    } else if (MocaImpl.isSelf(fileInfo.getContactNo())) {
                                        MocaImpl.mUserAccount.pictureUrl = fileInfo.getPath();

                                        ContentValues vals = new ContentValues();
                                        vals.put(DB_AccountTable.Column.Picture.name(), fileInfo.getPath());
                                        DB_AccountTable.getInstance().update(vals, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                                        mUiListener.onProfilePictureChanged(true, fileInfo.getPath());
                                    }
                                }

                            } else if (fileInfo.isDownload()) {

                                // A download sends no request. It updates the group picture, the
                                // user's own stored picture, or a contact's picture.
                                ContentValues vals = new ContentValues();
                                if (fileInfo.isGroup()) {
                                    mUiListener.onGroupPictureChanged(true, fileInfo.getGid(), fileInfo.getPath());

                                } else if (MocaImpl.isSelf(fileInfo.getContactNo())) {
                                    MocaImpl.mUserAccount.pictureUrl = fileInfo.getPath();
                                    vals.put(DB_AccountTable.Column.Picture.name(), fileInfo.getPath());
                                    DB_AccountTable.getInstance().update(vals, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                                    mUiListener.onProfilePictureChanged(true, fileInfo.getPath());
                                } else {
                                    mUiListener.onReceivedContactPicture(fileInfo.getContactNo(), fileInfo.getPath());
                                }
                            }

                        } else if (!result) {
                            // Only failed uploads are reported. Failed picture downloads are
                            // dropped silently.
                            if (fileInfo.isUpload()) {
                                if (fileInfo.isGroup()) {
                                    mUiListener.onGroupPictureChanged(false, fileInfo.getGid(), fileInfo.getPath());
                                } else if (MocaImpl.isSelf(fileInfo.getContactNo())) {
                                    mUiListener.onProfilePictureChanged(false, fileInfo.getPath());
                                }
                            }
                        }

                        return;
                    }

                    if (fileInfo.isMyStatus) {
                        // status is passed in its string form, and status entries pass -1 as slide
                        // number.
                        mUiListener.onFileStatus(fileInfo.getGid(), fileInfo.getContactNo(), fileInfo.getId(), fileInfo.getPath(), status + "", -1, fileInfo.getUiWhat());

                    } else {
                        // For document shares an upload reports its slide count and a download
                        // reports its slide number. Other files use -1.
                        int slideNo = -1;
                        if (fileInfo.isDocShare()) {
                            slideNo = fileInfo.isUpload() ? fileInfo.getSlideCount() : fileInfo.getSlideNo();
                        }

                        // A completed document-share download is delivered as a presentation share
                        // instead of a file status.
                        if (fileInfo.isDocShare() && fileInfo.isCompleted() && fileInfo.isDownload()) {

                            mUiListener.onReceivedPresentationShare(fileInfo.getContactNo(),
                                    fileInfo.getGid(),
                                    fileInfo.getId(),
                                    fileInfo.getSlideNo(),
                                    fileInfo.getSlideCount(),
                                    fileInfo.getDSSlideContent());

                        } else {
                            mUiListener.onFileStatus(fileInfo.getGid(), fileInfo.getContactNo(), fileInfo.getId(), fileInfo.getPath(), status + "", slideNo, fileInfo.getUiWhat());
                        }

                        // Thumbnails record a download failure when needed, drop their transfer
                        // info with the thumbnail flag, and return before any media or IM row is
                        // touched.
                        if (fileInfo.isThumbnail()) {
                            if (!result) {
                                mMocaImpl.addDownloadFileFailure(fileInfo.getId(), true);
                            }
                            MocaSessionController.removeFtInfo("onftstatus", fileInfo.getId(), true);  // true .. thumb
                            return;
                        }
                    }
                } catch (Exception ignore) {
                }

                // This is a separate try block, so an exception while notifying above does not
                // stop the database updates.
                try {
                    ContentValues values = new ContentValues();

                    // values stays empty for a successful transfer that is not yet complete, and
                    // the database block below is then skipped.
                    if (result) {
                        if (fileInfo.isUpload()) {
                            if (fileInfo.isCompleted()) {
                                filePath = fileInfo.getPath();

                                values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Complete.ordinal());
                                if (fileInfo.isMyStatus) {

                                    DB_Common.MyStatusValue myStatusValue = DB_MyStatus.getInstance().get(fileInfo.getId());
                                    if (myStatusValue != null) {
                                        String sid = fileInfo.getId();
                                        int type = myStatusValue.type.ordinal();
                                        String fn = fileInfo.getFileName();
                                        long fs = fileInfo.getFileSize();
                                        String sUrl = fileInfo.getUploadUrl();
                                        // Builds the XML payload by plain string concatenation
                                        // from the file fields and the upload URL.
                                        String payLoad = "<info><sid>" + sid + "</sid><type>" + type + "</type><fn>" + fn + "</fn><fs>" + fs + "</fs><url>" + sUrl + "</url></info>";

                                        MOCA_STATUS_CODE sCode = MocaRequestBuilder.postMyStatus(fileInfo.getId(), myStatusValue.type, payLoad, myStatusValue.caption);
                                        if (sCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                            // The status is set on the loaded object only. This
                                            // code writes no row back.
                                            myStatusValue.status = MOCA_DIRECTION_STATUS.Sending;
                                        } else {
                                            myStatusValue.status = MOCA_DIRECTION_STATUS.UiFailed;
                                        }

                                    }
                                } else {

                                    // The server is told about a regular upload only when status
                                    // is Complete. A caption is attached only when mIsFtWithMsg is
                                    // set and the caption is not empty.
                                    if (status == MocaCommon.MOCA_FILE_STATUS.Complete) {
                                        String caption = "";
                                        if (mMocaImpl.mIsFtWithMsg && !TextUtils.isEmpty(fileInfo.getCaption())) {
                                            caption = MocaUtil.convertChatMsg(true, fileInfo.getCaption());
                                        }

                                        if (fileInfo.isGroup()) {
                                            if (fileInfo.isDocShare()) {
                                                MocaRequestBuilder.postDocUploadRequest(true,
                                                        fileInfo.getId(),
                                                        fileInfo.getGid(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        "" + fileInfo.getSlideCount(),
                                                        fileInfo.getDocShareExtn(),
                                                        fileInfo.getTime(),
                                                        caption);

                                            } else {

                                                MocaRequestBuilder.postFileUploadRequest(true,
                                                        fileInfo.getId(),
                                                        fileInfo.getGid(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        fileInfo.getTime(),
                                                        caption);
                                            }
                                        } else {

                                            if (fileInfo.isDocShare()) {
                                                MocaRequestBuilder.postDocUploadRequest(false,
                                                        fileInfo.getId(),
                                                        fileInfo.getContactNo(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        "" + fileInfo.getSlideCount(),
                                                        fileInfo.getDocShareExtn(),
                                                        fileInfo.getTime(),
                                                        caption);
                                            } else {
                                                MocaRequestBuilder.postFileUploadRequest(false,
                                                        fileInfo.getId(),
                                                        fileInfo.getContactNo(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        fileInfo.getTime(),
                                                        caption);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // download
                            if (fileInfo.isCompleted()) {
                                // setMime runs before getMediaType, so the stored file type
                                // matches the downloaded file.
                                fileInfo.setMime();

                                values.put(DB_MediaTable.Column.FilePath.name(), fileInfo.getPath());
                                values.put(DB_MediaTable.Column.FileType.name(), fileInfo.getMediaType().ordinal());
                                values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Complete.ordinal());

                                filePath = fileInfo.getPath();
                            }
                        }


                    } else {
                        values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Failed.ordinal());
                    }

                    String fileId = fileInfo.getId();
                    if (values.size() != 0) {
                        // A media row is updated only if it already exists. No row is created
                        // here.
                        if (DB_MediaTable.getInstance().getByFileId(fileId) != null) {
                            DB_MediaTable.getInstance().update(values, fileId);
                        }
                        if (!fileInfo.isMyStatus) {
                            // IM failures are reported for non-status files that have an IM row.
                            // Group failures send "fail" and one-to-one failures send "false".
                            if (DB_ImTable.getInstance().getById(fileId) != null && !result) {
                                // An error text containing "cancel", in any letter case, also
                                // marks the IM row as UiCancelled.
                                if (error.toLowerCase().contains("cancel")) {
                                    ContentValues cvl = new ContentValues();
                                    cvl.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.UiCancelled.ordinal());
                                    DB_ImTable.getInstance().update(cvl, fileId);
                                }

                                String gid = fileInfo.getGid();
                                if (!TextUtils.isEmpty(gid)) {
                                    mUiListener.onSentGroupIM(gid, fileId, "fail");
                                } else {
                                    mUiListener.onSentIM(fileInfo.getContactNo(), fileId, "false");
                                }
                            }
                        }
                    }

                    // Transfer and resend entries are removed only when the transfer has ended, by
                    // failure or completion, so transfers still in progress keep them.
                    if (!result || fileInfo.isCompleted()) {
                        MocaSessionController.removeFtInfo("onftstatus2", fileInfo.getId(), false);
                        MocaSessionController.removeResendFile(fileId);
                    }

                    // filePath is set only for a successful completed upload or download, so
                    // auto-delete is scheduled only for those.
                    if (!TextUtils.isEmpty(filePath)) {
                        setAutoDelete(fileId, filePath);
                    }

                } catch (Exception ignore) {
                }
            }
        });

    }
}
