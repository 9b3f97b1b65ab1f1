package com.ixrofen;

import android.text.Html;
import android.text.TextUtils;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shared chat model: message status and type enums plus the ChatMsg record that lists, previews,
 * search and export all read.
 */
public class AppCommon {


    /**
     * Global switch for deleteMediaFromSdCard; when false, media files are deleted only on a
     * forced call.
     */
    public static boolean mIsRemoveMediaFromSdCard = false;

    public enum ChatStatus {
        None,
        Queued,
        Sending,
        Sent,
        Delivered,
        Received,
        Read,
        SendFailed,
        ReceiveFailed;
    }

    public enum ChatType {
        None("None"), Msg("msg"), FtFile("File"),
        FtImage("Image"), FtAudio("Audio"), FtVideo("Video"),
        DocShare("DocShare"), Sticker("Sticker"), Emoticon("Emoticon"),
        ShareContact("Contact shared"), ShareLocation("Location shared"),
        CopyQuote("Quote message"), ReplyMessage("Reply message"),
        ForwardMessage("Forward message"), ScheduleMeeting("Schedule meeting"),
        Url("Url"),
        ClubbedFt("ClubbedFt"),
        Error("Error"),
        Info("Info");

        private final String title;

        private ChatType(final String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Matches the constant name, not the title: "FtImage" gives FtImage, "Image" gives None.
         * Null, empty or unknown input also gives None.
         */
        public static ChatType parse(String id) {
            if (TextUtils.isEmpty(id) == false) {
                for (ChatType e : ChatType.values()) {
                    if (e.toString().equals(id)) {
                        return e;
                    }
                }
            }
            return None;
        }
    }

    public enum ChatSubType {
        Unknown("unknown", "This message not supported in this version"),
        None("none", "Message"),
        Sticker("sticker", "Sticker"),
        Emoticon("emoji", "Emoticon"),
        ContactShare("contact share", "Contact shared"),
        LocationShare("location share", "Location shared"),
        CopyQuote("copy quote", "Quote message"),
        Forward("forward", "Forwarded message"),
        Reply("reply", "Quote message"),
        SMeeting("smeeting", "Schedule meeting"),
        Url("url", "Url"),
        TestUpcomingFeature("upcoming feature", "Upcoming feature"); /*Use to test any upcoming feature*/


        private final String value;
        private final String title;

