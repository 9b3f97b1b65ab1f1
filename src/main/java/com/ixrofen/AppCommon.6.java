package com.ixrofen;

import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;
import java.io.Serializable;

public class AppCommon
{
    public enum ChatStatus
    {
        None, Queued, Sending, Sent, Delivered, Received, Read, SendFailed, ReceiveFailed
    }

    public enum ChatType
    {
        None("None"), Msg("msg"), FtFile("File"), FtImage("Image"), FtAudio("Audio"), FtVideo("Video"),
        DocShare("DocShare"), Sticker("Sticker"), Emoticon("Emoticon"), ShareContact("Contact shared"),
        ShareLocation("Location shared"), CopyQuote("Quote message"), ReplyMessage("Reply message"),
        ForwardMessage("Forward message"), ScheduleMeeting("Schedule meeting"), Url("Url"), ClubbedFt("ClubbedFt"),
        Error("Error"), Info("Info");

        private final String title;

        ChatType(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }

        /**
         * Matches the constant name, not the title, and is case-sensitive: "Msg" gives Msg, but
         * "msg" gives None. Null or empty input gives None.
         */
        public static ChatType parse(String s)
        {
            if (!TextUtils.isEmpty(s))
            {
                for (ChatType t : ChatType.values())                {
                    if (t.toString().equals(s))
                    {
                        return t;
                    }
                }
            }

            return ChatType.None;
        }
    }
    public enum ChatSubType
    {

        Unknown("unknown", "This message not supported in this version"),
        None("none", "Message"),

        // Sticker
        Sticker("sticker", "Sticker"),

        // Emoticons
        Emoticon("emoji", "Emoticon"),

        // Contact sharing
        ContactShare("contact share", "Contact shared"),

        // Location sharing
        LocationShare("location share", "Location shared"),

        // Copy quote
        CopyQuote("copy quote", "Quote message"),

        // Forwarding
        Forward("forward", "Forwarded message"),

        // Reply
        Reply("reply", "Quote message"),

        // Schedule Meeting
        SMeeting("smeeting", "Schedule meeting"),

        // Url Msg
        Url("url", "Url"),

        // Upcoming feature
        TestUpcomingFeature("upcoming feature", "Upcoming feature");
        private final String value;
        private final String title;

        ChatSubType(String value, String title)
        {
            this.value = value;
            this.title = title;
        }

        public String getValue()
        {
            return value;
        }

        public String getTitle()
        {
            return title;
        }

        /**
         * Matches the value string, e.g. "copy quote" gives CopyQuote. Null or any unknown value
         * gives Unknown.
         */
        public static ChatSubType parse(String s)
        {
            for (ChatSubType t : ChatSubType.values())
            {
                if (t.value.equals(s))
                {
                    return t;
                }
            }

            return Unknown;
        }
    }
    /**
     * One chat entry. constructorNormalize derives the type and special parts from msg, while
     * normalize and contains fill the ui* fields.
     */
    public static class ChatMsg implements Serializable
    {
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
        private String extra = "";
        public long msgAt = -1;
        public boolean isSelf = true;
        public boolean isCompressed = false;
        public ChatType type = ChatType.Msg;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        public ChatStatus status = ChatStatus.None;
        public String ttl = "";
        public boolean isStarred = false;
        // starred message display name of sender.
        public String starDisplayName;
        public String photoUri = "";            // needed for display the image form gallery directly
        public String downloadedPath = "";
        public FileTransfer ft = null;
        public DocShareControl docShareControl = null;
        public Sticker sticker = null;
        public ShareLocation shareLocation = null;
        public ShareContact shareContact = null;
        public ReplyMsg replyMsg = null;
        public UrlMsg urlMsg = null;
        public ExChangeMsg exChangeMsg = null;
        public boolean isBold = false;
        public boolean isUnderline = false;
        public boolean isItalic = false;
        public ScheduleMeeting scheduleMeeting = null;

