/*
 * Builds XML request bodies for the client's signaling server and passes each one to the native
 * interface through postRequest. Most builders wrap positional `<c>` fields in an `<r>` envelope,
 * usually starting with the cached identity from getSelfInfo, and pick a REQUEST_TYPE whose
 * numeric id selects the server template. Relay builders instead use named tags and
 * MOCA_CUSTOM_RELAY, which postRequest frames with a blank line and sends directly. setSelfInfo
 * fills the static identity cache and must run before any builder that embeds identity, or those
 * fields go out as empty strings. Several fetch builders switch to a secure REST callback when
 * MocaImpl.mEnableSecureRest2 is set. Check-user requests pass through a static queue that
 * postCheckUser fills and continueCheckUser advances.
 */
package com.brivera.android;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A final class with only static members, so all callers share its state: the identity cache, the
 * date formatter and the check-user queue.
 */
final class MocaRequestBuilder {
    private static final String TAG = MocaRequestBuilder.class.getSimpleName();

    /**
     * Maps each request to the integer template id that postRequest hands to SendViaTemplate. The
     * ids have gaps and include negative values, so code must use the constant's id and not its
     * ordinal. MOCA_CUSTOM_RELAY's id is never read, because postRequest routes that type to the
     * direct XML send.
     */
    private enum REQUEST_TYPE {
        MOCA_FIND_GATEWAY(1001),
        MOCA_REGISTER(1002),
        MOCA_CHANGE_NUMBER(1003),
        MOCA_AUTHORIZE(1004),
        MOCA_AUTHORIZE_NEW_NUMBER(1005),
        MOCA_RESEND_VERIFICATION_CODE(1006),
        MOCA_LOGIN(1007),
        MOCA_ADD_MOCA_CONTACT(1010),
        MOCA_GETGROUPIM(1011),
        MOCA_ADD_CONTACT_GROUP(1012),
        MOCA_INVITE_FRIEND(1013),
        MOCA_DELETE_CONTACT(1014),
        MOCA_DELETE_CONTACT_FROM_GROUP(1015),
        MOCA_ADD_GROUP(1016),
        MOCA_GROUP_HISTORY(1017),
        MOCA_DELETE_GROUP(1018),
        MOCA_CHANGE_ROLE_OF_GROUP(1019),
        MOCA_EXIT_FROM_GROUP(1020),
        MOCA_BLOCK_CONTACT(1021),
        MOCA_UNBLOCK_CONTACT(1022),
        MOCA_SYNC_CONTACTS(1023),
        MOCA_GET_ALL_CONTACTS(1024),
        MOCA_RENAME_GROUP(1025),
        MOCA_SET_CUSTOM_PICTURE(1026),
        MOCA_SET_GROUP_PICTURE(1027),
        MOCA_DELETE_CUSTOM_PICTURE(1028),
        MOCA_DELETE_GROUP_PICTURE(1029),
        MOCA_GET_CUSTOM_PICTURE(1030),
        MOCA_GET_GROUP_PICTURE(1031),
        MOCA_PUBLISH_PRESENCE(1032),
        MOCA_PUBLISH_LOCATION(1033),
        MOCA_GETCONTACT_LOCATION(1034),
        MOCA_SEND_IM_TO_USER(1035),
        MOCA_EDIT_IM_TO_USER(1036),
        MOCA_SEND_IM_TYPING(1038),
        MOCA_GROUP_IM_TYPING(1039),
        MOCA_STARRED_MESSAGE(1040),
        MOCA_REVIEW_MESSAGE(1041),
        MOCA_RECALL_MESSAGE(1042),
        MOCA_REMOVE_STARRED_MESSAGE(1043),
        MOCA_SEND_CALL_TO_USER(1044),
        MOCA_SEND_CALL_FCM_ACCEPT(1045),
        MOCA_SEND_CALLTX_TO_USER(1047),
        MOCA_SEND_SWITCHDEVICE(1048),
        MOCA_SEND_RELAY_MESSAGE(1049),
        MOCA_END_DOCSHARE(1050),
        MOCA_JOIN_DOCSHARE(1051),
        MOCA_MOVE_TO_SLIDE(1052),
        MOCA_GRANT_CONTROL(1053),
        MOCA_REVOKE_CONTROL(1054),
        MOCA_NOTIFY_PRESENTER(1055),
        MOCA_SEND_SHEDULED_MEETING(1056),
        MOCA_SEND_NOTIFY_TOHOST(1057),
        MOCA_DELTEGROUPIM_RELAY(1058),
        MOCA_MEETING_INFO(1059),
        MOCA_SEND_FECC_TO_USER(1060),
        MOCA_SEND_MUTE_TO_USER(1061),
        MOCA_SEND_UNMUTE_TO_USER(1062),
        MOCA_SEND_HOLD_TO_USER(1063),
        MOCA_SEND_UNHOLD_TO_USER(1064),
        MOCA_SEND_PAUSE_TO_USER(1065),
        MOCA_SEND_RESUME_TO_USER(1066),
        MOCA_SEND_CONFERENCE_TO_USER(1067),
        MOCA_SEND_CONFERENCE_INVITE(1068),
        MOCA_JOIN_TO_CONFERENCE(1069),
        MOCA_JOIN_SCHEDULED_CONFERENCE(1070),
        MOCA_JOIN_HOST_SCHEDULED_CONF(1071),
        MOCA_END_CONFERENCE(1072),
        MOCA_LEAVE_CONFERENCE(1073),
        MOCA_ROLE_GRANT_CONFERENCE(1074),
        MOCA_ROLE_REVOKE_CONFERENCE(1075),
        MOCA_REMOVE_PARTY_CONFERENCE(1076),
        MOCA_CONFENERENCE_ACTION(1077),
        MOCA_CONFENERENCE_ADDAS(1078),
        MOCA_GET_CONTACT_PRESENCE(1079),
        MOCA_GET_CONTACTS_PRESENCE(1080),
        MOCA_CHECK_USER(1081),
        MOCA_CHECK_NEWUSER(1082),
        MOCA_DELETE_IM(1083),
        MOCA_DELETE_IM_CONTACT(1084),
        MOCA_DELETE_IM_BYGROUP(1085),
        MOCA_LIKE_IM(1086),
        MOCA_GET_IMILIKE_TO_USER(1087),
        MOCA_UPDATE_CONTACT(1088),
        MOCA_SEND_IM_TO_GROUP(1089),
        MOCA_IM_READ(1090),
        MOCA_GROUP_IM_READ(1091),
        MOCA_MEDIA_READ(1092),
        MOCA_GROUP_MEDIA_READ(1093),
        MOCA_IM_STATUS_REPORT(1094),
        MOCA_GET_KEY_FORMEDIA(1095),
        MOCA_GET_KEY_FORMEDIA_DOCS(1096),
        MOCA_UPLOAD_FILE(1097),
        MOCA_UPLOAD_DOCS(1098),
        MOCA_UPLOAD_FILE_INGROUP(1099),
        MOCA_UPLOAD_PIC_INGROUP(1100),
        MOCA_UPLOAD_DOCS_INGROUP(1101),
        MOCA_SEND_SDP_TO_USER(1102),
        MOCA_SEND_ICE_TO_USER(1103),
        MOCA_SETDEVICE_TOKEN(1104),
        MOCA_DELETE_DEVICE_TOKEN(1105),
        MOCA_SEND_KEEPALIVE(1106),
        MOCA_MUTE_GROUP(1107),
        MOCA_UNMUTE_GROUP(1108),
        MOCA_MUTE_CONTACT(1109),
        MOCA_UNMUTE_CONTACT(1110),
        MOCA_SEND_FINAL_CANDIDATES_TO_USER(1111),
        MOCA_SET_QRCODE(1112),
        MOCA_SET_WEBACCESS(1113),
        MOCA_SET_SUBSCRIBE(1114),
        MOCA_SELECTIVE_CALLFORWARD(1115),
        MOCA_SEND_WBIM_TO_USER(1116),
        MOCA_SEND_GROUPWBIM(1117),
        MOCA_ENABLE_GROUP(1118),
        MOCA_DISABLE_GROUP(1119),
        MOCA_RELAY_GROUP(1120),
        MOCA_MYSTATUS(1121),
        MOCA_MYSTATUS_MARK_LIKES(1122),
        MOCA_MYSTATUS_GET_LIKES(1123),
        MOCA_MYSTATUS_GET_UPDATE(1124),
        MOCA_SET_PRIVACY(1125),
        MOCA_CALLFORWARD_SETTING(1126),
        MOCA_GET_TURN_DETAILS_BY_GEO(1128),
        MOCA_MYSTATUS_DELETE(1151),
        MOCA_MYSTATUS_VIEWED_DETAILS(1152),
        MOCA_MYSTATUS_PRIVACY(1153),
        MOCA_SEND_FECC_RESET_TO_USER(2101),
        MOCA_CALL_TRANSFER_EXTRA(2201),
        MOCA_RELAY_GROUP_IM_DELETE(2301),
        MOCA_RELAY_REMOVE_GROUP(2302),
        MOCA_RELAY_SMEETING_JOIN(2351),
        MOCA_RELAY_LOW_BANDWIDTH(2352),
        MOCA_RELAY_GENERIC_MSG(2371),
        MOCA_MCU_GENERIC_MSG(2372),
        MOCA_GET_MY_DISPLAY_NAME(11011),
        MOCA_UPDATE(11012),
        MOCA_GET_CONTACTS_PRESENCE_REST(12011),
        MOCA_GET_CONTACTS_LOCATION_REST(12012),
        MOCA_GET_CONTACT_CLIENT_INFO(12013),
        MOCA_MSG_TO_WRAPPER(-1100),
        MOCA_CUSTOM_RELAY(-2001),
        ;

        /**
         * Read only in postRequest, where it is passed as the template selector for every type
         * except MOCA_CUSTOM_RELAY.
         */
        private final int id ;
        REQUEST_TYPE(int id) { this.id = id; }
    };

    /**
     * Identity cache shared by every builder through getSelfInfo and postDocShareAction. All four
     * fields stay empty strings until setSelfInfo runs.
     */
    private static String mCCode = "";
    protected static String mCToken = "";
    private static String mMobile = "";
    private static String mUDid = "";

