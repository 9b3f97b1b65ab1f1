/*
 * Holds the app's settings and status records as nested data classes and enums. These cover device
 * details, contact and message counters, profile limits, debug entries, location records,
 * whiteboard session keys, subscriptions, privacy choices and per-contact or per-group
 * notification options. Records are filled from string maps with lowercase keys (ProfileDetail,
 * MOCA_SUBSCRIBE, MOCA_PRIVACY), from another record of the same type, or from a stored
 * DB_Common.NotificationInfo. Several enums are chosen by ordinal or by title, so the order and
 * the title strings of their constants are part of how stored and received values are read. None
 * of the nested types share state with each other.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves only as a namespace for the nested types below; it has no instance state of its own.
 */
public class MocaSettings {
  private static final String TAG = "MocaSettings";

  /**
   * The private constructor means callers use the nested types directly and never create a
   * MocaSettings.
   */
  private MocaSettings() {}

  /**
   * Device and network details of the client.
   */
  public static class ClientInfo {
    public String id;
    public String user;
    public String maker;
    public String model;
    public String clockSpeed;
    public String ram;
    public String display;
    public String os;
    public String osVersionName;
    public String osVersionCode;
    public String versionName;
    public String versionCode;
    public long when;
    public String nwOperator;
    public String nwType;
    public String nwIp;

    @Override
    public String toString() {
      return "";
    }
  }

  /**
   * Each count is a baseline (prev*) plus a running change for the current session (crnt*), and
   * the getters return the sum.
   */
  public static class UserStats {
    private int prevContacts = 0;
    private int crntContacts = 0;
    private int prevGroups = 0;
    private int crntGroups = 0;
    private int prevIms = 0;
    private int crntIms = 0;

    // Current session stats
    private int p2pIms = -1;
    /**
     * These session figures stay at -1 until the five-argument set is called, so a report built
     * before then carries -1 for each of them.
     */
    private int groupIms = -1;
    private int recentIms = -1;
    private int recentP2pIms = -1;
    private int recentGroupIms = -1;

    /**
     * Copies only the six baseline and current counters; the five session figures of this object
     * are left as they were.
     */
    public void set(UserStats userStats) {
      prevContacts = userStats.prevContacts;
      prevGroups = userStats.prevGroups;
      prevIms = userStats.prevIms;

      crntContacts = userStats.crntContacts;
      crntGroups = userStats.crntGroups;
      crntIms = userStats.crntIms;
    }

    /**
     * Replaces only the baseline; current increments are kept, so with crntContacts 3 and a new
     * prevContacts of 10, getContacts() returns 13.
     */
    public void setPreviousCount(int prevContacts, int prevGroups, int prevIms) {
      this.prevContacts = prevContacts;
      this.prevGroups = prevGroups;
      this.prevIms = prevIms;
    }

    protected void set(int p2pIms, int groupIms, int recentIms, int recentP2pIms, int recentGroupIms) {
      this.p2pIms = p2pIms;
      this.groupIms = groupIms;
      this.recentIms = recentIms;
      this.recentP2pIms = recentP2pIms;
      this.recentGroupIms = recentGroupIms;
    }

    /**
     * Builds an XML fragment with the summed totals from the getters and the raw session figures,
     * so unset session values appear as -1, for example "<pim>-1</pim>".
     */
    protected String getSessionForPostXml() {
      return "<s><dcnts>" + MocaUtilDeviceContacts.cacheContactSize() + "</dcnts><dbs>" +
          "" + DB_Database.getLength() + "</dbs><cnt>" + getContacts() + "</cnt><grp>" +
          "" + getGroups() + "</grp><im>" + getIms() + "</im><pim>" +
          "" + p2pIms + "</pim><gim>" + groupIms + "</gim><rim>" + recentIms +
          "</rim><rpim>" + recentP2pIms + "</rpim><rgim>" + recentGroupIms + "</rgim></s>";
    }

    /**
     * Sum of baseline and session change, for example prevContacts 10 and crntContacts 3 give 13.
     */
    public int getContacts() {
      return prevContacts + crntContacts;
    }

    public int getGroups() {
      return prevGroups + crntGroups;
    }

    public int getIms() {
      return prevIms + crntIms;
    }