        public String uiDisplayName = "";
        public String uiMsg = "";
        public String uiMsgAt = "";
        public String uiSearchMsg = "";  // it will help to search the string with out of html tags..
        public String caption;  // caption for photo & video..
        public int hyperLinkState = -1;
        public SpannableString uiCaption = null;
        public SpannableString uiFullCaption = null;

        /**
         * Object fields are shared, not cloned, so changing ft, quoteMsg or replyMsg on the copy
         * also changes the source. isDeleted, isForwarded, urlMsg, scheduleMeeting and the ui*
         * fields are not copied and start at their defaults.
         */
        public ChatMsg(ChatMsg copyMsg){
            this.id = copyMsg.id;
            this.gid = copyMsg.gid;
            this.isGroup = copyMsg.isGroup;
            this.displayName = copyMsg.displayName;
            this.phoneNumber = copyMsg.phoneNumber;
            this.isCompressed = copyMsg.isCompressed;
            this.caption = copyMsg.caption;
            this.msg = copyMsg.msg;
            this.originalMsg = copyMsg.originalMsg;
            this.quoteMsg = copyMsg.quoteMsg;
            this.forwardedMsg = copyMsg.forwardedMsg;
            this.replyMsg = copyMsg.replyMsg;
            this.msgAt = copyMsg.msgAt;
            this.isSelf = copyMsg.isSelf;
            this.isEdited = copyMsg.isEdited;
            this.type = copyMsg.type;
            this.status = copyMsg.status;
            this.reviewStatus = copyMsg.reviewStatus;
            this.isRecalled = copyMsg.isRecalled;
            this.isFtFailed = copyMsg.isFtFailed;
            this.ttl = copyMsg.ttl;
            this.ft = copyMsg.ft;
            this.docShareControl = copyMsg.docShareControl;
            this.sticker = copyMsg.sticker;
            this.emojicon = copyMsg.emojicon;
            this.shareLocation = copyMsg.shareLocation;
            this.shareContact = copyMsg.shareContact;
            this.isStarred = copyMsg.isStarred;
            this.extra = copyMsg.extra;
            this.hyperLinkState = copyMsg.hyperLinkState;
            this.starDisplayName = copyMsg.starDisplayName;
            this.isBold = copyMsg.isBold;
            this.isItalic =copyMsg.isItalic;
            this.isUnderline = copyMsg.isUnderline;
            this.downloadedPath = copyMsg.downloadedPath;
            this.photoUri = copyMsg.photoUri;
            this.verNotSupported = copyMsg.verNotSupported;
            this.exChangeMsg = copyMsg.exChangeMsg;

            // After copying, derived parts are rebuilt from msg according to type, and only when
            // the copy does not already hold them.
            if (this.type == ChatType.Msg) {
                this.msg = ChatUtils.toHtmlSpace(this.msg);
                // Text starting with "[" + app name + "_app_" is flagged unsupported unless it is
                // a predefined UI text. A flag that is already set stays set.
                if (!this.verNotSupported && this.msg.startsWith("[" + MainActivity.getAppName(1) + "_app_")) {
                    this.verNotSupported = !(AppDataManager.getInstance().isPredefinedUiText(this.msg));
                }
            } else if (this.type == ChatType.CopyQuote) {
                if (this.quoteMsg == null && QuoteMsg.isQuoteMsg(this.msg)) {
                    this.quoteMsg = QuoteMsg.get(this.msg);
                }
            } else if (this.type ==  ChatType.ReplyMessage) {
                if (this.replyMsg == null && (ReplyMsg.isReplyMsg(this.msg) || ReplyMsg.isMyStatusReplyMsg(this.msg))) {
                    this.replyMsg = ReplyMsg.get(this.msg);
                }
            } else if (this.type == ChatType.ForwardMessage) {
                if (this.forwardedMsg ==  null && ForwardMsg.isForwardedMsg(this.msg)) {
                    constructorForwardMsg(this.msg);
                }
            }
        }

