/*
 * Holds the app's persisted settings in one shared manager and turns them into the row lists a
 * settings screen shows. init() must run before getInstance() returns anything: it reads the saved
 * Settings object through SharedPref and falls back to a fresh Settings when nothing loads. get()
 * builds the rows for the top level (null category) or for one category, filling titles,
 * subtitles, check states and enabled flags from the settings, the login info, the Moca instance
 * and an optional notification config; getAdhocList() does the same for per-chat notification
 * overrides. Both drop every row whose id is in FEATURE_NOT_ENABLED_HIDE before returning.
 * setWallpaper() saves at once, while other changes to the shared Settings reach storage only when
 * save() runs; the privacy methods also push values to Moca and keep comma-joined phone lists in
 * SharedPref and the AppCommon caches.
 */
package com.ixrofen;

import android.text.TextUtils;

import com.brivera.android.MOCA_DEVICE_INFO;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.brivera.android.MocaSettings.DebugInfo;
import com.brivera.android.MocaSettings.MOCA_NOTIFICATIONS;
import com.brivera.android.MocaSettings.MOCA_PRIVACY_TYPE;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.SettingItem;
import com.ixrofen.AppCommon.Settings;
import com.ixrofen.AppCommon.SettingsIds;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Dlog;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.LangCommon;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.ixrofen.AppCommon.SettingsIds.*;
import static com.ixrofen.MainActivity.mLoginInfo;

public class SettingsDataManager
{
    public static final String CF_LIST_ITEM = "cfListItem";
    private static final String TAG = "SettingsDataManager";
    /**
     * Name under which load() and save() read and write the whole Settings object through
     * SharedPref.
     */
    private static final String SAVE_SETTINGS_FILENAME = ".pref.dat";
    // Items removed from every settings list
    private static final List<SettingsIds> FEATURE_NOT_ENABLED_HIDE = new ArrayList<>();
    /**
     * Passed to the getItem(boolean) overloads for rows whose features are off; several of those
     * rows are also in the hide list and get removed at the end of get().
     */
    private static final boolean FEATURE_NOT_ENABLED = false;
    /**
     * Single shared instance; stays null until init() runs, so getInstance() before init() returns
     * null.
     */
    private static SettingsDataManager mThis = null;
    private static final boolean GROUP_NOTIFICATION_ENABLED = false;

    static {
        // The hide list is only checked with contains(), so the order of these entries does not
        // matter. It holds top-level entries such as SettingsIds.Contacts and DeveloperMode as
        // well as rows inside categories.
        FEATURE_NOT_ENABLED_HIDE.add(Account_PaymentInfo);
        FEATURE_NOT_ENABLED_HIDE.add(CC_ChatHistory);
        FEATURE_NOT_ENABLED_HIDE.add(CC_LowDataUsage);
        FEATURE_NOT_ENABLED_HIDE.add(Notifications_ConversationTones);
        FEATURE_NOT_ENABLED_HIDE.add(SettingsIds.Notifications_MsgContactRingtone);
        FEATURE_NOT_ENABLED_HIDE.add(Notifications_MsgPopupNotification);
        FEATURE_NOT_ENABLED_HIDE.add(Notifications_MsgLight);
        FEATURE_NOT_ENABLED_HIDE.add(Notifications_GroupPopupNotification);
        FEATURE_NOT_ENABLED_HIDE.add(Notifications_GroupLight);
        FEATURE_NOT_ENABLED_HIDE.add(SettingsIds.Notifications_CallContactRingtone);
        FEATURE_NOT_ENABLED_HIDE.add(SettingsIds.Custom_Notifications_MsgLight);
        FEATURE_NOT_ENABLED_HIDE.add(SettingsIds.Custom_Notifications_MsgPopupNotification);
        FEATURE_NOT_ENABLED_HIDE.add(VideoQuality_720p_HighDef);
        FEATURE_NOT_ENABLED_HIDE.add(Contacts_ShowAllContacts);
        FEATURE_NOT_ENABLED_HIDE.add(General_StartWithChatView);
        FEATURE_NOT_ENABLED_HIDE.add(CC_ChatBackup);
        FEATURE_NOT_ENABLED_HIDE.add(CC_CallForward);
        FEATURE_NOT_ENABLED_HIDE.add(CC_EchoCancellation);
        FEATURE_NOT_ENABLED_HIDE.add(DeveloperMode);
        FEATURE_NOT_ENABLED_HIDE.add(DeveloperMode_CallRouteType);
        FEATURE_NOT_ENABLED_HIDE.add(DebugInfo);
        FEATURE_NOT_ENABLED_HIDE.add(SettingsIds.Contacts);
    }

    /**
     * The live settings object every list builder reads and every setter changes; it is never null
     * after init() finishes.
     */
    private AppCommon.Settings mSettings = null;

    private SettingsDataManager()
    {
    }

    /**
     * Static and shared by every call to updatePrivacy(); each call overwrites its five fields
     * from mSettings.privacy before it is sent.
     */
    private static MocaSettings.MOCA_PRIVACY mPrivacy = new MocaSettings.MOCA_PRIVACY();

    /**
     * Builds the manager only on the first call; later calls do nothing, so the Settings loaded
     * then stays in use until the process ends.
     */
    public static void init()
    {
        if (mThis == null) {
            mThis = new SettingsDataManager();
            mThis.load();
            // load() yields null when SharedPref has no stored object under the file name, so a
            // first run starts from default Settings.
            if (mThis.mSettings == null) {
                mThis.mSettings = new Settings();
            }
        }
    }

    /**
     * Returns whatever init() built; callers need init() to have run first.
     */
    public static SettingsDataManager getInstance()
    {
        return mThis;
    }