    /**
     * The arguments act only as flags: any value other than -1 adds exactly one, whatever the
     * value. For example (5, -1, 0) raises contacts and IMs by one each and leaves groups
     * unchanged.
     */
    public void incrementCurrentCount(int c, int g, int i) {
      if (c != -1) {
        ++crntContacts;
      }
      if (g != -1) {
        ++crntGroups;
      }
      if (i != -1) {
        ++crntIms;
      }
    }

    /**
     * Mirrors incrementCurrentCount with the same flag rule; nothing stops a current counter from
     * going below zero, which makes the total smaller than the baseline.
     */
    public void decrementCurrentCount(int c, int g, int i) {
      if (c != -1) {
        --crntContacts;
      }
      if (g != -1) {
        --crntGroups;
      }
      if (i != -1) {
        --crntIms;
      }
    }

    /**
     * Shows each pair as baseline+current, for example "10+3, 2+0, 40+5".
     */
    public String get() {
      return prevContacts + "+" + crntContacts + ", " + prevGroups + "+" + crntGroups + ", " + prevIms + "+" + crntIms;
    }

    /**
     * Clears both baselines and current counters but not the five session figures, which keep
     * their last set values.
     */
    protected void reset()  {
      crntContacts = 0;
      prevContacts = 0;
      crntGroups = 0;
      prevGroups = 0;
      crntIms = 0;
      prevIms = 0;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  /**
   * Used to get any new settings that can be applied
   */
  public static class ProfileDetail {
    /**
     * These starting values are passed as the fallbacks when set() parses the server map.
     */
    public int maxFtSizeInMb = 50;
    public int maxFtPerSelect = 25;
    public int maxFtValidDays = 7;
    public int maxGroupChatParties = 1024;

    /**
     * Each field's current value is passed as the fallback to MocaUtil.parseInt, so a key missing
     * from a later map is expected to leave the previous value in place. For the size, the value
     * passed through MocaUtil.toLowerCase has "mb" removed, so a value such as "100mb" reaches the
     * parser as "100".
     */
    protected void set(HashMap<String, String> user) {
      maxFtSizeInMb = MocaUtil.parseInt(MocaUtil.toLowerCase(user.get("ftsize")).replace("mb", ""), maxFtSizeInMb);
      maxFtPerSelect = MocaUtil.parseInt(user.get("ftcount"), maxFtPerSelect);
      maxFtValidDays = MocaUtil.parseInt(user.get("ftdays"), maxFtValidDays);
      maxGroupChatParties = MocaUtil.parseInt(user.get("chatparties"), maxGroupChatParties);
    }

    @Override
    public String toString() {
      return "";
    }
  }

  /**
   * To store debug logs, with id, time + info.
   */
  public static class DebugInfo {
    public String id = "";
    public String type = "";
    public String value = "";
    public String extra = "";
    /**
     * Field initializers run before the constructor body, so this timestamp is already set when
     * the four-argument constructor reads it.
     */
    public long when = System.currentTimeMillis();

    public DebugInfo() {
    }

    public DebugInfo(String id, String type, String value, String extra) {
      // A null or empty id is replaced by the decimal digits of the creation time in milliseconds,
      // so every entry gets some id.
      this.id = (TextUtils.isEmpty(id)) ? "" + when : id;
      this.type = type;
      this.value = value;
      this.extra = extra;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  public static class MOCA_LOCATION {
    public String mobile;
    public String longitude;
    public String latitude;
    public String userId;

    public MOCA_LOCATION() {
    }

    /**
     * The mobile number is rewritten first when an E.164 form is given, so a userId derived in the
     * next step uses the rewritten mobile. An existing non-empty userId is never replaced;
     * otherwise it becomes mobile + "_" + the md5 result for number.
     */
    public void normalize(String numberInE164, String number) {
      if (!TextUtils.isEmpty(numberInE164)) {
        mobile = MocaUtil.getCCodePhone(mobile, numberInE164);
      }

      if (TextUtils.isEmpty(userId)) {
        String md5 = MocaUtil.md5(number);
        userId = mobile + "_" + md5;
      }
    }

    /**
     * A record needs a mobile number and usable coordinates; see the static check for what counts
     * as usable.
     */
    public boolean isValid() {
      if (TextUtils.isEmpty(mobile)) {
        return false;
      }
      return isValid(latitude, longitude);
    }

    /**
     * The check compares strings only, so exactly "0.0"/"0.0" and "0.000000"/"0.000000" are
     * rejected as the empty origin point. Other spellings such as "0" or "0.00" pass, and so does
     * ("0.0", "12.5") because only one coordinate is zero.
     */
    public static boolean isValid(String lat, String lon) {
      if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
        return false;
      }
      if (lat.equals("0.0") && lon.equals("0.0")) {
        return false;
      }
      if (lat.equals("0.000000") && lon.equals("0.000000")) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  protected static class MocaWbSession {
    String id;
    boolean isGroup;
    String user;

    protected MocaWbSession(String id, boolean isGroup, String user) {
      this.id = id;
      this.isGroup = isGroup;
      this.user = user;
    }

    /**
     * Builds the session key from the group id when there is one, otherwise from the user. For
     * example gid "42" gives "sid_g42" and ignores user, while an empty gid with user "bob" gives
     * "sid_cbob".
     */
    protected static String GUID(String gid, String user) {
      return TextUtils.isEmpty(gid) ? "sid_c" + user : "sid_g" + gid;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  public enum MOCA_SYNC_STATE {
    None,
    Pending,
    Synced,
  }

  public enum MOCA_PURCHASE_RESULT {
    OK,
    USER_CANCELED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ERROR,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED,
  }

  public enum MOCA_FEATURE {
    None,
    IM,
    FT,
    Audio,
    Video,
    DocShare,
    Whiteboard,
    LocationServer,
    CallTransfer,
    MultiLogin,
    SwitchDevice,
    Conference,
    All,
  }

  public enum MOCA_MYSTATUS_MORE_INFO_TYPE {
    None,
    All,
    View,
    Like,
    Dislike,
    LikeOrDislike;

    /**
     * The input is turned into text with "" + status, so null becomes "null" and goes through the
     * same parse with -1 as the fallback. Values 0 to 5 select a constant by ordinal, for example
     * "3" gives Like, while 6 or more and -1 give None. Inserting or reordering constants changes
     * what incoming numbers mean.
     */
    public static MOCA_MYSTATUS_MORE_INFO_TYPE parse(Object status) {
      int value = MocaUtil.parseInt("" + status, -1);
      if (value != -1 && value < MOCA_MYSTATUS_MORE_INFO_TYPE.values().length) {
        return MOCA_MYSTATUS_MORE_INFO_TYPE.values()[value];
      }
      return None;
    }
  }

  public enum MOCA_MYSTATUS_TYPE {
    None,
    Text,
    Image,
    Video;

    /**
     * Same ordinal lookup as the more-info type: "2" gives Image, while 4 or more and -1 give
     * None.
     */
    public static MOCA_MYSTATUS_TYPE parse(Object status) {
      int value = MocaUtil.parseInt("" + status, -1);
      if (value != -1 && value < MOCA_MYSTATUS_TYPE.values().length) {
        return MOCA_MYSTATUS_TYPE.values()[value];
      }
      return None;
    }
  }

  public enum ReviewStatus {
    None,
    Submitted,
    Ignored,
    Approved,
    UiFailed,
  }

  public static class MOCA_SUBSCRIBE {
    public String transactionId = "";
    public String featureType = "";
    /**
     * -1 marks an unknown date or validity; isValid rejects a missing activation date or validity.
     */
    public long activationDate = -1;
    public long expiryDate = -1;
    public int validity = -1;
    public String remarks = "";
    public MOCA_PURCHASE_RESULT status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
    protected MOCA_SYNC_STATE syncStatus = MOCA_SYNC_STATE.None;

    /**
     * Copies all eight fields, including the protected sync state.
     */
    public void set(MOCA_SUBSCRIBE sub) {
      this.transactionId = sub.transactionId;
      this.featureType = sub.featureType;
      this.activationDate = sub.activationDate;
      this.expiryDate = sub.expiryDate;
      this.validity = sub.validity;
      this.status = sub.status;
      this.syncStatus = sub.syncStatus;
      this.remarks = sub.remarks;
    }

    /**
     * Restores exactly the field initializer values, so a reset record equals a newly constructed
     * one.
     */
    public void reset() {
      this.transactionId = "";
      this.featureType = "";
      this.activationDate = -1;
      this.expiryDate = -1;
      this.validity = -1;
      this.status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
      this.syncStatus = MOCA_SYNC_STATE.None;
      this.remarks = "";
    }

    /**
     * Reads string fields through getNotNull and dates through convertGmtToLocal, each with a -1
     * fallback for dates and validity. The map carries no status or sync state, so a parsed record
     * keeps ITEM_NOT_OWNED and None until the caller sets them.
     */
    protected static MOCA_SUBSCRIBE parse(HashMap<String, String> map) {
      MOCA_SUBSCRIBE sub = new MOCA_SUBSCRIBE();
      sub.transactionId = MocaUtil.getNotNull(map.get("transactionid"));
      sub.featureType = MocaUtil.getNotNull(map.get("featuretype"));
      sub.activationDate = MocaUtil.convertGmtToLocal(map.get("activationdate"), -1L);
      sub.expiryDate = MocaUtil.convertGmtToLocal(map.get("expirydate"), -1L);
      sub.validity = MocaUtil.parseInt(map.get("validity"), -1);
      sub.remarks = MocaUtil.getNotNull(map.get("remarks"));
      // Without an expiry date, derive it from activation date plus validity days
      if (sub.expiryDate == -1 && sub.activationDate != -1 && sub.validity > 0) {
        // Calendar adds whole calendar days in the default time zone, so activation plus validity
        // 30 lands on the same clock time thirty days later, even across a daylight-saving change.
        Calendar dt = Calendar.getInstance();
        dt.setTimeInMillis(sub.activationDate);
        dt.add(Calendar.DAY_OF_MONTH, sub.validity);
        sub.expiryDate = dt.getTimeInMillis();
      }
      return sub;
    }

    /**
     * Checks activation date, validity, feature type and transaction id; expiryDate is not
     * checked, and a validity of 0 is accepted.
     */
    public boolean isValid() {
      if (activationDate == -1) {
        return false;
      }
      if (validity == -1) {
        return false;
      }
      if (TextUtils.isEmpty(featureType)) {
        return false;
      }
      if (TextUtils.isEmpty(transactionId)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  public static class MOCA_PRIVACY {
    /**
     * These defaults stand until parse or set replaces them; the two contact lists start empty.
     */
    public MOCA_PRIVACY_TYPE lastseen = MOCA_PRIVACY_TYPE.MY_CONTACTS;
    public MOCA_PRIVACY_TYPE profilePicture = MOCA_PRIVACY_TYPE.MY_CONTACTS;
    public MOCA_PRIVACY_TYPE statusMessage = MOCA_PRIVACY_TYPE.MY_CONTACTS;
    public MOCA_PRIVACY_TYPE myStatus = MOCA_PRIVACY_TYPE.MY_CONTACTS;
    public MOCA_PRIVACY_TYPE messagingAndCalls = MOCA_PRIVACY_TYPE.EVERYONE;
    /**
     * The contact lists are not read or written by parse, set or isValid in this class.
     */
    public List<String> myStatusOnlyContacts = new ArrayList<>();
    public List<String> myStatusExcludeContacts = new ArrayList<>();

    /**
     * Each field has its own allowed set: lastseen, profilePicture and statusMessage accept
     * MY_CONTACTS or NOBODY; myStatus accepts MY_CONTACTS or one of the two selected-contacts
     * modes; messagingAndCalls accepts MY_CONTACTS, NOTIFY or EVERYONE. For example, lastseen set
     * to EVERYONE makes the whole record invalid.
     */
    public boolean isValid() {
      switch (lastseen) {
        case MY_CONTACTS:
        case NOBODY:
          break;
        default:
          return false;
      }
      switch (profilePicture) {
        case MY_CONTACTS:
        case NOBODY:
          break;
        default:
          return false;
      }
      switch (statusMessage) {
        case MY_CONTACTS:
        case NOBODY:
          break;
        default:
          return false;
      }
      switch (myStatus) {
        case MY_CONTACTS:
        case ONLY_SELECTED_CONTACTS:
        case EXCLUDE_SELECTED_CONTACTS:
          break;
        default:
          return false;
      }
      switch (messagingAndCalls) {
        case MY_CONTACTS:
        case NOTIFY:
        case EVERYONE:
          break;
        default:
          return false;
      }
      return true;
    }

    /**
     * Each field's current value is the fallback, so a missing or unrecognised title leaves that
     * field unchanged.
     */
    protected void parse(HashMap<String, String> map) {
      lastseen = get(map.get("lastseen"), lastseen);
      profilePicture = get(map.get("profilepicture"), profilePicture);
      statusMessage = get(map.get("statusmessage"), statusMessage);
      myStatus = get(map.get("mystatus"), myStatus);
      messagingAndCalls = get(map.get("messagingandcalls"), messagingAndCalls);
    }

    /**
     * Matches the text against each constant's title, ignoring case, so "NoBody" gives NOBODY.
     * Null, empty or unmatched text returns the given default, and any exception during the search
     * is swallowed the same way.
     */
    protected MOCA_PRIVACY_TYPE get(String title, MOCA_PRIVACY_TYPE defaultToReturn) {
      try {
        if (!TextUtils.isEmpty(title)) {
          for (MOCA_PRIVACY_TYPE t : MOCA_PRIVACY_TYPE.values()) {
            if (t.getTitle().equalsIgnoreCase(title)) {
              return t;
            }
          }
        }
      }
      catch (Exception e) {
      }
      return defaultToReturn;
    }

    /**
     * Copies the five privacy types only; the two contact lists of this object are kept.
     */
    protected void set(MOCA_PRIVACY cached) {
      lastseen = cached.lastseen;
      profilePicture = cached.profilePicture;
      statusMessage = cached.statusMessage;
      myStatus = cached.myStatus;
      messagingAndCalls = cached.messagingAndCalls;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  public enum MOCA_PRIVACY_TYPE {
    /**
     * The titles are the strings that MOCA_PRIVACY.get compares against incoming map values.
     */
    MY_CONTACTS("mycontacts"),
    NOBODY("nobody"),
    NOTIFY("notify"),
    EVERYONE("everyone"),
    ONLY_SELECTED_CONTACTS("onlyselectedcontacts"),
    EXCLUDE_SELECTED_CONTACTS("excludeselectedcontacts");

    private final String title;

    MOCA_PRIVACY_TYPE(String title) {
      this.title = title;
    }

    public String getTitle() {
      return title;
    }
  }

  public static class MOCA_NOTIFICATIONS {
    protected DB_Common.NotificationType type;

    protected String rMobile = "";
    protected String gid = "";

    protected String imFilePath;
    protected String callFilePath;
    protected String groupFilePath;

    protected MOCA_VIBRATE_MODE imVibrateLevel;
    protected MOCA_NOTIFICATION_POPUP imPopup;
    protected MOCA_NOTIFICATION_COLOR imNotificationColor;

    protected MOCA_VIBRATE_MODE groupVibrateLevel;
    protected MOCA_NOTIFICATION_POPUP groupPopup;
    protected MOCA_NOTIFICATION_COLOR groupNotificationColor;

    protected MOCA_VIBRATE_MODE callVibrateLevel;

    protected boolean playSoundsIm;

    protected boolean customizationOn;
    protected boolean muteOn;
    protected boolean notifyOn;
    protected MOCA_NOTIFICATION_MUTE_TYPE muteType;
    protected long muteExpireAt;


    /**
     * Gives the same values that setDefault sets, plus type Default and empty rMobile and gid,
     * which setDefault does not touch.
     */
    protected MOCA_NOTIFICATIONS() {
      type = DB_Common.NotificationType.Default;

      rMobile = "";
      gid = "";

      imFilePath = "";
      callFilePath = "";
      groupFilePath = "";

      imVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
      imPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
      imNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;

      groupVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
      groupPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
      groupNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;

      callVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;

      playSoundsIm = false;

      customizationOn = false;
      muteOn = false;
      notifyOn = false;
      muteType = MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
      muteExpireAt = -1;
    }

    /**
     * rMobileOrGid goes into rMobile for a Contact entry or into gid for a Group entry, and the
     * other field keeps its "" initializer.
     */
    protected MOCA_NOTIFICATIONS(DB_Common.NotificationInfo n) {

      type = n.type;
      switch (n.type) {
        case Contact:
          rMobile = n.rMobileOrGid;
          break;
        case Group:
          gid = n.rMobileOrGid;
          break;
        default:
          break;
      }

      imFilePath = n.imFilePath;
      callFilePath = n.callFilePath;
      groupFilePath = n.groupFilePath;

      // Stored integers are used as ordinals into values(), so 2 gives VIBRATE_MODE_SHORT.
      // Reordering any of these enums changes how saved settings are read back.
      imVibrateLevel = MOCA_VIBRATE_MODE.values()[n.imVibrateLevel];
      imPopup = MOCA_NOTIFICATION_POPUP.values()[n.imPopup];
      imNotificationColor = MOCA_NOTIFICATION_COLOR.values()[n.imNotificationColor];

      groupVibrateLevel = MOCA_VIBRATE_MODE.values()[n.groupVibrateLevel];
      groupPopup = MOCA_NOTIFICATION_POPUP.values()[n.groupPopup];
      groupNotificationColor = MOCA_NOTIFICATION_COLOR.values()[n.groupNotificationColor];

      callVibrateLevel = MOCA_VIBRATE_MODE.values()[n.callVibrateLevel];

      playSoundsIm = n.playSoundsIm;
      customizationOn = n.customizationOn;
      muteOn = n.muteOn;
      notifyOn = n.notifyOn;
      muteType = MOCA_NOTIFICATION_MUTE_TYPE.values()[n.muteType];
      muteExpireAt = n.muteExpireAt;
    }

    public void setImFilePath(String uri) {
      this.imFilePath = uri;
    }

    public String getImFilePath() {
      return imFilePath;
    }

    public void setCallFilePath(String uri) {
      this.callFilePath = uri;
    }

    public String getCallFilePath() {
      return callFilePath;
    }

    public void setGroupFilePath(String uri) {
      this.groupFilePath = uri;
    }

    public String getGroupFilePath() {
      return groupFilePath;
    }

    public void setImVibrateLevel(MOCA_VIBRATE_MODE level) {
      this.imVibrateLevel = level;
    }

    public MOCA_VIBRATE_MODE getImVibrateLevel() {
      return imVibrateLevel;
    }

    public void setImPopup(MOCA_NOTIFICATION_POPUP popup) {
      this.imPopup = popup;
    }

    public MOCA_NOTIFICATION_POPUP getImPopup() {
      return imPopup;
    }

    public void setImColor(MOCA_NOTIFICATION_COLOR color) {
      this.imNotificationColor = color;
    }

    public MOCA_NOTIFICATION_COLOR getImColor() {
      return imNotificationColor;
    }

    public void setGroupVibrateLevel(MOCA_VIBRATE_MODE level) {
      this.groupVibrateLevel = level;
    }

    public MOCA_VIBRATE_MODE getGroupVibrateLevel() {
      return groupVibrateLevel;
    }

    public void setGroupPopup(MOCA_NOTIFICATION_POPUP popup) {
      this.groupPopup = popup;
    }

    public MOCA_NOTIFICATION_POPUP getGroupPopup() {
      return groupPopup;
    }

    public void setGroupColor(MOCA_NOTIFICATION_COLOR color) {
      this.groupNotificationColor = color;
    }

    public MOCA_NOTIFICATION_COLOR getGroupColor() {
      return groupNotificationColor;
    }

    public void setCallVibrateLevel(MOCA_VIBRATE_MODE level) {
      this.callVibrateLevel = level;
    }

    public MOCA_VIBRATE_MODE getCallVibrateLevel() {
      return callVibrateLevel;
    }

    public void setImPlaySoundOn(boolean playSound) {
      this.playSoundsIm = playSound;
    }

    public boolean isImPlaySoundOn() {
      return playSoundsIm;
    }

    public void setCustomizationOn(boolean customizationOn) {
      this.customizationOn = customizationOn;
    }

    public boolean isCustomizationOn() {
      return customizationOn;
    }

    /**
     * Recomputes the expiry from now using the current muteType, so calling setMuteType afterwards
     * restarts the clock again.
     */
    public void setMute(boolean mute) {
      this.muteOn = mute;
      setMuteExpireAt();
    }

    public void setNotificationOn(boolean on) {
      this.notifyOn = on;
    }

    public boolean isMuteOn() {
      return muteOn;
    }

    public boolean isNotificationOn() {
      return notifyOn;
    }

    /**
     * Changing the duration while muted restarts the mute from now; when not muted the expiry
     * stays -1.
     */
    public void setMuteType(MOCA_NOTIFICATION_MUTE_TYPE type) {
      this.muteType = type;
      setMuteExpireAt();
    }

    public MOCA_NOTIFICATION_MUTE_TYPE getMuteType() {
      return muteType;
    }

    /**
     * Sets the raw expiry with no recomputation, unlike the private overload that setMute and
     * setMuteType call.
     */
    public void setMuteExpireAt(long millis) {
      this.muteExpireAt = millis;
    }

    /**
     * The default branch covers FOR_8_HR with eight hours; for example FOR_1_WEEK adds seven days
     * and FOR_1_YEAR one calendar year to the current time. Turning mute off always stores -1.
     */
    private void setMuteExpireAt() {
      if (muteOn) {
        Calendar cal = Calendar.getInstance();
        switch (muteType) {
          case FOR_1_WEEK:
            cal.add(Calendar.DAY_OF_MONTH, 7);
            break;
          case FOR_1_YEAR:
            cal.add(Calendar.YEAR, 1);
            break;
          default:
            cal.add(Calendar.HOUR_OF_DAY, 8);
            break;
        }
        muteExpireAt = cal.getTimeInMillis();
      }
      else {
        muteExpireAt = -1;
      }
    }

    public long getMuteExpireAt() {
      return muteExpireAt;
    }

    /**
     * muteOn stays true after the expiry passes, so isMuteOn can return true while this returns
     * false; both the flag and an expiry still in the future are needed.
     */
    public boolean isMuteActive() {
      return muteOn && muteExpireAt > System.currentTimeMillis();
    }

    /**
     * Resets every option to its off or none value but keeps type, rMobile and gid, so the record
     * still belongs to the same contact or group.
     */
    public void setDefault() {
      imFilePath = "";
      callFilePath = "";
      groupFilePath = "";
      imVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
      imPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
      imNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;
      groupVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
      groupPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
      groupNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;
      callVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
      playSoundsIm = false;

      customizationOn = false;

      muteOn = false;
      notifyOn = false;
      muteType = MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
      muteExpireAt = -1;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  /**
   * The constructor that takes a NotificationInfo reads a stored ordinal into values(), so the
   * order of these constants must stay fixed; getDisplay returns the label text.
   */
  public enum MOCA_NOTIFICATION_MUTE_TYPE {
    FOR_8_HR("for 8 hours"),
    FOR_1_WEEK("for 1 week"),
    FOR_1_YEAR("for 1 year");

    private final String title;

    MOCA_NOTIFICATION_MUTE_TYPE(String title) {
      this.title = title;
    }

    public String getDisplay() {
      return title;
    }
  }

  /**
   * Chosen by stored ordinal for both IM and group popups, so the order of these constants must
   * stay as is.
   */
  public enum MOCA_NOTIFICATION_POPUP {
    NO_POPUP("No popup"),
    ONLY_WHEN_SCREEN_ON("Only when screen on"),
    ONLY_WHEN_SCREEN_OFF("Only when screen off"),
    ALWAYS_SHOW_POPUP("Always show popup");

    private final String title;

    MOCA_NOTIFICATION_POPUP(String title) {
      this.title = title;
    }

    public String getDisplay() {
      return title;
    }
  }

  /**
   * Chosen by stored ordinal for the IM and group colours, with COLOR_NONE at index 0 as the
   * default.
   */
  public enum MOCA_NOTIFICATION_COLOR {
    COLOR_NONE("None"),
    COLOR_WHITE("White"),
    COLOR_RED("Red"),
    COLOR_YELLOW("Yellow"),
    COLOR_GREEN("Green"),
    COLOR_CYAN("Cyan"),
    COLOR_BLUE("Blue"),
    COLOR_PURPLE("Purple");

    private final String title;

    MOCA_NOTIFICATION_COLOR(String title) {
      this.title = title;
    }

    public String getDisplay() {
      return title;
    }
  }

  /**
   * Chosen by stored ordinal for IM, group and call vibration, with VIBRATE_MODE_OFF at index 0 as
   * the default.
   */
  public enum MOCA_VIBRATE_MODE {
    VIBRATE_MODE_OFF("Off"),
    VIBRATE_MODE_DEFAULT("Default"),
    VIBRATE_MODE_SHORT("Short"),
    VIBRATE_MODE_LONG("Long");

    private final String title;

    MOCA_VIBRATE_MODE(String title) {
      this.title = title;
    }

    public String getDisplay() {
      return title;
    }
  }
}
