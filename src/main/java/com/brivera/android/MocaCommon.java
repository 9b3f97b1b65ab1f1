/*
 * Defines the shared enums and small state holders that the client's request, callback and account
 * code pass between them. Callback text is classified by MOCA_CALLBACK_TYPE.parse through an
 * XML-style tag, media event codes by EVENT_NOTIFY_TYPE.parse through ordinal position, and chat
 * subtypes by exact string match. FifoInfo and PaginationInfo carry per-request data, and
 * PaginationInfo times repeated automatic requests against a 2500 ms window. MOCA_USER_ACCOUNT
 * keeps the local user's account state: reset returns it to logged-out defaults, and sync times
 * are read back shifted by a client time offset. A pending number change is saved to and read back
 * from shared preferences as a small XML string.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts only as a container: every member is a nested type, so nothing is held at the outer class
 * level.
 */
public final class MocaCommon {

    /**
     * Mutable message holder with defaults of type 0, ChatSubType.None and an empty subType
     * string, while msg starts as null until assigned.
     */
    protected static class ExChangeMsg {
        public String msg;
        public int type = 0;
        public ChatSubType chatSubType = ChatSubType.None;
        public String subType = "";
    }

    /**
     * Each constant carries a wire value, used for matching in parse, and a display title. Titles
     * are not unique: CopyQuote and Reply both read "Quote message", so a title cannot be mapped
     * back to one constant.
     */
    public enum ChatSubType {
        Unknown("unknown", "Version not supported"),
        None("none", "Message"),
        LocationShare("location share", "Location shared"),
        CopyQuote("copy quote", "Quote message"),
        Forward("forward", "Forwarded Message"),
        Reply("reply", "Quote message"),
        Emoticon("emoji", "Emoticon"),
        Sticker("sticker", "Sticker"),
        ContactShare("contact share", "Contact shared");

        private final String value;
        private final String title;

        ChatSubType(String v, String t) {
            this.value = v;
            this.title = t;
        }

        public String getValue() {
            return this.value;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Scans values() in declaration order and compares the wire value with equals, so case and
         * spacing must match exactly: "location share" matches LocationShare, but "Location Share"
         * does not. A null or unmatched string falls back to None, not Unknown. Unknown is
         * returned only for the exact text "unknown". A null s is safe here because equals(null)
         * is false.
         */
        public static ChatSubType parse(String s) {
            for (ChatSubType subType : values()) {
                if (subType.value.equals(s))
                    return subType;
            }
            return None;
        }
    }

