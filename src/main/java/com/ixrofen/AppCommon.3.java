package com.ixrofen;
import android.text.TextUtils;
import android.widget.ImageView;
import com.brivera.android.MOCA_SCHEDULE_MEETING;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppCommon {

    public static class MeetingInfo implements Serializable {

        // Meeting join control time
        private static final int SMART_JOIN_INTERVAL_FOR_MEETING = 3 * 60 * 1000; // in millis

        public String id;
        public String title;
        public String host;
        public List<String> participants = new ArrayList<String>();
        public List<String> notifyParties = new ArrayList<String>();
        public long startTime = -1;
        public long endTime = -1;
        public boolean isPending = true;
        public boolean isFromNotification = false;

        public String eventId;


        public MeetingInfo() {

        }

        /**
         * notifyParties and eventId stay unset here, and isPending keeps its default of true.
         */
        public MeetingInfo(MOCA_SCHEDULE_MEETING meeting) {
            this.id = meeting.id;
            this.title = meeting.title;
            this.host = meeting.host;
            participants.addAll(meeting.participants);
            startTime = meeting.startTime;
            endTime = meeting.endTime;
        }

        public String toXml(boolean isEncode) {
            String xml = "<id>" + id + "</id>";
            return isEncode ? AppUtils.base64Encode(xml, true) : xml;
        }


        /**
         * startTime and endTime fall back to -1, matching the field defaults. Participants come
         * from the comma-separated "parties" element.
         */
        public static MeetingInfo parse(String xml) {
            MeetingInfo entry = new MeetingInfo();

            entry.id = MyUtils.getValue(xml, "id");
            entry.title = MyUtils.getValue(xml, "title");
            entry.host = MyUtils.getValue(xml, "host");
            entry.startTime = MyUtils.getLong(MyUtils.getValue(xml, "startTime"), -1L);
            entry.endTime = MyUtils.getLong(MyUtils.getValue(xml, "endTime"), -1L);
            entry.setParticipants(MyUtils.getValue(xml, "parties"));
            return entry;
        }

        /**
         * A meeting needs a non-empty id, title and host, and at least one participant.
         */
        public boolean isValid() {
            if (TextUtils.isEmpty(id)) return false;
            if (TextUtils.isEmpty(title)) return false;
            if (TextUtils.isEmpty(host)) return false;
            return (participants.size() != 0);
        }


        /**
         * True from three minutes before startTime until endTime inclusive, so a meeting starting
         * at 10:00 counts as current from 9:57. With the default endTime of -1 it is never
         * current.
         */
        public boolean isNow() {
            long now = System.currentTimeMillis();
            if (startTime - SMART_JOIN_INTERVAL_FOR_MEETING <= now) {
                return endTime >= now;
            }
            return false;
        }


        /**
         * Appends rather than replaces, so calling this twice keeps both sets and duplicates are
         * not removed. Null or empty input adds nothing. String.split drops trailing empty entries
         * but keeps inner ones, so "a,,b" adds an empty name.
         */
        public void setParticipants(String value) {
            if (!TextUtils.isEmpty(value)) {
                List<String> newParticipants = new ArrayList<>(Arrays.asList(value.split(",")));
                participants.addAll(newParticipants);
            }
        }

        /**
         * Produces the comma-separated form that setParticipants reads back.
         */
        public String getParticipantsByComma() {
            return TextUtils.join(",", participants);
        }


        @Override
        public String toString() {
            return "";
        }
    }

    public enum GalleryFileType {
        None,
        All,
        Image,
        Audio,
        Video,
        DocShare,
        Other,
    }

    public static class GalleryImage {
        public String id;
        public String senderName;
        public String fileName;
        public String path;
        public String thumbnailPath;
        public String mime;
        public ImageView imageView;
        public String subTitle;
        public ChatMsg chatMsg;
        public long fileDate;
        public boolean isCompressed = false;
        public GalleryFileType fileType = GalleryFileType.None;
        public boolean isScribble = false;
        public boolean isStarred = false;
        public int uiBatchNumber = -1;
        public String caption;

        /**
         * Prefers the thumbnail when it is a valid file and otherwise falls back to the full path.
         */
        public String getValidImagePath() {
            return FileUtils.isValidFile(thumbnailPath) ? thumbnailPath : path;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public enum MediaViewerType {
        Image,
        Audio,
        Video,
        DocShare
    }

    public static class MediaViewer {
        public MediaViewerType mediaViewerType;
        public String path;
        public String fileName;
        public String caption;
        public int currentImagePos;
        public List<GalleryImage> playList;
        public String gid;
        public boolean isGroup;
        public String id;
        public String phoneNumber;
        public boolean isSelf;

        @Override
        public String toString() {
            return "";
        }
    }


    public static class DocShareControl {

        public String id;
        public String gid;
        public String owner;
        public List<String> participants = new ArrayList<>();

        public int slide = 1;
        public byte[] slideData = null;

        public List<String> pendingGrantRequest = new ArrayList<>();


        private boolean isEnded = false;
        private boolean isEndAll = false;
        public boolean isJoin = false;
        public boolean isPresenter = false;
        private String presenter  = "";


        /**
         * The owner is the first presenter, so isPresenter starts true only when the owner is the
         * local user.
         */
        public DocShareControl(String id, String gid, String owner) {
            this.id = id;
            this.gid = gid;
            this.owner = owner;
            presenter = owner;
            isPresenter = MainActivity.isSelf(this.owner);
        }

        /**
         * Sends presentationJoin at most once per instance; later calls do nothing.
         */
        public void setJoin() {
            if (!isJoin) {
                isJoin = true;
                Moca.instance().presentationJoin(id);
            }
        }

        /**
         * presenter and isPresenter must change together; isPresenter is derived from the new
         * presenter here.
         */
        public void setPresenter(String presenter) {
            this.presenter = presenter;
            isPresenter = MainActivity.isSelf(presenter);
        }

        public String getPresenter() {
            return presenter;
        }

        /**
         * The self check comes first, so when the local user is also the owner only isEnded is
         * set. An end by another user counts only in a group and only when that user is the owner.
         * In a one-to-one share it changes nothing.
         */
        public void setEnd(String endedByJid, boolean isGroup) {
            if (MainActivity.isSelf(endedByJid)) {
                this.isEnded = true;
            } else if (!isEndAll && isGroup && owner.equals(endedByJid) ) {
                this.isEndAll = true;
            }
        }


        /**
         * True once the local user ended the share or, in a group, the owner ended it for
         * everyone.
         */
        public boolean isEnded() {
            return isEnded || isEndAll;
        }


        @Override
        public String toString() {
            return "";
        }
    }

    public enum PrivacyType {
        Everyone("Everyone", "V121"),
        MyContact("My contact", "V122"),
        Notify("Notify", ""),
        Nobody("Nobody", "V123");

        private String display;
        private String langKey;

        PrivacyType(String _display, String _langKey) {
            this.display = _display;
            this.langKey = _langKey;
        }

        public String getDisplay() {
            return Lang.getText(this.langKey, this.display);
        }

        /**
         * Compares against the localized text from getDisplay(), ignoring case, not against the
         * enum name. Null, empty or unmatched input falls back to MyContact.
         */
        public static PrivacyType get(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (PrivacyType pt : PrivacyType.values()) {
                    if (pt.getDisplay().equalsIgnoreCase(value)) {
                        return pt;
                    }
                }
            }

            return PrivacyType.MyContact;
        }
    }

    public enum EmoticonSize {
        Small("Small", ""),
        Normal("Normal", ""),
        Large("Large", "");

        private final String display;
        private final String langKey;

        EmoticonSize(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    public enum CallForward {
        CF_NoAnswer("No Answer", "V209"),
        CF_Unconditionally("Unconditionally", "V210"),
        CF_TurnOff("Turn off", "V211");

        private final String display;
        private final String langKey;

        CallForward(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }

    }

    public enum PopupNotificationType {
        None("No popup", ""),
        OnlyWhenScreenOn("Only when screen \"on\"", "D242"),
        OnlyWhenScreenOff("Only when screen \"off\"", "D243"),
        AlwaysShowPopup("Always show popup", "D244");

        private final String display;
        private final String langKey;

        PopupNotificationType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }

    }

    public enum LightType {
        None("", "None", ""),
        White("#FFFFFF", "White", "D245"),
        Red("#FF0000", "Red", "D246"),
        Yellow("#FFFF00", "Yellow", "D247"),
        Green("#00FF00", "Green", "D248"),
        Cyan("#00FFFF", "Cyan", "D249"),
        Blue("#0000FF", "Blue", "D250"),
        Purple("#800080", "Purple", "D251");

        private final String display;
        private final String langKey;

        LightType(String hash, String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }

    }

    public enum VibrateType {
        Off,
        Default,
        Short,
        Long
    }

    public static class DoNotDisturb implements Serializable {

        public boolean isOn = false; // true if "Do-Not-Disturb" is active
        public boolean isScheduledOn = false; // true if user has set "Do-Not-Disturb"
        public boolean showNotify = false;
        public boolean isVibrate = false;

        // derived from allowExcept in isAnyExceptionsChecked()
        public boolean isCallsOnly = false;
        public boolean isMsgOnly = false;
        public boolean isReminderOnly = false;

        /**
         * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one.
         */
        public boolean[] weeks = new boolean[7]; // 0=S .. 6=S (this is optional)

        public boolean[] allowExcept = new boolean[3]; // 0=calls, 1=messages, 2=reminders (optional)

        public long activateAt = -1; // date-time, in millis, when to activate
        public long durationInMin = 60;
        public long dismissAt = -1;

        public DoNotDisturb() {
        }

        public void reset() {
            this.isOn = false;
            this.isScheduledOn = false;
            this.showNotify = false;
            this.isVibrate = false;
            this.isCallsOnly = false;
            this.isMsgOnly = false;
            this.isReminderOnly = false;
            this.activateAt = -1;
            this.durationInMin = -1;
            this.dismissAt = -1;
            Arrays.fill(this.weeks, false);
            Arrays.fill(this.allowExcept, false);
        }

        public boolean isAnyDayChecked() {
            for (boolean day : weeks) {
                if (day) return true;
            }
            return false;
        }

        /**
         * This also rewrites isCallsOnly, isMsgOnly and isReminderOnly from allowExcept. For
         * example, {true, false, true} builds "02" and sets calls and reminders but not messages.
         * When nothing is checked it returns false early and leaves the three flags as they were.
         * The digit matching works only while allowExcept has at most ten entries.
         */
        public boolean isAnyExceptionsChecked() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < allowExcept.length; i++) {
                if (allowExcept[i]) {
                    sb.append(i);
                }
            }
            if (TextUtils.isEmpty(sb.toString())) return false;
            isCallsOnly = sb.toString().contains("0");
            isMsgOnly = sb.toString().contains("1");
            isReminderOnly = sb.toString().contains("2");
            return true;
        }

        /**
         * Whole minutes between activateAt and dismissAt, truncated: 5,400,000 ms gives 90 and
         * 119,999 ms gives 1. The result is negative when dismissAt precedes activateAt and 0 when
         * both are -1.
         */
        public long getDurationInMin() {
            // calculate duration for millis in minutes
            long getMillis = dismissAt - activateAt;
            return TimeUnit.MILLISECONDS.toMinutes(getMillis);
        }

        /**
         * The result is fixed English text and does not go through Lang. isOn is checked first, so
         * a schedule is reported only while isOn is true. With Monday and Friday ticked it reads
         * "Activate for -M---F-". With no day ticked it shows the activation time instead.
         */
        public String getSubTitle() {
            StringBuilder sb = new StringBuilder();
            if (isOn) {
                if (isScheduledOn) {
                    sb.append("Activate");
                    if (isAnyDayChecked()) {
                        sb.append(" for ");
                        for (int i = 0; i < weeks.length; i++) {
                            if (weeks[i]) {
                                sb.append("SMTWTFS".charAt(i));
                            } else {
                                sb.append("-");
                            }
                        }
                    } else {
                        sb.append(" at ");
                        sb.append(AppUtils.formatTime("hh:mm a", activateAt));
                    }
                } else {
                    sb.append("Activated");                    
                }
            } else {
                sb.append("Off");
            }

            return sb.toString();
        }

        /**
         * With checkDay, today must be ticked in weeks, so an all-false weeks array always gives
         * false. Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so weeks[i] is compared
         * with i + 1 and a Monday reads weeks[1]. As a side effect, durationInMin is refreshed
         * from the two timestamps.
         */
        public boolean isActiveDuration(boolean checkDay) {
            if (checkDay) {
                boolean isCheckDay = false;
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                for (int i = 0; i < weeks.length; i++) {
                    if (weeks[i] && today == i + 1) {
                        isCheckDay = true;
                        break;
                    }
                }
                if (!isCheckDay) {
                    return false;
                }
            }

            long getMillis = dismissAt - activateAt;
            durationInMin = getDurationInMin();

            boolean isActiveTime = isActiveTime();
            return (getMillis > 0 && isActiveTime);
        }

        /**
         * Both bounds are exclusive, so at exactly activateAt or dismissAt this is false.
         */
        private boolean isActiveTime() {
            long now = System.currentTimeMillis();
            return now > activateAt && now < dismissAt;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("DoNotDisturb{");
            sb.append("isOn:").append(isOn);
            sb.append("isScheduledOn:").append(isScheduledOn);
            sb.append(", at:").append(activateAt);
            sb.append(", at:").append(AppUtils.formatTime(null, activateAt));
            sb.append(", durationMin:").append(getDurationInMin());
            sb.append(", notify:").append(showNotify);
            sb.append(", vibrate:").append(isVibrate);
            sb.append(", weeks:");
            if (weeks == null) {
                sb.append("null");
            } else {
                sb.append('[');
                for (int i = 0; i < weeks.length; ++i) {
                    sb.append(i == 0 ? "" : ", ").append(weeks[i] ? 1 : "-");
                }
                sb.append(']');
            }
            sb.append(", allowExcept:");
            if (weeks == null) {
                sb.append("null");
            } else {
                sb.append('[');
                for (int i = 0; i < allowExcept.length; ++i) {
                    sb.append(i == 0 ? "" : ", ").append(allowExcept[i] ? 1 : "-");
                }
                sb.append(']');
            }
            sb.append('}');
            return sb.toString();
        }
    }

    public enum MediaType {
        Images("Images", "D23"),
        Audio("Audio", "D24"),
        Video("Video", "D25"),
        Documents("Documents", "D26"),
        All_Media("All media", ""),
        No_Media("No media", "");

        private final String display;
        private final String langKey;

        MediaType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    public enum FontSize {
        Small("Small", "V118"),
        Medium("Medium", "V119"),
        Large("Large", "V120");

        private final String display;
        private final String langKey;

        FontSize(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }



    public static class MediaAutoDownload implements Serializable {
        public List<MediaType> whenUsingMobileData = new ArrayList<>();
        public List<MediaType> whenUsingWifi = new ArrayList<>();
        public List<MediaType> whenUsingRome = new ArrayList<>();

        /**
         * Defaults are images only on mobile data, all media on Wi-Fi and nothing while roaming.
         */
        public MediaAutoDownload() {
            whenUsingMobileData.add(MediaType.Images);
            whenUsingWifi.add(MediaType.All_Media);
            whenUsingRome.add(MediaType.No_Media);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class CustomNotifications implements Serializable {

        public boolean on = false;

        public String msgNotificationTonePath = null; // path of file
        public VibrateType msgNotificationVibrate = VibrateType.Default;
        public PopupNotificationType msgNotificationPopup = PopupNotificationType.None;
        public LightType msgNotificationLight = LightType.White;

        public String callNotificationTonePath = null; // path of file
        public VibrateType callNotificationVibrate = VibrateType.Default;

        public CustomNotifications() {
        }

        public void reset() {
            this.on = false;

            this.msgNotificationTonePath = null;
            this.msgNotificationVibrate = VibrateType.Default;
            this.msgNotificationPopup = PopupNotificationType.None;
            this.msgNotificationLight = LightType.White;

            this.callNotificationTonePath = null;
            this.callNotificationVibrate = VibrateType.Default;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class SettingsNotifications implements Serializable {
        public boolean conversationTone = true;
        public boolean pushNotification = true;
        public boolean playToneWhenPlayingMedia = false;
        public DoNotDisturb doNotDisturb = new DoNotDisturb();

        public String msgNotificationTonePath = null; // path of file
        public VibrateType msgNotificationVibrate = VibrateType.Default;
        public PopupNotificationType msgNotificationPopup = PopupNotificationType.None;
        public LightType msgNotificationLight = LightType.White;

        public String groupNotificationTonePath = null; // path of file
        public VibrateType groupNotificationVibrate = VibrateType.Default;
        public PopupNotificationType groupNotificationPopup = PopupNotificationType.None;
        public LightType groupNotificationLight = LightType.White;

        public String callNotificationTonePath = null; // path of file
        public VibrateType callNotificationVibrate = VibrateType.Default;

        public SettingsNotifications() {
        }

        /**
         * pushNotification and playToneWhenPlayingMedia keep their current values. Every other
         * field returns to its field default, and doNotDisturb is reset in place.
         */
        public void reset() {
            this.conversationTone = true;
            this.doNotDisturb.reset();

            this.msgNotificationTonePath = null;
            this.msgNotificationVibrate = VibrateType.Default;
            this.msgNotificationPopup = PopupNotificationType.None;
            this.msgNotificationLight = LightType.White;

            this.groupNotificationTonePath = null;
            this.groupNotificationVibrate = VibrateType.Default;
            this.groupNotificationPopup = PopupNotificationType.None;
            this.groupNotificationLight = LightType.White;

            this.callNotificationTonePath = null;
            this.callNotificationVibrate = VibrateType.Default;
        }
    }

    public static class SettingsChatsAndCalls implements Serializable { 

		public boolean enterIsSend = false;
		public AppCommon.FontSize fontSize = AppCommon.FontSize.Medium;

		public AppCommon.MediaAutoDownload mediaAutoDownload = new AppCommon.MediaAutoDownload();
		public String wallpaper = null; 
		public boolean lowDataUsage = false;
		public boolean echoCancellationOn = false;

		public EmoticonSize emoticonsSize = EmoticonSize.Normal;
		public boolean emoticonAutoSentEnabled = true;
		public boolean previewOff = false;

		public boolean retryMsg = true;

		public boolean showOnGallery = true;
		public boolean keepArchivedTop = true;
		public boolean keepChatsArchived = true;

		/**
		 * Call forwarding
		 */
		public AppCommon.CallForward callForward = AppCommon.CallForward.CF_TurnOff;

		public boolean isLargeEmoticons = true;

		public boolean setBusyOnCallConnect = false;
		public boolean lockFlash = true;
		public boolean lockTone = true;

		public SettingsChatsAndCalls() {
		}

		@Override
		public String toString() {
			return "";
		}
	}

    public static class SettingsAccountPrivacy implements Serializable {
        public PrivacyType lastSeen = PrivacyType.MyContact;
        public PrivacyType profilePhoto = PrivacyType.MyContact;
        public PrivacyType status = PrivacyType.MyContact;
        public PrivacyType mystatus = PrivacyType.MyContact;
        public boolean isReadReceipts = true;

        public SettingsAccountPrivacy() {
        }
    }
    
    public static class SettingsLocation implements Serializable {
        public boolean isEnableServices = false;
        public boolean isGeoBroadcast = false;
        public LocationSecondsType secondsType = LocationSecondsType.Second15;
        public LocationDistanceType distanceType = LocationDistanceType.Distance10;

        public SettingsLocation() {
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public enum LocationSecondsType {
        Second15("15", ""),
        Second30("30", ""),
        Second60("60", ""),
        Second120("120", ""),
        Second300("300", ""),
        Second900("900", "");

        private final String display;
        private final String langKey;

        LocationSecondsType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    public enum LocationDistanceType {
        Distance10("10", ""),
        Distance50("50", ""),
        Distance100("100", ""),
        Distance250("250", ""),
        Distance500("500", ""),
        Distance750("750", ""),
        Distance1000("1000", ""),
        Distance1500("1500", "");

        private final String display;
        private final String langKey;

        LocationDistanceType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    /**
     * Fields hold MocaSettings.MOCA_PRIVACY_TYPE ordinals, not PrivacyType values; convert() maps
     * a PrivacyType to one.
     */
    public static class SettingPrivacy implements Serializable {
        public int lastseen = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
        public int profilePicture = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
        public int statusMessage = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
        public int myStatus = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();

        public int messagingAndCalls = MocaSettings.MOCA_PRIVACY_TYPE.EVERYONE.ordinal();

        public SettingPrivacy() {
        }

        /**
         * The returned ints are ordinals of MocaSettings.MOCA_PRIVACY_TYPE, so their meaning
         * depends on the order of that enum's constants. A null argument throws
         * NullPointerException at the switch.
         */
        public static int convert(PrivacyType pt) {
            switch (pt) {
                case Nobody:
                    return MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal();
                case Everyone:
                    return MocaSettings.MOCA_PRIVACY_TYPE.EVERYONE.ordinal();
                case MyContact:
                    return MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                case Notify:
                    return MocaSettings.MOCA_PRIVACY_TYPE.NOTIFY.ordinal();
                default:
                    return MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
            }
        }


        @Override
        public String toString() {
            return "";
        }
    }

    public static class PrivacyNotify implements Serializable {
        public String id;
        public String phoneNumber;
        public String type;
        public boolean isRead = false;
        /**
         * A new notice counts itself; increment() raises the count for each merged repeat.
         */
        public int count = 1;

        public long when;
        public String uiDisplayName;
        public String uiWhen;

        public PrivacyNotify(String id, String phoneNumber, String typeValue) {
            this.id = id;
            this.phoneNumber = phoneNumber;
            this.type = typeValue;
            this.when = System.currentTimeMillis();
        }

        public boolean isValid() {
            if (TextUtils.isEmpty(id)) return false;

            if (TextUtils.isEmpty(phoneNumber)) return false;

            return (!TextUtils.isEmpty(type));
        }

        /**
         * Two notices match on phone number and type; id is ignored. This instance must have a
         * non-null phoneNumber and type, which isValid() checks.
         */
        public boolean isMatch(PrivacyNotify other) {
            if (other == null) {
                return false;
            }

            return (phoneNumber.equals(other.phoneNumber) && type.equals(other.type));
        }

        /**
         * Merges a repeated notice into this one. The count goes up, the id moves to the newest
         * one when given, the time is refreshed and the notice becomes unread again.
         */
        public void increment(String newId) {
            count++;
            if (newId != null) id = newId;
            when = System.currentTimeMillis();
            isRead = false;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class SettingsGeneral implements Serializable {

        public boolean isBgModeOn = false; // true=background is on

        public boolean isStartWithChatView = true;

        public boolean isSecure = false;

        public int languageCode = Lang.DEFAULT_LANG_CODE;

        public SettingsGeneral() {
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class SettingsAccount implements Serializable {
        public SettingsAccountPrivacy privacy = new SettingsAccountPrivacy();

        public SettingsAccount() {
        }
    }

    public static class SettingsProfile implements Serializable {
        /**
         * Evaluated when each instance is created, so the default is whatever
         * MainActivity.getAppName() returns at that moment.
         */
        public String profileDisplayName = MainActivity.getAppName();

        public SettingsProfile() {
        }
    }
}
