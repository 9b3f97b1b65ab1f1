package com.ixrofen;
import android.text.SpannableString;
import android.text.TextUtils;
import com.brivera.android.MOCA_DIRECTION_STATUS;
import com.brivera.android.MOCA_IM;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCommon {

    public static class FeaturedCallInfo {
        public String callId;
        public String feature;
        public String refererPhoneNumber;
        public String contactDisplay;

        public FeaturedCallInfo() {
        }

        public void setContact(String phNo) {
            this.refererPhoneNumber = phNo;
            this.contactDisplay = MocaBridge.getContactDisplayName(phNo);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class CallObj {
        public String sessionId = "", callId = "", phoneNumber, displayName, photoUri;
        public String downloadedPath;
        public CallDirection direction = CallDirection.None;
        public CallType type = CallType.None;
        public CallStatus state = CallStatus.None;
        public boolean videoPausedViaQtyBarInfo = false;
        public String audioQty = "disabled", videoQty = "disabled";
        /**
         * -1 means the time has not been set yet.
         */
        public long startAt = -1, connectedAt = -1;
        public boolean hostMuted = false, isMute = false, isSpeaker = false, preSpeakerState = false;
        public boolean isHold = false, isRemoteHold = false, isPause = false;
        public boolean isLectureModeOn;
        public boolean isScheduled;
        public String joiningState = "";
        public boolean isWaitInLobby = false;
        public List<String> scheduledParticipants = new ArrayList<>();
        public boolean isGroup = false;
        public String gid = "";
        public String endType = "";
        public boolean tryingToReconnecting = false, reconnecting = false, preConnected = false;
        public Map<String, String> extras = new HashMap<>();
        public float feccScaleFactor = 1;
        public float feccLocalScaleFactor = 1;
        public String feccUserRespond = "";
        public String spotlightDisp = "";
        public String spotlightNumber = "";
        public String spotlightReqNumber = "";
        public List<ConfPartyInfo> confParties;
        public String scrnSharerNumber;
        public String scrnSharerStatus;
        public boolean mergeRequest = false;
        public boolean isCallTransfering = false;
        public String scrnSharerUrl;
        public FeaturedCallInfo mFeaturedCallInfo = null;
        public CallStatus ssState = CallStatus.None;
        public boolean isScreenShare = false;
        public boolean isPreRequest = false;
        /**
         * "grid" is one of the two layouts in which canMake allows layout paging.
         */
        public String videoLayout = "grid";
        public boolean isAutoAccept = false;

        public CallObj(String phoneNumber, String displayName) {
            this.phoneNumber = phoneNumber;
            this.displayName = displayName;
        }

        /**
         * A null contact keeps the current number, shows it as the name, and clears both picture
         * fields.
         */
        public void setReqContactInfo(MyContact contactUri) {
            if (contactUri != null) {
                this.phoneNumber = contactUri.phoneNumber;
                this.displayName = contactUri.displayName;
                this.photoUri = contactUri.photoUri;
                downloadedPath = contactUri.downloadedPath;
            } else {
                this.displayName = phoneNumber;
                this.photoUri = null;
                downloadedPath = null;
            }
        }

        public boolean hasMoreParticipants() {
            // The limit is eight parties. At 8 or more, "addparty" is refused.
            return confParties != null && confParties.size() >= 8;
        }

        public boolean isOutgoing() {
            return direction == CallDirection.Outgoing;
        }

        public boolean isAudio() {
            return type == CallType.Audio;
        }

        public boolean isVideo() {
            return type == CallType.Video;
        }

        public boolean isAv() {
            return type == CallType.Audio || type == CallType.Video;
        }

        public boolean isWb() {
            return type == CallType.WB;
        }

        /**
         * Any type other than Video, including WB and None, is reported as "call" or "groupaudio".
         */
        public String getTypeName() {
            if (type == CallType.Video) {
                return isGroup ? "groupvideo" : "video";
            } else {
                return isGroup ? "groupaudio" : "call";
            }
        }

        /**
         * Only the early setup states count as in progress. Ringing, WaitingInLobby and
         * PreConnected do not.
         */
        public boolean isProgress() {
            switch (state) {
                case Connecting:
                case Calling:
                case Incoming:
                    return true;
            }
            return false;
        }

        public boolean isActive() {
            return state == CallStatus.Connected;
        }

        /**
         * This marks the call as a group. Numbers already listed are reset to "waiting" instead of
         * being added twice. New numbers take their name and picture from the contact, or use the
         * number as the name when no contact exists.
         */
        public void setConfParties(String gid, List<String> parties) {
            this.gid = gid;
            isGroup = true;
            if (confParties == null) {
                confParties = new ArrayList<>();
            }
            for (String number : parties) {
                boolean newParty = true;
                if (confParties != null && confParties.size() != 0) for (ConfPartyInfo partyInfo : confParties) {
                    if (partyInfo.phoneNumber.equals(number)) {
                        partyInfo.status = "waiting";
                        newParty = false;
                        break;
                    }
                }
                if (newParty) {
                    MyContact contact = AppDataManager.getInstance().getMyContact(number);
                    ConfPartyInfo ci;
                    if (contact != null) {
                        ci = new ConfPartyInfo(contact.phoneNumber, contact.displayName);
                        ci.setPicture(contact.downloadedPath, contact.photoUri);
                    } else {
                        ci = new ConfPartyInfo(number, number);
                    }
                    ci.status = "waiting";
                    confParties.add(ci);
                }
            }
        }

        /**
         * This updates the status if the number is listed, and otherwise appends a new party. The
         * self fallback lets the local user get a name and picture even when not in the contact
         * list.
         */
        public void setConfPartyStatus(String number, String status) {
            boolean newParty = true;
            if (confParties != null && confParties.size() != 0) for (ConfPartyInfo partyInfo : confParties) {
                if (partyInfo.phoneNumber.equals(number)) {
                    partyInfo.status = status;
                    newParty = false;
                    break;
                }
            }
            if (newParty) {
                if (confParties == null) {
                    confParties = new ArrayList<>();
                }
                MyContact contact = AppDataManager.getInstance().getMyContact(number);
                if (contact == null && MainActivity.isSelf(number)) {
                    contact = MyContact.getSelf(false);
                }
                ConfPartyInfo ci;
                if (contact != null) {
                    ci = new ConfPartyInfo(contact.phoneNumber, contact.displayName);
                    ci.setPicture(contact.downloadedPath, contact.photoUri);
                } else {
                    ci = new ConfPartyInfo(number, number);
                }
                ci.status = status;
                confParties.add(ci);
            }
        }

        /**
         * This only touches parties already in the list. An unknown number is ignored, and no
         * entry is created.
         */
        public void setConfPartySession(String number, String type, boolean addInSession) {
            boolean newParty = confParties == null || confParties.size() == 0;
            if (!newParty) for (ConfPartyInfo partyInfo : confParties) {
                if (partyInfo.phoneNumber.equals(number)) {
                    partyInfo.updateSession(addInSession, type);
                    break;
                }
            }
        }

        public void setConfPartySpeaker(String number) {
            boolean newParty = true;
            if (confParties != null && confParties.size() != 0) {
                // There is no break, so the loop runs over every party and leaves at most the
                // matching number marked as speaking. The only exception is when a number appears
                // twice in the list.
                for (ConfPartyInfo partyInfo : confParties) {
                    if (partyInfo.phoneNumber.equals(number)) {
                        partyInfo.isSpeaking = true;
                        newParty = false;
                    } else {
                        partyInfo.isSpeaking = false;
                    }
                }
            }
            if (newParty) {
                // if this party came active already then, we need to mark status also of this
                setConfPartyStatus(number, "joined");
                // The second pass finds the party that setConfPartyStatus has just appended, so
                // the recursion stops after one level and still clears isSpeaking on every other
                // party.
                setConfPartySpeaker(number);
            }
        }

        /**
         * Only group calls can allow anything; a one-to-one call always gets false. In a scheduled
         * call, layout paging is checked first. After that, every other action is allowed when the
         * call's phoneNumber is the local user.
         */
        public boolean canMake(String action) {
            if (isGroup) {
                if (isScheduled) {
                    switch (action) {
                        case "prevlayout":
                        case "nextlayout": {
                            // Layout paging needs a video call in "slide" or "grid" layout with
                            // more than four parties. For example, 5 parties qualifies and 4 does
                            // not.
                            return isVideo() && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid")) && confParties != null && confParties.size() > 4;
                        }
                    }
                    if (MainActivity.isSelf(phoneNumber)) {
                        return true;
                    }
                } else {
                    switch (action) {
                        case "invite":
                            return true;
                        case "prevlayout":
                        case "nextlayout": {
                            return isVideo() && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid")) && confParties != null && confParties.size() > 4;
                        }
                    }
                }
                switch (action) {
                    case "addparty":
                        if (isScheduled) {
                            return MainActivity.isSelf(phoneNumber) && !hasMoreParticipants();
                        }
                        return !hasMoreParticipants();
                    case "changevideolayout":
                    case "spotlight":
                        return isVideo();
                }
            }
            return false;
        }

        /**
         * The action argument is not consulted. Clicks are refused while the login is inactive or
         * the call is reconnecting.
         */
        public boolean isOnClickAllowed(String action) {
            if (!MainActivity.mLoginInfo.IsActive) {
                return false;
            }
            if (reconnecting) return false;
            return true;
        }

        /**
         * The result is clamped to 1..100. For example, 99.5 + 2 gives 100, and 1 + (-0.5) gives
         * 1.
         */
        public void addFeccScaleFactor(float addFactor) {
            feccScaleFactor += addFactor;
            if (feccScaleFactor > 100) {
                feccScaleFactor = 100;
            } else if (feccScaleFactor < 1) {
                feccScaleFactor = 1;
            }
        }

        /**
         * The argument replaces the current value rather than being added to it. It is then
         * clamped to 1..100, so 150 becomes 100.
         */
        public void addFeccLocalScaleFactor(float addFactor) {
            feccLocalScaleFactor = addFactor;
            if (feccLocalScaleFactor > 100) {
                feccLocalScaleFactor = 100;
            } else if (feccLocalScaleFactor < 1) {
                feccLocalScaleFactor = 1;
            }
        }

        /**
         * This returns "" unless the call is connected and some party is marked speaking. The
         * first speaking party in list order wins.
         */
        public String getActiveSpeaker() {
            if (isActive()) {
                if (confParties != null && confParties.size() != 0) {
                    for (ConfPartyInfo partyInfo : confParties) {
                        if (partyInfo.isSpeaking) {
                            return partyInfo.phoneNumber;
                        }
                    }
                }
            }
            return "";
        }

        public boolean isSharingAvailable() {
            if (scrnSharerStatus != null) {
                return scrnSharerStatus.equalsIgnoreCase("on");
            }
            return false;
        }

        public ConfPartyInfo getConfSelfParty() {
            if (confParties != null && confParties.size() != 0) {
                for (ConfPartyInfo partyInfo : confParties) {
                    if (MainActivity.isSelf(partyInfo.phoneNumber)) {
                        return partyInfo;
                    }
                }
            }
            return null;
        }

        /**
         * This returns true only when the flag actually changed. An unknown number, an empty list
         * or an unchanged value returns false.
         */
        public boolean setHostMuted(String phoneNumber, boolean muted) {
            if (confParties != null && confParties.size() != 0) {
                for (ConfPartyInfo partyInfo : confParties) {
                    if (partyInfo.phoneNumber.equals(phoneNumber)) {
                        if (partyInfo.hostMuted == muted) {
                            return false;
                        }
                        partyInfo.hostMuted = muted;
                        return true;
                    }
                }
            }
            return false;
        }

        public void resetVideoVariables() {
            isPause = false;
            feccScaleFactor = 0;
        }

        /**
         * confParties must be non-null here. Reaching the local user's entry returns the call's
         * own type at once, so parties after it are not checked.
         */
        public boolean isHasVideo() {
            if (confParties.size() == 0) {
                return false;
            }
            for (int i = 0; i < confParties.size(); i++) {
                ConfPartyInfo partyInfo = confParties.get(i);
                if (MainActivity.isSelf(partyInfo.phoneNumber)) return isVideo();
                if (partyInfo.sessions.size() == 0) continue;
                if (partyInfo.sessions.contains("video"))
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class ConfPartyInfo {
        public String phoneNumber;
        public String displayName;
        public String downloadedPath;
        public List<String> sessions = new ArrayList<>();
        public boolean isMuted = false, hostMuted = false;
        public boolean isSpeaking;
        public String status, phoneUri, ssStatus = null;
        public String presence;

        public ConfPartyInfo(String number, String displayName) {
            phoneNumber = number;
            this.displayName = displayName;
        }

        public void setPicture(String downloadedPath, String phoneUri) {
            this.downloadedPath = downloadedPath;
            this.phoneUri = phoneUri;
        }

        public boolean isVideo() {
            return sessions.contains("video");
        }

        public void updateSession(boolean addInSession, String type) {
            if (addInSession) {
                // Adding a type that is already present does nothing, so each session type appears
                // at most once.
                if (sessions.contains(type)) return;
                // A video session always implies audio. For example, adding "video" to [] gives
                // [audio, video], so "video" is never held without "audio".
                if (type.equals("video") && !sessions.contains("audio")) {
                    sessions.add("audio");
                }
                sessions.add(type);
            } else {
                // Removing a type that is not present returns early, so removing audio from []
                // does not touch video.
                if (!sessions.contains(type)) return;
                sessions.remove(type);
                // Dropping audio also drops video, keeping the same rule. For example, removing
                // "audio" from [audio, video] gives [].
                if ((type.equals("audio"))) sessions.remove("video");
            }
        }

        public static void sort(List<ConfPartyInfo> confParties) {
            // This sorts in place, case-insensitively by displayName, so every displayName must be
            // non-null. Parties built in this class use the number when no name is known.
            Collections.sort(confParties, (partyInfo1, t1) -> partyInfo1.displayName.compareToIgnoreCase(t1.displayName));
        }

        public String toString() {
            return "";
        }
    }

    public enum CallDirection {
        None,
        Incoming,
        Outgoing,
        Missed,
        Declined,
    }

    public enum CallType {
        None,
        Audio,
        Video,
        WB,
        ScreenShare
    }

    public enum CallStatus {
        None,
        // call is incoming/outgoing
        Incoming,
        Calling,

        Ringing,
        Connecting,
        WaitingInLobby,

        PreConnected,
        // call is connected.
        Connected,
        Rejected,
        // after all, call is end.
        End,
    }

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

        /**
         * @param title MessageTypeTitle
         */
        ChatType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        /**
         * This matches the enum constant name, not the title. "FtImage" gives FtImage, but "Image"
         * gives None. Null, empty or unknown input also gives None.
         */
        public static ChatType parse(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (ChatType type : ChatType.values()) {
                    if (type.toString().equals(value)) return type;
                }
            }
            return None;
        }
    }

    /**
     * Newest first. Comparing explicitly avoids casting a long difference to int, which could flip
     * the sign.
     */
    private static class SortStarredChatMsgs implements Comparator<ChatMsg> {
        @Override
        public int compare(ChatMsg o1, ChatMsg o2) {
            if (o1.msgAt < o2.msgAt) return 1;
            else if (o1.msgAt > o2.msgAt) return -1;
            else return 0;
        }
    }

    /**
     * Oldest first, the reverse of the starred order.
     */
    private static class SortChatViewMsgs implements Comparator<ChatMsg> {
        @Override
        public int compare(ChatMsg o1, ChatMsg o2) {
            if (o1.msgAt > o2.msgAt) return 1;
            else if (o1.msgAt < o2.msgAt) return -1;
            else return 0;
        }
    }

    /**
     * Newest first, the same ordering as SortStarredChatMsgs.
     */
    private static class SortStarChatMsgs implements Comparator<ChatMsg> {
        @Override
        public int compare(ChatMsg o1, ChatMsg o2) {
            if (o1.msgAt < o2.msgAt) return 1;
            else if (o1.msgAt > o2.msgAt) return -1;
            else return 0;
        }
    }

    public static class ChatMsg implements Serializable {
        public String id = "";
        public String displayName = "";
        public String phoneNumber = "";
        public String gid = "";
        public boolean isGroup = false;
        public boolean isEdited = false;
        public boolean isRecalled = false;
        public boolean isFtFailed = false;
        public boolean isDeleted = false;
        public boolean isForwarded = false;
        public boolean verNotSupported = false;
        public String originalMsg = "";
        public String msg = "";
        public QuoteMsg quoteMsg = null;
        public Emojicon emojicon = null;
        public ForwardMsg forwardedMsg = null;
        public String caption;
        public boolean showMore = false;
        private final static SimpleDateFormat DATE_FORMAT_EMAIL_CHAT = new SimpleDateFormat("dd/MM/yy, hh:mm a");
        private String extra = "";
        public long msgAt = -1;
        public ArrayList<ChatMsg> clubbedChats = new ArrayList<>();
        public ArrayList<String> likedList = new ArrayList<>();
        public ArrayList<String> disLikedList = new ArrayList<>();
        public ArrayList<String> readList = new ArrayList<>();
        public boolean isSelf = true;
        public boolean isCompressed = false;
        public ChatType type = ChatType.Msg;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        public ChatStatus status = ChatStatus.None;
        public String ttl = "";
        public boolean isStarred = false;
        public String photoUri = "";
        public String downloadedPath = "";
        public FileTransfer ft = null;
        public DocShareControl docShareControl = null;
        public Sticker sticker = null;
        public ShareLocation shareLocation = null;
        public ShareContact shareContact = null;
        public ReplyMsg replyMsg = null;
        public UrlMsg urlMsg = null;
        public ExChangeMsg exChangeMsg = null;
        public ScheduleMeeting scheduleMeeting = null;
        public boolean isBold = false;
        public boolean isUnderline = false;
        public boolean isItalic = false;
        public String uiDisplayName = "";
        public String uiMsg = "";
        public String uiMsgAt = "";
        public String uiSearchMsg = "";
        public boolean isGroupHighLighted = false;
        public boolean isMeetingTemplate = false;
        public int hyperLinkState = -1;
        public int participantColor = -1;
        public long clearChatTime = -1;
        public SpannableString uiCaption = null;
        public SpannableString uiFullCaption = null;
        public String starDisplayName;

        public ChatMsg() {
        }

        public ChatMsg(MOCA_IM moca_im) {
            this.id = moca_im.imId;
            this.gid = moca_im.gid;
            // A message counts as a group message exactly when it carries a non-empty gid.
            this.isGroup = !TextUtils.isEmpty(gid);
            this.phoneNumber = moca_im.mobileno;
            this.msgAt = moca_im.time;
            this.ttl = moca_im.ttl;
            this.isStarred = moca_im.isStarred;
            // isSelf is the inverse of isReceived, so anything not received is treated as sent by
            // the local user.
            this.isSelf = !moca_im.isReceived;
            this.isEdited = moca_im.isEdited;
            // Any non-empty recall value marks the message as recalled.
            this.isRecalled = !TextUtils.isEmpty(moca_im.recall);
            //later in check status
            this.isFtFailed = false;
            this.reviewStatus = moca_im.reviewStatus;
            // Recalled messages show local placeholder text, so they are never marked compressed.
            if (this.isRecalled) {
                if (isSelf) {
                    this.msg = Lang.getText("V481", "You have deleted this message");
                } else {
                    this.msg = Lang.getText("V480", "This message has been deleted");
                }
                this.isCompressed = false;
            } else {
                this.isCompressed = moca_im.isCompressed;
                this.msg = moca_im.message;
            }
            // originalMsg always keeps the raw message, even when msg has been replaced by a
            // placeholder.
            this.originalMsg = moca_im.message;
            switch (moca_im.type) {
                case Text:
                    constructorNormalize();
                    break;
                case Picture:
                    type = ChatType.FtImage;
                    break;
                case Audio:
                    type = ChatType.FtAudio;
                    break;
                case Video:
                    type = ChatType.FtVideo;
                    break;
                case DocShare:
                    type = ChatType.DocShare;
                    // For own messages the local login number is passed, and for received messages
                    // the sender's number.
                    docShareControl = new DocShareControl(id, gid, isSelf ? MainActivity.mLoginInfo.mobileNo : phoneNumber);
                    break;
                case File:
                    type = ChatType.FtFile;
                    break;
                case UiError:
                    type = ChatType.Error;
                    break;
                case UiInfo:
                    type = ChatType.Info;
                    break;
                default:
                    type = ChatType.None;
                    break;
            }
            switch (moca_im.status) {
                case Queued:
                    status = ChatStatus.Queued;
                    break;
                case Sending:
                    status = ChatStatus.Sending;
                    break;
                case Sent:
                    status = ChatStatus.Sent;
                    break;
                case Delivered:
                    status = ChatStatus.Delivered;
                    break;
                case Received:
                    status = ChatStatus.Received;
                    break;
                case Read:
                    status = ChatStatus.Read;
                    break;
                case UiFailed:
                    status = ChatStatus.SendFailed;
                    break;
                case UiCancelled:
                    // A cancelled transfer maps to a send failure or a receive failure depending
                    // on direction.
                    status = isSelf ? ChatStatus.SendFailed : ChatStatus.ReceiveFailed;
                    break;
                default:
                    status = ChatStatus.None;
                    break;
            }

            // For received messages, a local Read mark overrides whatever remote status was mapped
            // above.
            if (!isSelf) {
                if (moca_im.localStatus == MOCA_DIRECTION_STATUS.Read) {
                    status = ChatStatus.Read;
                }
            }

            // a failed file transfer older than 3 days is treated as no longer available
            if (isFt() && status == ChatStatus.SendFailed && AppUtils.getDayDiff(msgAt, System.currentTimeMillis()) > 3) {
                // The placeholder text replaces the message, so compression is turned off as with
                // recalled messages.
                this.msg = Lang.getText("", "File is not available");
                this.isFtFailed = true;
                this.isCompressed = false;
            }

            // File info is only used for file-like types. Text, Error, Info and unknown types
            // ignore it, and ft stays null.
            if (moca_im.fileInfo != null) {
                switch (type) {
                    case FtAudio:
                    case FtFile:
                    case FtImage:
                    case FtVideo:
                    case DocShare:
                        ft = new FileTransfer(moca_im.fileInfo);
                        // When no thumbnail path came with the file, one is looked up by
                        // direction: sent messages and received messages use different lookups.
                        if (TextUtils.isEmpty(ft.thumbnailPath)) {
                            if(isSelf){
                                ft.thumbnailPath = MocaBridge.getThumbPathOfSelfMsg(this);
                            }else {
                                ft.thumbnailPath = MocaBridge.getThumbPathByChatMsg(this);
                            }
                        }
                        if (isFt() && AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX) {
                            ftExchangeNormalize(false);
                        }
                        break;
                }
            }
        }
    }

    public enum ChatStatus {
        None,
        Queued,
        Sending,
        Sent,
        Delivered,
        Received,
        Read,
        SendFailed,
        ReceiveFailed
    }
}