    /**
     * Each constant carries a tag name, and parse identifies a callback by finding that name
     * wrapped in angle brackets inside the message text.
     */
    protected enum MOCA_CALLBACK_TYPE {
        NONE("none"),
        SERVER_INFO("serverinfo"),
        CERTS("certs"),
        CERT_VERIFY_STATUS("certverifystatus"),
        REGISTER("register"),
        AUTHORIZE("authorize"),
        RESEND_VERIFICATION_CODE("resendverificationcode"),
        LOGIN("login"),
        UNREGISTER("unregister"),
        SET_DEVICE_TOKEN("setdevicetoken"),
        DELETE_DEVICE_TOKEN("deletedevicetoken"),
        CHANGE_NUMBER("changenumber"),
        AUTHORIZE_NEW_NUMBER("authorizenewnumber"),
        SUBSCRIBE("subscribe"),
        WEB_ACCESS("webaccess"),
        QR_CODE("qrcode"),
        PRIVACY("privacy"),
        CF_SETTINGS("cfsettings"),
        CHECK_USER("checkuser"),
        GET_MY_DISPLAY_NAME("getmydisplayname"),
        UPDATE("update"),
        SELF_CUSTOM_MESSAGE("selfcustommessage"),
        INVITE_FRIEND("invitefriend"),
        ADD_CONTACT("addcontact"),
        UPDATE_CONTACT("updatecontact"),
        DELETE_CONTACT("deletecontact"),
        GET_CONTACTS("getcontacts"),
        BLOCK_CONTACT("blockcontact"),
        UNBLOCK_CONTACT("unblockcontact"),
        GET_ALL_CONTACTS("getallcontacts"),
        SYNC_CONTACTS("synccontacts"),
        HTTP_SYNC_CONTACTS("httpsynccontacts"),
        GET_PRESENCE_CONTACT("getpresencecontact"),
        GET_CONTACTS_PRESENCE("getcontactspresence"),
        GET_CONTACTS_PRESENCE_REST("getcontactspresenceREST"),
        LOCATION("location"),
        GET_CONTACTS_LOCATION("getcontactslocation"),
        GET_CONTACTS_LOCATION_REST("getcontactslocationREST"),
        CONTACT_CLIENT_INFO("contactclientinfo"),
        CREATE_GROUP("creategroup"),
        DELETE_GROUP("deletegroup"),
        DELETE_CONTACT_FROM_GROUP("deletecontactfromgroup"),
        CHANGE_GROUP_ROLE("changegrouprole"),
        EXIT_FROM_GROUP("exitfromgroup"),
        RENAME_GROUP("renamegroup"),
        GET_GROUPS("getgroups"),
        GROUPS("groups"),
        DISABLE_GROUP("disablegroup"),
        ENABLE_GROUP("enablegroup"),
        PROFILE_PICTURE("profilepicture"),
        GET_CUSTOM_PICTURE("getcustompicture"),
        GET_GROUP_PICTURE("getgrouppicture"),
        GET_CUSTOM_PICTURE_OLD("getcustompicture_OLD"),
        GET_GROUP_PICTURE_OLD("getgrouppicture_OLD"),
        DELETE_CUSTOM_PICTURE("deletecustompicture"),
        DELETE_GROUP_PICTURE("deletegrouppicture"),
        PRESENCE("presence"),
        MYSTATUS("mystatus"),
        CONTACT_STATUS("contactstatus"),
        LIKE_MYSTATUS_MESSAGE("likemystatusmessage"),
        GET_MYSTATUS_LIKEDISLIKE_DETAILS("getmystatuslikedislikedetails"),
        UPDATE_VIEW_FOR_MYSTATUS("updateviewformystatus"),
        GET_MYSTATUS_VIEWED_TS("getmystatusviewedts"),
        DELETE_MYSTATUS_MESSAGE("deletemystatusmessage"),
        MYSTATUS_PRIVACY("mystatusprivacy"),
        GET_IMS("ims"),
        IM("im"),
        DELETE_IM("deleteim"),
        DELETE_IM_BY_CONTACT("deleteimbycontact"),
        GROUP_IM("groupim"),
        GROUP_IMS("groupims"),
        IM_READ("imread"),
        GROUP_IM_READ("groupimread"),
        MEDIA_READ("mediaread"),
        GROUP_MEDIA_READ("groupmediaread"),
        FILE_READ("fileread"),
        GROUP_FILE_READ("groupfileread"),
        IM_TYPING_STATUS("imtypingstatus"),
        GROUP_IM_TYPING_STATUS("groupimtypingstatus"),
        SET_IM_AS_FAVOURITE("setimasfavourite"),
        REMOVE_IM_AS_FAVOURITE("removeimasfavourite"),
        LIKE_MESSAGE("likemessage"),
        GET_LIKE_DISLIKE_DETAILS("getlikedislikedetails"),
        IM_EDIT("imedit"),
        REVIEW("review"),
        RECALL_IM("recallim"),
        WBIM("wbim"),
        GROUP_WBIM("groupwbim"),
        NOTIFY("notify"),
        GET_KEY_FOR_MEDIA("getkeyformedia"),
        MEDIA("media"),
        GROUP_MEDIA("groupmedia"),
        CALL("call"),
        FECC("fecc"),
        CREATE_CONFERENCE("createconference"),
        JOIN_CONF("joinconf"),
        JOIN_SCHEDULED_CONF("joinscheduledconf"),
        CONF_INVITE("confinvite"),
        CONFERENCE("conference"),
        PARTICIPANT("participant"),
        REMOVE_PARTY("removeparty"),
        END_CONF("endconf"),
        LEAVE_CONF("leaveconf"),
        HANDLE_EVENT("handleevent"),
        MCU_GENERIC("mcugeneric"),
        RELAY("relay"),
        MUTE("mute"),
        UNMUTE("unmute"),
        MUTE_GROUP("mutegroup"),
        UNMUTE_GROUP("unmutegroup"),
        LICENSE("license"),
        GET_GATEWAY("getgateway"),
        TRANSPORT("transport"),
        NETWORK_CONNECTED("networkconnected"),
        NETWORK_DISCONNECTED("networkdisconnected"),
        TURN_DETAILS("turndetails"),
        GET_TURN_DETAILS("getturndetails");

        private final String type;

        private MOCA_CALLBACK_TYPE(String s) {
            this.type = s;
        }

        public String getCb() {
            return this.type;
        }

        /**
         * Returns the first constant, in declaration order, whose "<tag>" occurs anywhere in s, so
         * when a message holds several tags the earlier constant wins. The brackets stop partial
         * matches: "<groupim>" does not contain "<im>", so IM is skipped and GROUP_IM is returned.
         * Matching is case-sensitive, so "getcontactspresenceREST" needs the upper-case suffix. A
         * null s throws NullPointerException at contains.
         */
        public static MOCA_CALLBACK_TYPE parse(String s) {
            // index 0 (NONE) is the fallback and is not matched
            for (int i = 1; i < values().length; i++) {
                if (s.contains("<" + values()[i].getCb() + ">"))
                    return values()[i];
            }
            return NONE;
        }
    }

