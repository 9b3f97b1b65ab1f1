package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// MocaImplCB: holds reference to MocaImpl to use its non static methods/data
final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener {

    private static final String TAG;
    private final List<String> mDiffCheckUsers;
    private final List<Pair<String, String>> mGroupOwnerDeleteAccountPatch;
    private final MocaImpl mMocaImpl;
    private final OnMocaListener mUiListener;

    @Override
    protected boolean proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE eCBType, String url, Map<String, String> paramsMap) {

        switch (eCBType) {
            case GET_CONTACTS_LOCATION_REST: {
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_CONTACTS_LOCATION_REST, url);
                MocaHttpManager.getInstance().postDelayed(obj, 1000L);
            }
            return true;

            case GET_CONTACTS_PRESENCE_REST: {
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_CONTACTS_PRESENCE_REST, url);
                MocaHttpManager.getInstance().postDelayed(obj, 500L);
            }
            return true;

            case GET_ALL_CONTACTS: {
                // The first contacts response after "geturl" moves to "goturl" and the
                // contacts-only status. Later responses use the all-or-sync status.
                if (MocaImpl.mUserAccount.syncOnlyContactsStatus.equals("geturl")) {
                    MocaImpl.mUserAccount.syncOnlyContactsStatus = "goturl";
                    MocaImpl.mUserAccount.setSelfStatus("handlecb->getallcontact1", MocaCommon.SelfUserStatus.GetOnlyContactsGetResponse);

                } else {
                    MocaImpl.mUserAccount.setSelfStatus("handlecb->getallcontact2", MocaCommon.SelfUserStatus.GetAllOrSyncContactsGetResponse);
                }
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_ALL_CONTACTS, url);
                // The group-owner patch list is cleared only when the request was actually queued.
                if (MocaHttpManager.getInstance().postDelayed(obj, 250L)) {
                    mGroupOwnerDeleteAccountPatch.clear();
                }

            }
            return true;

            case SYNC_CONTACTS: {
                MocaImpl.mUserAccount.setSelfStatus("handlecb->synccontacts", MocaCommon.SelfUserStatus.GetAllOrSyncContactsGetResponse);
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.SYNC_ALL_CONTACTS, url);
                if (MocaHttpManager.getInstance().postDelayed(obj, 250L)) {
                    mGroupOwnerDeleteAccountPatch.clear();
                }
            }
            return true;

            case GET_CUSTOM_PICTURE: {
                // The "contact" entry, or null without a params map, is passed along with the
                // request.
                String mobile = paramsMap != null ? paramsMap.get("contact") : null;
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_CUSTOM_PICTURE, url, mobile);
                MocaHttpManager.getInstance().postDelayed(obj, 250L);
            }
            return true;

            case GET_GROUP_PICTURE: {
                String mobile = paramsMap != null ? paramsMap.get("gid") : null;
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_GROUP_PICTURE, url, mobile);
                MocaHttpManager.getInstance().postDelayed(obj, 500L);
            }
            return true;

            default:
                break;
        }
        return false;
    }

    private void handleClientVersion(String client, HashMap<String, String> params) {
        // Acts only on "registered" or "rejectclient" responses that carry latestversioncode.
        // versionNotSupported is recomputed on each such response and is true only for code
        // "3003".
        if (client.equals("registered") || client.equals("rejectclient")) {
            if (params.containsKey("latestversioncode")) {
                String lvCode = params.get("latestversioncode");
                String lvName = params.get("latestversionname");
                String code = MocaUtil.getNotNull(params.get("code"));
                String verType = MocaUtil.getNotNull(params.get("versiontype"));
                String message = MocaUtil.base64Decode(params.get("message"));
                MocaImpl.mMocaEngine.versionNotSupported = code.equals("3003");
                mUiListener.onLatestClientInfo(lvCode, lvName, verType, code, message);
            }
        }
    }

    /**
     * Removes the media row first when asked, then the extra info, then the status row itself.
     */
    protected void deleteMyStatus(String guid, boolean deleteMedia) {
        if (deleteMedia) {
            DB_MediaTable.getInstance().delete(guid);
        }

        DB_MyStatusMoreInfo.getInstance().delete(guid);

        DB_MyStatus.getInstance().delete(guid);
    }

    private void handleWhiteboard(HashMap<String, String> params) {
        String gid = params.get("groupid");
        String mobile = params.get("frommobile");
        // Own messages and messages with neither sender nor group are dropped.
        if (MocaImpl.isSelf(mobile) || (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(gid))) {
            return;
        }

        // single chat whiteboard from a blocked contact is ignored
        if (TextUtils.isEmpty(gid) && isBlockedContact(mobile)) {
            return;
        }
        String imId = params.get("imid");
        String message = params.get("msg");
        String ttl = params.get("ttl");

        MOCA_IM msgIm = new MOCA_IM();
        msgIm.imId = imId;
        msgIm.gid = gid;
        msgIm.mobileno = mobile;
        msgIm.message = message;
        msgIm.ttl = ttl;
        msgIm.time = MocaUtil.convertGmtToLocal(params.get("timestamp"), System.currentTimeMillis());

        msgIm.status = MOCA_DIRECTION_STATUS.Received;
        msgIm.isReceived = true;

        String userId = MocaSettings.MocaWbSession.GUID(gid, mobile);
        // Without a group id this is a single-chat whiteboard session keyed by the sender,
        // otherwise a group session keyed by the group id.
        if (TextUtils.isEmpty(gid)) {
            mMocaImpl.addWbSession(false, false, mobile, userId);
            mUiListener.onReceivedWBIM(userId, mobile, imId, msgIm);

        } else {
            mMocaImpl.addWbSession(false, true, gid, userId);
            mUiListener.onReceivedGroupWBIM(userId, gid, imId, msgIm);
        }
    }

    @Override
    protected void postToWorkerThread(int tid, MocaCommon.MOCA_CALLBACK_TYPE eCBType, boolean result, String xmlStr, HashMap<String, String> params) {
        // Tags progress reports with the callback name and tid.
        String completeStr = eCBType.getCb() + "_" + tid;
        // callback types are matched by their ordinal
        switch (eCBType.ordinal()) {

            // check-user response with moca and non-moca users
            case 18: {
                if (result) {
                    String kind = MocaUtil.base64Decode(params.get("tid"));
                    String moca = params.get("mocausers");
                    String nonMoca = params.get("nonmocausers");
                    List<String> mocaUsers = MocaUtil.getList(moca);
                    List<String> nonMocaUsers = MocaUtil.getList(nonMoca);
                    // A single-number check goes on only for exactly one non-moca user and not
                    // exactly one moca user. A known registered or server contact is then marked
                    // unregistered, and the check queue moves on to the next number.
                    if (kind.contains("chkusr")) {
                        if (mocaUsers.size() == 1 || nonMocaUsers.size() != 1) {
                            return;
                        }
                        String rMobile = nonMocaUsers.get(0);
                        DB_Common.ContactValue value = DB_AddressBook.getInstance().get(rMobile);
                        if (value != null && (value.isServerContact || value.state == DB_Common.ContactState.Registered)) {
                            updateUnregister(value, System.currentTimeMillis());
                            mUiListener.onReceivedUserStatus(rMobile, "unregistered");
                        }
                        MocaRequestBuilder.removeCheckUser(rMobile);
                        MocaRequestBuilder.continueCheckUser("both");
                        return;
                    }
                    boolean needCallback = true;
                    // Invite checks, and single-number responses while invites are pending, go to
                    // checkUserCbOnInvite and suppress the general callback.
                    if (kind.contains("invite") ||
                            (mocaUsers.size() + nonMocaUsers.size() == 1 && mMocaImpl.mInviteContacts.size() != 0)) {
                        if (mocaUsers.size() == 1) {
                            needCallback = false;
                            mMocaImpl.checkUserCbOnInvite(true, mocaUsers.get(0));

                        } else if (nonMocaUsers.size() == 1) {
                            needCallback = false;
                            nonMocaUsers.size();
                            mMocaImpl.checkUserCbOnInvite(false, nonMocaUsers.get(0));

                        } else if (kind.contains("invite")) {
                            needCallback = false;
                        }
                    }

                    // mDiffCheckUsers holds numbers from the last contacts diff. A number
                    // confirmed as a moca user is added as a contact once, and the set is cleared
                    // after every response or failure, so it serves a single check-user round.
                    if (mDiffCheckUsers.size() != 0) {
                        for (String mob : mocaUsers) {
                            if (mDiffCheckUsers.remove(mob)) {
                                DB_Common.ContactValue value = DB_AddressBook.getInstance().get(mob);
                                if (value != null) {
                                    mMocaImpl.addContact(value.rMobileNo, value.rDisplayName, value.rType, value.email);
                                }
                            }
                        }
                        mDiffCheckUsers.clear();
                    }


                    // A response of kind "fcmlist" empties the device contacts check-user cache.
                    if ("fcmlist".equals(kind)) {
                        MocaUtilDeviceContacts.cacheCheckUser("removeall", "");
                    }

                    if (needCallback) {
                        mMocaImpl.onCheckUserReceived(kind, mocaUsers, nonMocaUsers);
                    }

                } else {
                    mDiffCheckUsers.clear();
                }
                return;
            }

            // contacts list
            case 26:
            case 30: {
                List<MOCA_CONTACT> contacts = MocaUnrollXml.getContacts(xmlStr);
                String action = params.get("action");

                List<String> registeredMobiles = new ArrayList<>();
                List<String> unblockList = new ArrayList<>();
                for (int i = 0; i < contacts.size(); ++i) {

                    MOCA_CONTACT contact = contacts.get(i);
                    contact.mobileNo = MocaUtil.getCCodePhone(contact);
                    if (MocaImpl.isSelf(contact.mobileNo)) {
                        continue;
                    }

                    boolean addContact = true;
                    if (!TextUtils.isEmpty(contact.gid)) {
                        boolean newEntry = true;
                        boolean isAdmin = false;
                        List<DB_Common.GroupContactValue> groupContactValues = DB_GroupContactTable.getInstance().getContactsByGroupId(contact.gid);
                        if (groupContactValues.size() != 0) {
                            for (DB_Common.GroupContactValue value : groupContactValues) {
                                if (value.rMobileNo.equals(contact.mobileNo)) {
                                    // isAdmin is true when the stored role differs from the
                                    // received one, and only then is the role column rewritten.
                                    isAdmin = value.role != contact.gRole.ordinal();
                                    newEntry = false;
                                    break;
                                }
                            }
                        }
                        if (newEntry) {
                            DB_Common.GroupContactValue value = new DB_Common.GroupContactValue();
                            value.gid = contact.gid;
                            value.rMobileNo = contact.mobileNo;
                            value.role = contact.gRole.ordinal();
                            DB_GroupContactTable.getInstance().insert(value);
                        } else if (isAdmin) {
                            ContentValues values = new ContentValues();
                            values.put(DB_GroupContactTable.Column.Role.name(), contact.gRole.ordinal());
                            DB_GroupContactTable.getInstance().update(values, contact.gid, contact.mobileNo);
                        }
                        // Group member rows go only to the group contact table, never to the
                        // address book or to registeredMobiles.
                        addContact = false;

                    } else {
                        registeredMobiles.add(contact.mobileNo);
                    }

                    if (addContact) {
                        // A display name that contains the number is replaced by the device
                        // contact's name and type when one exists.
                        if (contact.displayName.contains(contact.mobileNo)) {
                            MocaUtilDeviceContacts.Contact deviceContact = mMocaImpl.getDeviceContact(contact.mobileNo);
                            if (deviceContact != null) {
                                contact.displayName = deviceContact.name;
                                contact.type = deviceContact.getType();
                            }
                        }

                        DB_Common.ContactValue contactValue = DB_AddressBook.getInstance().get(contact.mobileNo);
                        if (contactValue != null) {
                            if (TextUtils.isEmpty(contact.rawMobileNo)) {
                                contact.rawMobileNo = contactValue.rawMobileNo;
                            }
                            if (TextUtils.isEmpty(contact.downloadPath)) {
                                contact.downloadPath = contactValue.downloadPath;
                            }

                            // A contact that became blocked loses its picture file. One that
                            // became unblocked has its custom picture fetched again after the
                            // loop.
                            if (contact.isBlocked && !contactValue.isBlocked) {
                                String path = MocaFileUtil.getFileNameBuddy(contact.mobileNo, true);
                                MocaFileUtil.deleteFile(path);

                            } else if (!contact.isBlocked && contactValue.isBlocked) {
                                unblockList.add(contact.mobileNo);
                            }

                            // Object<ContentValues> contains fields only those are changed
                            ContentValues values = contactValue.getContentValues(contact);
                            if (values.size() != 0) {
                                DB_AddressBook.getInstance().update(values, contact.mobileNo);
                            }

                        } else {
                            contactValue = new DB_Common.ContactValue(contact);
                            DB_AddressBook.getInstance().insert(contactValue);
                        }

                        // Only turning mute on is applied: a muted contact whose local mute is off
                        // gets a one-year mute. A server-side unmute does not clear a local mute
                        // here.
                        if (contact.isMuted) {
                            MocaSettings.MOCA_NOTIFICATIONS notification = mMocaImpl.getNotificationsByContactNo(contactValue.rMobileNo);
                            if (contact.isMuted != notification.isMuteOn()) {
                                notification.setMute(true);
                                notification.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_YEAR);
                                mMocaImpl.updateNotifications(notification);
                            }
                        }
                    }
                }

                mMocaImpl.postContactsToUi(true, 500L);
                if (unblockList.size() != 0) {
                    for (String mobile : unblockList) {
                        MocaRequestBuilder.postGetCustomPic(mobile, false);
                    }
                }

                // The diff check against the address book runs for every contact list type except
                // SYNC_CONTACTS.
                if (eCBType != MocaCommon.MOCA_CALLBACK_TYPE.SYNC_CONTACTS) {
                    List<DB_Common.ContactValue> values = DB_AddressBook.getInstance().getInterestedColumns(DB_AddressBook.Column.RMobileNo, DB_AddressBook.Column.IsServerContact);
                    List<String> unregisteredMobiles = new ArrayList<>();
                    for (DB_Common.ContactValue contactValue : values) {
                        if (!contactValue.isServerContact) {
                            unregisteredMobiles.add(contactValue.rMobileNo);
                        }
                    }

                    mDiffCheckUsers.clear();

                    // Builds the numbers to re-check. Each non-server address book number is taken
                    // out of the server's registered list, or added to mDiffCheckUsers if it is
                    // not there. Registered numbers left over are added after. Example: registered
                    // [A,B], non-server [B,C,D] gives [C,D,A]. Once the registered list runs empty
                    // the loop stops, so registered [A] with non-server [A,C] gives an empty set.
                    List<String> tmpList = new ArrayList<>(registeredMobiles);
                    for (String unregisteredMobile : unregisteredMobiles) {
                        if (registeredMobiles.size() == 0) {
                            break;
                        }
                        if (!registeredMobiles.remove(unregisteredMobile)) {
                            mDiffCheckUsers.add(unregisteredMobile);
                        }
                    }
                    if (registeredMobiles.size() != 0) {
                        mDiffCheckUsers.addAll(registeredMobiles);
                    }

                    int diffCheckUserCount = mDiffCheckUsers.size();
                    if (diffCheckUserCount == 0) {
                        if (MocaImpl.mUserAccount.getSelfStatus() == MocaCommon.SelfUserStatus.GetOnlyContactsGetParsing) {
                            // With nothing to re-check during a contacts-only fetch, numbers the
                            // server listed as registered are taken out, and the remaining
                            // non-server numbers are checked instead.
                            for (String registeredMobile : tmpList) {
                                if (unregisteredMobiles.size() == 0) {
                                    break;
                                }
                                unregisteredMobiles.remove(registeredMobile);
                            }
                            // Batches above 2500 numbers are not sent, and the status stays as it
                            // was.
                            if (unregisteredMobiles.size() <= 2500) {
                                MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS1", MocaCommon.SelfUserStatus.GetOnlyContactsReqCheckUser);
                                mMocaImpl.checkUsersByBatch("diffnonnblist", unregisteredMobiles);
                            }
                        }

                    } else {
                        if (diffCheckUserCount <= 2500) {
                            MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS2", MocaCommon.SelfUserStatus.GetOnlyContactsReqCheckUser);
                            mMocaImpl.checkUsersByBatch("diffnblist", mDiffCheckUsers);
                        }
                    }

                    // The status ends as AllCompleted unless a check-user batch was just requested
                    // above, which leaves GetOnlyContactsReqCheckUser in place until its response
                    // arrives.
                    if (MocaImpl.mUserAccount.getSelfStatus() == MocaCommon.SelfUserStatus.GetOnlyContactsGetParsing) {
                        MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS3", MocaCommon.SelfUserStatus.AllCompleted);

                    } else if (MocaImpl.mUserAccount.getSelfStatus() != MocaCommon.SelfUserStatus.GetOnlyContactsReqCheckUser) {
                        MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS4", MocaCommon.SelfUserStatus.AllCompleted);
                    }
                }
            }
            return;

            // messages
            case 65: {
                List<MOCA_IM> list = MocaUnrollXml.getIms(eCBType, xmlStr, false);
                // A null parse result ends handling without a UI refresh.
                if (list == null) {
                    return;
                }

                int size = list.size();
                boolean isFullSync = MocaUtil.getSmaller(params.get("action")).equals("fullsync");

                List<DB_Common.ImValue> nearbyMessages = new ArrayList<>();
                if (isFullSync) {
                    nearbyMessages = DB_ImTable.getInstance().getAllRequiredColumns();
                }

                int nearbyMsgCount = nearbyMessages.size();
                if (list.size() != 0) {
                    for (int i = 0; i < size; i++) {

                        // Progress is reported at i = 1, 251, 501 and so on, as i + 1, with a
                        // final report of size/size after the loop.
                        if (i % 250 == 1) {
                            mUiListener.onProgressStatus(completeStr, "ims", i + 1, size, false);
                        }

                        MOCA_IM msgIm = list.get(i);
                        if (TextUtils.isEmpty(msgIm.imId)) {
                            continue;
                        }
                        DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(msgIm.imId);
                        if (imValue != null) {
                            // During a full sync, every local message that the server also
                            // returned is taken off the delete list.
                            if (isFullSync && nearbyMsgCount != 0) {
                                for (DB_Common.ImValue value : nearbyMessages) {
                                    if (value.imId.equals(msgIm.imId)) {
                                        nearbyMessages.remove(value);
                                        break;
                                    }
                                }
                            }

                            // A received message already read locally keeps Read. Its status is
                            // also set to Read only when read receipts are off.
                            if (imValue.isReceived && imValue.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                msgIm.localStatus = MOCA_DIRECTION_STATUS.Read;

                                if (!MocaImpl.mUserAccount.isReadReceiptsOn) {
                                    msgIm.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }
                            DB_Common.checkAndDecompress(TAG + "=>GET_IMS", true, msgIm);
                            ContentValues values = imValue.getContentValues(msgIm);

                            if (values.size() == 1) {
                                values.containsKey(DB_ImTable.Column.Time.name());
                            }
                            DB_ImTable.getInstance().update(values, msgIm.imId);

                        } else {
                            // The last argument is true only for the last 19 items. For size 100
                            // it holds for i from 81 to 99.
                            insertMsgWithMedia(eCBType, isFullSync, msgIm, i + "/" + size, ((size - 20) < i));
                        }
                    }

                    mUiListener.onProgressStatus(completeStr, "ims", size, size, true);
                }

                if (isFullSync && nearbyMessages.size() != 0) {
                    // Iterates backwards because entries are removed during the walk. Non-media
                    // messages, media with status None and failed uploads are dropped from the
                    // delete list. Media messages with no media row, failed downloads and media in
                    // other states stay in it.
                    for (int i = nearbyMessages.size() - 1; i >= 0; i--) {
                        DB_Common.ImValue value = nearbyMessages.get(i);
                        if (value.isSessionTypeMedia()) {
                            DB_Common.MediaValue mediaValue = DB_MediaTable.getInstance().getByFileId(value.imId);
                            if (mediaValue != null) {
                                switch (mediaValue.fileStatus) {
                                    case None: {
                                        nearbyMessages.remove(value);
                                    }
                                    break;

                                    case Failed: {
                                        if (mediaValue.isUpload) {
                                            nearbyMessages.remove(value);
                                        }
                                    }
                                    break;

                                    default:
                                        break;
                                }
                            }
                        } else {
                            nearbyMessages.remove(value);
                        }
                    }

                    // What remains is local messages the full sync did not return. They are
                    // deleted by id together with their sessions, keyed "c" plus mobile or "g"
                    // plus group id, each key listed once.
                    List<String> imsIdsRemove = new ArrayList<>();
                    if (nearbyMessages.size() != 0) {
                        List<String> toDeleteList = new ArrayList<>();
                        for (DB_Common.ImValue value : nearbyMessages) {
                            imsIdsRemove.add(value.imId);
                            String sessionUserId = "c" + value.rMobileNo;
                            if (!TextUtils.isEmpty(value.gid)) {
                                sessionUserId = "g" + value.gid;
                            }
                            if (!toDeleteList.contains(sessionUserId)) {
                                toDeleteList.add(sessionUserId);
                            }
                        }

                        DB_ImTable.getInstance().deleteByIds(imsIdsRemove, null, null, toDeleteList);
                    }
                }

                mMocaImpl.postMessagesToUi(500L);
            }
            return;

            // group messages
            case 70: {
                String gid = params.get("groupid");
                if (TextUtils.isEmpty(gid)) {
                    return;
                }

                List<MOCA_IM> list = MocaUnrollXml.getIms(eCBType, xmlStr, true);
                if (list == null) {
                    return;
                }
                // An empty result still refreshes the message UI.
                if (list.size() == 0) {
                    mMocaImpl.postMessagesToUi(500L);
                    return;
                }

                String str = params.get("part");

                MocaSort.ims(list);
                int size = list.size();
                // Local messages are loaded once before the loop, so rows inserted during this
                // loop are not in this list.
                List<DB_Common.ImValue> localMsgs = DB_ImTable.getInstance().getAll();
                boolean isFullSync = MocaUtil.getSmaller(params.get("action")).equals("fullsync");

                for (int i = 0; i < list.size(); i++) {

                    MOCA_IM msgIm = list.get(i);
                    if (TextUtils.isEmpty(msgIm.imId)) {
                        continue;
                    }

                    // Messages without a group id take the one from the request.
                    if (TextUtils.isEmpty(msgIm.gid)) {
                        msgIm.gid = gid;
                    }
                    if (i % 250 == 1) {
                        mUiListener.onProgressStatus(completeStr, "groupims_" + gid, i + 1, list.size(), false);
                    }

                    boolean insertImKey = true;
                    for (DB_Common.ImValue value : localMsgs) {
                        if (value.imId.equals(msgIm.imId)) {
                            DB_Common.checkAndDecompress(TAG + "=>GROUP_IMS", true, msgIm);
                            if (value.isReceived && value.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                msgIm.localStatus = MOCA_DIRECTION_STATUS.Read;

                                if (!MocaImpl.mUserAccount.isReadReceiptsOn) {
                                    msgIm.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }

                            ContentValues values = value.getContentValues(msgIm);
                            // For a read message, status and time are left out of the update, so
                            // the stored values stay.
                            if (msgIm.status == MOCA_DIRECTION_STATUS.Read) {
                                values.remove(DB_ImTable.Column.Status.name());
                                values.remove(DB_ImTable.Column.Time.name());
                            }

                            DB_ImTable.getInstance().update(values, msgIm.imId);

                            insertImKey = false;
                            break;
                        }
                    }
                    if (insertImKey) {
                        if (msgIm.isReceived && msgIm.localStatus == MOCA_DIRECTION_STATUS.Read && !MocaImpl.mUserAccount.isReadReceiptsOn) {
                            msgIm.status = MOCA_DIRECTION_STATUS.Read;
                        }
                        insertMsgWithMedia(eCBType, isFullSync, msgIm, i + "/" + size, ((size - 20) < i));
                    }
                }

                mUiListener.onProgressStatus(completeStr, "groupims_" + gid, list.size(), list.size(), true);

                mMocaImpl.postMessagesToUi(500L);
            }
            return;

            default:
                return;
        }
    }

}