    /**
     * Locale.US keeps the digits and separators ASCII whatever the device locale is. The pattern
     * uses a 24-hour clock, so an afternoon time prints as 13 and not 1.
     */
    final private static DateFormat SERVER_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Reads the account fields at call time, so a later change to MocaImpl.mUserAccount is not
     * seen by the builders until this runs again. The token comes from the argument, not from the
     * account.
     */
    static void setSelfInfo(String token) {

        mCToken = token;

        mUDid = MocaImpl.mUserAccount.udid;
        mCCode = MocaImpl.mUserAccount.ccode;
        mMobile = MocaImpl.mUserAccount.mobile;
    }

    /**
     * The positional form: three unnamed `<c>` fields holding token, udid and mobile, in that
     * order. Server templates match fields by position, so that order must not change.
     */
    private static String getSelfInfo() {
        return getSelfInfo(false);
    }

    /**
     * Escapes markup characters for free text, so "a<b" becomes "a&lt;b". A null input stays null,
     * and appending a null String to a buffer writes the four letters "null".
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Named tags are used by envelopes that are not positional, such as `<mystatusprivacy>`,
     * `<fecc>` and the update request. Values are appended as they are, without escaping.
     */
    private static String getSelfInfo(boolean namedTags) {

        StringBuilder sb = new StringBuilder();
        if (namedTags) {
            sb.append("<ctoken>").append(mCToken).append("</ctoken>");
            sb.append("<udid>").append(mUDid).append("</udid>");
            sb.append("<mobile>").append(mMobile).append("</mobile>");
        }
        else {
            sb.append("<c>").append(mCToken).append("</c>");
            sb.append("<c>").append(mUDid).append("</c>");
            sb.append("<c>").append(mMobile).append("</c>");
        }

        return sb.toString();
    }

