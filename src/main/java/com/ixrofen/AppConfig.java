/*
 * Central set of feature flags, limits and identity strings read elsewhere in the app. Nearly all
 * members are static final constants. Java inlines primitive and String constants into the classes
 * that read them, so changing one means rebuilding those readers too. A few static fields are not
 * final and can change while the app runs; three of them change together through setNextRelease.
 */
package com.ixrofen;

/**
 * Only static members are declared, and every value is fixed in the source rather than loaded at
 * runtime.
 */
public class AppConfig {


    public static final String APP_PACKAGE = "com.ixrofen";
    public static final String INTERNAL_DISPLAY_APP_NAME = "IxroFen";
    /**
     * Ends in a space, so text concatenated after it needs no separator.
     */
    public static final String INVITE_CONTACT_MSG = "Please check out IxroFen app. I am using it to message and call my friends and family. Download for free at ";
    /**
     * Of the individual HIDE_NB_ flags that follow, only the schedule-meeting and whiteboard ones
     * are false.
     */
    public static final boolean HIDE_NB_FEATURES = true;
    public static final boolean HIDE_NB_SCHEDULE_MEETING    = false;
    public static final boolean HIDE_NB_CALL_FORWARD        = true;
    public static final boolean HIDE_NB_CALL_TRANSFER       = true;
    public static final boolean HIDE_NB_SCREEN_SHARE        = true;
    public static final boolean HIDE_NB_WHITEBOARD          = false; 
    public static final boolean HIDE_NB_DOC_SHARE           = true;
    public static final boolean HIDE_NB_SWITCH_DEVICE       = true;
    /**
     * 15*60*1000 is 900000 ms, fifteen minutes. The product is computed in int and then widened to
     * long, well within range.
     */
    public static final long ALARM_TIME_INTERVAL            = 15*60*1000;

    /**
     * Two separate counts, 8 here and 4 for the conference server below. Nothing in this class
     * ties one to the other.
     */
    public static final int MAX_PARTICIPANTS_SIZE       = 8;
    public static final int CONFERENCE_SERVER_CONFIGURED_PARTIES_SIZE       = 4;
    public static final int MAX_URLMSG_LIMIT            = 250;
    public static final boolean ENABLE_SERVER_NOTIFICATION = true;

    public static final boolean ENABLE_MYSTATUS_LIKE_DISLIKE = false;
    public static final boolean ENABLE_MULTI_USER = false;
    public static final boolean FORCE_REG_GW_CLIENT = false;

    public static final boolean ENABLE_MULTI_CALLS = false;
    /**
     * The FCM flags here and the later FCM handling and database flags are all true.
     */
    public static final boolean ENABLE_FEATURE_FCM = true;
    public static final boolean GROUP_DISABLE_UI_BLOCK = true;

    public static final boolean ENABLE_NATIVE_APP_ICON = true;
    public static final boolean ENABLE_RESTRICT_GIF_CUSTOM_PIC = false;
    public static final boolean ENABLE_RECENT_IM_TABLE = true;

    public static final boolean ENABLE_STICKER_SEND_AND_HIDE = true;
    public static final boolean ENABLE_ARCHIVED_CHATS_SETTINGS = true;
    public static final boolean ENABLE_SHORT_CUT   = false;
    public static final boolean ENABLE_EMAIL_CHAT  = false;
    public static final boolean ENABLE_SCRIBBLE_SHOW_HIDE_PEN_OPTIONS = false;
    public static final boolean ENABLE_CUSTOM_PIC_ROTATE = true;
    public static final boolean ENABLE_HEADER_ICONS = false;
    public static final boolean ENABLE_GROUP_DISPLAY_NAME_ACTION = true;
    public static final boolean ENABLE_DEFAULT_PHONE_RINGTONE = true;
    public static final boolean ENABLE_GROUP_CALL_VIEW_LAYOUTS = false;
    public static final boolean ENABLE_MY_STATUS_PRIVACY = false;

