/*
 * Turns a request type and string parameters into a MocaUrlInfo, choosing the URL, method, query
 * params, headers and body mostly from MocaImpl.mUserAccount. Requests default to POST with a form
 * content type, and only DEFAULT_NONE switches to GET. An exception or refusal while building is
 * recorded as buildError, which MocaHttpManager.add and postDelayed reject. The static token set
 * by LOGIN is appended by bindUserInfo to every later body, so LOGIN must be built before other
 * requests if they are to carry it.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

final class MocaHttpBuilder {

    private static final String TAG = MocaHttpBuilder.class.getSimpleName();

    /**
     * Empty until a LOGIN request is built, and while it is empty bindUserInfo omits authtoken.
     */
    private static String mAuthToken = "";


    /**
     * The meaning of params depends on type, and in most cases params[0] is the target URL; a
     * missing param throws, which is caught and becomes buildError.
     */
    protected static MocaUrlInfo get(MocaHttpRequestType type, String... params) {

        // Ends up as isHeaderReq, which tells execute to keep the response headers.
        boolean result = false;
        MocaHttpCommon.HttpRequestMethod method = MocaHttpCommon.HttpRequestMethod.POST;
        StringBuilder url = new StringBuilder();
        StringBuilder command = new StringBuilder();
        ContentValues cvUrl = new ContentValues();
        ContentValues cvHeader = new ContentValues();

        // Kept for every POST case here and removed only for the GET built by DEFAULT_NONE.
        cvHeader.put("Content-type", "application/x-www-form-urlencoded");

        String reason = null;

        try {

            switch (type) {
                case DEFAULT_NONE:
                    method = MocaHttpCommon.HttpRequestMethod.GET;
                    cvHeader.remove("Content-type");

                    if (params.length != 0) {
                        url.append(params[0]);

                        // Remaining params are key/value pairs for the url query
                        for (int i = 1; i + 1 < params.length; i += 2) {
                            // i stops at the last full pair, so for params ("u","a","1","b") the
                            // query is a=1 and the unpaired "b" is dropped.
                            cvUrl.put(params[i], params[i + 1]);
                        }
                    }
                    break;

                case LOGIN:
                    url.append(MocaImpl.mUserAccount.baseRestUrl);
                    url.append("login.php");

                    // The token is set before bindUserInfo, so the login body already includes
                    // authtoken.
                    mAuthToken = MocaUtil.md5(params[0]);
                    bindUserInfo(command);

                    // The current time is converted to GMT and then formatted with
                    // SERVER_DATE_FORMAT.
                    long syncTime = MocaUtil.convertLocalToGmt(System.currentTimeMillis());

                    String strTime = MocaUtil.SERVER_DATE_FORMAT.format(new Date(syncTime));
                    command.append("&timestamp=");
                    command.append(strTime);

                    // Only the login request asks for the response headers
                    result = true;
                    break;

                case CANCEL_REGISTER:
                    url.append(params[0]);

                    // Unlike most cases this skips bindUserInfo, so only number and ccode are
                    // sent, with no udid or token.
                    command.append("number=");
                    command.append(MocaImpl.mUserAccount.mobile);
                    command.append("&ccode=");
                    command.append(MocaImpl.mUserAccount.ccode);
                    break;

                case GET_ALL_CONTACTS:
                    url.append(params[0]);

                    command.append("getallcontacts=true");
                    bindUserInfo(command);
                    // Changing the status to "urlpost" while building makes type=getonlycontacts
                    // appear only on the first build after "goturl", even if that request is never
                    // sent; a null status throws and becomes buildError.
                    if (MocaImpl.mUserAccount.syncOnlyContactsStatus.equals("goturl")) {
                        command.append("&type=getonlycontacts");
                        MocaImpl.mUserAccount.syncOnlyContactsStatus = "urlpost";
                    }
                    break;

                case SYNC_ALL_CONTACTS:
                    url.append(params[0]);

                    // Sync time
                    long localSyncTime = MocaImpl.mUserAccount.getLastSyncTime();
                    long gmtSyncTime = MocaUtil.convertLocalToGmt(localSyncTime);
                    String strSyncTime = MocaUtil.SERVER_DATE_FORMAT.format(new Date(gmtSyncTime));

                    command.append("synccontacts=true");
                    bindUserInfo(command);
                    command.append("&timestamp=");
                    command.append(strSyncTime);

                    break;

                case GET_CONTACTS_PRESENCE_REST:
                    url.append(params[0]);

                    command.append("type=presence");
                    bindUserInfo(command);
                    break;

                case GET_CONTACTS_LOCATION_REST:
                    url.append(params[0]);

                    command.append("type=location");
                    bindUserInfo(command);
                    break;

                case GET_CUSTOM_PICTURE:
                case GET_GROUP_PICTURE:
                    url.append(params[0]);

                    long lastSync = MocaImpl.mUserAccount.getLastPicsSyncTime();

                    if (type == MocaHttpRequestType.GET_CUSTOM_PICTURE) {
                        command.append("getcustompic=true");
                    } else {
                        command.append("getgrouppic=true");
                        // Group ids are joined with '-', so ids 3 and 7 give gids=3-7, and the
                        // parameter is omitted when there are none.
                        List<String> ids = DB_GroupTable.getInstance().getIds();
                        if (ids.size() != 0) {
                            String gids = TextUtils.join("-", ids);
                            command.append("&gids=");
                            command.append(gids);
                        }
                    }

                    bindUserInfo(command);
                    // A timestamp is sent only after an earlier picture sync, set five minutes
                    // (300000 ms) before it so the server window overlaps the last one.
                    if (lastSync > 0) {
                        long timeToSend = MocaUtil.convertLocalToGmt(lastSync - 5 * 60 * 1000L);
                        String dateToSend = MocaUtil.SERVER_DATE_FORMAT.format(new Date(timeToSend));
                        command.append("&timestamp=");
                        command.append(dateToSend);
                    }

                    break;
                case PRIORITY_USER:
                    url.append(MocaImpl.mUserAccount.baseRestUrl);
                    url.append("getmoreinfo.php");

                    command.append("type=priorityuser");
                    bindUserInfo(command);

                    break;

                case SERVER_NOTIFY_PAGE:
                    // The labelled block lets an empty notify URL skip building while reason still
                    // turns the result into a buildError.
                    postVersionReport: {

                        if (TextUtils.isEmpty(MocaImpl.mUserAccount.serverNotifyUrl)) {
                            reason = "Not supported or Url empty";
                            result = false;
                            break postVersionReport;
                        }

                        url.append(MocaImpl.mUserAccount.baseRestUrl);
                        url.append(MocaImpl.mUserAccount.serverNotifyUrl);

                        command.append("type=frmsdk");
                        command.append("&os=android");
                        command.append("&vercode=");
                        command.append(MocaImpl.mPlayStoreCode);
                        command.append("&vername=");
                        command.append(MocaImpl.mPlayStoreName);

                        bindUserInfo(command);
                    }

                    break;

                case DOWNLOAD_FILE_EXIST:
                    // Strips "?filename=" from the download URL because the filename travels in
                    // the body instead.
                    url.append(MocaImpl.mUserAccount.downloadUrl.replace("?filename=", ""));

                    command.append("reqtype=onlycheck");
                    command.append("&filename=");
                    command.append(params[0]);
                    command.append("&custompic=");
                    command.append(params[1]);
                    bindUserInfo(command);
                    break;

                // Unhandled types such as Last leave the URL and body empty.
                default:

                    break;
            }

        } catch (Exception e) {
            result = false;
            reason = "" + e;
        }

        // Combines milliseconds, type name and URL hash, so two builds of the same type and URL
        // within one millisecond share an id.
        String uniqueId = System.currentTimeMillis() + "-" + type + "-" + url.toString().hashCode();
        MocaUrlInfo info = new MocaUrlInfo(uniqueId, type, method, url.toString());

        // On error no params, headers or body are copied, and isHeaderReq keeps its default.
        if (!TextUtils.isEmpty(reason)) {
            info.buildError = reason;

        } else {
            if (cvUrl.size() != 0) {
                info.cvUrlParams.putAll(cvUrl);
            }

            if (cvHeader.size() != 0) {
                info.cvHeaderParams.putAll(cvHeader);
            }

            if (command.length() != 0) {
                info.content = command.toString();

                if (method == MocaHttpCommon.HttpRequestMethod.POST) {
                    // application/json is used only when a POST with a body has no content type by
                    // this point.
                    if (TextUtils.isEmpty(info.cvHeaderParams.getAsString("Content-type"))) {
                        info.cvHeaderParams.put("Content-type", "application/json");
                    }
                }
            }

            info.isHeaderReq = result;
        }

        return info;
    }


    /**
     * Adds '&' only when something is already in command, so "type=presence" becomes
     * "type=presence&mobile=…&ccode=…&udid=…" with the token last if present.
     */
    protected static void bindUserInfo(StringBuilder command) {

        if (command.length() != 0) {
            command.append("&");
        }

        command.append("mobile=");
        command.append(MocaImpl.mUserAccount.mobile);
        command.append("&ccode=");
        command.append(MocaImpl.mUserAccount.ccode);
        command.append("&udid=");
        command.append(MocaImpl.mUserAccount.udid);

        if (!TextUtils.isEmpty(mAuthToken)) {
            command.append("&authtoken=");
            command.append(mAuthToken);
        }
    }


    protected static String getAuthToken() { return mAuthToken; }

}