    /**
     * Copies the five privacy values, stored in mSettings.privacy as int ordinals, into the shared
     * MOCA_PRIVACY object and optionally sends it through Moca.
     */
    public void updatePrivacy(boolean updateOnServer)
    {
        try {
            // Each stored int indexes MOCA_PRIVACY_TYPE.values(), so it must be a valid ordinal;
            // an index past the enum's length throws, the catch below ends the method silently,
            // and fields assigned before that keep their new values.
            SettingsDataManager.mPrivacy.lastseen = MOCA_PRIVACY_TYPE.values()[mSettings.privacy.lastseen];
            SettingsDataManager.mPrivacy.profilePicture = MOCA_PRIVACY_TYPE.values()[mSettings.privacy.profilePicture];
            SettingsDataManager.mPrivacy.statusMessage = MOCA_PRIVACY_TYPE.values()[mSettings.privacy.statusMessage];
            SettingsDataManager.mPrivacy.myStatus = MOCA_PRIVACY_TYPE.values()[mSettings.privacy.myStatus];
            SettingsDataManager.mPrivacy.messagingAndCalls = MOCA_PRIVACY_TYPE.values()[mSettings.privacy.messagingAndCalls];
            // With updateOnServer false only the local MOCA_PRIVACY object changes, and nothing is
            // sent.
            if (updateOnServer) {
                // Only the OPERATION_FAILED status raises a toast; any other status passes without
                // a message.
                if (Moca.instance().updatePrivacy(SettingsDataManager.mPrivacy) == MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED) {
                    ToastMgr.add(Lang.getText("W169", "Unable to update privacy status"), -1);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the live object rather than a copy, so changes made through it persist only after
     * save().
     */
    public Settings getSettings()
    {
        return mSettings;
    }

    /**
     * Builds the rows for one chat's notification overrides from the passed config. Every row
     * below the master switch is enabled only while notification.isCustomizationOn() is true. With
     * call settings shown, nine rows are built and the popup and light rows are then hidden,
     * leaving 7; with isCallSettingsGone true, six are built and 4 remain.
     */
    public List<SettingItem> getAdhocList(MOCA_NOTIFICATIONS notification, boolean isCallSettingsGone)
    {
        List<SettingItem> list = new ArrayList<SettingItem>();
        {
            // The master switch row; its check state mirrors whether customization is on for this
            // chat.
            SettingItem item = Custom_Notifications.getItem();
            item.setCheckBox(notification.isCustomizationOn());
            list.add(item);
        }
        {
            SettingItem item = Custom_Notifications_MsgNotifications.getItem();
            item.isHeader = true;
            list.add(item);
        }
        {
            SettingItem item = Custom_Notifications_MsgNotificationTone.getItem();
            // A set message tone shows its full path and a forced checked state; an empty path
            // falls back to a fixed default label.
            if (!TextUtils.isEmpty(notification.getImFilePath())) {
                item.subTitle = "Basic Tone: " + notification.getImFilePath();
                item.setCheckBox(true);
                item.isCheckBoxReq = false;
            } else {
                item.subTitle = "Default ringtone(Opener)";
            }
            item.isEnabled = notification.isCustomizationOn();
            list.add(item);
        }
        {
            SettingItem item = Custom_Notifications_MsgVibrate.getItem();
            item.subTitle = "" + notification.getImVibrateLevel().getDisplay();
            item.isEnabled = notification.isCustomizationOn();
            list.add(item);
        }
        {
            SettingItem item = Custom_Notifications_MsgPopupNotification.getItem();
            item.subTitle = "" + notification.getImPopup().getDisplay();
            item.isEnabled = notification.isCustomizationOn();
            list.add(item);
        }
        {
            SettingItem item = Custom_Notifications_MsgLight.getItem();
            item.subTitle = "" + notification.getImColor().getDisplay();
            item.isEnabled = notification.isCustomizationOn();
            list.add(item);
        }
        // The call header, ringtone and vibrate rows are left out entirely when the caller says
        // call settings are gone.
        if (!isCallSettingsGone) {
            {
                SettingItem item = SettingsIds.Custom_Notifications_CallNotifications.getItem();
                item.isHeader = true;
                list.add(item);
            }
            {
                SettingItem item = SettingsIds.Custom_Notifications_CallRingtone.getItem();
                if (!TextUtils.isEmpty(notification.getCallFilePath())) {
                    // Unlike the message tone row, the call tone shows only the file name taken
                    // from the path.
                    item.subTitle = "Basic Tone: " + FileUtils.getFilename(notification.getCallFilePath());
                    item.setCheckBox(true);
                    item.isCheckBoxReq = false;
                } else {
                    // With no per-chat call tone, the device's default ringtone is shown when
                    // AppUtils returns one; null falls back to the fixed label.
                    String string = AppUtils.getActualDefaultRingtoneUri();
                    if (string != null) {
                        item.subTitle = "(Default) - " + string;
                    } else {
                        item.subTitle = "Default ringtone(Opener)";
                    }
                }
                item.isEnabled = notification.isCustomizationOn();
                list.add(item);
            }
            {
                SettingItem item = SettingsIds.Custom_Notifications_CallVibrate.getItem();
                item.subTitle = "" + notification.getCallVibrateLevel().getDisplay();
                item.isEnabled = notification.isCustomizationOn();
                list.add(item);
            }
        }
        // Walks from the end so a removal never shifts the rows still to be checked.
        // list.remove(Object) drops the first equal item, which is this one because the walk goes
        // backwards over the same list.
        for (int i = list.size() - 1; i >= 0; i--) {
            SettingItem tmpItem = list.get(i);
            if (FEATURE_NOT_ENABLED_HIDE.contains(tmpItem.id))
                list.remove(tmpItem);
        }
        return list;
    }

    /**
     * Saves and sends who may see the user's status. A MY_CONTACTS choice needs no list; the other
     * types carry the phone numbers of the given contacts.
     */
    public void updateMyStatusPrivacy(MOCA_PRIVACY_TYPE myStatus, List<MyContact> contacts)
    {
        // With no contacts, only MY_CONTACTS goes on; any other type returns here without touching
        // caches, SharedPref or Moca.
        if ((contacts == null || contacts.size() == 0) && myStatus != MOCA_PRIVACY_TYPE.MY_CONTACTS)
            return;
        List<String> list = new ArrayList<>();
        StringBuilder s = new StringBuilder();
        // Gathers the numbers both as a list and as one comma-joined string; contacts with numbers
        // "111" and "222" give the list ["111","222"] and the string "111,222".
        if (contacts != null && contacts.size() != 0) {
            for (int i = 0; i < contacts.size(); i++) {
                String phoneNumber = contacts.get(i).phoneNumber;
                list.add(phoneNumber);
                if (s.length() != 0) {
                    s.append(",");
                }
                s.append(phoneNumber);
            }
            // ONLY_SELECTED_CONTACTS fills the selected cache; every other type, MY_CONTACTS
            // included, fills the exclude cache.
            if (myStatus == MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS) {
                AppCommon.mSelectedContacts = list;
            } else {
                AppCommon.mExcludeContacts = list;
            }
            // Stored under the enum name, the same key getSelectedContactsList() and
            // getContactsList() read back.
            SharedPref.write(myStatus.name(), s.toString());
        }
        // MY_CONTACTS sends a null list; other types send the numbers gathered above, or an empty
        // list when none were given. Only an OK status shows the confirmation toast.
        if (Moca.instance().updateMyStatusPrivacy(myStatus, (myStatus == MOCA_PRIVACY_TYPE.MY_CONTACTS) ? null : list) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastMgr.add(Lang.getText("", "Updated privacy"), -1);
        }
    }

    /**
     * Returns the rows for one settings screen: the top-level categories when category is null,
     * otherwise the rows for category.id. notification supplies the tone, vibrate, popup and light
     * values for the Notifications screen and may be null. An id with no case here yields an empty
     * list.
     */
    public List<SettingItem> get(SettingItem category, MOCA_NOTIFICATIONS notification)
    {
        List<SettingItem> list = new ArrayList<SettingItem>();
        // Fourteen top-level rows are added, but SettingsIds.Contacts is in the hide list, so 13
        // are returned.
        if (category == null) {
            list.add(Profile.getItem());
            list.add(Account.getItem());
            list.add(General.getItem());
            list.add(Chats.getItem());
            list.add(FECC.getItem());
            list.add(VideoQuality.getItem());
            list.add(MeetingAndCalendar.getItem());
            list.add(Location.getItem());
            list.add(Notifications.getItem());
            list.add(SettingsIds.Contacts.getItem());
            list.add(InviteAFriend.getItem());
            list.add(PrivacyFilter.getItem());
            list.add(Theme.getItem());
            list.add(Help.getItem());
        } else {
            // Each case reads the current mSettings, so rows reflect any unsaved in-memory changes
            // as well.
            switch (category.id) {
                case Account: {
                    list.add(SettingsIds.Account_Privacy.getItem());
                    list.add(Account_Refresh.getItem());
                    // Account_PaymentInfo is in the hide list, so this row is removed before the
                    // list is returned.
                    list.add(Account_PaymentInfo.getItem(FEATURE_NOT_ENABLED));
                    list.add(SettingsIds.Account_ChangeNumber.getItem());
                    list.add(Account_DeleteMyAccount.getItem());
                    // The network usage subtitle is set only when AppUtils returns a non-empty
                    // string, otherwise the row keeps its default subtitle.
                    SettingItem key = Account_NetworkUsage.getItem();
                    String sub = AppUtils.getNetworkUsage(MainActivity.getThis());
                    if (!TextUtils.isEmpty(sub))
                        key.subTitle = sub;
                    list.add(key);
                    key = Account_ActiveDevices.getItem();
                    // The count suffix appears only with more than one registered device; for
                    // example 2 active of 3 registered makes the title end in " (2/3)".
                    if (mLoginInfo.regDeviceCount > 1) {
                        int cntEnabled = AppDataManager.getInstance().getActiveDevicesCount();
                        key.title += " (" + cntEnabled + "/" + mLoginInfo.regDeviceCount + ")";
                    }
                    // The subtitle is this device's own name from the login info.
                    key.subTitle = mLoginInfo.deviceName;
                    list.add(key);
                }
                break;
                // Privacy rows show the stored choices from mSettings.account.privacy; the two
                // info rows are marked as information messages.
                case Account_Privacy: {
                    {
                        SettingItem category_tmp = Account_Privacy_WhoCanCMyPersonalInfo.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = Account_Privacy_LastSeen.getItem();
                        category_tmp.subTitle = Lang.getText("", mSettings.account.privacy.lastSeen.getDisplay());
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = Account_Privacy_ProfilePhoto.getItem();
                        category_tmp.subTitle = Lang.getText("",mSettings.account.privacy.profilePhoto.getDisplay());
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = Account_Privacy_Status.getItem();
                        category_tmp.subTitle = Lang.getText("", mSettings.account.privacy.status.getDisplay());
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = Account_Privacy_InfoLastSeen.getItem();
                        category_tmp.setAsInfoMsg();
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = Account_Privacy_Messaging.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = Account_Privacy_BlockedContact.getItem();
                        // A null list from MocaBridge counts as zero blocked contacts.
                        List<?> list1 = MocaBridge.getBlockedContacts();
                        int count = 0;
                        if (list1 != null)
                            count = list1.size();
                        // With no blocked contacts the row reads "None" and is disabled, so there
                        // is no empty list to open.
                        if (count != 0) {
                            category_tmp.title = Lang.getText("", "Blocked contacts: %s", "" + count);
                        } else {
                            category_tmp.title = Lang.getText("", "Blocked contacts: None");
                            category_tmp.isEnabled = false;
                        }
                        category_tmp.subTitle = Lang.getText("V132","List of contacts that you have blocked.");
                        list.add(category_tmp);
                    }
                    {
                        // The check state follows the stored read-receipts flag.
                        SettingItem category_tmp = Account_Privacy_ReadReceipts.getItem();
                        category_tmp.setCheckBox(mSettings.account.privacy.isReadReceipts);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = Account_Privacy_InfoTurnOffReceipt.getItem();
                        category_tmp.setAsInfoMsg();
                        list.add(category_tmp);
                    }
                    break;
                }
                // One row per active device from AppDataManager, all sharing the Active_Devices id
                // and told apart by extraInfo.
                case Account_ActiveDevices:
                    List<MOCA_DEVICE_INFO> devices = AppDataManager.getInstance().getActiveDevices();
                    for (MOCA_DEVICE_INFO info : devices) {
                        // The device name is the title; the device whose name equals this login's
                        // device name gets " [You]" appended.
                        SettingItem key1 = new SettingItem(SettingsIds.Active_Devices, -1, info.name);
                        if (info.name.equals(mLoginInfo.deviceName))
                            key1.title = String.format("%s [You]", key1.title);
                        // The device id rides along in extraInfo so whoever handles a tap knows
                        // which device the row stands for.
                        key1.extraInfo = info.id;
                        key1.subTitle = AppUtils.formattedChatTime(info.when, false);
                        list.add(key1);
                    }
                    break;
                // Four rows are built; General_StartWithChatView is in the hide list and is
                // removed at the end.
                case General: {
                    {
                        SettingItem category_tmp = General_BgMode.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.setCheckBox(mSettings.general.isBgModeOn);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = General_StartWithChatView.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.setCheckBox(mSettings.general.isStartWithChatView);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = General_Language.getItem();
                        // The language subtitle comes from the decoded display name of the stored
                        // language code; an unknown code leaves the default subtitle.
                        LangCommon.Language item = LangCommon.get(mSettings.general.languageCode);
                        if (item != null)
                            category_tmp.subTitle = AppUtils.base64Decode(item.displayBase64);
                        list.add(category_tmp);
                    }
                    {
                        // The secure toggle mirrors mSettings.general.isSecure and is always shown
                        // as a checkbox.
                        SettingItem category_tmp = General_Secure.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.subTitle = Lang.getText("", "Use device lock for secure");
                        category_tmp.setCheckBox(mSettings.general.isSecure);
                        list.add(category_tmp);
                    }
                    break;
                }
                // Rows for chat behaviour, archived chats and calls. CC_ChatBackup, CC_ChatHistory
                // and CC_LowDataUsage are built but removed by the final hide-list pass.
                case Chats: {
                    {
                        SettingItem category_tmp = CC_ChatSettings.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_EnterIsSend.getItem();
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.enterIsSend);
                        if (category_tmp.isCheckBoxChecked)
                            category_tmp.subTitle = Lang.getText("", "Enter key will send a message");
                        else
                            category_tmp.subTitle = Lang.getText("", "Enter key will add a new line");
                        list.add(category_tmp);
                    }
                    // The emoji settings entry appears only when AppConfig enables the rich
                    // emoticons keyboard.
                    if (AppConfig.ENABLE_RICH_EMOTICONS_KEYBOARD) {
                        SettingItem category_tmp = CC_EmojiSettings.getItem();
                        category_tmp.subTitle = Lang.getText("", "Emoji's type, size, clear recents");
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_MediaAutoDownload.getItem();
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_Wallpaper.getItem();
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_ChatBackup.getItem();
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = SettingsIds.CC_ChatHistory.getItem(FEATURE_NOT_ENABLED);
                        list.add(category_tmp);
                    }

                    {
                        SettingItem category_tmp = SettingsIds.CC_PreviewOff.getItem();
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.previewOff);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = SettingsIds.CC_ChatRetry.getItem();
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.retryMsg);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = SettingsIds.CC_ShowOnGallery.getItem();
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.showOnGallery);
                        list.add(category_tmp);
                    }
                    {
                        // The subtitle names the app through MainActivity.getAppName().
                        SettingItem category_tmp = CC_LowDataUsage.getItem(FEATURE_NOT_ENABLED);
                        category_tmp.subTitle = "Lower the amount of data used during a " + MainActivity.getAppName() + " call";
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.lowDataUsage);
                        list.add(category_tmp);
                    }
                    // Call rows are collected apart so their header and rows can go after the
                    // archived-chats section, and only when at least one call row exists.
                    List<SettingItem> CC_CallSettingsList = new ArrayList<>();
                    {
                        // The echo-cancellation row needs Moca to report the canceller as
                        // available and must also pass the hide-list check; CC_EchoCancellation is
                        // in that list, so as the list stands the row is never added.
                        if (Moca.instance().isEchoCancelerAvailable()) {
                            SettingItem category_tmp = CC_EchoCancellation.getItem(FEATURE_NOT_ENABLED);
                            category_tmp.setCheckBox(mSettings.chatsAndCalls.echoCancellationOn);
                            // Adding at size() appends, the same as add(item).
                            if (!isFeatureNotEnabledItem(category_tmp))
                                CC_CallSettingsList.add(CC_CallSettingsList.size(), category_tmp);
                        }
                    }
                    {
                        {
                            SettingItem category_tmp = CC_SetBusyOnCallConnect.getItem();
                            category_tmp.setCheckBox(mSettings.chatsAndCalls.setBusyOnCallConnect);
                            CC_CallSettingsList.add(category_tmp);
                        }
                    }
                    {
                        // The archived-chats header and its two checkbox rows go into the main
                        // list ahead of the call section.
                        SettingItem category_tmp = CC_ArchivedChats.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_KeepArchivedTop.getItem();
                        category_tmp.subTitle = Lang.getText("", "Archived chats will top of chats page");
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.keepArchivedTop);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_KeepChatsArchived.getItem();
                        category_tmp.subTitle = Lang.getText("", "Archived chats will remain archived when you receive a new message");
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.keepChatsArchived);
                        list.add(category_tmp);
                    }
                    // With the echo row excluded, this list holds only the busy-on-connect row, so
                    // the call header and that row are added every time.
                    if (CC_CallSettingsList.size() > 0) {
                        SettingItem category_tmp = CC_CallSettings.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                        list.addAll(CC_CallSettingsList);
                    }
                    break;
                }
                // Emoji rows: type and auto-send show On/Off style subtitles from their flags,
                // size shows its enum display text.
                case CC_EmojiSettings: {
                    {
                        SettingItem category_tmp = CC_ES_EmoticonsType.getItem();
                        category_tmp.setCheckBox(mSettings.chatsAndCalls.isLargeEmoticons);
                        if (category_tmp.isCheckBoxChecked)
                            category_tmp.subTitle = Lang.getText("", "Sends large emoticons");
                        else
                            category_tmp.subTitle = Lang.getText("", "Sends tiny emoticons");
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_ES_EmoticonsSize.getItem();
                        category_tmp.subTitle = mSettings.chatsAndCalls.emoticonsSize.getDisplay();
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = CC_ES_ClearRecents.getItem();
                        category_tmp.subTitle = Lang.getText("", "Clear recent emoticons from cache");
                        list.add(category_tmp);
                    }
                    {
                        // The direct assignment after setCheckBox(true) sets the checked state
                        // from the stored flag, and the subtitle then reads "On" or "Off" from
                        // that state.
                        SettingItem category_tmp = CC_ES_EmoticonAutoSent.getItem();
                        category_tmp.setCheckBox(true);
                        category_tmp.isCheckBoxChecked = mSettings.chatsAndCalls.emoticonAutoSentEnabled;
                        String subTitle;
                        if (category_tmp.isCheckBoxChecked)
                            subTitle = Lang.getText("", "On");
                        else
                            subTitle = Lang.getText("", "Off");
                        category_tmp.subTitle = subTitle;
                        list.add(category_tmp);
                    }
                    break;
                }
                // One row per network condition, each subtitle listing the media types chosen for
                // it, followed by an info note.
                case CC_MediaAutoDownload: {
                    SettingItem category_tmp = CC_MD_WhenUsingMobileData.getItem();
                    // getAutoDownloadSelectedItems() turns the stored list into text such as "A,
                    // B" for two types or the single display name of a sentinel entry.
                    category_tmp.subTitle = getAutoDownloadSelectedItems(mSettings.chatsAndCalls.mediaAutoDownload.whenUsingMobileData);
                    list.add(category_tmp);
                    category_tmp = CC_MD_WhenConnectedOnWifi.getItem();
                    category_tmp.subTitle = getAutoDownloadSelectedItems(mSettings.chatsAndCalls.mediaAutoDownload.whenUsingWifi);
                    list.add(category_tmp);
                    category_tmp = CC_MD_WhenRoaming.getItem();
                    category_tmp.subTitle = getAutoDownloadSelectedItems(mSettings.chatsAndCalls.mediaAutoDownload.whenUsingRome);
                    list.add(category_tmp);
                    category_tmp = CC_MD_NOTE.getItem();
                    category_tmp.setAsInfoMsg();
                    list.add(category_tmp);
                    break;
                }
                // Three rows act as a single choice keyed by the int mSettings.fecc: 1, 2 and 3
                // each check one row. isCheckBoxReq mirrors the checked flag, so only the chosen
                // row shows a mark; any other value leaves all three unmarked.
                case FECC:
                    SettingItem key = FECC_Allow_Zoom.getItem();
                    // fecc == 1 checks this row; the next two rows test 2 and 3.
                    key.isCheckBoxChecked = mSettings.fecc == 1;
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = FECC_DoNot_Allow_Zoom.getItem();
                    key.isCheckBoxChecked = mSettings.fecc == 2;
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = FECC_Aways_Ask.getItem();
                    key.isCheckBoxChecked = mSettings.fecc == 3;
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    break;
                // Same single-choice pattern, with mSettings.isVideoQuality() deciding which row
                // is checked. VideoQuality_720p_HighDef is in the hide list, so three rows are
                // returned.
                case VideoQuality:
                    key = VideoQuality_720p_HighDef.getItem();
                    key.isCheckBoxChecked = mSettings.isVideoQuality(key.id);
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = VideoQuality_480p_StandardDef.getItem();
                    key.isCheckBoxChecked = mSettings.isVideoQuality(key.id);
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = VideoQuality_240p_LowDef.getItem();
                    key.isCheckBoxChecked = mSettings.isVideoQuality(key.id);
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = VideoQuality_120p_LowDef.getItem();
                    key.isCheckBoxChecked = mSettings.isVideoQuality(key.id);
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    break;
                // Two headers split the rows into in-app reminders and calendar reminders; each
                // checkbox row shows its own stored flag.
                case MeetingAndCalendar: {
                    {
                        SettingItem category_tmp = MC_Insert_Events.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = MC_Only_Outgoing_Meetings.getItem();
                        category_tmp.isCheckBoxChecked = mSettings.isAddEventForOutgoing;
                        category_tmp.isCheckBoxReq = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = MC_Only_Incoming_Meetings.getItem();

                        category_tmp.isCheckBoxChecked = mSettings.isAddEventForIncoming;
                        category_tmp.isCheckBoxReq = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = MC_AppReminders.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = MC_Reminder_OnTime.getItem();
                        category_tmp.isCheckBoxChecked = mSettings.isMCOnTime;
                        category_tmp.isCheckBoxReq = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = MC_Reminder_Before_15Min.getItem();
                        category_tmp.isCheckBoxChecked = mSettings.isMCBefore15Mins;
                        category_tmp.isCheckBoxReq = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = MC_CalenderReminders.getItem();
                        category_tmp.isHeader = true;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = MC_Reminder_Before_1Hour.getItem();
                        category_tmp.isCheckBoxChecked = mSettings.isMCBefore1Hour;
                        category_tmp.isCheckBoxReq = true;
                        list.add(category_tmp);
                    }
                    break;
                }
                case Location: {
                    // Read once so the three dependent rows can share it as their enabled state.
                    boolean isEnabled = mSettings.location.isEnableServices;

                    SettingItem key1 = Location_Enable_Location_Services.getItem();
                    key1.setCheckBox(isEnabled);
                    list.add(key1);

                    key1 = Location_Broadcast_My_location.getItem();
                    key1.setCheckBox(mSettings.location.isGeoBroadcast);
                    // While location services are off, broadcast, check interval and update
                    // distance stay visible but disabled.
                    key1.isEnabled = isEnabled;
                    list.add(key1);

                    key1 = Location_Check_My_location.getItem();
                    // The English text built from the enum display plus a unit is the fallback
                    // passed with the translation key.
                    key1.subTitle = Lang.getText("V414", mSettings.location.secondsType.getDisplay() + " Seconds");
                    key1.isEnabled = isEnabled;
                    list.add(key1);

                    key1 = Location_Send_Updates_To_My_Contact.getItem();
                    key1.subTitle = Lang.getText("V415", mSettings.location.distanceType.getDisplay() + " Meters");
                    key1.isEnabled = isEnabled;
                    list.add(key1);

                    break;
                }
                // General toggles, then message and call sections. Conversation tones, per-contact
                // ringtones, message popup and message light are hidden at the end, so 9 of the 14
                // rows built here remain.
                case Notifications:
                    // Rows in this case reuse the key variable declared in the FECC case, which is
                    // in scope for the whole switch block.
                    key = Notifications_ConversationTones.getItem();
                    key.subTitle = "Play sounds for incoming and outgoing message";
                    key.setCheckBox(mSettings.notifications.conversationTone);
                    list.add(key);
                    key = Notifications_DND.getItem();
                    key.subTitle = this.mSettings.notifications.doNotDisturb.getSubTitle();
                    list.add(key);
                    key = Notifications_PushNotification.getItem();
                    key.setCheckBox(mSettings.notifications.pushNotification);
                    list.add(key);
                    key = Notifications_PlayToneWhenPlayingMedia.getItem();
                    key.setCheckBox(mSettings.notifications.playToneWhenPlayingMedia);
                    list.add(key);