    /**
     * Declaration order is the numeric event code, because parse indexes values() by the number it
     * receives. Inserting, removing or reordering constants changes the meaning of every code
     * after that point. The category string groups constants; many constants share "dm", "audio"
     * or "video".
     */
    protected enum EVENT_NOTIFY_TYPE {
        NO_EVENT_NTFY("no"),
        DM_PLAY_STARTED("dm"),
        DM_PLAY_FINISHED("dm"),
        DM_PLAY_STOPPED("dm"),
        DM_PAUSED("dm"),
        DM_PLAY_RESUMED("dm"),
        DM_PLAY_FAILED("dm"),
        DM_BUFFERING_STARTED("dm"),
        DM_BUFFERING_FINISHED("dm"),
        DM_INTERNETRADIO_TITLE("dm"),
        DM_INTERNETRADIO_STREAMDETAILS("dm"),
        DM_INVALID_URL("dm"),
        DM_MAX_STATION_REACHED("dm"),
        DM_STREAMSIZE_OBTAINED("dm"),
        DM_CUSTOMTONE_ENDED("dm"),
        DM_CUSTOMTONE_FAILED("dm"),
        AUDIO_MEDIA_NOKA("audio"),
        AUDIO_MEDIA_PKTLOSS_LOW("audio"),
        AUDIO_MEDIA_PKTLOSS_MED("audio"),
        AUDIO_MEDIA_PKTLOSS_HIGH("audio"),
        AUDIO_MEDIA_RECOVERED_LOW("audio"),
        AUDIO_MEDIA_RECOVERED_MED("audio"),
        AUDIO_MEDIA_RECOVERED_HIGH("audio"),
        AUDIO_MEDIA_PKTAVG_HIGH("audio"),
        AUDIO_MEDIA_PKTAVG_MED("audio"),
        AUDIO_MEDIA_PKTAVG_LOW("audio"),
        AUDIO_NOMICFRAMES("audio"),
        VIDEO_RECREATE_CHANNEL("video"),
        VIDEO_MEDIA_NOKA("video"),
        VIDEO_MEDIA_PKTLOSS_LOW("video"),
        VIDEO_MEDIA_PKTLOSS_MED("video"),
        VIDEO_MEDIA_PKTLOSS_HIGH("video"),
        VIDEO_MEDIA_RECOVERED_LOW("video"),
        VIDEO_MEDIA_RECOVERED_MED("video"),
        VIDEO_MEDIA_RECOVERED_HIGH("video"),
        VIDEO_MEDIA_PKTAVG_HIGH("video"),
        VIDEO_MEDIA_PKTAVG_MED("video"),
        VIDEO_MEDIA_PKTAVG_LOW("video"),
        VIDEO_MEDIA_IFRAME_REQUEST("video"),
        VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE("video"),
        VIDEO_MEDIA_RECOVERED_VIDEO_RESUME("video"),
        VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION("video"),
        VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION("video"),
        VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION("video"),
        VIDEO_MEDIA_CHANGE_RESOLUTION("video"),
        VIDEO_REQUEST_IFRAME("videoiframe"),
        APPSHARE_REQUEST_IFRAME("appsahreiframe"),
        UNKNOWN_EVENT_NTFY("unknown");

        private final String category;

        EVENT_NOTIFY_TYPE(String s) {
            this.category = s;
        }

        public String getCategory() {
            return this.category;
        }

        /**
         * Converts s with MocaUtil.parseInt, using -1 as the default, and uses the result as an
         * index into values(). For example, "3" gives DM_PLAY_STOPPED, counting from NO_EVENT_NTFY
         * at 0. A result of -1 returns UNKNOWN_EVENT_NTFY directly. Any other out-of-range index
         * throws ArrayIndexOutOfBoundsException, which the catch swallows so that
         * UNKNOWN_EVENT_NTFY is returned instead.
         */
        public static EVENT_NOTIFY_TYPE parse(String s) {
            try {
                int idx = MocaUtil.parseInt(s, -1);
                if (idx != -1)
                    return EVENT_NOTIFY_TYPE.values()[idx];
            } catch (Exception e) {
            }
            return UNKNOWN_EVENT_NTFY;
        }