    public static final boolean MULTIPART_FONT_ENABLED = false;
    public static final boolean ENABLE_LANDING_VIEW_PAGER = false;
    /**
     * Every flag in this class whose name ends in RECYCLERVIEW is true, in this group and in the
     * later one.
     */
    public static final boolean ENABLE_STATUS_RECYCLERVIEW = true;
    public static final boolean ENABLE_ACTIVE_SESSIONS_RECYCLERVIEW = true;
    public static final boolean ENABLE_SETTINGS_RECYCLERVIEW = true;
    public static final boolean ENABLE_CALLS_RECYCLERVIEW = true;
    public static final boolean ENABLE_CONF_PARTY_RECYCLERVIEW = true;
    public static final boolean ENABLE_CONTACTS_PICKER_RECYCLERVIEW = true;
    public static final boolean ENABLE_CONTACTS_PICKER_SINGLE_ITEM_UPDATE = true;
    public static final boolean ENABLE_CONTACTS_PROGRESS_ON_ACTION_BAR = true;
    public static final boolean ENABLE_CHATS_COUNT_TOAST = true;
    public static final boolean ENABLE_WB_RECYCLERVIEW = true;

    public static final boolean ENABLE_INTERNAL_CAMERA = false;
    public static final boolean ENABLE_INTERNAL_CAMERA2 = false;
    public static final boolean ENABLE_CHATS_GLOBAL_SEARCH = false;
    public static final boolean ENABLE_HIDE_SHARE_CONTACT_LIKE_DISLIKE = true;
    public static final boolean ENABLE_FOOTER_STRIPE_INDICATOR = false;
    public static final boolean ENABLE_CHAT_VIEW_ATTACH_OPTIONS_UPDATE = false;

    public static final boolean ENABLE_LIKE_DISLIKE_ICONS = false;

    public static final boolean ENABLE_NEW_ACTIVITY_FOR_RESULT = false;
    public static final boolean ENABLE_NEW_CHATVIEW_DOCS_VIEW = false;

    public static final boolean ENABLE_FILE_PICKER = false;
    public static final boolean ENABLE_FONT_STYLE = false;

    public static final boolean ENABLE_UI_183_RINGING = true;
    public static final boolean ENABLE_NEW_FCM_HANDLE = true;
    public static final boolean ENABLE_FCM_DB = true;
    public static final boolean ENABLE_IMAGE_COMPRESS_LIBRARY = true;
    public static final boolean ENABLE_SEARCH_START_CHAR = false;
    public static final boolean ENABLE_RINGTONE_VIA_HEADSET = true;
    public static final boolean ENABLE_UPDATE_AVAILABLE_CHATS_ROW = true;
    public static final boolean ENABLE_PRIVACY_POLICY_CHATS_ROW = false;
    public static final boolean ENABLE_PRIVACY_POLICY_MYSTATUS_ROW = false;
    public static final boolean ENABLE_MEETINGS_AND_REMINDER_SETTINGS = true;

    public static final boolean ENABLE_DUPLICATE_GROUP = false;

    /**
     * Not final, so setNextRelease can change it at runtime. Readers see the current value, not an
     * inlined one.
     */
    public static boolean ENABLE_NEW_EXCHANGE_MSG_TX                = true;
    public static final boolean ENABLE_NEW_EXCHANGE_FT_MSG_TX       = true;

    public static final boolean ENABLE_WEBACCESS = false;
    public static final boolean ENABLE_SDK_DEBUG_INFO = false;
    public static final boolean ENABLE_ADHOC_START_VIDEO = false;


    public static final boolean ENABLE_PREDEFINED_RECYCLERVIEW = true;
    public static final boolean ENABLE_GROUP_PARTICIPANTS_RECYCLERVIEW = true;
    public static final boolean ENABLE_BUDDY_PROFILE_PARTIES_RECYCLERVIEW = true;