                    key = Notifications_MsgNotifications.getItem();
                    key.isHeader = true;
                    list.add(key);

                    key = Notifications_MsgNotificationTone.getItem();
                    // A null notification config falls back to the default tone label and leaves
                    // the vibrate, popup and light rows with their default subtitles.
                    if (notification != null) {
                        if (!TextUtils.isEmpty(notification.getImFilePath())) {
                            key.subTitle = "Ringtone : " + notification.getImFilePath();
                            key.setCheckBox(true);
                            key.isCheckBoxReq = false;
                        } else {
                            key.subTitle = "Default ringtone(Opener)";
                        }
                    } else
                        key.subTitle = "Default ringtone(Opener)";
                    list.add(key);

                    // Per-contact ringtone rows show a fixed "no longer available" subtitle and an
                    // unchecked state; both are in the hide list.
                    key = Notifications_MsgContactRingtone.getItem();
                    key.subTitle = "No longer available. Set custom notifications by tapping the name at the top of a chat";
                    key.setCheckBox(false);
                    list.add(key);

                    key = Notifications_MsgVibrate.getItem();
                    if (notification != null)
                        key.subTitle = "" + notification.getImVibrateLevel().getDisplay();
                    list.add(key);

                    key = Notifications_MsgPopupNotification.getItem();
                    if (notification != null)
                        key.subTitle = "" + notification.getImPopup().getDisplay();
                    list.add(key);