        /**
         * Maps audio and video variants to the same short code. The first letter gives the family:
         * r for packet loss, g for recovered, y for packet average. The second letter gives the
         * level: l, m or h. For example, VIDEO_MEDIA_PKTAVG_MED and AUDIO_MEDIA_PKTAVG_MED both
         * give "ym", and either NOKA constant gives "nd". Constants not listed, such as all dm
         * events, AUDIO_NOMICFRAMES and the iframe requests, keep the initial "Unknown". A null
         * argument throws NullPointerException at the switch.
         */
        public static String parseShort(EVENT_NOTIFY_TYPE evtNfyType) {
            String sampleReason = "Unknown";
            switch (evtNfyType) {
                case AUDIO_MEDIA_NOKA:
                case VIDEO_MEDIA_NOKA:
                    sampleReason = "nd";
                    break;
                case AUDIO_MEDIA_PKTLOSS_LOW:
                case VIDEO_MEDIA_PKTLOSS_LOW:
                case AUDIO_MEDIA_PKTLOSS_MED:
                case VIDEO_MEDIA_PKTLOSS_MED:
                case AUDIO_MEDIA_PKTLOSS_HIGH:
                case VIDEO_MEDIA_PKTLOSS_HIGH: {
                    // The outer case has already narrowed the value to one of these six constants,
                    // so exactly one inner branch runs and sampleReason is always replaced.
                    switch (evtNfyType) {
                        case AUDIO_MEDIA_PKTLOSS_LOW:
                        case VIDEO_MEDIA_PKTLOSS_LOW:
                            sampleReason = "rl";
                            break;
                        case AUDIO_MEDIA_PKTLOSS_MED:
                        case VIDEO_MEDIA_PKTLOSS_MED:
                            sampleReason = "rm";
                            break;
                        case AUDIO_MEDIA_PKTLOSS_HIGH:
                        case VIDEO_MEDIA_PKTLOSS_HIGH:
                            sampleReason = "rh";
                            break;
                    }
                    break;
                }
                case AUDIO_MEDIA_RECOVERED_LOW:
                case VIDEO_MEDIA_RECOVERED_LOW:
                case AUDIO_MEDIA_RECOVERED_MED:
                case VIDEO_MEDIA_RECOVERED_MED:
                case AUDIO_MEDIA_RECOVERED_HIGH:
                case VIDEO_MEDIA_RECOVERED_HIGH: {
                    switch (evtNfyType) {
                        case AUDIO_MEDIA_RECOVERED_LOW:
                        case VIDEO_MEDIA_RECOVERED_LOW:
                            sampleReason = "gl";
                            break;
                        case AUDIO_MEDIA_RECOVERED_MED:
                        case VIDEO_MEDIA_RECOVERED_MED:
                            sampleReason = "gm";
                            break;
                        case AUDIO_MEDIA_RECOVERED_HIGH:
                        case VIDEO_MEDIA_RECOVERED_HIGH:
                            sampleReason = "gh";
                            break;
                    }
                    break;
                }
                case AUDIO_MEDIA_PKTAVG_HIGH:
                case VIDEO_MEDIA_PKTAVG_HIGH:
                case AUDIO_MEDIA_PKTAVG_MED:
                case VIDEO_MEDIA_PKTAVG_MED:
                case AUDIO_MEDIA_PKTAVG_LOW:
                case VIDEO_MEDIA_PKTAVG_LOW: {
                    switch (evtNfyType) {
                        case AUDIO_MEDIA_PKTAVG_HIGH:
                        case VIDEO_MEDIA_PKTAVG_HIGH:
                            sampleReason = "yh";
                            break;
                        case AUDIO_MEDIA_PKTAVG_MED:
                        case VIDEO_MEDIA_PKTAVG_MED:
                            sampleReason = "ym";
                            break;
                        case AUDIO_MEDIA_PKTAVG_LOW:
                        case VIDEO_MEDIA_PKTAVG_LOW:
                            sampleReason = "yl";
                            break;
                    }
                    break;
                }
                // These video-only events have no audio counterpart in the enum, so each gets its
                // own full-word code rather than a two-letter pair.
                case VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE: {
                    sampleReason = "videopause";
                    break;
                }
                case VIDEO_MEDIA_RECOVERED_VIDEO_RESUME: {
                    sampleReason = "videoresume";
                    break;
                }
                case VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION: {
                    sampleReason = "lowresh";
                    break;
                }
                case VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION: {
                    sampleReason = "lowresm";
                    break;
                }
                case VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION: {
                    sampleReason = "lowresl";
                    break;
                }
                case VIDEO_MEDIA_CHANGE_RESOLUTION: {
                    sampleReason = "changeres";
                    break;
                }
            }
            return sampleReason;
        }
    }

    /**
     * reset sets the account back to NotRegister, whatever stage it had reached.
     */
    public static enum MOCA_USER_STATUS {
        NotRegister,
        Registered,
        LoggedIn
    }

    protected static enum MOCA_FILE_STATUS {
        None,
        Init,
        Alert,
        Active,
        Complete,
        Sent,
        Received,
        Failed
    }

    protected static enum MOCA_FILE_TYPE {
        None,
        Picture,
        Audio,
        Video,
        File,
        DocShare,
        CustomPicture,
        MyStatus
    }