    // READY / STAGE / TESTING Setting
    public static final boolean ENABLE_STAGING_CLIENT       = false;
    /**
     * Both the staging and testing flags are false, while ENABLE_CUSTOMER_VER is true.
     */
    public static final boolean ENABLE_TESTING_CLIENT       = false;
    public static final boolean ENABLE_CUSTOMER_VER       = true;
    public static final boolean ENABLE_LOGOUT_FROM_MO_SYNC_DEVICES       = false;
    /**
     * Not final and never assigned in this class, so it holds the default false until other code
     * sets it.
     */
    public static boolean mBlockLoginAction;

    public static final int MULTISPACE_HANDLING_TYPE          = 2;
    public static final boolean ENABLE_NEW_DARK_THEME_BUBBLE  = false;
    public static final boolean ENABLE_GEO_LOCATION_SEARCH    = true;

    public static final boolean BLOCK_AUTO_DOWNLOAD_B4_06092021 = true;
    public static final boolean ENABLE_MYSTATUS                 = true;
    public static final boolean BLOCK_EDIT_IM_ON_READ           = true; // Block edit on read
    public static final int MYSTATUS_MAX_CHARS_FOR_TEXT         = 700;
    public static final int MYSTATUS_MAX_LINES_FOR_TEXT         = 14;

    public static final boolean ENABLE_PIC_IN_PIC               = false;
    /**
     * Mutable and starts true. setNextRelease does not write it, so it changes only where other
     * code assigns it.
     */
    public static boolean ENABLE_NEXT_RELEASE                   = true;
    public static final boolean ENABLE_COLOR_PALATE_THEME       = true;
    public static final boolean ENABLE_SPOTLIGHT = false;
    public static final boolean ENABLE_RECENT_BASED = true;
    /**
     * The four pagination flags are all true.
     */
    public static final boolean ENABLE_PAGINATION = true;
    public static final boolean ENABLE_PAGINATION_SEARCH = true;
    public static final boolean ENABLE_PAGINATION_RECYCLERVIEW_INSERT = true;
    public static final boolean ENABLE_PAGINATION_CHATS_SEARCH = true;
    public static final boolean ENABLE_CACHE_DISPLAY_CONTACTS = true;
    public static final boolean SUPPORT_LANG = true;

    public static boolean ENABLE_RICH_EMOTICONS_KEYBOARD = true;
    public static final int MAX_SELECTION_FT_COUNT              = 25;
    public static final boolean ENABLE_SCHEDULE_MEETING_NEW_TX  = true;
    /**
     * Together with the true starting values of ENABLE_RICH_EMOTICONS_KEYBOARD and
     * ENABLE_NEW_EXCHANGE_MSG_TX, this false start equals what setNextRelease(true) produces.
     */
    public static boolean ENABLE_STICKER_TX = false;
    public static final int MAX_PINNED_CHATS_COUNT = 3;

    public static final boolean ENABLE_CHANGE_PRESENCE_ON_CALL_CONNECTED = true;
    public static final boolean HIDE_NB_CONTACT_MAP = false;

    public static final boolean ENABLE_GROUP_AUTO_COMPLETE_HYPER_LINK_POPUP = true;
    public static final boolean ENABLE_GROUP_AUTO_TEXT_COMPLETE = true;
    public static final boolean ENABLE_MYSTATUS_OFFLINE_DELETE = true;

    public static final boolean ENABLE_MYSTATUS_IMAGE_COMPRESS_SETTING = true;
    public static final boolean ENABLE_GROUP_REVIEW_IM = false;
    public static final boolean ENABLE_MYSTATUS_IMPLEMENTATIONS = false;

    public static final boolean ENABLE_PROFILE_IMAGE_COMPRESS_SETTING = false;
    public static final boolean ENABLE_GROUP_OWNER_LEAVE = false;

    /**
     * Sets the emoticon keyboard and new message exchange flags to toEnable and the sticker flag
     * to its opposite. For example, false gives false, true and false. ENABLE_NEXT_RELEASE itself
     * is not written here.
     */
    public static void setNextRelease(boolean toEnable) {
        ENABLE_RICH_EMOTICONS_KEYBOARD = toEnable;
        ENABLE_STICKER_TX = !toEnable;
        ENABLE_NEW_EXCHANGE_MSG_TX = toEnable;
    }

}