    /**
     * Sends identity fields straight from the account instead of from getSelfInfo, so no token
     * field is included. There are 17 positional fields: seven identity and client fields, then OS
     * release, SDK level, the two store values, manufacturer, model, RAM, clock, IP, network type
     * and operator.
     */
    static MOCA_STATUS_CODE postRegister() {
        MocaAdaptor networkInfo = new MocaAdaptor(MocaImpl.mContext);
        // The three network fields default to empty strings, so when the adaptor has no valid info
        // the field count stays at 17 and only their contents are blank.
        String ipaddress = "";
        String nettype = "";
        String operator = "";
        // update must run before isValid and before mInfo is read, since those report the state
        // that update collects.
        boolean isInfoOk = networkInfo.update();
        if (isInfoOk && networkInfo.isValid()) {
            ipaddress = networkInfo.mInfo.ip;
            nettype = networkInfo.mInfo.type.toLowerCase();
            // Prefers the data SIM's operator and falls back to the network operator name only
            // when that is empty.
            operator = MocaAdaptor.getDataSimOperator(MocaImpl.mContext);
            if (TextUtils.isEmpty(operator))
                operator = networkInfo.mInfo.networkOperatorName;
        }

        // The display name is Base64-encoded here with the single-argument overload, while the
        // model line below uses the two-argument form. Keep whichever overload each field already
        // uses.
        String displayName = MocaUtil.base64Encode(MocaImpl.mUserAccount.displayName);
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append("<c>").append(MocaImpl.mUserAccount.udid).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.mobile).append("</c>")
                .append("<c>").append(displayName).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.email).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.ccode).append("</c>")
                .append("<c>Android</c>")
                .append("<c>").append(Build.VERSION.RELEASE).append("</c>")
                .append("<c>").append(Build.VERSION.SDK_INT).append("</c>")
                .append("<c>").append(MocaImpl.mPlayStoreName).append("</c>")
                .append("<c>").append(MocaImpl.mPlayStoreCode).append("</c>")
                .append("<c>").append(Build.MANUFACTURER).append("</c>")
                .append("<c>").append(MocaUtil.base64Encode(Build.MODEL, true)).append("</c>")
                .append("<c>").append(MocaAppDeviceInfo.getRamInKHz()).append("</c>")
                .append("<c>").append(MocaAppDeviceInfo.getClockSpeedInKHz()).append("</c>")
                .append("<c>").append(ipaddress).append("</c>")
                .append("<c>").append(nettype).append("</c>")
                .append("<c>").append(operator).append("</c>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_REGISTER, sb);
    }

    /**
     * The field order after the three identity fields is: new mobile, encoded name, email, country
     * code, old mobile, and the literal "Android". The old mobile comes after the country code,
     * not next to the new one.
     */
    static MOCA_STATUS_CODE postChangeNumber(String oldMobile, String newMobile) {
        String encName = MocaUtil.base64Encode(MocaImpl.mUserAccount.displayName, true);
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(newMobile).append("</c>")
                .append("<c>").append(encName).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.email).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.ccode).append("</c>")
                .append("<c>").append(oldMobile).append("</c>")
                .append("<c>Android</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_CHANGE_NUMBER, sb);
    }

    /**
     * Repeats postRegister's first six fields in the same order, then appends the verification
     * code as the seventh field.
     */
    static MOCA_STATUS_CODE postAuthorize(String verificationCode) {
        String displayName = MocaUtil.base64Encode(MocaImpl.mUserAccount.displayName);
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append("<c>").append(MocaImpl.mUserAccount.udid).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.mobile).append("</c>")
                .append("<c>").append(displayName).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.email).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.ccode).append("</c>")
                .append("<c>Android</c>")
                .append("<c>").append(verificationCode).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_AUTHORIZE, sb);
    }

    /**
     * Carries two codes. The first sits between email and country code, and the one for the new
     * number is the last field after "Android".
     */
    static MOCA_STATUS_CODE postAuthorizeNewNumber(String verificationCode, String verificationCode_new, String newMobile) {
        String displayName = MocaUtil.base64Encode(MocaImpl.mUserAccount.displayName);
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(newMobile).append("</c>")
                .append("<c>").append(displayName).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.email).append("</c>")
                .append("<c>").append(verificationCode).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.ccode).append("</c>")
                .append("<c>Android</c>")
                .append("<c>").append(verificationCode_new).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_AUTHORIZE_NEW_NUMBER, sb);
    }

    /**
     * Identifies the account only by udid, mobile, email and country code. It sends no token and
     * no name.
     */
    static MOCA_STATUS_CODE postResendVerificationCode() {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append("<c>").append(MocaImpl.mUserAccount.udid).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.mobile).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.email).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.ccode).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_RESEND_VERIFICATION_CODE, sb);
    }

    /**
     * Formats the current moment in the server's timestamp layout.
     */
    private static String getTimeServerFormat() {
        return getTimeServerFormat(System.currentTimeMillis());
    }
    /**
     * MocaUtil.convertLocalToGmt shifts the millisecond value first, and the shared formatter then
     * renders that shifted instant as text.
     */
    private static String getTimeServerFormat(long timestamp) {
        long t0 = MocaUtil.convertLocalToGmt(timestamp);
        return SERVER_DATETIME_FORMAT.format(new Date(t0));
    }

    /**
     * The third field is the login moment in the server layout, and the device name goes last,
     * Base64-encoded.
     */
    static MOCA_STATUS_CODE postLogin() {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append("<c>").append(MocaImpl.mUserAccount.udid).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.mobile).append("</c>")
                .append("<c>").append(getTimeServerFormat()).append("</c>")
                .append("<c>").append(MocaUtil.base64Encode(MocaImpl.mUserAccount.deviceName, true)).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_LOGIN, sb);
    }

    /**
     * The status from postRequest is discarded, so callers cannot learn whether the send was
     * accepted.
     */
    static void postSelfDisplayName() {
        StringBuffer sb = new StringBuffer();

        sb.append("<r>")
                .append (getSelfInfo())
                .append("</r>");

        postRequest(REQUEST_TYPE.MOCA_GET_MY_DISPLAY_NAME, sb);
    }

    /**
     * A non-empty token registers it, giving three identity fields, the token and "Android". A
     * null or empty token switches to MOCA_DELETE_DEVICE_TOKEN and leaves out the token field, so
     * that request has one field fewer.
     */
    static MOCA_STATUS_CODE postDeviceToken(String deviceToken) {
        StringBuffer sb = new StringBuffer();

        sb.append("<r>")
                .append (getSelfInfo());

        REQUEST_TYPE type = REQUEST_TYPE.MOCA_SETDEVICE_TOKEN;
        if (!TextUtils.isEmpty(deviceToken)) {
            sb.append("<c>").append(deviceToken).append("</c>");
        } else {
            type = REQUEST_TYPE.MOCA_DELETE_DEVICE_TOKEN;
        }

        sb.append("<c>Android</c>")
            .append("</r>");

        return postRequest(type, sb);
    }

    /**
     * Collects launch and connection statistics into a `<us>` document and sends it through
     * postUpdate under the action "userstats". postUpdate Base64-encodes the whole document into
     * one field.
     */
    static void postUserStats() {
        // The stored first-login time defaults to the current time when the key is absent. A
        // stored -1 is also replaced by the current time on the next line.
        long val = MocaSharedPref.getLong("fstlgnat"+MocaImpl.mUserAccount.ccmobile(), System.currentTimeMillis());
        if (val == -1) val = System.currentTimeMillis();
        // The three counters are read with the extra true argument and default to 0 when unset.
        int opn = MocaSharedPref.getInt(true, KEY_CLIENT_LAUNCH_COUNT, 0);
        int success = MocaSharedPref.getInt(true, KEY_CLIENT_SUCCESS_LOGGED_IN_COUNT, 0);
        int failed = MocaSharedPref.getInt(true, KEY_CLIENT_FAILED_CONNECTION_COUNT, 0);
        // Always reported as 0. Nothing in this method counts calls in progress.
        int onthecall_count = 0;

        StringBuilder sb = new StringBuilder();
        sb.append("<us>");
        {
            sb.append("<l>");
            LinkedHashMap<String, String> nfoList = getApkInfo();
            // Emits one element for each collected package entry, in insertion order. An empty map
            // adds nothing, and the counters still follow.
            if (nfoList.size() != 0) {
                for (String key : nfoList.keySet()) {
                    // The closing tag is made by turning every "<" in the key into "</", so
                    // "<install>" closes as "</install>". Values go in unescaped, and a null
                    // installer name appears as "null".
                    sb.append(key).append(nfoList.get(key)).append(key.replace("<", "</"));
                }
            }
            // These five counter elements and the closing `</l>` always follow the package
            // entries, even when the map is empty.
            sb.append("<flg>").append(val).append("</flg>")
                    .append("<opn>").append(opn).append("</opn>")
                    .append("<s>").append(success).append("</s>")
                    .append("<f>").append(failed).append("</f>")
                    .append("<ol>").append(onthecall_count).append("</ol>")
                    .append("</l>");

            // The session XML from userStats is appended after `</l>` and is still inside `<us>`.
            sb.append(MocaImpl.mUserAccount.userStats.getSessionForPostXml());
        }
        sb.append("</us>");

        postUpdate(MocaUtil.GUID("ust"), "userstats", sb.toString());
    }
    /**
     * The LinkedHashMap keeps insertion order, so install, update and installer come out in that
     * sequence. Any exception is swallowed and the map is returned as it stands: possibly empty,
     * or holding only the entries added before the failure.
     */
    static LinkedHashMap<String, String> getApkInfo() {
        LinkedHashMap<String, String> nfoList = new LinkedHashMap<String, String>();
        try {
            PackageInfo pInfo = MocaImpl.mContext.getPackageManager().getPackageInfo(MocaImpl.mContext.getPackageName(), 0) ;

            //populating the content.
            nfoList.put("<install>", pInfo.firstInstallTime+"");
            nfoList.put("<update>", pInfo.lastUpdateTime+"");
            nfoList.put("<installer>", MocaImpl.mContext.getPackageManager().getInstallerPackageName(MocaImpl.mContext.getPackageName()));
        }
        catch (Exception ignored) {}
        return nfoList;
    }

    /**
     * Uses the named identity tags, then the id, the action name and the Base64-encoded value.
     * postUserStats uses this to carry a whole XML document as one opaque field.
     */
    static MOCA_STATUS_CODE postUpdate(String gid, String action, String value) {
        StringBuffer sb = new StringBuffer();

        sb.append("<r>")
                .append(getSelfInfo(true))
                .append("<c>").append(gid).append("</c>")
                .append("<c>").append(action).append("</c>")
                .append("<c>").append(MocaUtil.base64Encode(value)).append("</c>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_UPDATE, sb);
    }

    /**
     * Sends the titles of the four privacy settings in a fixed order: last seen, profile picture,
     * status message, messaging and calls. The server reads them by position.
     */
    protected static MOCA_STATUS_CODE postUpdatePrivacy(MocaSettings.MOCA_PRIVACY privacy) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(privacy.lastseen.getTitle()).append("</c>")
                .append("<c>").append(privacy.profilePicture.getTitle()).append("</c>")
                .append("<c>").append(privacy.statusMessage.getTitle()).append("</c>")
                .append("<c>").append(privacy.messagingAndCalls.getTitle()).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_SET_PRIVACY, sb);
    }

    /**
     * Sends status visibility as a custom relay. The two list modes join the contacts with commas,
     * so [a, b, c] becomes "a,b,c". Those modes require a non-null, non-empty list, because the
     * first element is read without a check. Any other mode leaves the list empty, and the
     * envelope then carries only the identity tags.
     */
    static MOCA_STATUS_CODE postUpdateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacy, List<String> contacts) {
        StringBuilder sb_allow = new StringBuilder();
        // Decides between `<allowed>` and `<disallowed>`, and matters only when a list was built.
        boolean isMyContacts = true;
        switch (privacy) {
            case ONLY_SELECTED_CONTACTS:
                isMyContacts = true;

                sb_allow.append(contacts.get(0));
                for (int i=1; i<contacts.size(); i++) {
                    sb_allow.append(",") .append(contacts.get(i));
                }
                break;
            case EXCLUDE_SELECTED_CONTACTS:
                isMyContacts = false;

                sb_allow.append(contacts.get(0));
                for (int i=1; i<contacts.size(); i++) {
                    sb_allow.append(",") .append(contacts.get(i));
                }
                break;
            default:
                break;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<mystatusprivacy>");
        sb.append(getSelfInfo(true));

        // Both list tags are left out when the list is empty, so the receiver sees no restriction
        // element at all.
        if (sb_allow.length() != 0) {
            if (isMyContacts) {
                sb.append("<allowed>").append(sb_allow.toString()).append("</allowed>");
            }
            else {
                sb.append("<disallowed>").append(sb_allow.toString()).append("</disallowed>");
            }
        }

        sb.append("</mystatusprivacy>");
        // MOCA_CUSTOM_RELAY makes postRequest add the blank-line terminator and send this XML
        // directly instead of through a template.
        return postRequest(REQUEST_TYPE.MOCA_CUSTOM_RELAY, sb);
    }

    /**
     * Matches the option case-insensitively. A null option becomes "" and falls to the default
     * branch, which fails. "unconditionally" becomes "cfu" and "noanswer" becomes "cfna", and each
     * fails when neither a mobile nor a rule is supplied. "off" passes through as "off" without
     * that check.
     */
    static MOCA_STATUS_CODE postUpdateCallForward(String option, String mobile, Map<String,String> rules) {
        option = option == null ? "" : option;
        option = option.toLowerCase();
        boolean isForwardRule = false;

        switch (option){
            case "unconditionally":
                if (TextUtils.isEmpty(mobile) && (rules == null || rules.size() == 0)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                option = "cfu";
                break;
            case "noanswer":
                if (TextUtils.isEmpty(mobile) && (rules == null || rules.size() == 0)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                option = "cfna";
                break;
            case "off":
                break;
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Rules take precedence over the mobile number. Whenever the map has entries, the
        // selective request type is used and the mobile argument is not sent.
        isForwardRule = (rules != null && rules.size() != 0);

        StringBuffer sb = new StringBuffer();
        sb.append("<r>");
        sb.append(getSelfInfo());
        sb.append("<c>").append(option).append("</c>");

        if (isForwardRule)
            addRules(sb, rules);
        else {
            sb.append("<c>").append(mobile).append("</c>");
        }
        sb.append("</r>");

        return postRequest((isForwardRule) ? REQUEST_TYPE.MOCA_SELECTIVE_CALLFORWARD : REQUEST_TYPE.MOCA_CALLFORWARD_SETTING, sb);
    }

    /**
     * Packs all rules into a single `<c>` field. A map {"A":"B"} yields
     * `<c><rule><frommobile>A</frommobile><tomobile>B</tomobile></rule></c>`. Rule order follows
     * the iteration order of the map the caller passed, and keys and values are not escaped.
     */
    private static void addRules (StringBuffer sb, Map<String,String> rules) {
        if (rules == null || rules.size() == 0) return;

        Iterator<String> iterator = rules.keySet().iterator();

        sb.append("<c>");
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = rules.get(key);

            sb.append("<rule>")
                    .append("<frommobile>").append(key).append("</frommobile>")
                    .append("<tomobile>").append(value).append("</tomobile>")
                    .append("</rule>");
        }
        sb.append("</c>");
    }

    /**
     * Advances the check-user queue. "remove" drops the head, "post" sends the head when it is
     * waiting, and "both" does both in that order. For [("t1post0",""),("t2queue1",d)] with
     * "both", t1post0 is dropped, t2queue1 is split into tid "t2" and index 1, d is sent, and the
     * head becomes ("t2post1",""). It returns false when the queue is or becomes empty, and true
     * otherwise, including for an action string it does not recognise.
     */
    static boolean continueCheckUser(String action) {
        List<Pair<String, String>> queue = MocaRequestBuilder.mCheckUserQueue;

        if (queue.size() == 0) {
            return false;
        }

        if (action.equals("remove") || action.equals("both")) {
            Pair<String, String> pair = queue.remove(0);
            Dlog.log(TAG, "continueCheckUser pair.first:"+pair.first+", removed from QUEUE("+queue.size()+")");

            // Stops early when nothing is left, so "both" does not read a head from an empty list.
            if (queue.size() == 0)
                return false;
        }

        if (action.equals("post") || action.equals("both")) {
            //check if there is more next
            Pair<String, String> pair = queue.get(0);
            Dlog.log(TAG, "continueCheckUser pair.first:"+pair.first+", post from QUEUE("+queue.size()+")");

            // A head already marked "post" is in flight, so a "post" action leaves it alone and
            // only a "queue" entry gets sent.
            if (pair.first.contains("queue")) {
                String tid = pair.first.split("queue")[0];
                String index = pair.first.split("queue")[1];
                // isIgnoreQueue is true here, so postCheckUser sends at once instead of queuing
                // the entry again behind itself. An index that does not parse becomes -1.
                postCheckUser(true, tid, MocaUtil.parseInt(index, -1), pair.second);

                // Re-marks the head as in flight with its data cleared, so the next "remove" drops
                // it once the reply arrives.
                queue.set(0, new Pair<String, String>(tid+"post"+index, ""));
            }
        }

        return true;
    }
    /**
     * Walks from the end, so removing an entry does not shift the indices still to be visited.
     * Only entries whose key contains "chkusr" are checked, and the number is matched as a
     * substring of the stored data, so one number can remove several entries.
     */
    static void removeCheckUser(String searchNumber) {
        Dlog.log(TAG, "removeCheckUser c:" + searchNumber);
        for (int i=mCheckUserQueue.size()-1; i >= 0; i--) {
            Pair<String, String> pair = mCheckUserQueue.get(i);
            if (!pair.first.contains("chkusr")) continue;
            if (pair.second.contains(searchNumber)) {
                mCheckUserQueue.remove(i);
            }
        }
    }
    /**
     * Check-user bookkeeping. Each key is tid+"post"+index for the request in flight, at the head,
     * or tid+"queue"+index for one waiting with its data. Only queued entries keep data, because
     * it is needed when they are finally sent.
     */
    private final static List<Pair<String, String>> mCheckUserQueue = new ArrayList<Pair<String, String>>();
    /**
     * Sends or defers a contact check. When the queue is bypassed and tid is not "-1", an empty
     * queue gets a "post" marker and the request goes out. If the head is already marked "post" or
     * "queue", the request is appended as "queue" and nothing is sent. A tid of "-1" or
     * isIgnoreQueue skips the bookkeeping entirely.
     */
    static void postCheckUser(boolean isIgnoreQueue, String tid, int index, String data) {
        boolean isNewUserCheck = false;

        // Queue the request while another one is still pending.
        if (!isIgnoreQueue && !tid.equals("-1")) {
            if (MocaRequestBuilder.mCheckUserQueue.size() != 0) {

                Pair<String, String> pair = MocaRequestBuilder.mCheckUserQueue.get(0);

                // When the queue is non-empty but its head carries neither marker, control falls
                // through and the request is sent without being recorded.
                if (pair.first.contains("post") || pair.first.contains("queue")) {
                    MocaRequestBuilder.mCheckUserQueue.add(new Pair<String, String>(tid+"queue"+index, data));
                    return;
                }
            }
            else {
                MocaRequestBuilder.mCheckUserQueue.add(new Pair<String, String>(tid+"post"+index, ""));
            }
        }

        // While both new-user flags are set, every check goes out as MOCA_CHECK_NEWUSER. A tid
        // containing "last" ends that phase by clearing isNewUserOnCheckUser and storing -1 under
        // the per-number "authtimer" key, so later checks use MOCA_CHECK_USER unless their tid
        // contains "diffnblist".
        if (MocaImpl.mUserAccount.isNewUser && MocaImpl.mUserAccount.isNewUserOnCheckUser) {
            if (tid.contains("last")) {
                MocaImpl.mUserAccount.isNewUserOnCheckUser = false;
                MocaSharedPref.putLong("authtimer"+MocaImpl.mUserAccount.ccmobile(), -1);
            }
            isNewUserCheck = true;
        }
        else if (tid.contains("diffnblist")) {
            isNewUserCheck = true;
        }

        StringBuffer sb = new StringBuffer();
        // The tid travels Base64-encoded in a named `<tid>` tag ahead of the positional identity
        // fields. The data field is inserted raw.
        sb.append("<r>")
                .append("<tid>").append(MocaUtil.base64Encode(tid)).append("</tid>")
                .append(getSelfInfo())
                .append("<c>").append(data).append("</c>")
                .append("</r>");
        postRequest(isNewUserCheck ? REQUEST_TYPE.MOCA_CHECK_NEWUSER : REQUEST_TYPE.MOCA_CHECK_USER, sb);
    }
    /**
     * The number of entries still tracked, counting the one in flight.
     */
    static int getCheckUserQueueSize() {
        return mCheckUserQueue.size();
    }

    /**
     * In secure REST mode the request goes to the callback with the base URL plus the script name.
     * It fails when REST is not validated, and otherwise returns OK or failure according to the
     * callback's boolean. Without REST mode it sends a template request that carries only
     * identity. Presence and location use the same script but different callback types.
     */
    static MOCA_STATUS_CODE postGetContactsLocation () {
        if (MocaImpl.mEnableSecureRest2) {
            if (!MocaImpl.mUserAccount.isRestValidated) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

            String link = MocaImpl.mUserAccount.baseRestUrl + "GetContactsInfo.php";
            boolean resp = MocaImpl.mMocaJavaCB.proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE.GET_CONTACTS_LOCATION_REST, link, null);
            return resp ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_GET_CONTACTS_LOCATION_REST, sb);
    }

    /**
     * Cuts each coordinate string to its first 10 characters, so "12.34567891234" is sent as
     * "12.3456789". Null values are not cut and reach the buffer as "null".
     */
    static MOCA_STATUS_CODE postGeoInfo(String latitude, String longitude) {
        String lat = latitude;
        String lgn = longitude;
        if (lat != null && lat.length()>10)
            lat = latitude.substring(0, 10);
        if (lgn != null && lgn.length()>10)
            lgn = longitude.substring(0, 10);

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
               .append(getSelfInfo())
               .append("<c>").append(lat).append("</c>")
               .append("<c>").append(lgn).append("</c>")
               .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_PUBLISH_LOCATION, sb);
    }

    /**
     * Sends a type and value pair under the presence-publish template. The value is not escaped or
     * encoded.
     */
    static MOCA_STATUS_CODE postSetProfileInfo(String profileType, String profileValue) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(profileType).append("</c>")
                .append("<c>").append(profileValue).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_PUBLISH_PRESENCE, sb);
    }

    /**
     * In REST mode the contacts argument is not forwarded, because the callback gets a null extra
     * map. Only the XML path sends the contacts string.
     */
    static MOCA_STATUS_CODE postSyncContacts(String contacts) {
        if (MocaImpl.mEnableSecureRest2) {
            if (!MocaImpl.mUserAccount.isRestValidated) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

            String link = MocaImpl.mUserAccount.baseRestUrl + "SyncContacts.php";
            boolean resp = MocaImpl.mMocaJavaCB.proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE.SYNC_CONTACTS, link, null);
            return resp ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(contacts).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_SYNC_CONTACTS, sb);
    }

    /**
     * REST mode passes the sync time through in the extra map, even when it is null. The XML path
     * replaces null with "" so the field is empty rather than "null".
     */
    static MOCA_STATUS_CODE postGetAllContacts(String lastSynTime) {
        if (MocaImpl.mEnableSecureRest2) {
            if (!MocaImpl.mUserAccount.isRestValidated) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

            String link = MocaImpl.mUserAccount.baseRestUrl + "GetAllContacts.php";
            Map<String,String> extra = new HashMap<String,String>();
            extra.put("timestamp", lastSynTime);
            boolean resp = MocaImpl.mMocaJavaCB.proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE.GET_ALL_CONTACTS, link, extra);
            return resp ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        String timestr = lastSynTime;
        timestr = timestr == null ? "" : timestr;

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
        .append (getSelfInfo())
        .append("<c>").append(timestr).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_GET_ALL_CONTACTS, sb);
    }

    /**
     * Same REST or XML split as postGetContactsLocation, using the same script name but a
     * different callback type.
     */
    static MOCA_STATUS_CODE postGetContactsPresence() {
        if (MocaImpl.mEnableSecureRest2) {
            if (!MocaImpl.mUserAccount.isRestValidated) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

            String link = MocaImpl.mUserAccount.baseRestUrl + "GetContactsInfo.php";
            boolean resp = MocaImpl.mMocaJavaCB.proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE.GET_CONTACTS_PRESENCE_REST, link, null);
            return resp ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_GET_CONTACTS_PRESENCE_REST, sb);
    }

    /**
     * A single-contact presence lookup. Unlike postGetContactsPresence, it has no REST branch.
     */
    protected static MOCA_STATUS_CODE postGetContactPresence(String mobile) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_GET_CONTACT_PRESENCE, sb);
    }

    /**
     * Asks for one contact's client details using the same identity-plus-mobile layout.
     */
    protected static MOCA_STATUS_CODE postGetContactClientInfo(String mobile) {

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_GET_CONTACT_CLIENT_INFO, sb);
    }

    /**
     * Maps the type to a wire code: Image gives 1, Video keeps the initial 2, and anything else
     * gives 0. The text is escaped as XML, while the payload and URL id are Base64-encoded, so
     * only the text stays readable in the envelope.
     */
    protected static MOCA_STATUS_CODE postMyStatus(String text, MocaSettings.MOCA_MYSTATUS_TYPE type, String data, String urlId) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo());

        int type_int = 2;
        switch (type) {
            case Image:
                type_int = 1;
                break;
            case Video:
                break;
            default:
                type_int = 0;
                break;
        }
        sb.append("<c>").append(type_int).append("</c>");
        sb.append("<c>").append(MocaUtil.base64Encode(data)).append("</c>");
        sb.append("<c>").append(xmlText(text)).append("</c>");
        sb.append("<c>").append(MocaUtil.base64Encode(urlId)).append("</c>");
        sb.append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_MYSTATUS, sb);
    }

    /**
     * The like flag is printed by StringBuffer as "true" or "false" and comes before the message
     * id.
     */
    static MOCA_STATUS_CODE postMyStatusForLike(String mid, boolean like) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(like).append("</c>")
                .append("<c>").append(mid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_MYSTATUS_MARK_LIKES, sb);
    }

    /**
     * This method and the three after it share one layout, identity plus a single message id, and
     * differ only in request type.
     */
    static MOCA_STATUS_CODE postMyStatusForGetLike(String mid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_MYSTATUS_GET_LIKES, sb);
    }

    static MOCA_STATUS_CODE postMyStatusViewCount(String mid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_MYSTATUS_GET_UPDATE, sb);
    }

    static MOCA_STATUS_CODE postMyStatusViewDetails(String mid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_MYSTATUS_VIEWED_DETAILS, sb);
    }

    static MOCA_STATUS_CODE postMyStatusDelete(String mid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_MYSTATUS_DELETE, sb);
    }

    /**
     * The group case adds the message id as a trailing field and switches to the docs key type.
     * `<e></e>` keeps an empty slot at a fixed position.
     */
    static MOCA_STATUS_CODE postGetKeyForMedia_REMOVED(boolean isGroup, String contact, String msgid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(contact).append("</c>")
                .append("<c>upload</c>")
                .append("<e></e>");

        if (isGroup)
            sb.append("<c>").append(msgid).append("</c>");

        sb.append("</r>");
        return postRequest((isGroup ? REQUEST_TYPE.MOCA_GET_KEY_FORMEDIA_DOCS : REQUEST_TYPE.MOCA_GET_KEY_FORMEDIA), sb);
    }

    /**
     * The field order is: file id, target, "upload", an empty slot, Base64 file name, size, TTL,
     * server-format time, and caption. The caption is appended raw. The group flag changes only
     * the request type.
     */
    static MOCA_STATUS_CODE postFileUploadRequest(boolean isGroup, String fileId, String target, String fileName, String fileSize, String ttl, long time, String caption) {
        String fileName_enc = MocaUtil.base64Encode(fileName);

        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(fileId).append("</c>")
                .append("<c>").append(target).append("</c>")
                .append("<c>upload</c>")
                .append("<e></e>")
                .append("<c>").append(fileName_enc).append("</c>")
                .append("<c>").append(fileSize).append("</c>")
                .append("<c>").append(ttl).append("</c>")
                .append("<c>").append(getTimeServerFormat(time)).append("</c>")
                .append("<c>").append(caption).append("</c>");
        sb.append("</r>");

        return postRequest (isGroup ? REQUEST_TYPE.MOCA_UPLOAD_FILE_INGROUP : REQUEST_TYPE.MOCA_UPLOAD_FILE, sb);
    }

    /**
     * Always uses the group-picture upload type, whatever the group id is, and ends with an empty
     * `<c></c>` field. It carries no TTL and no time.
     */
    static MOCA_STATUS_CODE postCustomPicFileUploadRequest(String fileId, String groupId, String fileName, String fileSize, long time) {
        String fileName_enc = MocaUtil.base64Encode(fileName);

        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(fileId).append("</c>")
                .append("<c>").append(groupId).append("</c>")
                .append("<c>upload</c>")
                .append("<e></e>")
                .append("<c>").append(fileName_enc).append("</c>")
                .append("<c>").append(fileSize).append("</c>")
                .append("<c></c>");
        sb.append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_UPLOAD_PIC_INGROUP, sb);
    }

    /**
     * Like postFileUploadRequest, with slide count and extension placed between the TTL and the
     * time.
     */
    static MOCA_STATUS_CODE postDocUploadRequest(boolean isGroup, String fileId, String target, String fileName, String fileSize, String ttl, String slideCount, String docShareExtn, long time, String caption) {
        String fileName_enc = MocaUtil.base64Encode(fileName);

        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(fileId).append("</c>")
                .append("<c>").append(target).append("</c>")
                .append("<c>upload</c>")
                .append("<e></e>")
                .append("<c>").append(fileName_enc).append("</c>")
                .append("<c>").append(fileSize).append("</c>")
                .append("<c>").append(ttl).append("</c>")
                .append("<c>").append(slideCount).append("</c>")
                .append("<c>").append(docShareExtn).append("</c>")
                .append("<c>").append(getTimeServerFormat(time)).append("</c>")
                .append("<c>").append(caption).append("</c>")
                .append("</r>");
        return postRequest(isGroup ? REQUEST_TYPE.MOCA_UPLOAD_DOCS_INGROUP : REQUEST_TYPE.MOCA_UPLOAD_DOCS, sb);
    }

    /**
     * The picture data is Base64-encoded with the two-argument form, and the send status is
     * discarded.
     */
    static void postSetCustomPic(String filest) {
        String encFile = MocaUtil.base64Encode(filest, true);

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(encFile).append("</c>")
                .append("</r>");
        postRequest(REQUEST_TYPE.MOCA_SET_CUSTOM_PICTURE, sb);
    }

    static MOCA_STATUS_CODE postDeleteCustomPic() {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_DELETE_CUSTOM_PICTURE, sb);
    }

    /**
     * Fails for an inactive account. With cloud false it hands the lookup to the local callback
     * and returns OK without any network request. Otherwise it follows the REST or XML split, and
     * REST passes the contact under "contact".
     */
    protected static MOCA_STATUS_CODE postGetCustomPic(String mobile, boolean cloud) {
        if (!MocaImpl.mUserAccount.isActive()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        if (!cloud) {
            MocaImpl.mMocaJavaCB.handleCustomPicture (false, mobile);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        if (MocaImpl.mEnableSecureRest2) {
            if (!MocaImpl.mUserAccount.isRestValidated) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

            String link = MocaImpl.mUserAccount.baseRestUrl + "GetCustomPic.php";
            Map<String,String> extra = new HashMap<String,String>();
            extra.put("contact", mobile);
            boolean resp = MocaImpl.mMocaJavaCB.proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE.GET_CUSTOM_PICTURE, link, extra);
            return resp ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_GET_CUSTOM_PICTURE, sb);
    }

    /**
     * Has no local branch, unlike postGetCustomPic. REST mode passes the group id under "gid".
     */
    protected static MOCA_STATUS_CODE postGetGroupCustomPic(String groupid) {
        if (!MocaImpl.mUserAccount.isActive()) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        if (MocaImpl.mEnableSecureRest2) {
            if (!MocaImpl.mUserAccount.isRestValidated) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

            String link = MocaImpl.mUserAccount.baseRestUrl + "GetGroupPic.php";
            Map<String,String> extra = new HashMap<String,String>();
            extra.put("gid", groupid);
            boolean resp = MocaImpl.mMocaJavaCB.proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE.GET_GROUP_PICTURE, link, extra);
            return resp ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_GET_GROUP_PICTURE, sb);
    }

    /**
     * Group id first, then the encoded picture data. The send status is discarded.
     */
    static void postSetGroupPic(String groupid, String filest) {
        String encFile = MocaUtil.base64Encode(filest, true);

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("<c>").append(encFile).append("</c>")
                .append("</r>");
        postRequest(REQUEST_TYPE.MOCA_SET_GROUP_PICTURE, sb);
    }

    /**
     * Removes the group picture by group id alone.
     */
    static MOCA_STATUS_CODE postDeleteGroupPic(String groupid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_DELETE_GROUP_PICTURE, sb);
    }

    /**
     * The third field is the literal "false" and the direction is printed as a float, so 0.5f
     * appears as "0.5".
     */
    static MOCA_STATUS_CODE postFecc(String connId, String destination, float direction) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(connId).append("</c>")
                .append("<c>").append(destination).append("</c>")
                .append("<c>false</c>")
                .append("<c>").append(direction).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_SEND_FECC_TO_USER, sb);
    }

    /**
     * In hybrid mode it sends a named-tag `<fecc>` relay ending in an empty `<revoke/>` element,
     * through the direct path. Otherwise it sends the positional reset template with only the call
     * id and destination.
     */
    static MOCA_STATUS_CODE postFeccReset(String connId, String destination, boolean hybrid) {
        StringBuffer sb_relay = new StringBuffer();
        if (hybrid)
        {
            sb_relay.append("<fecc>")
                    .append(getSelfInfo(true))
                    .append("<callid>").append(connId).append("</callid>")
                    .append("<tomobile>").append(destination).append("</tomobile>")
                    .append("<revoke/>")
                    .append("</fecc>");
            return postRequest (REQUEST_TYPE.MOCA_CUSTOM_RELAY, sb_relay);
        }
        else {
            StringBuffer sb = new StringBuffer();
            sb.append("<r>")
                    .append(getSelfInfo())
                    .append("<c>").append(connId).append("</c>")
                    .append("<c>").append(destination).append("</c>")
                    .append("</r>");
            return postRequest (REQUEST_TYPE.MOCA_SEND_FECC_RESET_TO_USER, sb);
        }
    }

    /**
     * The first field is the literal "lowbandwidth", followed by destination, call id and network
     * type. The send status is discarded.
     */
    static void postLowBandwidth(String destination, String callId, String networkType) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>lowbandwidth</c>")
                .append("<c>").append(destination).append("</c>")
                .append("<c>").append(callId).append("</c>")
                .append("<c>").append(networkType).append("</c>")
                .append("</r>");
        postRequest(REQUEST_TYPE.MOCA_RELAY_LOW_BANDWIDTH, sb);
    }

    /**
     * The literal "uifeature" comes first. Note that the key goes before the destination, which is
     * not the parameter order.
     */
    static MOCA_STATUS_CODE postUiFeature(String destination, String key, String value) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>uifeature</c>")
                .append("<c>").append(key).append("</c>")
                .append("<c>").append(destination).append("</c>")
                .append("<c>").append(value).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_RELAY_GENERIC_MSG, sb);
    }

    /**
     * Maps the layout case-insensitively: VAD to "Single Video", SLIDE to "Slide Panel", GRID to
     * "Grid". Any other layout fails before anything is built. A non-empty main video adds a
     * `<transition>` element. Without one, a non-grid layout gets an "ACTIVE SPEAKER"
     * `<mainvideo>` element. "grid" becomes "Grid", which matches "GRID" ignoring case, so no
     * main-video element is added.
     */
    static MOCA_STATUS_CODE postConfVideoLayoutChange(String mobile, String groupid, String layout, String mainvideo) {
        String layout_converted = "";
        switch (layout.toUpperCase()) {
            case "VAD":
                layout_converted = "Single Video";
                break;
            case "SLIDE":
                layout_converted = "Slide Panel";
                break;
            case "GRID":
                layout_converted = "Grid";
                break;
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuilder sb_sub = new StringBuilder();
        sb_sub.append("<mcugeneric>");
        {
            sb_sub.append("<changelayout>")
                  .append("<layout>").append(layout_converted).append("</layout>");
            if (!TextUtils.isEmpty(mainvideo)) {
                sb_sub.append("<transition>")
                      .append(mainvideo)
                      .append("</transition>");
            }
            else if (!layout_converted.equalsIgnoreCase("GRID")) {
                sb_sub.append("<mainvideo>").append("ACTIVE SPEAKER").append("</mainvideo>");
            }

            sb_sub.append("</changelayout>");
        }
        // The inner document ends with a blank line before it is Base64-encoded, so the terminator
        // travels inside the encoded field.
        sb_sub.append("</mcugeneric>") .append("\r\n\r\n");

        StringBuffer sb = new StringBuffer();
        // The second field joins a fixed prefix and suffix around the group id, so group "42"
        // gives "g42meeting:all".
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("<c>").append("g").append(groupid).append("meeting:all").append("</c>")
                .append("<c>").append(MocaUtil.base64Encode(sb_sub.toString())).append("</c>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_MCU_GENERIC_MSG, sb);
    }

    /**
     * Enforces the 128-character limit on the Base64 form, not on the raw name. With no contacts,
     * the contact field is left out entirely, and otherwise the contacts go as one comma-joined
     * field.
     */
    static MOCA_STATUS_CODE postCreateGroup(String groupName, List<String> contacts) {
        String name = MocaUtil.base64Encode(groupName);
        if (name.length() >= 128) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(name).append("</c>");
        if (contacts == null || contacts.size() == 0) {
            sb.append("</r>");
            return postRequest(REQUEST_TYPE.MOCA_ADD_GROUP, sb);
        }

        String contactSt = TextUtils.join(",", contacts);
        sb.append("<c>").append(contactSt).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_ADD_GROUP, sb);
    }

    /**
     * Applies the same encoded-length limit as postCreateGroup before building anything.
     */
    static MOCA_STATUS_CODE postRenameGroup(String groupid, String groupName) {
        String groupName_enc = MocaUtil.base64Encode(groupName);
        if (groupName_enc.length() >= 128) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("<c>").append(groupName_enc).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_RENAME_GROUP, sb);
    }

    /**
     * Leaves a group identified only by its id.
     */
    static MOCA_STATUS_CODE postExitFromGroup(String groupid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_EXIT_FROM_GROUP, sb);
    }

    /**
     * The same layout as postExitFromGroup, sent under the delete-group type.
     */
    static MOCA_STATUS_CODE postDeleteGroup(String groupid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_DELETE_GROUP, sb);
    }

    /**
     * A relay-style request: the literal "removegroup", the group id, then the user's own
     * country-code mobile. The status is discarded.
     */
    static void postRemoveGroup(String groupid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>removegroup</c>")
                .append("<c>").append(groupid).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.ccmobile()).append("</c>")
                .append("</r>");
        postRequest(REQUEST_TYPE.MOCA_RELAY_REMOVE_GROUP, sb);
    }

    /**
     * Adds a contact with no group, so postAddContactToGroup takes its non-group branch and the
     * favorite flag goes unused.
     */
    static MOCA_STATUS_CODE postAddContact(String mobile, String displayName, String email, String address) {
        return postAddContactToGroup(mobile, displayName, email, address, null, null, false, null);
    }

    /**
     * Adds a contact, or adds it to the group when a group id is given.
     */
    protected static MOCA_STATUS_CODE postAddContactToGroup(String mobile, String name, String emailId, String countrySt, String gid, String grpName, boolean isFavorite, String requestedFrom) {
        // The name and email are escaped as XML, and the mobile is not. Both branches place the
        // country text in the ninth field, counting the three identity fields, so readers can rely
        // on that position.
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("<c>").append(xmlText(name)).append("</c>")
                .append("<c>").append(xmlText(emailId)).append("</c>");

        //Existing client
        REQUEST_TYPE rtype = REQUEST_TYPE.MOCA_ADD_MOCA_CONTACT;
        // A non-empty group id switches the type and fills slots seven and eight with the id and
        // escaped group name, plus a trailing favorite flag. The non-group path fills those two
        // slots with empty `<e>` placeholders.
        if (!TextUtils.isEmpty(gid)) {
            rtype = REQUEST_TYPE.MOCA_ADD_CONTACT_GROUP;
            sb.append("<c>").append(gid).append("</c>")
                    .append("<c>").append(xmlText(grpName)).append("</c>")
                    .append("<c>").append(xmlText(countrySt)).append("</c>")
                    .append("<c>").append(isFavorite).append("</c>");
        }
        else {
            sb.append("<e></e>")
                    .append("<e></e>")
                    .append("<c>").append(xmlText(countrySt)).append("</c>");
        }

        // Only group requests get the final requester slot, and it is empty when no requester is
        // given.
        if (!TextUtils.isEmpty(gid)) {
            if (!TextUtils.isEmpty(requestedFrom))
                sb.append("<c>").append(requestedFrom).append("</c>");
            else
                sb.append("<e></e>");
        }
        sb.append("</r>");

        return postRequest(rtype, sb);
    }

    /**
     * The creator flag is printed as "true" or "false" after the timestamp.
     */
    static MOCA_STATUS_CODE postGroupHistory(String gid, String timestamp, boolean isCreator) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(gid).append("</c>")
                .append("<c>").append(timestamp).append("</c>")
                .append("<c>").append(isCreator).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_GROUP_HISTORY, sb);
    }

    /**
     * Mobile first, then group id.
     */
    static MOCA_STATUS_CODE postDeleteContactFromGroup(String mobile, String groupid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("<c>").append(groupid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_DELETE_CONTACT_FROM_GROUP, sb);
    }

    /**
     * Mobile, group id and email are all appended raw. A null group id prints as "null".
     */
    static MOCA_STATUS_CODE postInviteFriend(String mobile, String gid, String emailId) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("<c>").append(gid).append("</c>")
                .append("<c>").append(emailId).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_INVITE_FRIEND, sb);
    }

    /**
     * Sends the role's ordinal, so reordering the MOCA_GROUP_ROLE constants changes the value the
     * server receives.
     */
    static MOCA_STATUS_CODE postChangeGroupRole(String groupid, String mobile, MOCA_GROUP_ROLE role) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("<c>").append(mobile).append("</c>")
                .append("<c>").append(role.ordinal()).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_CHANGE_ROLE_OF_GROUP, sb);
    }

    /**
     * The address goes before the note on the wire, the reverse of the parameter order. All text
     * fields except the mobile are escaped.
     */
    static MOCA_STATUS_CODE postUpdateContact(String mobile, String displayname, String email, String note, String address) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("<c>").append(xmlText(displayname)).append("</c>")
                .append("<c>").append(xmlText(email)).append("</c>")
                .append("<c>").append(xmlText(address)).append("</c>")
                .append("<c>").append(xmlText(note)).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_UPDATE_CONTACT, sb);
    }

    /**
     * One layout for both operations. Only the request type records block or unblock.
     */
    static MOCA_STATUS_CODE postBlockContact(String mobile, boolean block) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("</r>");
        return postRequest(block ? REQUEST_TYPE.MOCA_BLOCK_CONTACT : REQUEST_TYPE.MOCA_UNBLOCK_CONTACT, sb);
    }

    /**
     * Deletes a contact by mobile alone.
     */
    static MOCA_STATUS_CODE postDeleteContact(String mobile) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(mobile).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_DELETE_CONTACT, sb);
    }

    /**
     * A non-empty group id takes precedence and the contact argument is ignored. The flag picks
     * mute or unmute within whichever pair applies.
     */
    static MOCA_STATUS_CODE postMute(String groupid, String contact, boolean mute) {
        REQUEST_TYPE requestType;
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(groupid)) {
            requestType = mute ? REQUEST_TYPE.MOCA_MUTE_GROUP : REQUEST_TYPE.MOCA_UNMUTE_GROUP;
            sb.append("<r>").append(getSelfInfo())
                    .append("<c>").append(groupid).append("</c>")
                    .append("</r>");
        }
        else {
            requestType = mute ? REQUEST_TYPE.MOCA_MUTE_CONTACT : REQUEST_TYPE.MOCA_UNMUTE_CONTACT;
            sb.append("<r>").append(getSelfInfo())
                    .append("<c>").append(contact).append("</c>")
                    .append("</r>");
        }
        return postRequest(requestType, sb);
    }

    /**
     * The typing state is sent as the literal "true" or "false".
     */
    static MOCA_STATUS_CODE postTypingStatus(String contact, boolean typing) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(contact).append("</c>")
                .append("<c>").append(typing ? "true" : "false") .append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_SEND_IM_TYPING, sb);
    }

    /**
     * A relay request: the literal "groupimdelete", then group id, message id and the sender's own
     * country-code mobile.
     */
    static MOCA_STATUS_CODE postDeleteGroupIm(String msgId, String gid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>groupimdelete</c>")
                .append("<c>").append(gid).append("</c>")
                .append("<c>").append(msgId).append("</c>")
                .append("<c>").append(MocaImpl.mUserAccount.ccmobile()).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_RELAY_GROUP_IM_DELETE, sb);
    }

    /**
     * Sends exactly one identifier. A non-empty message id blanks the device id, and otherwise the
     * message id is blanked and the device id is kept. The direction goes as "sent" or "received".
     */
    static MOCA_STATUS_CODE postDeleteImByImId(String contact, String devId, String imId, boolean isOutgoing) {
        boolean isMyPic = !TextUtils.isEmpty(imId);
        if (isMyPic) {
            devId = "";
        }
        else {
            imId = "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(contact).append("</c>")
                .append("<c>").append(devId).append("</c>")
                .append("<c>").append(imId).append("</c>")
                .append("<c>").append(isOutgoing ? "sent":"received").append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_DELETE_IM, sb);
    }

    static MOCA_STATUS_CODE postDeleteImByContact(String contact, boolean isClear) {
        // The GMT-adjusted time is appended as raw milliseconds, giving "clear_" or "delete_"
        // followed by the number.
        long t = MocaUtil.convertLocalToGmt(System.currentTimeMillis());

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(contact).append("</c>")
                .append("<c>").append(isClear ? "clear":"delete").append("_").append(t).append("</c>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_DELETE_IM_CONTACT, sb);
    }

    /**
     * Same as postDeleteImByContact, with a group id in place of the contact.
     */
    static MOCA_STATUS_CODE postDeleteImByGroupId(String gid, boolean isClear) {
        long t = MocaUtil.convertLocalToGmt(System.currentTimeMillis());

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(gid).append("</c>")
                .append("<c>").append(isClear ? "clear":"delete").append("_").append(t).append("</c>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_DELETE_IM_BYGROUP, sb);
    }

    /**
     * One layout for both operations. Only the request type records enable or disable.
     */
    static MOCA_STATUS_CODE postSetGroupEnabled(String gid, boolean isEnable) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(gid).append("</c>")
                .append("</r>");
        return postRequest(isEnable ? REQUEST_TYPE.MOCA_ENABLE_GROUP : REQUEST_TYPE.MOCA_DISABLE_GROUP, sb);
    }

    /**
     * The group variant of postTypingStatus.
     */
    static MOCA_STATUS_CODE postGroupTypingStatus(String groupid, boolean typing) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("<c>").append(typing ? "true" : "false").append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_GROUP_IM_TYPING, sb);
    }

    /**
     * A null group id becomes "" so it counts as no group. A group request puts the group id in
     * the second field, and a direct one puts the message id there instead. Data, an empty slot
     * and GMT-adjusted milliseconds follow.
     */
    static MOCA_STATUS_CODE postWbIm(String contact, String gid, String id, String data) {
        gid = gid == null ? "" : gid;

        REQUEST_TYPE type = REQUEST_TYPE.MOCA_SEND_WBIM_TO_USER;
        if (!TextUtils.isEmpty(gid)) type = REQUEST_TYPE.MOCA_SEND_GROUPWBIM;

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(contact).append("</c>");
        if (!TextUtils.isEmpty(gid))
            sb.append("<c>").append(gid).append("</c>");
        else
            sb.append("<c>").append(id).append("</c>");

        long t = MocaUtil.convertLocalToGmt(System.currentTimeMillis());
        sb.append("<c>").append(data).append("</c>")
            .append("<e></e>")
            .append("<c>").append(t).append("</c>")
                .append("</r>");

        return postRequest(type, sb);
    }

    /**
     * The second field is always empty and the picture flag is passed through as text. Only the
     * message text is escaped, and the time is rendered in the server layout.
     */
    static MOCA_STATUS_CODE postSendIm(String contact, String id, String isPicture, boolean isSticker, String data, long time) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(contact).append("</c>")
                .append("<c>").append("").append("</c>")
                .append("<c>").append(id).append("</c>")
                .append("<c>").append(isPicture).append("</c>")
                .append("<c>").append(isSticker ? "sticker":"text").append("</c>")
                .append("<c>").append(xmlText(data)).append("</c>")
                .append("<c>").append(getTimeServerFormat(time)).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_SEND_IM_TO_USER, sb);
    }

    /**
     * Carries both the global and local message ids, then the escaped new text and the sticker or
     * text marker.
     */
    static MOCA_STATUS_CODE postEditIm(String contact, String globalMsgId, String msgId, String modifiedText, boolean isSticker) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(contact).append("</c>")
                .append("<c>").append(globalMsgId).append("</c>")
                .append("<c>").append(msgId).append("</c>")
                .append("<c>").append(xmlText(modifiedText)).append("</c>")
                .append("<c>").append(isSticker ? "sticker":"text").append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_EDIT_IM_TO_USER, sb);
    }

    /**
     * With read receipts off it reports OK without sending, so callers treat it as done. An
     * inactive account fails. The asset flag chooses between the media-read and message-read
     * types.
     */
    static MOCA_STATUS_CODE postMakeAsRead(boolean isAsset, String contact, String selectedMsgIds) {
        if (!MocaImpl.mUserAccount.isReadReceiptsOn) return MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (!MocaImpl.mUserAccount.isActive) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(contact).append("</c>")
                .append("<c>").append(selectedMsgIds).append("</c>")
                .append("</r>");

        return postRequest((isAsset ? REQUEST_TYPE.MOCA_MEDIA_READ : REQUEST_TYPE.MOCA_IM_READ), sb);
    }

    /**
     * The field order is message id, like flag, contact, which differs from the parameter order.
     */
    static MOCA_STATUS_CODE postLikeMsg(String gmid, String contact, boolean isLike) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(gmid).append("</c>")
                .append("<c>").append(isLike ? "true":"false").append("</c>")
                .append("<c>").append(contact).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_LIKE_IM, sb);
    }

    /**
     * Requests like details for one global message id.
     */
    static MOCA_STATUS_CODE postGetLikeDislikeDetails(String gmid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(gmid).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_GET_IMILIKE_TO_USER, sb);
    }

    /**
     * The comment text is escaped and follows the message id.
     */
    static MOCA_STATUS_CODE postReviewMsg(String comment, String gmid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(gmid).append("</c>")
                .append("<c>").append(xmlText(comment)).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_REVIEW_MESSAGE, sb);
    }

    /**
     * Message id, then mobile.
     */
    static MOCA_STATUS_CODE postRecallMsg(String gmid, String mobile) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(gmid).append("</c>")
                .append("<c>").append(mobile).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_RECALL_MESSAGE, sb);
    }

    /**
     * Has the same receipt and active checks as postMakeAsRead, keyed by group instead of contact.
     */
    static MOCA_STATUS_CODE postGroupMakeAsRead(boolean isAsset, String groupid, String selectedMsgIds) {
        if (!MocaImpl.mUserAccount.isReadReceiptsOn) return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        if (!MocaImpl.mUserAccount.isActive) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("<c>").append(selectedMsgIds).append("</c>")
                .append("</r>");

        return postRequest((isAsset ? REQUEST_TYPE.MOCA_GROUP_MEDIA_READ : REQUEST_TYPE.MOCA_GROUP_IM_READ), sb);

    }

    /**
     * Group id and sender mobile lead, then message id, sticker or text marker, escaped text, and
     * server-format time.
     */
    static MOCA_STATUS_CODE postGroupSendIm(String groupid, String mobile, String id, boolean isSticker, String data, long time) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append (getSelfInfo())
                .append("<c>").append(groupid).append("</c>")
                .append("<c>").append(mobile).append("</c>")
                .append("<c>").append(id).append("</c>")
                .append("<c>").append(isSticker ? "sticker":"text").append("</c>")
                .append("<c>").append(xmlText(data)).append("</c>")
                .append("<c>").append(getTimeServerFormat(time)).append("</c>")
                .append("</r>");
        return postRequest(REQUEST_TYPE.MOCA_SEND_IM_TO_GROUP, sb);
    }

    /**
     * The status is discarded, so a failed send is not reported to the caller.
     */
    static void postGetGroupIms(String groupId) {
        // Empty field before the group id.
        StringBuffer sb = new StringBuffer();
        sb.append("<r>") .append(getSelfInfo())
                .append("<e></e>")
                .append("<c>").append(groupId).append("</c>")
                .append("</r>");
        postRequest(REQUEST_TYPE.MOCA_GETGROUPIM, sb);
    }

    /**
     * Uses a `<call>` envelope with positional identity fields followed by named tags. A blind
     * transfer goes as a device switch, with a Base64 device name as referrer, a Base64 target and
     * the target udid. Otherwise the referrer is the plain country-code mobile and the target is
     * sent as given.
     */
    static MOCA_STATUS_CODE postCallTransfer(boolean isBlind, MocaCallInfo callInfo, String referTo, String referToUdid) {
        StringBuffer sb = new StringBuffer();
        sb.append("<call>")
                .append(getSelfInfo())
                .append("<callid>").append(callInfo.getId()).append("</callid>")
                .append("<tomobile>").append(callInfo.getContactNo()).append("</tomobile>");

        if (isBlind) {
            sb.append("<sessiontype>").append(callInfo.isVideo() ? "Video" : "Audio").append("</sessiontype>")
                    .append("<sessionstatus>Refer</sessionstatus>")
                    .append("<calltype>transfer</calltype>")
                    .append("<referrer>").append(MocaUtil.base64Encode(MocaImpl.mUserAccount.deviceName, true)).append("</referrer>")
                    .append("<referto>").append(MocaUtil.base64Encode(referTo)).append("</referto>")
                    .append("<refertoudid>").append(referToUdid).append("</refertoudid>");
        } else {
            sb.append("<sessiontype>").append(callInfo.isVideo() ? "Video" : "Audio").append("</sessiontype>")
                    .append("<sessionstatus>Refer</sessionstatus>")
                    .append("<calltype>transfer</calltype>")
                    .append("<referrer>").append(MocaImpl.mUserAccount.ccmobile()).append("</referrer>")
                    .append("<referto>").append(referTo).append("</referto>");
        }
        sb.append("</call>");

        return postRequest(isBlind ? REQUEST_TYPE.MOCA_SEND_SWITCHDEVICE : REQUEST_TYPE.MOCA_SEND_CALLTX_TO_USER, sb);
    }

    /**
     * Posts only when the call exists and has transfer details, and does nothing otherwise. It
     * sends refer call id, refer-from, media type and the literals "transferred" and "transfer".
     */
    static void postCallTransferred(String callId) {
        MocaCallInfo callInfo = MocaSessionController.getCallInfo(callId);

        if (callInfo != null && callInfo.callTransfer != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("<r>").append(getSelfInfo());
            sb.append("<c>")  .append(callInfo.callTransfer.referCallId)  .append("</c>")
                    .append("<c>")   .append(callInfo.callTransfer.referFrom)  .append("</c>")
                    .append("<c>")   .append(callInfo.isVideo() ? "Video" : "Audio")  .append("</c>")
                    .append("<c>")   .append("transferred").append("</c>")
                    .append("<c>")   .append("transfer")   .append("</c>");
            sb.append("</r>");

            postRequest(REQUEST_TYPE.MOCA_CALL_TRANSFER_EXTRA, sb);
        }
    }

    /**
     * When the call is in the MTRXTRANSFERRING state, the call's own id and contact are reported.
     * Otherwise the transfer's refer id and target are used, which requires callTransfer to be
     * set.
     */
    static void postCallTransferReject(MocaCallInfo callInfo) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo());

        if (callInfo.compareCTState("MTRXTRANSFERRING")) {
            sb.append("<c>").append(callInfo.getId()).append("</c>")
                .append("<c>").append(callInfo.getContactNo()).append("</c>");
        }
        else {
            sb.append("<c>").append(callInfo.callTransfer.referCallId).append("</c>")
                    .append("<c>").append(callInfo.callTransfer.referTo).append("</c>");
        }

        // Every reject ends with the media type, the literal "End" and an empty slot, whichever
        // branch supplied the ids.
        sb.append("<c>").append(callInfo.isVideo() ? "Video" : "Audio").append("</c>")
                .append("<c>End</c>")
                .append("<e></e>")
        .append("</r>");

        postRequest(REQUEST_TYPE.MOCA_CALL_TRANSFER_EXTRA, sb);
    }

    /**
     * Three empty placeholder slots follow the data. "addas" and "dropas" select the add-as type,
     * and every other action uses the general conference-action type.
     */
    static MOCA_STATUS_CODE postConfAction(String callId, String action, String data) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(callId).append("</c>")
                .append("<c>").append(action).append("</c>")
                .append("<c>").append(data) .append("</c>")
                .append("<e></e>").append("<e></e>").append("<e></e>");
        sb.append("</r>");

        return postRequest(action.equals("addas") || action.equals("dropas") ? REQUEST_TYPE.MOCA_CONFENERENCE_ADDAS : REQUEST_TYPE.MOCA_CONFENERENCE_ACTION, sb);
    }

    /**
     * Turns a presentation control into a key-to-value map and renders each entry as
     * `<key>value</key>` inside a `<relay>`. Because the map is a HashMap, the tag order is not
     * fixed. Without a group id, one relay goes to the media's remote mobile. With a group id,
     * Join, Move, NotifyAll and End fan out one relay per group member, and other controls go to a
     * single destination taken from data. The returned status is that of the last relay sent, or
     * failure if nothing was sent.
     */
    protected static MOCA_STATUS_CODE postDocShareAction(DB_Common.MediaValue media, MocaCommon.DocShareControl control, String data) {
        String[] to = {data};
        String gid = media.gid;

        Map<String,String> mCallMap = new HashMap<>();
        mCallMap.put("callid", media.fileId);
        switch (control) {
            case Join:
                mCallMap.put ("join", MocaImpl.mUserAccount.ccmobile());
                break;
            case Move:
                mCallMap.put ("movetoslide", data);
                break;
            // data must hold at least three comma-separated parts. "x,y,3" gives destination x,
            // presenter y and slide 3.
            case Notify:
                StringTokenizer st = new StringTokenizer(data, ",");
                to = data.split(",");
                to[0] = st.nextToken();
                to[1] = st.nextToken();
                to[2] = st.nextToken();
                mCallMap.put ("presenter", to[1]);
                mCallMap.put ("movetoslide", to[2]);
                break;
            case NotifyAll:
                mCallMap.put ("presenter", data);
                break;
            case RequestGrant:
                mCallMap.put ("grantcontrol", "Request");
                mCallMap.put ("status", "");
                break;
            case AcceptGrant:
                mCallMap.put ("grantcontrol", "Accept");
                mCallMap.put ("status", "success");
                break;
            case RejectGrant :
                mCallMap.put ("grantcontrol", "Reject");
                mCallMap.put ("status", "failure");
                break;
            case RequestRevoke :
                mCallMap.put ("revokecontrol", "Request");
                mCallMap.put ("status", "");
                break;
            case AcceptRevoke:
                mCallMap.put ("revokecontrol", "Accept");
                mCallMap.put ("status", "success");
                break;
            case RejectRevoke:
                mCallMap.put ("revokecontrol", "Reject");
                mCallMap.put ("status", "failure");
                break;
            case End:
                // Only the exact text "true" produces "endall", and anything else produces "left".
                mCallMap.put ("end", (data.equals("true"))?"endall":"left");
                break;
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Added after the switch, so every control carries this tag.
        mCallMap.put ("sessionstate", "presentationcontrol");

        // Produces the same text as getSelfInfo(true), built inline here.
        StringBuilder sb_self = new StringBuilder();
        {
            sb_self.append("<ctoken>").append(mCToken).append("</ctoken>")
                    .append("<udid>").append(mUDid).append("</udid>")
                    .append("<mobile>").append(mMobile).append("</mobile>");
        }

        // Stays as failure when a group has no members, because the loop then never posts.
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (!TextUtils.isEmpty(gid)) {
            switch (control) {
                case Join:
                case Move:
                case NotifyAll:
                case End:
                    List<DB_Common.GroupContactValue> list_contact = DB_GroupContactTable.getInstance().getContactsByGroupId(gid);
                    for (DB_Common.GroupContactValue groupContact : list_contact) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("<relay>").append(sb_self.toString());
                        {
                            // The one map is reused for each member, so only tomobile changes
                            // between relays.
                            mCallMap.put("tomobile", groupContact.rMobileNo);

                            for (String key : mCallMap.keySet()) {
                                String val = mCallMap.get(key);
                                sb.append ("<") .append (key) .append (">").append (val).append ("</") .append (key) .append (">");
                            }
                        }
                        sb.append("</relay>");

                        result = postRequest (REQUEST_TYPE.MOCA_CUSTOM_RELAY, sb);
                    }
                    break;

                default:
                    // For non-fan-out controls, to[0] is the whole data string unless the Notify
                    // case split it into parts.
                    mCallMap.put ("tomobile", to[0]);

                    StringBuffer sb = new StringBuffer();
                    sb.append("<relay>").append(sb_self.toString());
                    {
                        for (String key : mCallMap.keySet()) {
                            String val = mCallMap.get(key);
                            sb.append ("<") .append (key) .append (">").append (val).append ("</") .append (key) .append (">");
                        }
                    }
                    sb.append("</relay>");

                    result = postRequest (REQUEST_TYPE.MOCA_CUSTOM_RELAY, sb);
                    break;
            }
        }
        else {
            // Person-to-person sharing addresses the media's remote mobile and ignores data as a
            // destination.
            mCallMap.put ("tomobile", media.rMobileNo);

            StringBuffer sb = new StringBuffer();
            sb.append("<relay>").append(sb_self.toString());
            {
                for (String key : mCallMap.keySet()) {
                    String val = mCallMap.get(key);
                    sb.append ("<") .append (key) .append (">").append (val).append ("</") .append (key) .append (">");
                }
            }
            sb.append("</relay>");

            result = postRequest (REQUEST_TYPE.MOCA_CUSTOM_RELAY, sb);
        }

        return result;
    }

    /**
     * The feature name goes first, then call id, contact and the fixed role "moderator". The flag
     * picks grant or revoke.
     */
    static MOCA_STATUS_CODE postConfChangeRole(String callId, String contact, boolean isGrant) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(FEATURE_SCHEDULED_MEETING).append("</c>")
                .append("<c>").append(callId).append("</c>")
                .append("<c>").append(contact) .append("</c>")
                .append("<c>").append("moderator") .append("</c>")
                .append("</r>");
        return postRequest(isGrant ? REQUEST_TYPE.MOCA_ROLE_GRANT_CONFERENCE : REQUEST_TYPE.MOCA_ROLE_REVOKE_CONFERENCE, sb);
    }

    /**
     * Builds the envelope once with a placeholder and swaps in each recipient, sending to the host
     * first and then to each participant in list order. It returns OK whatever each send reports.
     */
    static MOCA_STATUS_CODE postCreateScheduleMeeting(MOCA_SCHEDULE_MEETING meeting) {

        String str_xml = new StringBuffer().append("<r>").append(getSelfInfo())
                .append("<c>").append("TOMOBILE").append("</c>")
                .append("<c>").append(meeting.getXml(true)).append("</c>")
                .append("<c>").append(FEATURE_SCHEDULED_MEETING).append("</c>")
                .append("</r>").toString();

        // String.replace substitutes every occurrence of the placeholder, not just the first one.
        StringBuffer sb = new StringBuffer(str_xml.replace("TOMOBILE", meeting.host));
        postRequest(REQUEST_TYPE.MOCA_SEND_SHEDULED_MEETING, sb);
        for (String mobile : meeting.participants) {
            sb = new StringBuffer(str_xml.replace("TOMOBILE", mobile));
            postRequest(REQUEST_TYPE.MOCA_SEND_SHEDULED_MEETING, sb);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    static MOCA_STATUS_CODE postNotifyScheduledMeetingJoined(String confId, String mobile) {
        StringBuffer sb = new StringBuffer();

        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(FEATURE_SCHEDULED_MEETING).append("</c>")    // Scheduled Conference
                .append("<c>").append(confId).append("</c>")    // Call ID
                .append("<c>").append(mobile).append("</c>")    // Caller
                .append("</r>");

        // Sent under the scheduled-meeting join relay type.
        return postRequest(REQUEST_TYPE.MOCA_RELAY_SMEETING_JOIN, sb);
    }

    /**
     * One layout for both operations. The flag picks leave or end.
     */
    static MOCA_STATUS_CODE postConfEnd(String callId, String mTo, boolean isLeave) {
        StringBuffer sb = new StringBuffer();
        sb.append("<r>").append(getSelfInfo())
                .append("<c>").append(callId).append("</c>")
                .append("<c>").append(mTo).append("</c>")
                .append("</r>");

        return postRequest (isLeave ? REQUEST_TYPE.MOCA_LEAVE_CONFERENCE : REQUEST_TYPE.MOCA_END_CONFERENCE, sb);
    }

    /**
     * Carries no identity fields, only the two coordinates in named tags. A null coordinate
     * becomes an empty element.
     */
    static MOCA_STATUS_CODE postTurnDetails(String latitude, String longitude) {
        latitude = latitude == null ? "" : latitude;
        longitude = longitude == null ? "" : longitude;

        StringBuffer sb = new StringBuffer();
        sb.append("<r>")
                .append("<lat>").append(latitude).append("</lat>")
                .append("<lgn>").append(longitude).append("</lgn>")
                .append("</r>");

        return postRequest(REQUEST_TYPE.MOCA_GET_TURN_DETAILS_BY_GEO, sb);
    }
    /**
     * The -1100 id still goes through SendViaTemplate, because only MOCA_CUSTOM_RELAY takes the
     * direct path. The body is a single named tag with no envelope or identity.
     */
    static MOCA_STATUS_CODE postCallRoute(String type) {
        StringBuffer sb = new StringBuffer();
        sb.append("<callroutetype>").append(type).append("</callroutetype>");
        return postRequest(REQUEST_TYPE.MOCA_MSG_TO_WRAPPER, sb);
    }

    /**
     * The single exit point to the native interface. MOCA_CUSTOM_RELAY bodies get a blank-line
     * terminator and go through DirectlySendXmlMessagae. Every other type goes through
     * SendViaTemplate with its id. A false result from either call becomes
     * MOCA_STATUS_OPERATION_FAILED.
     */
    private static MOCA_STATUS_CODE postRequest(REQUEST_TYPE rt, StringBuffer sbData) {
        boolean passToJni = rt != REQUEST_TYPE.MOCA_CUSTOM_RELAY;

        if (passToJni) {
            if (MocaImpl.mBriveRaInterface.SendViaTemplate(rt.id, sbData.toString(), false))
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        } else {
            // Appends to the caller's buffer, so a buffer passed in a second time would carry the
            // terminator twice.
            sbData.append("\r\n\r\n");
            if (MocaImpl.mBriveRaInterface.DirectlySendXmlMessagae(sbData.toString(), false))
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    //region Constants related
    private final static String KEY_CLIENT_LAUNCH_COUNT = "KCLC";
    /**
     * This key and its two neighbours are the preference keys postUserStats reads its counters
     * from, with the extra true argument.
     */
    private final static String KEY_CLIENT_SUCCESS_LOGGED_IN_COUNT = "KCSLIC";
    private final static String KEY_CLIENT_FAILED_CONNECTION_COUNT = "KCFCC";
    /**
     * Sent as a field by postConfChangeRole, postCreateScheduleMeeting and
     * postNotifyScheduledMeetingJoined.
     */
    private final static String FEATURE_SCHEDULED_MEETING = "scheduledmeeting";
    //endregion
}
