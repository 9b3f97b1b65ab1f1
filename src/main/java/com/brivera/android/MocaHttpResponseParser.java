/*
 * Turns finished HTTP responses into updates to the account, the contacts and the UI. Each
 * callback is re-posted onto mHandler and then dispatched on urlInfo.type. Every handled type
 * needs a 2xx code and non-empty content; otherwise it does nothing, except LOGIN, which reports
 * an error. Contact-list bodies go to mMocaJni. Picture lists become a key-to-picdata map for
 * mMocaImplCB. Login, presence, location and priority replies update mUserAccount, the address
 * book or the UI listener. Replies can chain: a picture list may queue a DOWNLOAD_FILE_EXIST
 * request, and a contact get or sync can trigger picture requests and reschedule auto sync.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import com.brivera.android.DB_Common.ContactValue;
import com.brivera.android.MocaCommon.SelfUserStatus;
import com.brivera.android.MocaSettings.DebugInfo;
import com.brivera.android.MocaSettings.MOCA_LOCATION;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.brivera.android.MocaCommon.MOCA_CALLBACK_TYPE.NONE;
import static com.brivera.android.MocaImpl.mHandler;
import static com.brivera.android.MocaImpl.mUserAccount;

class MocaHttpResponseParser implements OnMocaHttpUrlConnection {
    private static final String TAG = MocaHttpResponseParser.class.getSimpleName();
    private final MocaImpl mMocaImpl;
    private final MocaImplCB mMocaImplCB;
    private final BriveRaInterface mMocaJni;
    private final long UNIT_MB = 1024 * 1024;

    protected MocaHttpResponseParser(MocaImpl impl, MocaImplCB implCB, BriveRaInterface moca_jni) {
        mMocaImpl = impl;
        mMocaImplCB = implCB;
        mMocaJni = moca_jni;
    }

    @Override
    public void onHttpUrlRead(MocaUrlInfo urlInfo, long read, long remain, long total, boolean bFinish) {
    }

    @Override
    public void onHttpUrlConnection(final MocaUrlInfo urlInfo, final boolean bSuccess, final int resCode, final String resMsg, final String content) {
        // Parsing runs on mHandler's thread rather than the caller's, so every mUserAccount update
        // below happens there. Any exception thrown while parsing is caught and dropped inside the
        // Runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    _onHttpUrlConnection(urlInfo, bSuccess, resCode, resMsg, content);

                } catch (Exception ignore) {
                }
            }
        });
    }

    private void _onHttpUrlConnection(MocaUrlInfo urlInfo, boolean bSuccess, int resCode, String resMsg, String content) {
        // Set only by a first get of all contacts or by a sync of all contacts. It drives the
        // picture requests and the auto-sync rescheduling after the switch.
        boolean bSendStatus = false;
        // Any code from 200 to 299 counts as success; for example, 204 passes and 304 does not.
        final boolean bOk = ((resCode >= 200 && resCode < 300));


        switch (urlInfo.type) {
            case GET_ALL_CONTACTS:
                if (!bOk || TextUtils.isEmpty(content)) {
                    return;
                }
                String str = "GET_ALL_CONTACTS";
                // The label passed to HandleHTTPResponse becomes GET_ONLY_CONTACTS when the body
                // mentions getonlycontacts, so one request type serves both kinds of reply.
                if (content.contains("getonlycontacts"))
                    str = "GET_ONLY_CONTACTS";
                // A pending only-contacts request ("urlpost") moves to "urlresreceived" without
                // setting bSendStatus. An empty status marks a plain get and does set it. Any
                // other status changes nothing here, but the body is still handed to mMocaJni.
                if (mUserAccount.syncOnlyContactsStatus.equals("urlpost")) {
                    //onlycontacts get
                    mUserAccount.syncOnlyContactsStatus = "urlresreceived";
                    mUserAccount.setSelfStatus("httpres->" + str, SelfUserStatus.GetOnlyContactsGetParsing);
                } else if (TextUtils.isEmpty(mUserAccount.syncOnlyContactsStatus)) {
                    //either get 1st time or (sync also request but response has come directly before async)
                    mUserAccount.setSelfStatus("httpres->" + str, SelfUserStatus.GetAllOrSyncContactsGetParsing);
                    bSendStatus = true;
                }
                mMocaJni.HandleHTTPResponse(str, content);
                break;
            case SYNC_ALL_CONTACTS:
                if (!bOk || TextUtils.isEmpty(content)) {
                    return;
                }
                mUserAccount.setSelfStatus("httpres->" + urlInfo.type, SelfUserStatus.GetAllOrSyncContactsGetParsing);
                mMocaJni.HandleHTTPResponse("SYNC_ALL_CONTACTS", content);
                // A sync reply always sets bSendStatus, unlike a get, which may turn out to be an
                // only-contacts reply.
                bSendStatus = true;
                break;


            case GET_CUSTOM_PICTURE:
            case GET_GROUP_PICTURE:
                if (!bOk || TextUtils.isEmpty(content)) {
                    return;
                }

                // lastPicsSyncTime is stamped on every successful reply, even one that yields no
                // pictures.
                mUserAccount.lastPicsSyncTime = System.currentTimeMillis();
                LinkedHashMap<String, Object> lTable = MocaUnrollXml.parseContent(content);
                boolean bGroupPic = (urlInfo.type == MocaHttpRequestType.GET_GROUP_PICTURE);
                Set<String> lKeySet = lTable.keySet();

                // Do not post for 1st login case
                HashMap<String, String> tableConverted = new HashMap<>();
                for (String k : lKeySet) {
                    Object ob = lTable.get(k);
                    if (ob instanceof LinkedHashMap) {
                        LinkedHashMap hashSub = (LinkedHashMap) ob;
                        // Keys are "g" plus gid for groups and "c+" plus ctccode plus ctmobile for
                        // contacts. For example, gid 12 gives "g12", and ccode 91 with mobile
                        // 5550100 gives "c+915550100". Entries with no picdata are dropped.
                        String contactkey = (bGroupPic) ? "g" + hashSub.get("gid") : "c+" + hashSub.get("ctccode") + hashSub.get("ctmobile");
                        Object objValue = hashSub.get("picdata");
                        if (objValue != null)
                            tableConverted.put(contactkey, "" + objValue);
                    }
                }
                // When nothing was converted, neither addAllCustomPictures nor setLastPicsSyncTime
                // runs.
                if (tableConverted.size() != 0) {
                    mMocaImplCB.addAllCustomPictures(tableConverted);
                    // Stores the time the picture request was sent, which the block after the
                    // switch records, not the time this reply arrived.
                    mUserAccount.setLastPicsSyncTime(mUserAccount.lastPicSyncTimeSent);
                    if (mUserAccount.isRestValidated && !bGroupPic && !mUserAccount.isFirstLogin()) {
                        // check whether the own picture still exists on the server
                        final String value = tableConverted.get("c+" + mUserAccount.ccode + mUserAccount.mobile);
                        String base64_str = MocaUtil.base64Decode(value);
                        if (!TextUtils.isEmpty(base64_str)) {
                            String strFileName = MocaHttpUtil.getUrlParam(base64_str, "filename", null);
                            String strCustom = MocaHttpUtil.getUrlParam(base64_str, "custompic", "false");
                            // The answer to this request comes back through this parser as
                            // DOWNLOAD_FILE_EXIST.
                            MocaUrlInfo urlInfo2 = MocaHttpBuilder.get(MocaHttpRequestType.DOWNLOAD_FILE_EXIST, strFileName, strCustom);
                            MocaHttpManager.getInstance().add(urlInfo2);
                        }
                    }
                }


                break;

            case LOGIN:
                if (!bOk || TextUtils.isEmpty(content)) {
                    mMocaImpl.onRestStatus(false, "error");
                    return;
                }

                // -1 is the fallback when a time tag is missing or cannot be converted, so the
                // offset is stored only when both times converted. For example, clienttime 1000
                // and servertime 400 give a timeDiff of 600.
                long clientTime = MocaUtil.convertGmtToLocal(MocaXmlUtils.getValue(content, "clienttime"), -1);
                long serverTime = MocaUtil.convertGmtToLocal(MocaXmlUtils.getValue(content, "servertime"), -1);
                if (clientTime != -1 && serverTime != -1) {
                    long timeDiff = clientTime - serverTime;
                    mUserAccount.setClientTimeDiff(timeDiff);
                    mMocaImpl.mUiListener.onServerTime(clientTime, serverTime, timeDiff);
                }
                // Any body containing the substring "success" counts as validated. A validated
                // login immediately starts a full sync.
                mUserAccount.isRestValidated = (content.contains("success"));
                mMocaImpl.onRestStatus(mUserAccount.isRestValidated, (!mUserAccount.isRestValidated) ? "fail" : "success");


                if (mUserAccount.isRestValidated)
                    mMocaImpl.doFullSync(true, true);

                break;

            case CANCEL_REGISTER:
                if (!bOk || TextUtils.isEmpty(content))
                    return;
                mMocaImpl.cancelAccount(content.contains("success"));
                break;

            case PRIORITY_USER:
                if (!bOk || TextUtils.isEmpty(content))
                    return;
                // debugInfo starts with the previous flag, so an empty item list reports the value
                // unchanged.
                DebugInfo debugInfo = new DebugInfo("" + System.currentTimeMillis(), "priorityuser", "" + mUserAccount.isPriorityUser, "");
                List<Map<String, String>> list = MocaUnrollXml.getItems(content);

                if (list.size() != 0) {
                    Map<String, String> map = list.get(0);
                    // Only the first item is read. A missing or non-numeric category parses to -1,
                    // so only a category above 0 makes the user a priority user.
                    mUserAccount.isPriorityUser = (MocaUtil.parseInt(map.get("category"), -1) > 0);
                    debugInfo.value = "" + mUserAccount.isPriorityUser;
                }
                // The UI receives "200" for a priority user and "-1" otherwise. The return below
                // skips the block after the switch.
                mMocaImpl.mUiListener.onNotify("priorityuser", (mUserAccount.isPriorityUser) ? "200" : "-1", "", "");
                mMocaImpl.mUiListener.onDebugInfo(debugInfo);
                return;

            case GET_CONTACTS_LOCATION_REST:
                if (!bOk || TextUtils.isEmpty(content))
                    return;
                // Wrapping the body in <root> gives the location fragment a single enclosing
                // element before getLocationsRest parses it.
                content = "<root>" + content + "</root>";
                List<MOCA_LOCATION> listLocations = MocaUnrollXml.getLocationsRest(content);
                mMocaImpl.mUiListener.onLocations(listLocations);
                break;


            case GET_CONTACTS_PRESENCE_REST:
                if (!bOk || TextUtils.isEmpty(content))
                    return;
                List<MOCA_CONTACT> contactList = MocaUnrollXml.getContactsPresenceRest(content);
                List<String> nonServerContacts = new ArrayList<>();
                for (int i = 0; i < contactList.size(); i++) {
                    MOCA_CONTACT _contact = contactList.get(i);
                    // Each contact is matched on mobileNo. An existing row gets its status columns
                    // updated, and an unknown number is inserted as a new row. The UI is refreshed
                    // once, after all rows are written.
                    ContactValue _c = DB_AddressBook.getInstance().get(_contact.mobileNo);
                    if (_c != null) {
                        ContentValues _cv = _c.getContactStatusValues(null, _contact);
                        DB_AddressBook.getInstance().update(_cv, _contact.mobileNo);
                        if (!_c.isServerContact)
                            nonServerContacts.add(_c.rMobileNo);
                    } else {
                        ContactValue _contactNew = new ContactValue(_contact);
                        DB_AddressBook.getInstance().insert(_contactNew);
                    }

                }
                mMocaImpl.postContactsToUi(true);
                break;

            case DOWNLOAD_FILE_EXIST:
                if (!bOk || TextUtils.isEmpty(content))
                    return;
                HashMap<String, String> mapCarrier = MocaUnrollXml.parse(NONE, false, content);
                // A missing or unparsable exist value defaults to true. Only an explicit false
                // re-uploads the local self picture, and only when that file is valid.
                boolean exist = MocaUtil.parseBoolean(mapCarrier.get("exist"), true);
                if (!exist) {
                    String filename = MocaFileUtil.getFileNameSelf(true);
                    boolean validPicPath = MocaFileUtil.isValidFile(filename);
                    if (validPicPath)
                        mMocaImpl.setProfilePicture(new File(filename).getAbsolutePath());
                }
                return;


            // Server notify pages and all other types end here with no effect.
            case SERVER_NOTIFY_PAGE:
                return;

            default:
                return;

        }

        // Outside the first login, this requests contact and group pictures and records
        // lastPicSyncTimeSent, which a later picture reply stores through setLastPicsSyncTime. The
        // contact sync time is then committed from lastSyncTimeSent, and auto sync is rescheduled
        // with 60 * 1000 = 60000.
        if (bSendStatus) {
            if (!mUserAccount.isFirstLogin()) {

                MocaRequestBuilder.postGetCustomPic("", true);
                MocaRequestBuilder.postGetGroupCustomPic("");
                mUserAccount.lastPicSyncTimeSent = System.currentTimeMillis();
            }

            mUserAccount.setLastSyncContactsTime(TAG + "->" + urlInfo.type, mUserAccount.lastSyncTimeSent);
            mMocaImpl.doAutoSyncContactsTime(60 * 1000);
        }
    }

    /**
     * Skips empty bodies. Otherwise it sends the body, the response code and the message to the UI
     * listener as a debug entry tagged "Http_" plus the request type.
     */
    private void postErrorToUi(MocaHttpRequestType type, int resCode, String resMsg, String content) {
        if (TextUtils.isEmpty(content))
            return;
        DebugInfo debugInfo = new DebugInfo("" + System.currentTimeMillis(), "Http_" + type, content, "HttpRes code:" + resCode + ", msg:" + resMsg);
        mMocaImpl.mUiListener.onDebugInfo(debugInfo);
    }


}