    /**
     * Stages of registration, login and contact fetching. setSelfStatus stores whatever it is
     * given with no ordering check, so any stage can follow any other; reset and the account
     * constructor return it to Idle.
     */
    protected static enum SelfUserStatus {
        Idle,
        Registering,
        LoggingIn,
        LoggedIn,
        GetAllOrSyncContactsGetUrl,
        GetAllOrSyncContactsGetResponse,
        GetAllOrSyncContactsGetParsing,
        GetAllOrSyncContactsCompleted,
        GetOnlyContactsGetUrl,
        GetOnlyContactsGetResponse,
        GetOnlyContactsGetParsing,
        GetOnlyContactsReqCheckUser,
        GetOnlyContactsReqCheckUserCompleted,
        GetOnlyContactsDirectReqCheckUser,
        GetOnlyContactsDirectReqCheckUserCompleted,
        AllCompleted
    }

    protected enum DocShareControl {
        Join,
        Move,
        Notify,
        NotifyAll,
        RequestGrant,
        RequestRevoke,
        AcceptGrant,
        AcceptRevoke,
        RejectGrant,
        RejectRevoke,
        End
    }

    /**
     * Mutable pair of strings. toString yields an empty string, so printing an instance shows
     * neither field.
     */
    protected static class CustomPair {
        public String first;
        public String second;

        public CustomPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Has no constructor, so until they are assigned directly its fields hold Java defaults: false
     * for isSwitchDevice and null for the strings.
     */
    protected static class CallTransfer {
        boolean isSwitchDevice;
        String referFrom;
        String referTo;
        String referCallId;
        String status;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * All six values are final and fixed at construction, so an instance cannot change after it is
     * built.
     */
    protected static class AudioInfo {
        final int recId;
        final int playId;
        final int clockRate;
        final int channelCount;
        final int samplesPerFrame;
        final int bitsPerSample;

        public AudioInfo(int recId, int playId, int clockRate,
                         int channelCount, int samplesPerFrame, int bitsPerSample) {
            this.recId = recId;
            this.playId = playId;
            this.clockRate = clockRate;
            this.channelCount = channelCount;
            this.samplesPerFrame = samplesPerFrame;
            this.bitsPerSample = bitsPerSample;
        }
    }

    /**
     * One callback result waiting to be delivered. postAt records the construction time in
     * wall-clock milliseconds and is not updated by this class. dataMap is kept by reference, so
     * later changes the caller makes to that map show through msgMap.
     */
    protected static class FifoInfo {
        protected int callbackId;
        protected MOCA_CALLBACK_TYPE type;
        protected boolean isSuccess;
        protected String message;
        protected HashMap<String, String> msgMap;
        protected long postAt;

        protected FifoInfo(int callbackId, MOCA_CALLBACK_TYPE type, boolean isSuccess, String message, HashMap<String, String> dataMap) {
            this.callbackId = callbackId;
            this.type = type;
            this.isSuccess = isSuccess;
            this.message = message;
            this.msgMap = dataMap;
            this.postAt = System.currentTimeMillis();
        }
    }

    protected static class PaginationInfo {
        /**
         * Public, static and not final, so a change here affects the time window of every
         * PaginationInfo at once.
         */
        public static int MAX_DELAYED = 2500;
        String reqId;
        int fromIndex;
        int limit;
        String type;
        String user;
        long when;
        boolean isCancelled;
        /**
         * Starts at -2, distinct from the -1 used for when. Only the getter and setter below touch
         * it.
         */
        private long lastChangeAccessAt = -2;

        /**
         * set stamps when with the current time, and the following line overwrites it with -1. As
         * a result, a fresh object fails the time check in isSameAutoCall, because the current
         * time minus -1 is far above MAX_DELAYED.
         */
        public PaginationInfo() {
            set("", 0, 0, "", "");
            this.when = -1;
        }

        /**
         * Records a new request and its start time, and clears isCancelled, so an instance that
         * was cancelled becomes live again once set is called.
         */
        public void set(String reqId, int fromIndex, int limit, String type, String user) {
            this.reqId = reqId;
            this.fromIndex = fromIndex;
            this.limit = limit;
            this.type = type;
            this.user = user;
            this.when = System.currentTimeMillis();
            isCancelled = false;
        }

        public void set(String cancelReqId) {
            // keeps only the request id; all other details are reset to empty values
            this.reqId = cancelReqId;
            this.fromIndex = 0;
            this.limit = 0;
            this.type = "";
            this.user = "";
            this.when = -1;
            // Setting when to -1 means isSameAutoCall returns false for this instance until the
            // five-argument set is called again.
            isCancelled = false;
        }

        public void setCancel() {
            isCancelled = true;
        }

        /**
         * Matches on type, user, an "auto_" marker and elapsed time, but ignores isCancelled and
         * the stored reqId. Example: set at t=1000 with type "im" and user "u1"; a call at t=3400
         * with reqId "auto_5", "im" and "u1" gives 2400 ms, which is within 2500, so it returns
         * true. The same call at t=3600 returns false.
         */
        public boolean isSameAutoCall(String reqId, String type, String id) {
            // only requests whose id contains "auto_" match, and only within MAX_DELAYED ms
            return this.type.equals(type) && this.user.equals(id)
                    && reqId.contains("auto_")
                    && (System.currentTimeMillis() - this.when) <= MAX_DELAYED;
        }