        public void constructorNormalize()
        {
            constructorNormalize(false);
        }

        public void constructorNormalize(boolean run)
        {
            // Compressed messages skip type detection entirely; their text is only decompressed on
            // the file-transfer path below.
            if (!isCompressed)
            {
                // Type detection runs only for plain Msg entries unless run forces it. The parsers
                // below are tried in a fixed order, and the first non-null result decides the
                // type. Each test assigns its field, so fields tested before the match are set to
                // null and fields after it keep their old value. Reordering the chain changes the
                // type of text that more than one parser accepts.
                if (run || type == ChatType.Msg)
                {
                    // With run set, an existing exChangeMsg is parsed again; otherwise exchange
                    // text is parsed only once. When this branch is taken, the parser chain below
                    // is not tried.
                    if ((run || exChangeMsg == null) && ChatUtils.isExchangeMsg(msg) == true)
                    {
                        //ExChangeMessageTransfer...
                        exChangeMsg = ExChangeMsg.parse(this, msg);
                        if (exChangeMsg != null)
                        {
                            // Only exchange type 0 is handled here. Types 1 and 2 carry a caption,
                            // file size and name, and are read in ftExchangeNormalize.
                            if (exChangeMsg.type == 0)
                            {
                                // A subtype other than None goes through exChangeNormalize; with
                                // None, the inner text simply replaces msg.
                                if (exChangeMsg.chatSubType != ChatSubType.None)
                                {
                                    exChangeNormalize();
                                }
                                else
                                {
                                    msg = exChangeMsg.msg;
                                }
                            }
                            if (TextUtils.isEmpty(exChangeMsg.autoDeleteOn) == false){
                                long msgLocTime = AppUtils.convertGMTMillisToLocalMillis(AppUtils.formatAutoDeleteTime( exChangeMsg.autoDeleteOn));
                                long currentLocTime = System.currentTimeMillis();
                                // An auto-delete time already in the past acts at once: an own
                                // message is recalled by gid, phone number and id, and a received
                                // one is deleted by its id.
                                if (msgLocTime < currentLocTime){
                                    if(isSelf)
                                    {
                                        MocaBridge.handleSDKReturnStatusCode(Moca.instance().recallIM(gid, phoneNumber, id), "autodeleteon", false, "");
                                    }
                                    else {
                                        MocaBridge.handleSDKReturnStatusCode(Moca.instance().deleteMessageByImId(id), "autodeleteon", false, "");
                                    }
                                }
                                // deletions due within the next ten minutes are scheduled
                                else if(msgLocTime < (currentLocTime + 600000L)){
                                    // Auto-delete times less than ten minutes (600000 ms) ahead
                                    // are posted on the main activity handler, with the remaining
                                    // time as the delay. Later times are not scheduled here. The
                                    // runnable makes the same recall-or-delete choice as the
                                    // immediate case.
                                    MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isSelf ) {
                                                MocaBridge.handleSDKReturnStatusCode(Moca.instance().recallIM(gid, phoneNumber, id), "delayedautodeleteon", false, "");
                                            } else {
                                                MocaBridge.handleSDKReturnStatusCode(Moca.instance().deleteMessageByImId(id), "delayedautodeleteon", false, "");
                                            }
                                        }
                                    }, (msgLocTime - currentLocTime));
                                }

                            }
                        }
                        else
                        {
                            // When the exchange text cannot be parsed, the message is flagged
                            // unsupported and its text is replaced by the fixed notice.
                            verNotSupported = true;
                            msg = "This message not supported in this version";
                        }
                    }
                    else if ((sticker = Sticker.get(msg)) != null)
                    {
                        type = ChatType.Sticker;
                    }
                    else if ((shareLocation = ShareLocation.get(msg)) != null)
                    {
                        type = ChatType.ShareLocation;
                    }
                    else if ((shareContact = ShareContact.get(msg)) != null)
                    {
                        type = ChatType.ShareContact;
                    }
                    else if ((quoteMsg = QuoteMsg.get(msg)) != null)
                    {
                        type = ChatType.CopyQuote;
                    }
                    else if ((emojicon = Emojicon.get(msg)) != null)
                    {
                        type = ChatType.Emoticon;
                    }
                    else if ((replyMsg = ReplyMsg.get(msg)) != null)
                    {
                        type = ChatType.ReplyMessage;
                    }
                    else if ((forwardedMsg = ForwardMsg.get(msg)) != null)
                    {
                        type = ChatType.ForwardMessage;
                        constructorForwardMsg(msg);
                    }
                    else if ((scheduleMeeting = ScheduleMeeting.get(msg)) != null)
                    {
                        type = ChatType.ScheduleMeeting;
                    }
                    else if ((urlMsg = UrlMsg.get(msg)) != null)
                    {
                        type = ChatType.Url;
                    }
                    else if (type == ChatType.Info)
                    {
                        return;
                    }
                    else
                    {
                        type = ChatType.Msg;
                        msg = ChatUtils.toHtmlSpace(msg);
                        if (!verNotSupported && msg != null && msg.startsWith("[" + MainActivity.getAppName(1) + "_app_")) {
                            boolean isExist = AppDataManager.getInstance().isPredefinedUiText(msg);
                            verNotSupported = !isExist;
                        }
                    }
                }
            }

            // This runs even for compressed messages and for messages whose type detection was
            // skipped.
            if (isFt() == true)
            {
                ftExchangeNormalize(run);
                if (status == ChatStatus.SendFailed){
                    float daysdif = AppUtils.getDayDiff(msgAt, System.currentTimeMillis());
                    if(daysdif > ChatUtils.MAX_FT_AVAILABLE_DAYS)
                    {
                        msg = Lang.getText("", "File is not available");
                        isFtFailed = true;
                    }
                }
            }
        }

        /**
         * Reads the exchange payload of a file-transfer message when the new exchange format is
         * enabled. Links, deleted or recalled messages, and text ending in a file extension are
         * left unchanged.
         */
        private void ftExchangeNormalize(boolean run)
        {
            if (AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX == true && isFt() == true)
            {
                // OnsiteLink case...
                if (msg.startsWith("http") == true)
                {
                    return;
                }

                if (isDeleted == true || this.isRecalled == true)
                    return;

                // messages ending in a short file extension are left as they are
                if (msg.length() >= 5)
                {
                    // An extension of two, three or four characters is recognised by a dot at
                    // length-3, -4 or -5; "photo.jpeg" has its dot at length-5. Such text is left
                    // unparsed. Texts shorter than 5 characters skip this check.
                    if (msg.charAt(msg.length() - 3) == '.')
                    {
                        return;
                    }
                    else if (msg.charAt(msg.length() - 4) == '.')
                    {
                        return;
                    }
                    else if (msg.charAt(msg.length() - 5) == '.')
                    {
                        return;
                    }
                }

                if (isCompressed == true)
                {
                    // Decompression happens after the link and extension checks, so those checks
                    // see the stored text, not the decompressed one.
                    msg = Moca.instance().decompressText("ften", id, msg);
                }

                // As in constructorNormalize, run forces a fresh parse; otherwise an existing
                // exChangeMsg is kept.
                if (run || exChangeMsg == null)
                {
                    if (ChatUtils.isExchangeMsg(msg) == true)
                    {
                        exChangeMsg = ExChangeMsg.parse(this, msg);
                        if (exChangeMsg != null)
                        {
                            // Exchange types 1 and 2 carry the caption in msg, the file size in fs
                            // and a base64 file name in fn.
                            if (exChangeMsg.type == 1 || exChangeMsg.type == 2)
                            {
                                caption = exChangeMsg.msg;
                                if(ft != null){
                                    // The size is parsed with -1 as the fallback; normalize later
                                    // replaces any total below 1 with the size of the file at
                                    // ft.path.
                                    ft.total = MyUtils.getLong(exChangeMsg.fs, -1L);
                                    ft.name = AppUtils.base64Decode(exChangeMsg.fn);
                                }
                            }
                        }
                        else
                        {
                            verNotSupported = true;
                            msg = "This message not supported in this version";
                        }
                    }
                }
            }
        }

        /**
         * Parses forwardedMsg from the text only when none is present. If nothing is found, the
         * message is left unchanged; otherwise the forwarded content decides type and msg.
         */
        public void constructorForwardMsg(String forwardMsg)
        {
            if (forwardedMsg == null)
            {
                forwardedMsg = ForwardMsg.get(forwardMsg);
            }
            if (forwardedMsg == null)
            {
                return;
            }
            isForwarded = true;
            String fmsg = forwardedMsg.forwardMsg;
            msg = ChatUtils.toHtmlSpace(msg);
            // The forwarded type is taken first and the switch only adjusts it. Unlisted types,
            // such as DocShare, keep that type and leave msg unchanged.
            type = forwardedMsg.type;

            switch (forwardedMsg.type)
            {
                case ForwardMessage:
                    break;

                case ReplyMessage:
                case CopyQuote:
                    // Forwarded replies and quotes are still shown as forward messages.
                    type = ChatType.ForwardMessage;
                    break;

                case FtImage:
                case FtAudio:
                case FtFile:
                case FtVideo:
                    // File transfers show only their type title, e.g. "Image" for FtImage.
                    msg = forwardedMsg.type.getTitle();
                    break;

                case Msg:
                    msg = forwardedMsg.forwardMsg;
                    break;

                case Sticker:
                    if ((sticker = Sticker.get(fmsg)) != null)
                    {
                        type = ChatType.Sticker;
                    }
                    break;

                case ShareLocation:
                    if ((shareLocation = ShareLocation.get(fmsg)) != null)
                    {
                        type = ChatType.ShareLocation;
                    }
                    break;

                case ShareContact:
                    if ((shareContact = ShareContact.get(fmsg)) != null)
                    {
                        type = ChatType.ShareContact;
                    }
                    break;

                case Emoticon:
                    if ((emojicon = Emojicon.get(true, fmsg)) != null)
                    {
                        type = ChatType.Emoticon;
                    }
                    break;

                case ScheduleMeeting:
                    if ((scheduleMeeting = ScheduleMeeting.get(fmsg)) != null)
                    {
                        type = ChatType.ScheduleMeeting;
                    }
                    break;

                case Url:
                    if ((urlMsg = UrlMsg.get(fmsg)) != null)
                    {
                        type = ChatType.Url;
                    }
                    break;
            }
        }
        /**
         * Keywords are compared as given, while the message, number and name are lowercased, so
         * callers pass lowercase keywords. Blank keywords never match, and neither do deleted,
         * recalled, info, error, file-transfer or sticker messages.
         */
        public boolean contains(String keywords, boolean isDisplay)
        {
            if(keywords == null)
                return false;
            if(keywords.trim().length() == 0)
                return false;
            if (this.isDeleted)
                return false;
            if (this.isRecalled)
                return false;
            // info type and Error type msg will not come under search list.
            if (this.isInfoErrType())
                return false;

            // For the ft types searching is disabled.
            if (isFt())
                return false;

            // for the Sticker check
            if (Sticker.isStickerMsg(this.msg))
                return false;

            // The match is made on uiSearchMsg with the HTML removed. With isDisplay set, uiMsg is
            // replaced by the highlighted text.
            if (this.msg != null && Html.fromHtml(uiSearchMsg.toLowerCase()).toString().contains(keywords)) {
                if (isDisplay==true) {
                    uiMsg = AppUtils.formatText(uiSearchMsg, keywords);

                }
                return true;
            }
            // Phone numbers match only by prefix and leave the display fields untouched.
            if (phoneNumber != null && phoneNumber.toLowerCase().startsWith(keywords)) {
                return true;
            }

            if (this.displayName != null) {
                // Each word of the name is a prefix candidate: "first last" matches "las" but not
                // "ast".
                String[] dispKeys = displayName.toLowerCase().split(" ");
                for (String disKey : dispKeys) {
                    if (disKey.startsWith(keywords)) {
                        if (isDisplay==true) {
                            this.uiDisplayName = AppUtils.formatText(displayName, keywords);
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Fills the ui* fields from the raw fields and may run more than once. The " *" marker is
         * added only when missing, and uiCaption is built only once.
         */
        public void normalize()
        {
            if (TextUtils.isEmpty(displayName) == true)
            {
                displayName = phoneNumber;
            }
            uiDisplayName = displayName;
            if (!TextUtils.isEmpty(msg))
            {
                this.uiMsg = msg;
            }
            else
            {
                this.uiMsg = "";
            }

            if(msgAt != -1 )
            {
                uiMsgAt = AppUtils.formatLocaleTime(msgAt);
            }else{
                uiMsgAt = "";
            }

            // formats the quoted message time for display
            if (type == ChatType.CopyQuote && quoteMsg != null )
            {
                quoteMsg.uiTime = AppUtils.formatQuoteMsg(quoteMsg.time);
                if(!TextUtils.isEmpty(quoteMsg.uid) && MainActivity.isSelf(quoteMsg.uid) == true)
                {
                    quoteMsg.uiDisplayName =  "You";
                }else{
                    quoteMsg.uiDisplayName = quoteMsg.displayName;
                }
            }
            else if((type == ChatType.ReplyMessage && replyMsg != null))
            {
                if(replyMsg.time != 0){
                    replyMsg.uiTime = AppUtils.formatQuoteMsg(replyMsg.time);
                }

                if( !TextUtils.isEmpty(replyMsg.fromId) && MainActivity.isSelf(replyMsg.fromId) == true ||
                        (!TextUtils.isEmpty(replyMsg.from) && MainActivity.isSelf(replyMsg.from) == true ))
                {
                    replyMsg.uiDisplayName =  "You";
                }
                else {
                    if (replyMsg.type == ReplyMsg.ReplyType.MyStatus)
                    {
                        AppCommon.MyContact mc = AppDataManager.getInstance().getMyContact(replyMsg.from);

                        if (mc != null)
                        {
                            replyMsg.uiDisplayName = mc.displayName;
                        }
                    }

                    // When no contact name is found, the raw sender value is shown.
                    if (TextUtils.isEmpty(replyMsg.uiDisplayName))
                    {
                        replyMsg.uiDisplayName = replyMsg.from;
                    }
                }
            }
            else if ((type == ChatType.ScheduleMeeting && scheduleMeeting != null)) {
                // The local start time is converted to GMT before formatting, which is why " GMT"
                // is appended.
                scheduleMeeting.uiTime = AppUtils.formatTime("dd/MMM/yy HH:mm", AppUtils.convertLocalMillisToGMTMillis(scheduleMeeting.startTime))+" GMT";
                MeetingInfo mi = AppDataManager.getInstance().getMeeting(scheduleMeeting.id);
                // The meeting counts as active only while AppDataManager still finds it.
                scheduleMeeting.isActive = mi == null ? false : true;
            }
            else if(type == ChatType.Url && urlMsg != null)
            {
                uiMsg = Html.fromHtml(urlMsg.url).toString();
                urlMsg.uiMsgAt = uiMsgAt;
                if(isSelf)
                    urlMsg.uiDisplayName = "You";
                else
                    urlMsg.uiDisplayName = uiDisplayName;
            }
            else if(type == ChatType.ForwardMessage && forwardedMsg != null)
            {
                // Forwarded content is resolved again from msg each time normalize runs.
                constructorForwardMsg(msg);
            }

            if (!TextUtils.isEmpty(ttl) && !uiMsgAt.contains("*"))
            {
                uiMsgAt += " *";
            }

            if (ft != null)
            {
                // A size below 1 is replaced by the size of the file at ft.path.
                if (ft.total < 1)
                {
                    ft.total = FileUtils.getFileSize(ft.path);
                }

                if(caption !=null && uiCaption == null){
                    getUiCaption();
                }
            }
        }

        // Show more / Show Less caption ui
        private void getUiCaption() {
            // Captions of up to 15 characters are shown whole with no toggle. Longer ones get a
            // full form ending in the show-less label and a 15-character short form ending in the
            // show-more label.
            if(caption.length() > 15){
                String showLess = MainActivity.getThis().getResources().getString(R.string.show_less);
                String showLess_add = "  "+showLess;
                String showLess_Caption = caption+showLess_add;

                SpannableString spanCaption = new SpannableString(showLess_Caption);
                int start = showLess_Caption.indexOf(showLess);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#138eca"));
                UnderlineSpan underlineSpan = new UnderlineSpan();

                spanCaption.setSpan(new RelativeSizeSpan(0.75f),start,start+showLess.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaption.setSpan(colorSpan,start,start+showLess.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaption.setSpan(underlineSpan,start,start+showLess.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                uiFullCaption = spanCaption;

                String showMore = MainActivity.getThis().getResources().getString(R.string.show_more);
                String showMore_add = "  "+showMore;
                // The short form is always exactly 15 characters: the caption prefix, "...", two
                // spaces and the label. With a 4-character label the added part is 6 characters,
                // so 15 - 6 - 3 = 6 caption characters are kept.
                String showMore_Caption = caption.substring(0, 15 - showMore_add.length()-3 )+"..."+showMore_add;

                SpannableString spanCaptionM = new SpannableString(showMore_Caption);
                int startM = showMore_Caption.indexOf(showMore);
                ForegroundColorSpan colorSpanM = new ForegroundColorSpan(Color.parseColor("#138eca"));
                UnderlineSpan underlineSpanM = new UnderlineSpan();

                spanCaptionM.setSpan(new RelativeSizeSpan(0.75f),startM,startM+showMore.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaptionM.setSpan(colorSpanM,startM,startM+showMore.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaptionM.setSpan(underlineSpanM,startM,startM+showMore.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                uiCaption = spanCaptionM;
            }else {
                uiCaption = new SpannableString(caption);
            }
        }
        /**
         * Clears the first set special message type, checked in a fixed order.
         */
        private void clearSpMsg()
        {
            if(replyMsg != null)
            {
                replyMsg = null;
            }
            else if(quoteMsg != null)
            {
                quoteMsg = null;
            }
            else if(forwardedMsg != null)
            {
                forwardedMsg = null;
            }
            else if(shareLocation != null)
            {
                shareLocation = null;
            }
            else if(shareContact != null)
            {
                shareContact = null;
            }
            else if(scheduleMeeting != null)
            {
                scheduleMeeting = null;
            }
            else if(urlMsg != null)
            {
                urlMsg = null;
            }
        }

        /**
         * A recalled message gets a fixed notice and loses its first special part. Otherwise, a
         * send-failed file transfer older than 3 days is shown as unavailable.
         */
        protected void updateAsRecallMsg()
        {
            if (this.isRecalled) {
                if (isSelf) {
                    this.msg = Lang.getText("V481", "You have deleted this message");
                } else {
                    this.msg = Lang.getText("V480", "This message has been deleted");
                }
                this.isCompressed = false;// for avoiding ft rendering.
                // Only the first non-null special part, in clearSpMsg order, is cleared.
                clearSpMsg();
            }
            else if (this.isFt() && this.status == ChatStatus.SendFailed)
            {
                // get diff in days.
                float daysDiff = AppUtils.getDayDiff(msgAt, System.currentTimeMillis());
                if(daysDiff > 3f){
                    msg = Lang.getText("", "File is not available");
                    isFtFailed = true;
                    isCompressed = false;// for avoiding ft rendering.
                }
            }
        }
    }
}