                    key = Notifications_MsgLight.getItem();
                    if (notification != null)
                        key.subTitle = "" + notification.getImColor().getDisplay();
                    list.add(key);

                    key = Notifications_CallNotifications.getItem();
                    key.isHeader = true;
                    list.add(key);

                    // A call tone from the config shows its full path and a forced check;
                    // otherwise the device default ringtone is named when available.
                    key = Notifications_CallRingtone.getItem();
                    if (notification != null && !TextUtils.isEmpty(notification.getCallFilePath())) {
                        key.subTitle = "Ringtone : " + notification.getCallFilePath();
                        key.setCheckBox(true);
                        key.isCheckBoxReq = false;
                    } else {
                        String string = AppUtils.getActualDefaultRingtoneUri();
                        if (string != null)
                            key.subTitle = "(Default) - " + string;
                        else
                            key.subTitle = "Default ringtone(Opener)";
                    }
                    list.add(key);

                    key = Notifications_CallContactRingtone.getItem();
                    key.subTitle = "No longer available. Set cusom notifications by tapping the name at the top of a chat";
                    key.setCheckBox(false);
                    list.add(key);
                    key = Notifications_CallVibrate.getItem();
                    if (notification != null)
                        key.subTitle = "" + notification.getCallVibrateLevel().getDisplay();
                    list.add(key);
                    break;
                // Three single-choice rows checked by comparing the stored messagingAndCalls
                // ordinal with MY_CONTACTS, NOTIFY and EVERYONE. A stored value of any other type,
                // such as ONLY_SELECTED_CONTACTS, leaves all three unchecked.
                case PrivacyFilter:
                    int filterType = mSettings.privacy.messagingAndCalls;
                    key = Privacy_Filter_Only_Allow_People.getItem();
                    // Stored privacy values are enum ordinals, hence the ordinal() comparisons
                    // rather than enum equality.
                    key.isCheckBoxChecked = filterType == MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = Privacy_Filter_Notify_Me.getItem();
                    key.isCheckBoxChecked = filterType == MOCA_PRIVACY_TYPE.NOTIFY.ordinal();
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = Privacy_Filter_Allow_Anyone.getItem();
                    key.isCheckBoxChecked = filterType == MOCA_PRIVACY_TYPE.EVERYONE.ordinal();
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    break;
                // Help rows come from the getItem(boolean) overload with the feature flag off; the
                // last row also gets a subtitle.
                case Help: {
                    {
                        SettingItem category_tmp = SettingsIds.Help_About.getItem(FEATURE_NOT_ENABLED);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = SettingsIds.Help_FAQ.getItem(FEATURE_NOT_ENABLED);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = SettingsIds.Help_SystemStatus.getItem(FEATURE_NOT_ENABLED);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = SettingsIds.Help_Terms.getItem(FEATURE_NOT_ENABLED);
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = SettingsIds.Help_ContactUs.getItem(FEATURE_NOT_ENABLED);
                        list.add(category_tmp);
                    }

                    {
                        SettingItem category_tmp = SettingsIds.Help_ContactUs.getItem(FEATURE_NOT_ENABLED);
                        category_tmp.subTitle = "Questions? Need help?";
                        list.add(category_tmp);
                    }
                    break;
                }

