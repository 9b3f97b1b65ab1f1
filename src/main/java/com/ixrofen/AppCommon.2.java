package com.ixrofen;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import com.brivera.android.MOCA_MYSTATUS_INFO;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.scribble.Common;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppCommon {

    public enum ChatType {
        None("None"),
        Msg("msg"),
        FtFile("File"),
        FtImage("Image"),
        FtAudio("Audio"),
        FtVideo("Video"),
        DocShare("DocShare"),
        Sticker("Sticker"),
        Emoticon("Emoticon"),
        ShareContact("Contact shared"),
        ShareLocation("Location shared"),
        CopyQuote("Quote message"),
        ReplyMessage("Reply message"),
        ForwardMessage("Forward message"),
        ScheduleMeeting("Schedule meeting"),
        Url("Url"),
        ClubbedFt("ClubbedFt"),
        Error("Error"),
        Info("Info");

        private final String title;

        ChatType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        // Matches on the constant name, not on the title.
        public static ChatType parse(String chatType) {
            // Null or empty input and unknown names both give None.
            if (!TextUtils.isEmpty(chatType)) {
                for (ChatType type : values()) {
                    if (type.toString().equals(chatType)) {
                        return type;
                    }
                }
            }
            return None;
        }
    }

    public static class DeviceInfo {
        public boolean active;
        public String buildVersion;
        public String dbVer;
        public String loginStats;
        public String networkInfoByClient;
        public String sessionStats;
        public long clockSpeedInKHz = -1L;
        public long ramInKb = -1L;
        public int regDeviceCount = 0;
        public boolean isUiRequestAPI = false;
        public String id;
        public String user;
        public String display;
        public String os;
        public String osVersionName;
        public String osVersionCode;
        public String maker;
        public String model;
        public String releaseVersion;
        public String nwIp;
        public String nwType;
        public String nwOperator;
        public long when;

        public DeviceInfo() {
        }

        public DeviceInfo(MocaSettings.ClientInfo clientInfo) {
            this.id = clientInfo.id;
            this.user = clientInfo.user;
            this.display = clientInfo.display;
            this.os = clientInfo.os;
            this.osVersionName = clientInfo.osVersionName;
            this.osVersionCode = clientInfo.osVersionCode;
            // -1L is passed as the default. It is the same "unknown" marker that answer() checks
            // before writing cspeed and ram.
            this.clockSpeedInKHz = MyUtils.getLong(clientInfo.clockSpeed, -1L);
            this.ramInKb = MyUtils.getLong(clientInfo.ram, -1L);
            this.maker = clientInfo.maker;
            this.model = clientInfo.model;
            // Combines name and code, so "3.1" and 57 give "3.1(57)".
            this.releaseVersion = clientInfo.versionName + "(" + clientInfo.versionCode + ")";
            this.nwIp = clientInfo.nwIp;
            this.nwType = clientInfo.nwType;
            this.nwOperator = clientInfo.nwOperator;
            this.when = clientInfo.when;
            this.isUiRequestAPI = false;
        }

        /**
         * Builds a request document for the given user and base64-encodes it the same way answer()
         * encodes its reply.
         */
        public static String request(String user) {
            return AppUtils.base64Encode("<device><user>" + user + "</user><request/></device>", true);
        }

        /**
         * Builds this device's reply. The tag names here must stay in step with the ones accept()
         * reads.
         */
        public static String answer() {
            StringBuilder sb = new StringBuilder();
            sb.append("<device>");
            sb.append("<os>android</os>");
            sb.append("<osver>");
            sb.append(Build.VERSION.RELEASE);
            sb.append("(");
            sb.append(Build.VERSION.SDK_INT);
            sb.append(")");
            sb.append("</osver>");
            long clockSpeedInKHz = Moca.instance().getClockSpeedInKHz();
            // The cspeed and ram tags are left out when the value is -1L, so accept() falls back
            // to its own -1L default.
            if (clockSpeedInKHz != -1L) {
                sb.append("<cspeed>");
                sb.append(clockSpeedInKHz);
                sb.append("</cspeed>");
            }
            long ramInKHz = Moca.instance().getRamInKHz();
            if (ramInKHz != -1L) {
                sb.append("<ram>");
                sb.append(ramInKHz);
                sb.append("</ram>");
            }
            sb.append("<make>").append(Build.MANUFACTURER).append("</make>");
            sb.append("<model>").append(Build.MODEL).append("</model>");
            sb.append("<bver>").append("2.2.45211111.1900").append("</bver>");
            sb.append("<rver>").append("2.2.45211115").append("</rver>");
            sb.append("<dbver>").append(Moca.instance().getDatabaseVersion()).append("</dbver>");
            sb.append("<nw>").append(MocaBridge.getIpInfo()).append("</nw>");
            sb.append("<lstats>").append(MainActivity.mLoginInfo.getLoginStats()).append("</lstats>");
            sb.append("<sstats>").append(MainActivity.mLoginInfo.getSessionStats()).append("</sstats>");
            sb.append("<regc>").append(AppDataManager.getInstance().getActiveDevicesCount()).append("</regc>");
            sb.append("</device>");
            return AppUtils.base64Encode(sb.toString(), true);
        }

        /**
         * Reads the tags written by answer(). Numeric tags are read with -1L as the default, or 0
         * for regc. osver carries the release and SDK level together, for example "13(33)", and
         * goes to osVersionName; osVersionCode, id and display stay unset.
         */
        public static DeviceInfo accept(String user, String answer) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.user = user;
            deviceInfo.os = MyUtils.getValue(answer, "os");
            deviceInfo.osVersionName = MyUtils.getValue(answer, "osver");
            deviceInfo.clockSpeedInKHz = MyUtils.getLong(MyUtils.getValue(answer, "cspeed"), -1L);
            deviceInfo.ramInKb = MyUtils.getLong(MyUtils.getValue(answer, "ram"), -1L);
            deviceInfo.maker = MyUtils.getValue(answer, "make");
            deviceInfo.model = MyUtils.getValue(answer, "model");
            deviceInfo.networkInfoByClient = MyUtils.getValue(answer, "nw");
            deviceInfo.regDeviceCount = MyUtils.getInt(MyUtils.getValue(answer, "regc"), 0);
            deviceInfo.buildVersion = MyUtils.getValue(answer, "bver");
            deviceInfo.releaseVersion = MyUtils.getValue(answer, "rver");
            deviceInfo.dbVer = MyUtils.getValue(answer, "dbver");
            deviceInfo.loginStats = MyUtils.getValue(answer, "lstats");
            deviceInfo.sessionStats = MyUtils.getValue(answer, "sstats");
            // Records when the answer was accepted here, not when the remote device built it.
            deviceInfo.when = System.currentTimeMillis();
            deviceInfo.active = true;
            return deviceInfo;
        }

        public String toString() {
            String str = "";

            return str;
        }
    }

    /**
     * percentage is a 0 to 100 progress value for the connection stages. None and ExtraInfo use
     * negative values so they never read as progress.
     */
    public enum SdkStateIndicator {
        None(-1),
        ExtraInfo(-2),
        NotConnected(0),
        Connected(20),
        ClientInfo(30),
        UserActive(50),
        ReceivedTurn1(60),
        ReceivedTurn2Fail(65),
        ReceivedTurn2(80),
        RestNotActive(90),
        RestActive(100);

        public final int percentage;

        SdkStateIndicator(int percentage) {
            this.percentage = percentage;
        }
    }

    public static class BlastMsgGroup implements Serializable {
        public List<String> parties;
        public String id;
        public String displayName;
        public long createdAt;

        public BlastMsgGroup(String id, String displayName, List<String> parties) {
            // Copies parties into a new list, so later changes to the caller's list do not reach
            // the group. A null list throws here.
            this.parties = new ArrayList<>();
            this.id = id;
            this.displayName = displayName;
            this.parties.addAll(parties);
            this.createdAt = System.currentTimeMillis();
        }

        public String toString() {
            return null;
        }
    }

    public enum UserInputType {
        None,
        CustomMsg,
        DisplayName,
        CreateGroup,
        RenameGroup,
        CreateBlastGroup,
        RenameBlastGroup,
        DeleteGroup,
        ViewContacts,
        ManageContacts,
        ChangeContactRole,
        InviteFriends,
        BlockedContacts
    }

    public static class ImagePreview implements Serializable {

        public File file;
        public boolean isScribbleEnabled;
        public List<List<Common.CustomPoint>> scribblePoints = new ArrayList<>();
        public ChatType type;
        public String caption;
        public String thumbnail;
        public String payload;
        public String id;
        public boolean isEdited = false;


        public ImagePreview(ChatType type) {
            this.type = type;
        }

        public String toString() {
            String str = "";

            return str;
        }

    }

    public static class MyStatusHistory implements Serializable {

        public String title;
        public long lastStatusAt;
        public boolean isMuted;
        public boolean isSelf;
        public boolean isPrivacyPolicy;
        public List<MyStatus> myStatuses = new ArrayList<>();
        public String sessionId, displayName, phoneNumber;


        /**
         * Only identity and mute state are taken from the given status; the status itself is not
         * added to myStatuses. sessionId is set to the phone number.
         */
        public MyStatusHistory(MyStatus myStatus) {
            this.sessionId = myStatus.phoneNumber;
            this.phoneNumber = myStatus.phoneNumber;
            this.displayName = myStatus.displayName;
            this.isMuted = myStatus.isMuted;
            this.isSelf = MainActivity.isSelf(phoneNumber);
        }

        public int getViewedCount() {
            int viewedCount = 0;
            for (int len = 0; len < myStatuses.size(); len++) {
                if (myStatuses.get(len).isViewed) {
                    viewedCount++;
                }
            }
            return viewedCount;
        }

        public boolean isAllViewed() {
            for (int len = 0; len < myStatuses.size(); len++) {
                if (!myStatuses.get(len).isViewed) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns the index of the first unviewed status. It also returns 0 when all are viewed or
         * the list is empty, so 0 alone does not show that anything is unviewed.
         */
        public int getNotViewedPos() {
            for (int len = 0; len < myStatuses.size(); len++) {
                if (!myStatuses.get(len).isViewed) {
                    return len;
                }
            }
            return 0;
        }

        /**
         * Returns null for an empty id or when no status matches.
         */
        public MyStatus getBuddyStatuses(String statusId) {
            if (!TextUtils.isEmpty(statusId)) {
                for (int len = 0; len < myStatuses.size(); len++) {
                    MyStatus myStatus = myStatuses.get(len);
                    if (myStatus.id.equals(statusId)) {
                        return myStatus;
                    }
                }
            }
            return null;
        }

        /**
         * Returns -1 for an empty id or when no status matches.
         */
        public int getBuddyStatusPos(String statusId) {
            if (!TextUtils.isEmpty(statusId)) {
                for (int len = 0; len < myStatuses.size(); len++) {
                    if (myStatuses.get(len).id.equals(statusId)) {
                        return len;
                    }
                }
            }
            return -1;
        }

        public MyStatus getLatestStatus() {
            if (myStatuses.size() == 0) {
                return null;
            }

            // The seed has time -1, so any stored status with a larger time replaces it, and a tie
            // keeps the earlier entry. The result is a fresh copy built through set(), not an
            // element of myStatuses. If every time is -1 or lower, the blank seed is returned.
            MyStatus status = new MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.None);
            for (MyStatus temp : myStatuses) {
                if (temp.time > status.time) {
                    status.set(temp);
                }
            }
            return status;
        }

        /**
         * Matches on id only.
         */
        public boolean contains(MyStatus myStatus) {
            for (MyStatus temp : myStatuses) {
                if (temp.id.equals(myStatus.id)) {
                    return true;
                }
            }
            return false;
        }

        public List<String> getMyStatusIds() {
            List<String> myStatusIds = new ArrayList<>();
            for (MyStatus myStatus : myStatuses) {
                myStatusIds.add(myStatus.id);
            }
            return myStatusIds;
        }

    }

    public static enum MyStatusState {
        None,
        Queued,
        Sending,
        Success,
        Received,
        CouldNotSend,
        Failed
    }

    public static class MyStatusViewerInfo {
        public String displayName;
        public long when;
        public String phoneNumber;
        public String title;
        public String uiWhen;

        public MyStatusViewerInfo(String phoneNumber) {
            this.displayName = "";
            this.when = -1;
            this.title = "";
            this.uiWhen = "";
            this.phoneNumber = phoneNumber;
        }

        /**
         * Falls back to the phone number when no display name was found. when is -1 until a view
         * time is set.
         */
        public void normalize() {
            if (TextUtils.isEmpty(this.displayName)) {
                this.displayName = this.phoneNumber;
            }
             this.uiWhen = MyStatusManager.formatDate(this.when);
        }

        public String toString() {
            String str = "";

            return str;
        }
    }

    public static class MyStatus implements Serializable {

        public String id;
        public String phoneNumber;
        public String displayName;
        public String payload;
        public String caption;
        public String filePath;
        public String thumbnail;
        public long time;
        public boolean isMuted;
        public boolean isDownloaded;
        public boolean isThumbDownloaded;
        public boolean isSelf;
        public boolean isViewed;
        public MocaSettings.MOCA_MYSTATUS_TYPE type;
        public MyStatusState state;
        private int viewCount = 0;
        private final HashMap<String, MyStatusViewerInfo> viewerInfos = new HashMap<>();
        private final HashMap<String, MyStatusViewerInfo> likeInfos = new HashMap<>();
        private final HashMap<String, MyStatusViewerInfo> dislikeInfos = new HashMap<>();
        public boolean isDeleted = false;
        public boolean isPrivacyPolicy = false;
        public boolean isScribbleEnabled = false;
        public List<List<Common.CustomPoint>> scribblePoints = null;

        public MyStatus(MOCA_MYSTATUS_INFO moca_mystatus_info, boolean isPrivacyPolicy) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            phoneNumber = moca_mystatus_info.mobile;
            id = moca_mystatus_info.id;
            isSelf = MainActivity.isSelf(moca_mystatus_info.mobile);
            this.payload = moca_mystatus_info.payload;
            this.caption = moca_mystatus_info.caption;
            this.time = moca_mystatus_info.time;
            type = moca_mystatus_info.type;
            isMuted = moca_mystatus_info.isMuted;
            isViewed = moca_mystatus_info.isViewed;
            this.isPrivacyPolicy = isPrivacyPolicy;
            // Only Queued and Received are mapped. Every other SDK status leaves state at None.
            switch (moca_mystatus_info.status) {
                case Queued:
                    state = MyStatusState.Queued;
                    break;
                case Received:
                    state = MyStatusState.Received;
                    break;
                default:
                    break;
            }
            // Only Video and Image statuses get a file path and thumbnail path; other types keep
            // the empty defaults.
            switch (type) {
                case Video:
                case Image:
                    if (moca_mystatus_info.fileInfo != null) {
                        this.filePath = moca_mystatus_info.fileInfo.path;
                    }
                    isDownloaded = FileUtils.isValidFile(filePath);
                    // The thumbnail path comes from the id alone: getDocsDir(), then "mystatus",
                    // the id and "_thumbnail.jpg". For id "42" it ends in
                    // "mystatus42_thumbnail.jpg". The path is set even when no file exists yet,
                    // and only Video sets isThumbDownloaded.
                    this.thumbnail = FileUtils.getDocsDir() + "mystatus" + id + "_thumbnail.jpg";
                    if (type == MocaSettings.MOCA_MYSTATUS_TYPE.Video) {
                        isThumbDownloaded = FileUtils.isValidFile(thumbnail) || isValidThumbPathByStatusID(id);
                    }
                    break;
                default:
                    break;
            }
            // The views list decides isViewed and overwrites the flag copied from the SDK info
            // above. It must run before setInfos, which can only raise isViewed to true.
            isViewed = isViewedByMe(moca_mystatus_info.views);
            // Slot 0 fills viewers, 1 fills likes and 2 fills dislikes, matching setViewInfo.
            setInfos(0, moca_mystatus_info.views);
            setInfos(1, moca_mystatus_info.likes);
            setInfos(2, moca_mystatus_info.dislikes);
        }

        /**
         * Follows the same steps as the constructor above, except that isPrivacyPolicy stays
         * false.
         */
        public MyStatus(MOCA_MYSTATUS_INFO moca_mystatus_info) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            phoneNumber = moca_mystatus_info.mobile;
            id = moca_mystatus_info.id;
            isSelf = MainActivity.isSelf(moca_mystatus_info.mobile);
            this.payload = moca_mystatus_info.payload;
            this.caption = moca_mystatus_info.caption;
            this.time = moca_mystatus_info.time;
            type = moca_mystatus_info.type;
            isMuted = moca_mystatus_info.isMuted;
            isViewed = moca_mystatus_info.isViewed;
            switch (moca_mystatus_info.status) {
                case Queued:
                    state = MyStatusState.Queued;
                    break;
                case Received:
                    state = MyStatusState.Received;
                    break;
                default:
                    break;
            }
            switch (type) {
                case Video:
                case Image:
                    if (moca_mystatus_info.fileInfo != null) {
                        this.filePath = moca_mystatus_info.fileInfo.path;
                    }
                    isDownloaded = FileUtils.isValidFile(this.filePath);
                    this.thumbnail = FileUtils.getDocsDir() + "mystatus" + id + "_thumbnail.jpg";
                    if (type == MocaSettings.MOCA_MYSTATUS_TYPE.Video) {
                        isThumbDownloaded = FileUtils.isValidFile(this.thumbnail) ? true : isValidThumbPathByStatusID(id);
                    }
                    break;
                default:
                    break;
            }
            isViewed = isViewedByMe(moca_mystatus_info.views);
            setInfos(0, moca_mystatus_info.views);
            setInfos(1, moca_mystatus_info.likes);
            setInfos(2, moca_mystatus_info.dislikes);
        }

        public MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE moca_mystatus_type) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            type = moca_mystatus_type;
        }

        public MyStatus(ImagePreview imagePreview) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            id = imagePreview.id;
            payload = imagePreview.payload;
            caption = imagePreview.caption;
            thumbnail = imagePreview.thumbnail;
            isScribbleEnabled = imagePreview.isScribbleEnabled;
            // Any preview type other than FtVideo becomes an Image status. The scribble list is
            // shared with the preview, not copied.
            type = imagePreview.type == ChatType.FtVideo ? MocaSettings.MOCA_MYSTATUS_TYPE.Video : MocaSettings.MOCA_MYSTATUS_TYPE.Image;
            scribblePoints = imagePreview.scribblePoints;
        }

        public MyStatus(MyStatus myStatus) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            set(myStatus);
        }

        /**
         * Copies identity, content, timing, state and the download flag, then merges reactions
         * into the existing maps instead of replacing them. displayName, isMuted, isViewed,
         * isPrivacyPolicy, isThumbDownloaded, the scribble fields and the view count are not
         * copied, so they keep their current values.
         */
        public void set(MyStatus myStatus) {
                phoneNumber = myStatus.phoneNumber;
                id = myStatus.id;
                this.payload = myStatus.payload;
                this.filePath = myStatus.filePath;
                this.thumbnail = myStatus.thumbnail;
                this.caption = myStatus.caption;
                this.time = myStatus.time;
                type = myStatus.type;
                state = myStatus.state;
                this.isSelf = myStatus.isSelf;
                this.isDownloaded = myStatus.isDownloaded;
                setViewInfo(0, myStatus.viewerInfos);
                // Likes and dislikes are carried over only when the source status belongs to the
                // signed-in user. For anyone else's status, only viewers are merged.
                if (MainActivity.isSelf(myStatus.phoneNumber)) {
                    setViewInfo(1, myStatus.likeInfos);
                    setViewInfo(2, myStatus.dislikeInfos);
                }
        }

        private boolean isViewedByMe(List<Pair<String, Long>> list) {
            for (int len = 0; len < list.size(); len++) {
                if (MainActivity.isSelf(list.get(len).first)) {
                    return true;
                }
            }
            return false;
        }

        private void setInfos(int i, List<Pair<String, Long>> list) {
            if (list != null) {
                if (list.size() != 0) {
                    for (int len = 0; len < list.size(); len++) {
                        Pair pair = list.get(len);
                        String string = (String) pair.first;
                        // A number without a leading "+" gets "+" and the login country code in
                        // front. With ccode "1", the entry "5550100" becomes "+15550100". Entries
                        // are keyed by this form, so a number listed twice keeps only the later
                        // entry.
                        if (!string.startsWith("+")) {
                            string = "+" + MainActivity.mLoginInfo.ccode + string;
                        }
                        MyStatusViewerInfo myStatusViewerInfo = new MyStatusViewerInfo(string);
                        myStatusViewerInfo.displayName = MocaBridge.getContactDisplayName(string);
                        myStatusViewerInfo.when = ((Long) pair.second).longValue();
                        myStatusViewerInfo.normalize();
                        setViewInfo(i, myStatusViewerInfo);
                    }
                }
            }
        }

        public void setViewedCount(int i) {
            this.viewCount = i;
        }

        /**
         * viewCount is set separately and is not derived from the size of viewerInfos.
         */
        public int getViewedCount() {
            return this.viewCount;
        }

        public void setContactInfo(MyContact myContact) {
            // The user's own status always shows "My Status". For other users, a null contact is
            // looked up by phone number. If none is found, displayName is left unchanged.
            if (isSelf) {
                this.displayName = "My Status";
            } else {
                if (myContact == null) {
                    myContact = AppDataManager.getInstance().getMyContact(this.phoneNumber);
                }

                if (myContact != null) {
                    this.displayName = myContact.getDisplayName();
                }
            }
        }

        /**
         * An empty statusId keeps the current id. The time is reset to now. isSuccess picks
         * between Sending and CouldNotSend; neither value marks the send as finished.
         */
        public void setSelfSending(String statusId, boolean isSuccess) {
            if (!TextUtils.isEmpty(statusId)) {
                this.id = statusId;
            }
            phoneNumber = MainActivity.mLoginInfo.mobileNo;
            this.displayName = "My Status";
            isSelf = true;
            time = System.currentTimeMillis();
            state = isSuccess ? MyStatusState.Sending : MyStatusState.CouldNotSend;
        }

        public boolean isMedia() {
            return type == MocaSettings.MOCA_MYSTATUS_TYPE.Video || type == MocaSettings.MOCA_MYSTATUS_TYPE.Image;
        }

        /**
         * Non-media statuses always report false.
         */
        public boolean isFtAvailable() {
            if (isMedia()) {
                return FileUtils.isValidFile(filePath);
            }
            return false;
        }

        // 0 = viewers, 1 = likes, 2 = dislikes
        public void setViewInfo(int i, MyStatusViewerInfo myStatusViewerInfo) {
            if (i != 0) {
                switch (i) {
                    case 1:
                        likeInfos.put(myStatusViewerInfo.phoneNumber, myStatusViewerInfo);
                        return;
                    case 2:
                        dislikeInfos.put(myStatusViewerInfo.phoneNumber, myStatusViewerInfo);
                        return;
                    // Any other type is dropped without storing the entry.
                    default:
                        return;
                }
            }
            // Viewers are keyed by phone number, so a repeat viewer replaces the earlier entry.
            // isViewed only ever turns true here, never back to false.
            viewerInfos.put(myStatusViewerInfo.phoneNumber, myStatusViewerInfo);
            if (!isViewed) {
                if (MainActivity.isSelf(myStatusViewerInfo.phoneNumber)) {
                    this.isViewed = true;
                }
            }
        }

        /**
         * Types other than 0, 1 and 2 are ignored. Once isViewed is true, viewers are merged in
         * one step. Otherwise each key is checked against the signed-in user.
         */
        public void setViewInfo(int viewInfoType, HashMap<String, MyStatusViewerInfo> viewInfo) {
            if (viewInfoType != 0) {
                switch (viewInfoType) {
                    case 1:
                        likeInfos.putAll(viewInfo);
                        return;
                    case 2:
                        dislikeInfos.putAll(viewInfo);
                        return;
                    default:
                        return;
                }
            }
            if (isViewed) {
                viewerInfos.putAll(viewInfo);
                return;
            }
            for (String key : viewInfo.keySet()) {
                viewerInfos.put(key, viewInfo.get(key));
                if (!isViewed) {
                    if (MainActivity.isSelf(key)) {
                        this.isViewed = true;
                    }
                }
            }
        }

        /**
         * Returns the live map, so changes made by callers alter this status. The same holds for
         * the like and dislike getters.
         */
        public HashMap<String, MyStatusViewerInfo> getViewerInfos() {
            return this.viewerInfos;
        }

        public HashMap<String, MyStatusViewerInfo> getLikeInfos() {
            return this.likeInfos;
        }

        public HashMap<String, MyStatusViewerInfo> getDislikeInfos() {
            return this.dislikeInfos;
        }

        public boolean isValidThumbPathByStatusID(String string) {
            String sb = FileUtils.getDocsDir() + "mystatus" + string + "_thumbnail.jpg";
            return FileUtils.isValidFile(sb);
        }

        public String getMyStatusFilePath(String id, String str2) {
            String string = FileUtils.getFileExt(str2);
            // A dot is added only when an extension is found for str2. With no extension, the path
            // is just the docs dir, "mystatus" and the id.
            if (!TextUtils.isEmpty(string)) {
                string = "." + string;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(FileUtils.getDocsDir());
            sb.append("mystatus");
            sb.append(id);
            sb.append(string);
            string = sb.toString();
            return string;
        }

        public String getMediaFile(boolean willThumbnailPreferred) {
            // The thumbnail is returned only when it is preferred and valid on disk. Otherwise the
            // full media path is returned, and that path may itself be empty.
            if (!willThumbnailPreferred || !FileUtils.isValidFile(thumbnail)) {
                return filePath;
            }
            return thumbnail;
        }

        public String toString() {
            String str = "";

            return str;
        }
    }

    public static class WBInfo implements Serializable {
        public String msg;
        public String msgid;

        public String toString() {
            String str = "";

            return str;
        }
    }

    public static class WBHistory {
        public String displayName;
        public String gid;
        public boolean isDeleteReceived;
        public boolean isGroup;
        public boolean isGroupDisabled;
        public String phoneNumber;
        public String sessionId;
        public int shape = 0;
        public int pixel = 0;
        public int fillColor = -1;
        public int lineColor = -16777216;
        public int fontName = 0;
        public int fontSize = 0;
        public int fontStyle = 0;
        public int fontColor = -16777216;
        public int drawMode = 1;
        public boolean zoomInOut = true;
        public List<WBInfo> wbInfo = new ArrayList<>();
        public String isFillSelected = "false";
        public boolean showWBInvite = false;
        public boolean isEndReceived = false;
        public List<String> loadedFileNames = new ArrayList<>();
        public boolean isGroupDeleted = false;
        public boolean isScrollable = false;
        public int scrollX = 0;
        public int scrollY = 0;

        public String toString() {
            String str = "";

            return str;
        }
    }

    public enum WBAction {
        RECEIVED_MSG,
        CHANGE_SESSION,
        START_SESSION,
        DRAW_MODE,
        SHAPES,
        LINE_WIDTH,
        FONT_NAME,
        FONT_STYLE,
        FONT_SIZE,
        LINE_COLOR,
        FILL_COLOR,
        FONT_COLOR,
        CHANGE_FILL_COLOR,
        ACTIVE_LIST,
        FONT_PICKER,
        ZOOM_IN_OUT,
        DELETE_SHAPES,
        END_SESSION,
        END_RECEIVED,
        GROUP_DISABLED,
        IMPORT_EXPORT,
        SHAPES_ALREADY_EXIST,
        SCROLLABLE,
        GROUP_DELETED
    }
}