        public void setLastChangeAccessAt(long time) {
            this.lastChangeAccessAt = time;
        }

        public long getLastChangeAccessAt() {
            return lastChangeAccessAt;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds the local user's identity, server URLs, presence, sync times and per-session flags,
     * and its getters apply extra checks or offsets to some of these values.
     */
    protected static class MOCA_USER_ACCOUNT {
        public String mobile;
        public String ccode;
        public String udid;
        public String displayName;
        public String email;
        public String deviceName;
        protected String pictureUrl;
        protected String staticMapUrl;
        protected String wbUrl;
        protected String mapUrl;
        protected String serverNotifyUrl;
        protected String baseUrl;
        protected String downloadUrl;
        public MOCA_USER_STATUS status;
        public MOCA_USER_PRESENCE presence;
        public String statusMsg;
        public boolean isActive;
        public boolean isNewUser;
        public boolean isNewUserOnCheckUser;
        public boolean isReqUnregister;
        protected boolean resetOnNwReset;
        public boolean isRestValidated;
        protected long offlinePostAt;
        public boolean autoPublishPresence;
        protected long time;
        protected long lastSyncTimeSent;
        protected long lastPicSyncTimeSent;
        protected boolean isReadReceiptsOn;
        protected boolean isChatAndMediaRetry;
        protected String baseRestUrl;
        protected int regDeviceCount;
        protected List<MOCA_DEVICE_INFO> activeDevices;
        protected MocaSettings.MOCA_PRIVACY privacy;
        protected boolean isPremium;
        protected MocaCertManager certMgr;
        protected String changeCCode;
        protected String changeMobile;
        protected String syncOnlyContactsStatus;
        protected String syncOnlyContactsType;
        public MocaSettings.UserStats userStats;
        public boolean isPriorityUser;
        private SelfUserStatus selfStatus;
        private long lastSyncTime;
        protected long lastPicsSyncTime;
        /**
         * -1 means not yet checked and 1 means a first login was found. isFirstLogin caches only
         * the value 1, and reset never clears it.
         */
        private int firstLoginState;
        /**
         * Added to both stored sync times by their getters. It starts at 0 and reset does not
         * touch it.
         */
        private long clientTimeDiff;
        private String mTurnDetailsLatitude;
        private String mTurnDetailsLongitude;
        private String mTurnDetailsState;

        /**
         * activeDevices, certMgr and userStats must be created before reset() runs, because reset
         * calls clear() or reset() on them and would throw NullPointerException otherwise.
         * firstLoginState, clientTimeDiff, the turn-details fields and lastPicSyncTimeSent are set
         * here but are not reset later by reset().
         */
        public MOCA_USER_ACCOUNT() {
            this.selfStatus = SelfUserStatus.Idle;
            this.offlinePostAt = -1;
            this.time = -1;
            this.lastSyncTime = -1;
            this.lastPicsSyncTime = -1;
            this.lastSyncTimeSent = -1;
            this.lastPicSyncTimeSent = -1;
            this.isReadReceiptsOn = true;
            this.isChatAndMediaRetry = true;
            this.baseRestUrl = "";
            this.regDeviceCount = -1;
            this.activeDevices = new ArrayList<MOCA_DEVICE_INFO>();
            this.privacy = new MocaSettings.MOCA_PRIVACY();
            this.isPremium = false;
            this.certMgr = new MocaCertManager();
            this.syncOnlyContactsStatus = "";
            this.syncOnlyContactsType = "";
            this.userStats = new MocaSettings.UserStats();
            this.isPriorityUser = false;
            reset();
            firstLoginState = -1;
            clientTimeDiff = 0;
            this.mTurnDetailsLatitude = "";
            this.mTurnDetailsLongitude = "";
            this.mTurnDetailsState = "unknown";
        }

        /**
         * Returns session fields to logged-out defaults. status becomes NotRegister, selfStatus
         * becomes Idle, presence becomes Online, and the timestamps and regDeviceCount become -1.
         * privacy is replaced with a new object, while certMgr, userStats and activeDevices are
         * cleared in place, so references held elsewhere to those three stay attached but a held
         * privacy reference does not. isNewUserOnCheckUser, changeCCode, changeMobile, downloadUrl
         * and autoPublishPresence keep their values.
         */
        public void reset() {
            this.mobile = "";
            this.udid = "";
            this.displayName = "";
            this.email = "";
            this.deviceName = "";
            this.ccode = "";
            this.pictureUrl = "";
            this.staticMapUrl = "";
            this.wbUrl = "";
            this.mapUrl = "";
            this.serverNotifyUrl = "";
            this.baseRestUrl = "";
            this.baseUrl = "";
            this.presence = MOCA_USER_PRESENCE.Online;
            this.statusMsg = "";
            this.status = MOCA_USER_STATUS.NotRegister;
            this.selfStatus = SelfUserStatus.Idle;
            this.isNewUser = false;
            this.isReqUnregister = false;
            this.isRestValidated = false;
            this.isActive = false;
            this.isReadReceiptsOn = true;
            this.isChatAndMediaRetry = true;
            this.resetOnNwReset = false;
            this.offlinePostAt = -1;
            this.time = -1;
            this.lastSyncTime = -1;
            this.lastPicsSyncTime = -1;
            this.lastSyncTimeSent = -1;
            this.regDeviceCount = -1;
            this.activeDevices.clear();
            this.privacy = new MocaSettings.MOCA_PRIVACY();
            this.isPremium = false;
            this.certMgr.reset();
            this.userStats.reset();
            this.syncOnlyContactsStatus = "";
            this.syncOnlyContactsType = "";
            this.isPriorityUser = false;
        }

        /**
         * Treats a null email, or the literal text "null" in any letter case such as "NULL", as an
         * empty email.
         */
        public void normalize() {
            if (this.email == null || this.email.equalsIgnoreCase("null"))
                this.email = "";
        }

        /**
         * Built from mobile alone; ccode is not passed to MocaUtil.getCCodePhone.
         */
        public String ccmobile() {
            return MocaUtil.getCCodePhone(this.mobile);
        }

        /**
         * Sets both flags together. reset later clears isNewUser only, so isNewUserOnCheckUser
         * keeps its last value.
         */
        protected void setNewUser(boolean b) {
            this.isNewUser = b;
            this.isNewUserOnCheckUser = b;
        }

        /**
         * On a call while the state is unchecked, reads two stored longs whose keys end with
         * ccmobile(). If the first value is missing or at most 0, or equals the last value, the
         * state becomes 1 and the call returns true. Example: first=500, last=500 gives true and
         * is cached. first=500, last=900 gives false and leaves the state at -1, so the next call
         * reads preferences again.
         */
        public boolean isFirstLogin() {
            if (firstLoginState == -1) {
                long last = MocaSharedPref.getLong("lstlgnat" + ccmobile(), -1);
                long first = MocaSharedPref.getLong("fstlgnat" + ccmobile(), -1);
                if (first <= 0 || first == last)
                    firstLoginState = 1;
            }

            return firstLoginState == 1 ? true : false;
        }

        /**
         * Linear search by device id that returns the first entry whose id equals id, or null when
         * there is none.
         */
        protected MOCA_DEVICE_INFO getRegisteredDeviceUdid(String id) {
            if (activeDevices.size() == 0)
                return null;

            for (MOCA_DEVICE_INFO info : activeDevices) {
                if (info.id.equals(id))
                    return info;
            }

            return null;
        }

        /**
         * A transport or network failure in the engine forces false even while the stored flag is
         * true. Code that reads the public isActive field directly skips this check.
         */
        public boolean isActive() {
            if (MocaImpl.mMocaEngine.isTransportFailed ||
                    MocaImpl.mMocaEngine.isNetworkFailed)
                return false;

            return isActive;
        }

        /**
         * Passing true does not restore presence; presence keeps whatever value it had.
         */
        public void setActive(boolean flag) {
            this.isActive = flag;

            // an inactive user is always offline
            if (!flag)
                presence = MOCA_USER_PRESENCE.Offline;
        }

        /**
         * Always updates the in-memory time. A reason containing "init" skips the database write,
         * so such calls change memory only.
         */
        public void setLastSyncContactsTime(String reason, long time) {
            this.lastSyncTime = time;
            if (!reason.contains("init"))
                DB_AccountTable.getInstance().setLastSyncContactsTime(time);
        }

        /**
         * Adds clientTimeDiff to the stored value at read time: a stored 10000 with a diff of 250
         * reads as 10250. An unset -1 reads as 249 with that diff, so the result equals -1 only
         * while the diff is 0.
         */
        public long getLastSyncTime() {
            return this.lastSyncTime + this.clientTimeDiff;
        }

        /**
         * The offset is applied when the times are read, not when they are stored, so a new value
         * shifts both getters' results for times already recorded.
         */
        public void setClientTimeDiff(long diff) {
            this.clientTimeDiff = diff;
        }

        /**
         * Stores the raw time; getLastPicsSyncTime adds clientTimeDiff when the value is read
         * back.
         */
        public void setLastPicsSyncTime(long time) {
            this.lastPicsSyncTime = time;
        }

        public long getLastPicsSyncTime() {
            return this.lastPicsSyncTime + this.clientTimeDiff;
        }

        /**
         * The caller argument is not used; only the status is stored.
         */
        public void setSelfStatus(String caller, SelfUserStatus status) {
            this.selfStatus = status;
        }

        public SelfUserStatus getSelfStatus() {
            return this.selfStatus;
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * A non-empty state replaces the stored state and leaves the coordinates alone. Otherwise
         * lat and lng are stored and the state stays as it was. A post happens only while the
         * stored state is "ignored", and it uses the stored coordinates. Example:
         * ("12.9","77.5",null) stores the coordinates and, with the initial "unknown" state,
         * returns OK without posting. A later ("","","ignored") call then posts 12.9 and 77.5.
         */
        protected MOCA_STATUS_CODE requestGeoBasedTurnDetails(String lat, String lng, String state) {
            if (!TextUtils.isEmpty(state)) {
                this.mTurnDetailsState = state;
            } else {
                this.mTurnDetailsLatitude = lat;
                this.mTurnDetailsLongitude = lng;
            }

            if (this.mTurnDetailsState != null && this.mTurnDetailsState.equals("ignored")) {
                return MocaRequestBuilder.postTurnDetails(this.mTurnDetailsLatitude, this.mTurnDetailsLongitude);
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        /**
         * When isChanged is true, writes the current cc and mobile, the new ncc and nmob, and the
         * write time into one chngnum element. When isChanged is false, it stores an empty string,
         * which readChangeNumber treats as nothing stored. A null changeCCode or changeMobile is
         * appended as the text "null".
         */
        protected void saveChangeNumber(boolean isChanged) {
            StringBuilder xmlBldr = new StringBuilder();
            long current = System.currentTimeMillis();

            if (isChanged) {
                xmlBldr.append("<chngnum>");

                xmlBldr.append("<cc>");
                xmlBldr.append(this.ccode);
                xmlBldr.append("</cc>");

                xmlBldr.append("<mob>");
                xmlBldr.append(this.mobile);
                xmlBldr.append("</mob>");

                xmlBldr.append("<ncc>");
                xmlBldr.append(this.changeCCode);
                xmlBldr.append("</ncc>");

                xmlBldr.append("<nmob>");
                xmlBldr.append(this.changeMobile);
                xmlBldr.append("</nmob>");

                xmlBldr.append("<at>");
                xmlBldr.append(current);
                xmlBldr.append("</at>");
                xmlBldr.append("</chngnum>");
            }

            MocaSharedPref.putString("chngnum", xmlBldr.toString());
        }

        /**
         * Returns false when the stored string is null or empty, as saveChangeNumber(false) leaves
         * it. Otherwise the string is parsed as CHANGE_NUMBER data, and only the new code and
         * number are copied into changeCCode and changeMobile; the old cc and mob values are not
         * read back.
         */
        protected boolean readChangeNumber() {
            String xml = MocaSharedPref.getString("chngnum", null);

            if (TextUtils.isEmpty(xml))
                return false;

            HashMap<String, String> unrolledData = MocaUnrollXml.parse(MOCA_CALLBACK_TYPE.CHANGE_NUMBER, false, xml);
            this.changeCCode = unrolledData.get("ncc");
            this.changeMobile = unrolledData.get("nmob");

            MocaUtil.parseLong(unrolledData.get("at"), -1);

            return true;
        }

        /**
         * baseRestUrl comes from "baseresturl". If that is empty, it is derived from baseUrl with
         * "rest2/" or "rest/", chosen by MocaImpl.mEnableSecureRest2. Example: a baseurl of "srv/"
         * with the flag off gives "srv/rest/". If "baseurl" is absent, get returns null and string
         * concatenation produces "nullrest/".
         */
        protected void updateBaseUrl(HashMap<String, String> dataMap) {
            this.baseUrl = dataMap.get("baseurl");
            this.baseRestUrl = dataMap.get("baseresturl");

            if (TextUtils.isEmpty(baseRestUrl)) {
                if (MocaImpl.mEnableSecureRest2)
                    this.baseRestUrl = this.baseUrl + "rest2/";
                else
                    this.baseRestUrl = this.baseUrl + "rest/";
            }

            // These endpoints, and downloadUrl below, are all built from baseRestUrl, so they must
            // come after the fallback above; with the example above, mapUrl becomes
            // "srv/rest/LocationService.php".
            this.mapUrl = this.baseRestUrl + "LocationService.php";
            this.wbUrl = this.baseRestUrl + "WBCanvas.php";
            this.staticMapUrl = this.baseRestUrl + "ShareLocation.php";

            // An absent or empty "servernotifyurl" clears any earlier value to "" instead of
            // keeping it.
            if (!TextUtils.isEmpty(dataMap.get("servernotifyurl")))
                this.serverNotifyUrl = dataMap.get("servernotifyurl");
            else
                this.serverNotifyUrl = "";

            // Ends with "filename=", so callers append the file name directly to form a download
            // request.
            downloadUrl = baseRestUrl + "downloadfile.php?filename=";
        }
    }

}