                // Single choice among my contacts, all contacts except some, and only some, keyed
                // by the stored myStatus ordinal. The two list-based rows show the display names
                // of the contacts in their cached lists.
                case MyStatusPrivacy:
                    int value = mSettings.privacy.myStatus;
                    key = MyStatus_Privacy_MyContacts.getItem();
                    key.isCheckBoxChecked = value == MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = MyStatus_Privacy_MyContacts_Except.getItem();
                    // The cache is filled from SharedPref only while it is empty, so an empty
                    // stored value is read again on each visit and a filled cache is reused
                    // without rereading.
                    key.isCheckBoxChecked = value == MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.ordinal();
                    // Populate list for cache once
                    if (AppCommon.mExcludeContacts.size() == 0)
                        AppCommon.mExcludeContacts = getSelectedContactsList(MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name());
                    // Numbers with no matching contact are skipped, so the subtitle may list fewer
                    // names than the cache holds.
                    key.subTitle = updateSubTitle(AppCommon.mExcludeContacts);
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    key = MyStatus_Privacy_Selected_Contacts.getItem();
                    // Same pattern as the exclude row, but for the selected-contacts cache and its
                    // SharedPref key.
                    key.isCheckBoxChecked = value == MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS.ordinal();
                    // Populate list for cache once
                    if (AppCommon.mSelectedContacts.size() == 0)
                        AppCommon.mSelectedContacts = getSelectedContactsList(MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS.name());
                    key.subTitle = updateSubTitle(AppCommon.mSelectedContacts);
                    key.isCheckBoxReq = key.isCheckBoxChecked;
                    list.add(key);
                    break;
                // A single row leading to the web-access QR code.
                case WebAccess: {
                    list.add(Web_Access_QR_Code.getItem());
                    break;
                }
                // Developer rows; most are checkbox toggles from mSettings.developer. The
                // DeveloperMode_CallRouteType row is in the hide list and is removed at the end.
                case DeveloperMode: {
                    {
                        // The subtitle shows the call route type from the login info.
                        SettingItem category_tmp = DeveloperMode_CallRouteType.getItem();
                        category_tmp.subTitle = mLoginInfo.callRouteType;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = DeveloperMode_DummyGeoLocation.getItem();
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = DeveloperMode_SetPriorityUser.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.isCheckBoxChecked = mSettings.developer.priorityUserOn;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = DeveloperMode_EnableNativeAddressBook.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.isCheckBoxChecked = mSettings.developer.nativeAddressBookOn;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = DeveloperMode_RecentImQueryEveryTime.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.isCheckBoxChecked = mSettings.developer.recentImQueryEveryTime;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = DeveloperMode_RecentImTableOnOff.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.isCheckBoxChecked = mSettings.developer.recentImTableOn;
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = DeveloperMode_RecentImTableReset.getItem();
                        list.add(category_tmp);
                    }
                    {
                        SettingItem category_tmp = DeveloperMode_ProfileImageCompress.getItem();
                        list.add(category_tmp);
                    }
                    // The status-image compression toggle appears only when AppConfig enables that
                    // setting.
                    if (AppConfig.ENABLE_MYSTATUS_IMAGE_COMPRESS_SETTING) {
                        SettingItem category_tmp = DeveloperMode_MyStatusImageCompress.getItem();
                        category_tmp.isCheckBoxReq = true;
                        category_tmp.isCheckBoxChecked = mSettings.developer.myStatusImageCompress;
                        list.add(category_tmp);
                    }
                    break;
                }
                case DebugInfo: {
                    // Works on a copy, so the removes below do not drop entries from
                    // OnBriveRaListener.mSdkInfo. The copy keeps the source map's iteration order
                    // for the leftover rows.
                    Map<String, DebugInfo> map = new LinkedHashMap<String, DebugInfo>(OnBriveRaListener.mSdkInfo);
                    // An empty SDK info map yields an empty list.
                    if (map.size() == 0)
                        break;
                    // Known keys are removed in this fixed order and shown first, each with its
                    // own row id and a "hh:mm:ss" time from info.when before the title; whatever
                    // stays in the map becomes generic rows below.
                    DebugInfo info = map.remove("transport");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_Transport, -1, "Transport");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }
                    // The gateway subtitle shows the stored value as the connected IP only while
                    // the listener reports a connection; otherwise it reads "Not connected".
                    info = map.remove("gwinfo");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_Gateway, -1, "Gateway Info");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        if (OnBriveRaListener.getThis().isConnected())
                            key.subTitle = "Connected IP : " + info.value;
                        else
                            key.subTitle = "Not connected";
                        list.add(key);
                    }
                    info = map.remove("turndetails");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_TurnInfo, -1, "Turn Info");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }
                    info = map.remove("Http_LOGIN");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_TurnInfo, -1, "REST/WebServer Info");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }
                    info = map.remove("checkuser");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_CheckUser, -1, "CheckUser");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }


                    info = map.remove("callinfo");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_CallInfo, -1, "Call Info");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }
                    info = map.remove("confinfo");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_ConfInfo, -1, "Conf Info");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }
                    info = map.remove("videodropped");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_VideoDropped, -1, "Video Dropped Info");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }
                    info = map.remove("audiodropped");
                    if (info != null) {
                        key = new SettingItem(DebugInfo_AudioDropped, -1, "Audio Dropped Info");
                        key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                        key.subTitle = info.value;
                        list.add(key);
                    }
                    // Leftover entries keep the source map's order. Types containing "callinfo" or
                    // "confinfo" get those titles; any other type gets "Info" with the type on its
                    // own line before the value, for example type "t" and value "v" give the
                    // subtitle "t\nv".
                    for (String keyStr : map.keySet()) {
                        key = new SettingItem(DebugInfo_Row, -1, "Info");
                        info = map.get(keyStr);
                        if (info != null) {
                            if (info.type.contains("callinfo")) {
                                key.title = Dlog.now("hh:mm:ss", info.when) + " " + "Call Info";
                                key.subTitle = info.value;
                            } else if (info.type.contains("confinfo")) {
                                key.title = Dlog.now("hh:mm:ss", info.when) + " " + "Conf Info";
                                key.subTitle = info.value;
                            } else {
                                key.title = Dlog.now("hh:mm:ss", info.when) + " " + key.title;
                                key.subTitle = info.type + "\n" + info.value;
                            }
                            // A non-empty extra is appended directly after the subtitle text, with
                            // no separator.
                            if (!TextUtils.isEmpty(info.extra))
                                key.subTitle += info.extra;
                            list.add(key);
                        }
                    }
                    break;
                }
            }
        }
        // Same backward removal as in getAdhocList(): any row whose id is in the hide list is
        // dropped, whatever branch built it.
        for (int i = list.size() - 1; i >= 0; i--) {
            SettingItem tmpItem = list.get(i);
            if (FEATURE_NOT_ENABLED_HIDE.contains(tmpItem.id))
                list.remove(tmpItem);
        }
        return list;
    }

    /**
     * True when the row's id equals the id of the item built from any hide-list entry; a linear
     * scan over the list.
     */
    private boolean isFeatureNotEnabledItem(SettingItem category_tmp)
    {
        for (int i = 0; i < FEATURE_NOT_ENABLED_HIDE.size(); i++) {
            SettingsIds key = FEATURE_NOT_ENABLED_HIDE.get(i);
            // Compares against key.getItem().id, so a fresh item is built for each entry checked.
            if (category_tmp.id.equals(key.getItem().id))
                return true;
        }
        return false;
    }

    /**
     * Reads a comma-joined number list stored by updateMyStatusPrivacy() under a privacy type
     * name; a missing or empty value gives an empty list.
     */
    private static List<String> getSelectedContactsList(String privacyType)
    {

        List<String> selectedPhoneNoList = new ArrayList<>();
        String commaSepratedPhoneNumbers = SharedPref.read(privacyType, "");
        if (!TextUtils.isEmpty(commaSepratedPhoneNumbers)) {
            // split() drops trailing empty strings, so "111,222," gives two numbers, while an
            // empty piece in the middle is kept.
            String[] selectedPhoneNos = commaSepratedPhoneNumbers.split(",");
            if (selectedPhoneNos.length != 0)
                Collections.addAll(selectedPhoneNoList, selectedPhoneNos);
        }
        return selectedPhoneNoList;
    }

    /**
     * Resolves the stored numbers for a privacy type to MyContact objects, in stored order.
     */
    public static List<MyContact> getContactsList(String privacyType)
    {
        List<MyContact> contactList = new ArrayList<>();
        String commaSepratedPhoneNumbers = SharedPref.read(privacyType, "");
        if (!TextUtils.isEmpty(commaSepratedPhoneNumbers)) {
            String[] selectedPhoneNos = commaSepratedPhoneNumbers.split(",");
            if (selectedPhoneNos.length != 0) {
                // Loads the contact list once and matches each stored number against it by exact
                // string equality.
                List<MyContact> contacts = AppDataManager.getInstance().getContacts(false);
                // The first contact with a matching number is taken; numbers with no match are
                // skipped, so the result can be shorter than the stored list.
                for (String selectedPhoneNo : selectedPhoneNos) {
                    for (int j = 0; j < contacts.size(); j++) {
                        MyContact myContact = contacts.get(j);
                        if (selectedPhoneNo.equals(myContact.phoneNumber)) {
                            contactList.add(myContact);
                            break;
                        }
                    }
                }
            }
        }
        return contactList;
    }

    /**
     * Joins the display names of the contacts behind the given numbers with commas; null or empty
     * input gives "".
     */
    private String updateSubTitle(List<String> phoneNoList)
    {
        StringBuffer contactNoListBuffer = new StringBuffer();
        if (phoneNoList != null && phoneNoList.size() != 0) {
            for (int i = 0; i < phoneNoList.size(); i++) {
                MyContact contact = AppDataManager.getInstance().getMyContact(phoneNoList.get(i));
                if (contact != null) {
                    // A comma goes before every name except the one at index 0, and numbers with
                    // no contact add nothing.
                    if (i == 0) contactNoListBuffer.append(contact.displayName);
                    else {
                        contactNoListBuffer.append(",");
                        contactNoListBuffer.append(contact.displayName);
                    }
                }
            }
        }
        return contactNoListBuffer.toString();
    }

    /**
     * Rewrites list in place from checkbox states, where values[i] stands for
     * MediaType.values()[i]. No box checked stores the single No_Media entry, all four the single
     * All_Media entry, otherwise the checked types themselves.
     */
    public void setMediaAutoDownload(List<AppCommon.MediaType> list, boolean[] values)
    {
        int count = 0;
        for (boolean b : values) {
            if (b)
                count++;
        }
        list.clear();
        // The count of 4 means all boxes when values has four entries; {true,true,true,true}
        // stores [All_Media] instead of four types.
        if (count == 0 || count == 4) {
            if (count == 0)
                list.add(AppCommon.MediaType.No_Media);
            else
                list.add(AppCommon.MediaType.All_Media);
        } else {
            // Indexes the enum by checkbox position, so the first values.length constants must
            // match the checkbox order; {true,false,true,false} stores types[0] and types[2].
            AppCommon.MediaType[] types = AppCommon.MediaType.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i]) {
                    list.add(types[i]);
                }
            }
        }
    }

    /**
     * Tells whether a media type counts as selected, resolving the single-entry sentinels:
     * [All_Media] answers true for any type and [No_Media] false.
     */
    public static boolean isAutoDownloadSelectedItem(List<AppCommon.MediaType> list, AppCommon.MediaType selected)
    {
        // A one-entry list that is not a sentinel falls through to an ordinary contains() check,
        // as does any longer list.
        if (list.size() == 1) {
            AppCommon.MediaType type = list.get(0);
            if (type == AppCommon.MediaType.All_Media)
                return true;
            if (type == AppCommon.MediaType.No_Media)
                return false;
            return list.contains(selected);
        }
        // An empty list gives false.
        return list.contains(selected);
    }

    /**
     * Turns a stored media list into subtitle text: one entry gives its display name, several are
     * joined with ", ", and an empty list gives "".
     */
    private String getAutoDownloadSelectedItems(List<AppCommon.MediaType> list)
    {
        String selectedMedia = "";
        if (list.size() == 1) {
            selectedMedia = list.get(0).getDisplay();
        } else {
            for (AppCommon.MediaType type : list) {
                selectedMedia += type.getDisplay() + ", ";
            }
            // The loop leaves a trailing ", " after the last name; this strips those two
            // characters.
            if (selectedMedia.endsWith(", "))
                selectedMedia = selectedMedia.substring(0, selectedMedia.length() - 2);
        }
        return selectedMedia;

    }

    /**
     * Sets the chat wallpaper path and writes the whole settings object to storage immediately.
     */
    public void setWallpaper(String selectedImagePath)
    {
        mSettings.chatsAndCalls.wallpaper = selectedImagePath;
        save();
    }

    /**
     * Returns the stored wallpaper path, which is null until one is set unless Settings starts it
     * with a value.
     */
    public String getWallpaper()
    {
        return mSettings.chatsAndCalls.wallpaper;
    }

    /**
     * Called only from init(); a null result is replaced with fresh Settings there.
     */
    private void load()
    {
        // The stored object is cast to Settings, so whatever was saved under this name must be a
        // Settings.
        mSettings = (Settings) SharedPref.readObject(SAVE_SETTINGS_FILENAME);
    }

    /**
     * Writes the entire Settings object under SAVE_SETTINGS_FILENAME; in-memory changes are lost
     * on restart unless this runs.
     */
    public void save()
    {
        SharedPref.writeObject(SAVE_SETTINGS_FILENAME, mSettings);
    }

    /**
     * Only the Notifications category has a reset; other categories do nothing. It changes memory
     * only, so the reset values persist once save() runs.
     */
    public void reset(SettingItem category)
    {
        switch (category.id) {
            case Notifications: {
                mSettings.notifications.reset();
            }
            break;
        }
    }
}