        private ChatSubType(final String value, final String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Matches the wire value, not the name: "copy quote" gives CopyQuote, "CopyQuote" gives
         * Unknown. Null or unmatched input gives Unknown, so callers never get null.
         */
        public static ChatSubType parse(String value) {
            for (ChatSubType e : ChatSubType.values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return Unknown;
        }
    }


    /**
     * Serializable message record. String fields start as "" rather than null, so equals and
     * startsWith on them are safe until something assigns null.
     */
    public static class ChatMsg implements Serializable {
        final private static SimpleDateFormat DATE_FORMAT_EMAIL_CHAT = new SimpleDateFormat("dd/MM/yy, hh:mm a");
        public String id = "";
        public String displayName = "";
        public String phoneNumber = "";
        public String gid = "";
        public boolean isRecalled = false;
        public boolean isDeleted = false;
        public boolean isForwarded = false;
        public boolean verNotSupported = false;
        public String msg = "";
        public QuoteMsg quoteMsg = null;
        public Emojicon emojicon = null;
        public ForwardMsg forwardedMsg = null;
        private String extra = "";
        public long msgAt = -1l;
        public ArrayList<String> likedList = new ArrayList<>();
        public ArrayList<String> disLikedList = new ArrayList<>();
        public boolean isSelf = true;
        public boolean isCompressed = false;
        public ChatType type = ChatType.Msg;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        public ChatStatus status = ChatStatus.None;
        public String photoUri = "";
        public String downloadedPath = "";
        public FileTransfer ft = null;
        public Sticker sticker = null;
        public ShareLocation shareLocation = null;
        public ShareContact shareContact = null;
        public ReplyMsg replyMsg = null;
        public UrlMsg urlMsg = null;
        public ExChangeMsg exChangeMsg = null;
        public ScheduleMeeting scheduleMeeting = null;

        public String uiDisplayName = "";
        public String uiMsg = "";
        public String uiSearchMsg = "";

        public void setReqContactInfo(MyContact contact) {
            if (contact != null) {
                phoneNumber = contact.phoneNumber;
                displayName = contact.displayName;
                photoUri = contact.photoUri;
                downloadedPath = contact.downloadedPath;
            }
        }

        /**
         * Every type except None, Error and Info counts as real conversation content.
         */
        public boolean isSessionType() {
            switch (type) {
                case Msg:
                case CopyQuote:
                case ReplyMessage:
                case Sticker:
                case ShareLocation:
                case ShareContact:
                case Emoticon:
                case ScheduleMeeting:
                case Url:
                case FtVideo:
                case FtFile:
                case FtAudio:
                case FtImage:
                case DocShare:
                case ClubbedFt:
                case ForwardMessage:
                    return true;

                default:
                    return false;
            }
        }

        public boolean isFt() {
            switch (type) {
                case FtVideo:
                case FtFile:
                case FtAudio:
                case FtImage:
                case DocShare:
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Error and Info rows are app-generated notices, not user messages.
         */
        public boolean isInfoErrType() {
            switch (type) {
                case Error:
                case Info:
                    return true;

                default:
                    return false;
            }
        }

        public boolean isDocShare() {
            return (type == ChatType.DocShare);
        }

        /**
         * Builds one export line: "dd/MM/yy, hh:mm a - Sender: body\n". Own messages take the name
         * from MainActivity.mLoginInfo. When isAttached is true the text body is left out, so a
         * plain text message ends right after ": ".
         */
        public String toEmailChat(boolean isAttached) {
            StringBuilder ret = new StringBuilder();
            Date date = new Date(msgAt);
            ret.append(DATE_FORMAT_EMAIL_CHAT.format(date));
            ret.append(" - ");
            if (isSelf) {
                ret.append(MainActivity.mLoginInfo.displayName);
            } else {
                ret.append(displayName);
            }
            ret.append(": ");
            if (isAttached) {
                if (ft != null) {
                    ret.append("<File attached>");
                }
            } else {
                if (ft != null) {
                    ret.append("<Media omitted>");
                } else {
                    ret.append(msg);
                }
            }
            ret.append("\n");
            return ret.toString();
        }

        /**
         * Outgoing uploads other than DocShare count as available at once, because the sender
         * already holds the file. Everything else needs ft.isCompleted. DocShare never has a
         * thumbnail.
         */
        public boolean isFtFileAvailable(boolean isThumbNail) {
            if (ft != null) {
                if (isThumbNail == false) {
                    if ((type == ChatType.DocShare) == false && ft.isUpload == true) {
                        return true;
                    } else {
                        return ft.isCompleted;
                    }
                } else {
                    if (type == ChatType.DocShare) {
                        return false;
                    } else {
                        return FileUtils.isValidFile(ft.thumbnailPath);
                    }
                }
            } else {
                return false;
            }
        }

        /**
         * Only incoming messages with status Received count. ClubbedFt, Info, Error and None never
         * count, even though ClubbedFt passes isSessionType.
         */
        public boolean isUnread() {
            if (isSelf == false) {
                switch (type) {
                    case Msg:
                    case CopyQuote:
                    case ReplyMessage:
                    case Sticker:
                    case ShareLocation:
                    case ShareContact:
                    case Emoticon:
                    case ScheduleMeeting:
                    case Url:
                    case FtVideo:
                    case FtFile:
                    case FtAudio:
                    case FtImage:
                    case DocShare:
                    case ForwardMessage:
                        if (status == ChatStatus.Received) {
                            return true;
                        }
                        break;
                }
            }
            return false;
        }

        /**
         * Only incoming Info rows read the per-group highlight preference; all other rows return
         * false.
         */
        public boolean isGroupInfoHighLight() {
            if (isSelf == false && type == ChatType.Info) {
                return SharedPref.getGroupInfo(gid);
            } else {
                return false;
            }
        }

        /**
         * Typed Info, so isSessionType and isUnread ignore it.
         */
        static public ChatMsg createSubTitle(final long msgAt) {
            ChatMsg subTitleMsg = new ChatMsg();
            subTitleMsg.msg = AppUtils.formattedChatTime(msgAt, true);
            subTitleMsg.msgAt = msgAt;
            subTitleMsg.type = ChatType.Info;
            return subTitleMsg;
        }

        /**
         * Replaces both lists rather than merging into them. Both arguments must be non-null.
         */
        public void updateLikeList(List<String> likedList, List<String> disLikedList) {
            if (this.likedList.size() != 0) this.likedList.clear();
            if (this.disLikedList.size() != 0) this.disLikedList.clear();
            if (likedList.size() != 0) this.likedList.addAll(likedList);
            if (disLikedList.size() != 0) this.disLikedList.addAll(disLikedList);
        }

        /**
         * Picks the preview text and caches it in uiMsg. Order matters: the first non-null payload
         * wins, so a message with both ft and quoteMsg previews as a file.
         */
        public String getTitleMsg() {
            if (isRecalled == false && isDeleted == false) {
                if (ft != null) {
                    uiMsg = type.getTitle();
                } else if (sticker != null) {
                    uiMsg = sticker.title;
                } else if (shareLocation != null) {
                    uiMsg = "Location shared";
                } else if (shareContact != null) {
                    uiMsg = "Contact shared";
                } else if (emojicon != null) {
                    uiMsg = emojicon.getEmoji();
                } else if (quoteMsg != null) {
                    // An empty quote text falls back to the raw msg.
                    uiMsg = TextUtils.isEmpty(quoteMsg.replyMsg) ? msg : quoteMsg.replyMsg;
                } else if (scheduleMeeting != null) {
                    uiMsg = "Scheduled Meeting - " + scheduleMeeting.title;
                } else if (urlMsg != null) {
                    uiMsg = urlMsg.url;
                } else if (forwardedMsg != null) {
                    if (forwardedMsg.type == ChatType.Msg) {
                        uiMsg = TextUtils.isEmpty(forwardedMsg.forwardMsg) ? msg : forwardedMsg.forwardMsg;
                    } else if (forwardedMsg.type == ChatType.Emoticon || forwardedMsg.type == ChatType.Url) {
                        uiMsg = forwardedMsg.forwardMsg;
                    } else {
                        uiMsg = forwardedMsg.type.getTitle();
                    }
                } else if (replyMsg != null) {
                    uiMsg = TextUtils.isEmpty(replyMsg.replyChatMsg) ? msg : replyMsg.replyChatMsg;
                } else if (exChangeMsg != null) {
                    if (exChangeMsg.chatSubType == ChatSubType.None) {
                        uiMsg = exChangeMsg.msg;
                    } else if (exChangeMsg.chatSubType == ChatSubType.Unknown) {
                        uiMsg = ChatSubType.Unknown.getTitle() + " - " + exChangeMsg.subType;
                    } else {
                        // Copies the exchange payload into the typed fields first, because
                        // exChangeMsg.getTitleMsg reads them from this message.
                        exChangeNormalize();//sticker, emoticon, shareLocation, forwardMsg, replyMsg all are here
                        uiMsg = exChangeMsg.getTitleMsg(this);
                    }
                } else if (msg.startsWith("[" + MainActivity.getAppName(1) + "_app_") && verNotSupported) {
                    uiMsg = "This message not supported in this version";
                } else {
                    // Keeps a uiMsg that is already set, such as a search highlight or the Url
                    // text from exChangeNormalize.
                    if (TextUtils.isEmpty(uiMsg)) {
                        uiMsg = msg;
                    }
                }
            } else {
                // Recalled and deleted messages show msg directly, with no payload lookup.
                uiMsg = msg;
            }
            return uiMsg;
        }

        /**
         * Push or notification text, built as "Type title - detail". Example: a Url message whose
         * url is "a.b" gives "Url - a.b". Requires a non-null exChangeMsg and the payload field
         * that matches its subtype. Html.fromHtml strips any markup from the detail.
         */
        public String getUiMsg() {
            String ret;
            switch (exChangeMsg.chatSubType) {
                case None:
                case Unknown:
                    // None gives "", so the result is the type title alone.
                    ret = exChangeMsg.chatSubType == ChatSubType.Unknown ? ("This message not supported in this version - " + exChangeMsg.subType) : "";
                    break;

                case Sticker:
                    ret = "Sticker";
                    break;

                case Emoticon:
                    ret = emojicon.getEmoji();
                    break;

                case ContactShare:
                    ret = shareContact.getDisplayPushMsg();
                    break;

                case LocationShare:
                    ret = shareLocation.getDisplayPushMsg();
                    break;

                case CopyQuote:
                    ret = quoteMsg.replyMsg;
                    break;

                case Forward:
                    if (forwardedMsg.type == ChatType.Msg) {
                        ret = forwardedMsg.forwardMsg;
                    } else {
                        ret = forwardedMsg.type.getTitle();
                    }
                    break;

                case Reply:
                    ret = replyMsg.replyChatMsg;
                    break;

                case SMeeting:
                    if (scheduleMeeting != null) {
                        ret = "Scheduled Meeting - " + scheduleMeeting.title;
                    } else {
                        ret = "Scheduled Meeting";
                    }
                    break;

                case Url:
                    ret = urlMsg.url;
                    break;

                default:
                    ret = "";
                    break;
            }
            return TextUtils.isEmpty(ret) ? type.getTitle() : (type.getTitle() + " - " + Html.fromHtml(ret).toString());
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        /**
         * Exact, case-sensitive comparison; null never matches.
         */
        public boolean isExtra(String extra) {
            if (extra != null) {
                return this.extra.equals(extra);
            } else {
                return false;
            }
        }

        /**
         * Slides are named downloadedPath + "slide" + idx + ".png". With slideCount 3 that is
         * slide0.png to slide2.png, so downloadedPath must already end in a path separator.
         */
        public void deleteDocShareSlides() {
            if (type == ChatType.DocShare) {
                if (ft != null) {
                    for (int idx = 0; idx < ft.slideCount; idx++) {
                        final String slidePath = downloadedPath + "slide" + idx + ".png";
                        FileUtils.deleteFile(slidePath);
                    }
                }
            }
        }

        /**
         * isForce deletes even when the global switch is off. Only the file and thumbnail paths
         * are removed; the ChatMsg itself is left unchanged.
         */
        public void deleteMediaFromSdCard(boolean isForce) {
            if (isForce || mIsRemoveMediaFromSdCard) {
                if (ft != null) {
                    if (TextUtils.isEmpty(ft.path) == false) {
                        FileUtils.deleteFile(ft.path);
                    }
                    if (TextUtils.isEmpty(ft.thumbnailPath) == false) {
                        FileUtils.deleteFile(ft.thumbnailPath);
                    }
                }
            }
        }

        /**
         * The fixed id "encryptionmessage" is what isEncryptionMsg uses to recognise this row.
         * Change both together.
         */
        static protected ChatMsg prepareInfoMsg(long at) {
            final ChatMsg info = new ChatMsg();
            info.id = "encryptionmessage";
            info.msgAt = at;
            info.type = ChatType.Info;
            info.msg = Lang.getText("", "Messages to this chat and call are secured with end-to-end encryption");
            return info;
        }

        public boolean isEncryptionMsg() {
            return type == ChatType.Info && id.equals("encryptionmessage");
        }

        public boolean isReviewSubmitted() {
            return (reviewStatus == MocaSettings.ReviewStatus.Submitted);
        }

        /**
         * Runs at most once: the flag is cleared before decompressing. File transfers carry no
         * compressed text, so they only clear the flag.
         */
        public void decompressText(String path) {
            if (isCompressed == false) return;
            if (isFt()) {
                isCompressed = false;
                return;
            }
            isCompressed = false;
            msg = Moca.instance().decompressText(path, id, msg);
        }

        /**
         * Matching lowercases the message, phone number and name but not text, so callers must
         * pass lowercase text. On a match it writes highlighted copies into uiMsg or uiDisplayName
         * as a side effect. Deleted, recalled, file and sticker messages never match.
         */
        public boolean search(String text) {
            if (text == null || text.trim().length() == 0) {
                return false;
            } else if (isDeleted || isRecalled || isFt() || Sticker.isStickerMsg(msg)) {
                return false;
            } else {
                // Searches uiSearchMsg, not msg; the msg check only guards against a null message.
                if (this.msg != null && uiSearchMsg.toLowerCase().contains(text)) {
                    uiMsg = AppUtils.formatText(uiSearchMsg, text, false);
                    return true;
                }
                // Phone numbers match by prefix only.
                if (phoneNumber != null && phoneNumber.toLowerCase().startsWith(text)) {
                    return true;
                }
                if (displayName != null) {
                    // Any space-separated word of the name may match by prefix, so "ra" matches
                    // "Amit Rao".
                    final String[] arr = displayName.toLowerCase().split(" ");
                    for (String item : arr) {
                        if (item.startsWith(text)) {
                            uiDisplayName = AppUtils.formatText(displayName, text, false);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public boolean isQueued() {
            return (status == ChatStatus.Queued);
        }

        /**
         * Only exchange messages with type 0 are mapped; any other type returns without change.
         * Each case prefers an already-parsed obj and otherwise parses exChangeMsg.msg, then sets
         * ChatType so previews and isSessionType see the right kind.
         */
        public void exChangeNormalize() {
            if (exChangeMsg.type != 0) {
                return;
            }

            switch (exChangeMsg.chatSubType) {
                case Sticker:
                    if (exChangeMsg.obj instanceof Sticker) {
                        sticker = (Sticker) exChangeMsg.obj;
                    } else {
                        sticker = Sticker.get(exChangeMsg.msg);
                    }
                    type = ChatType.Sticker;
                    break;

                case Emoticon:
                    if (exChangeMsg.obj instanceof Emojicon) {
                        emojicon = (Emojicon) exChangeMsg.obj;
                    } else {
                        emojicon = Emojicon.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.Emoticon;
                    break;

                case ContactShare:
                    if (exChangeMsg.obj instanceof ShareContact) {
                        shareContact = (ShareContact) exChangeMsg.obj;
                    } else {
                        shareContact = ShareContact.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ShareContact;
                    break;

                case LocationShare:
                    if (exChangeMsg.obj instanceof ShareLocation) {
                        shareLocation = (ShareLocation) exChangeMsg.obj;
                    } else {
                        shareLocation = ShareLocation.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ShareLocation;
                    break;

                case CopyQuote:
                    if (exChangeMsg.obj instanceof QuoteMsg) {
                        quoteMsg = (QuoteMsg) exChangeMsg.obj;
                    } else {
                        quoteMsg = QuoteMsg.get(this, true, exChangeMsg.msg);
                    }
                    type = ChatType.CopyQuote;
                    break;

                case Forward:
                    if (exChangeMsg.obj instanceof ForwardMsg) {
                        forwardedMsg = (ForwardMsg) exChangeMsg.obj;
                    } else {
                        forwardedMsg = ForwardMsg.get(true, exChangeMsg.msg);
                    }
                    // For these forwarded kinds the inner text arrives base64-encoded and is
                    // decoded in place. ScheduleMeeting is decoded only when
                    // AppConfig.ENABLE_SCHEDULE_MEETING_NEW_TX is on.
                    if (forwardedMsg != null && (forwardedMsg.type == ChatType.ShareLocation || forwardedMsg.type == ChatType.ShareContact || (AppConfig.ENABLE_SCHEDULE_MEETING_NEW_TX && forwardedMsg.type == ChatType.ScheduleMeeting) || forwardedMsg.type == ChatType.Url)) {
                        forwardedMsg.forwardMsg = AppUtils.base64Decode(forwardedMsg.forwardMsg);
                    }
                    if (forwardedMsg != null) {
                        isForwarded = true;
                    }
                    // The type becomes ForwardMessage even if parsing gave null; isForwarded is
                    // set only for a parsed payload.
                    type = ChatType.ForwardMessage;
                    break;

                case Reply:
                    if (exChangeMsg.obj instanceof ReplyMsg) {
                        replyMsg = (ReplyMsg) exChangeMsg.obj;
                    } else {
                        replyMsg = ReplyMsg.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ReplyMessage;
                    break;

                case SMeeting:
                    if (exChangeMsg.obj instanceof ScheduleMeeting) {
                        scheduleMeeting = (ScheduleMeeting) exChangeMsg.obj;
                    } else {
                        scheduleMeeting = ScheduleMeeting.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ScheduleMeeting;
                    break;

                case Url:
                    if (exChangeMsg.obj instanceof UrlMsg) {
                        urlMsg = (UrlMsg) exChangeMsg.obj;
                    } else {
                        urlMsg = UrlMsg.get(true, exChangeMsg.msg);
                    }
                    // Seeds uiMsg so the fallback in getTitleMsg keeps the raw url text.
                    uiMsg = exChangeMsg.msg;
                    type = ChatType.Url;
                    break;

                // Unknown keeps its current type but marks verNotSupported, which getTitleMsg uses
                // to show the unsupported notice.
                case Unknown:
                    uiMsg = ChatSubType.Unknown.getTitle() + " - " + exChangeMsg.subType;
                    verNotSupported = true;
                    break;
            }
        }
    }

}
