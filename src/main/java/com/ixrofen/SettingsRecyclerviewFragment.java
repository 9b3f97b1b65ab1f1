/*
 * Shows a settings screen as a RecyclerView list and applies each choice to the shared Settings
 * object, to a per-chat or global notification object, or to Moca.instance(). updateListView picks
 * the item list from the mode flags set by setInitValues or from the static mPageDepth stack, sets
 * the action bar title and restores the scroll position. Taps go to onItemClick, which opens
 * another fragment or dialog, pushes a sub-page, or passes the item to handleOnItemClick to toggle
 * a value and mark it dirty. Dirty changes are written by save() on the next redraw, back press or
 * pause. setInitValues must run before the first updateListView, and onCreateView must already
 * have created the list.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.brivera.android.MocaSettings.MOCA_NOTIFICATION_COLOR;
import com.brivera.android.MocaSettings.MOCA_NOTIFICATION_POPUP;
import com.brivera.android.MocaSettings.MOCA_PRIVACY_TYPE;
import com.brivera.android.MocaSettings.MOCA_VIBRATE_MODE;
import com.ixrofen.AppCommon.EmoticonSize;
import com.ixrofen.AppCommon.FontSize;
import com.ixrofen.AppCommon.FragmentType;
import com.ixrofen.AppCommon.LightType;
import com.ixrofen.AppCommon.MediaType;
import com.ixrofen.AppCommon.PopupNotificationType;
import com.ixrofen.AppCommon.PrivacyType;
import com.ixrofen.AppCommon.SettingItem;
import com.ixrofen.AppCommon.Settings;
import com.ixrofen.AppCommon.SettingsIds;
import com.ixrofen.AppCommon.UserInputType;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileChooser;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.LangCommon;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.crop.CropImageDialog;
import com.ixrofen.crop.CropUtil;
import com.ixrofen.dialogs.CallForwardQRDialog;
import com.ixrofen.dialogs.CustomPicturePopup;
import com.ixrofen.dialogs.DialogInfo;
import com.ixrofen.dialogs.QrScannerDialog;
import com.ixrofen.emoji.helper.EmojiconRecentsManager;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.nativeapp.NativeContact;
import com.ixrofen.theme.ColorPickerDialog;
import com.ixrofen.theme.ColorPickerSwatch;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * General settings
 */

public class SettingsRecyclerviewFragment extends SuperFragment implements
        QrScannerDialog.ReceiveDetections, CallForwardQRDialog.OnCFQRListener {

    /**
     * Shared-preference keys for the theme settings. In this class only the day-night and
     * dark-mode keys are read, in showThemeDialog.
     */
    public static final String SETTING_DEFAULT_THEME_TYPE = "setting-default-theme-type";
    public static final String SETTING_THEME_TYPE = "setting-theme-type";
    public static final String SETTING_THEME_DAY_NIGHT = "setting-theme-day-night";
    public static final String SETTING_THEME_DARK_MODE = "setting-theme-dark-mode";
    public static final String SETTING_THEME_COLOR = "setting-theme-color";
    public static final String SETTING_THEME_BEFORE_DARK_MODE = "setting-theme-before-dark-mode";

    /**
     * Ids stored in mDialogInfo so the positive-button handler in showGeneralDialog knows which
     * confirmation was accepted.
     */
    private static final int ID_DIALOG_RESET_CONFIRM        = 1001;
    private static final int ID_DIALOG_DELETE_AC_CONFIRM    = 1002;

    /**
     * Stack of the sub-pages the user has opened, with the current page on top; empty means the
     * root list. It is static, so it outlives any one fragment instance and is shared by all of
     * them. onBackPressed pops it and showLangDialog clears it.
     */
    private static final List<SettingItem> mPageDepth = new ArrayList<>();
    /**
     * Id of the page now shown. updateListView resets it to None and then sets it for the mode or
     * sub-page; isActive(SettingsIds) compares against it.
     */
    private static SettingsIds mCrntSettingId  = SettingsIds.None;
    /**
     * The most recently attached instance, set in onAttach. The static helpers isActive, update
     * and getThis use it.
     */
    private static SettingsRecyclerviewFragment mThis = null;

    /**
     * Scanner dialog opened by the Web_Access_QR_Code item; its results come back through
     * onReceiveDetections.
     */
    public QrScannerDialog mQrScannerDialog = null;
    /**
     * Call-forward dialog shown when the user picks no-answer or unconditional forwarding; it
     * reports back through onCallForward and onWebAccess.
     */
    private CallForwardQRDialog mEmailWebAccess = null;
    private AlertDialog mRegisteredDeviceDialog = null;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRvSettings;

    /**
     * mFragmentType is used as the toast channel (its ordinal) and as the key for the saved scroll
     * position.
     */
    public SettingsRecyclerviewFragment() {
        mFragmentType = FragmentType.Settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is configured later, in updateListView, when no adapter exists yet.
        View view = inflater.inflate(R.layout.settings_recyclerview_fragment, container, false);

        mRvSettings = (RecyclerView) view.findViewById(R.id.settingsrfRvContacts);
        mRvSettings.setBackgroundColor(MainActivity.getColorAppBgLite());
        // Coming back to this screen builds a new view: its list needs an adapter of its own.
        mAdapter = null;

        return view;
    }

    /**
     * Turns alternating key/value arguments into a map. For example ("type", "location") gives
     * {type=location}. The argument count must be even, because an odd count makes values[i + 1]
     * throw ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
     */
    public static HashMap<String, String> prepareInitValues(String... values) {
        HashMap<String, String> map = new HashMap<>();
        for (int i=0 ; i < values.length ; i=i + 2) {
            map.put(values[i], values[i + 1]);
        }
        return map;
    }

    /**
     * Mode flags. setInitValues sets at most one of them from a single "type" value. When any is
     * set, updateListView shows that fixed list, onItemClick skips the root navigation and
     * onBackPressed returns false so the host handles back.
     */
    private boolean mIsAdhocReq = false,
            mIsLocation = false, mIsPrivacy = false, mIsRegDevices = false,
            mIsEmoji = false;
    /**
     * Contact or group whose own notification settings are being edited. It is set only when
     * setInitValues receives a MyContact.
     */
    private AppCommon.MyContact mAdhocContact = null;
    /**
     * Notification object that the tone, vibrate, light and popup choices write into. save() sends
     * it with Moca.instance().updateNotifications. The map branch of setInitValues leaves it
     * untouched.
     */
    private MocaSettings.MOCA_NOTIFICATIONS mAdhocContactNotification;

    /**
     * Chooses the screen mode from the value passed in. A MyContact loads that group's or number's
     * notifications and enables ad hoc mode. A map selects one of the fixed lists by its "type"
     * value. Any other object, including null, loads the global notifications for the normal
     * settings tree.
     */
    public void setInitValues(Object obj) {
        if (obj instanceof AppCommon.MyContact) {
            mIsAdhocReq = true;

            mAdhocContact = (AppCommon.MyContact) obj;
            if (mAdhocContact.isGroup)
                mAdhocContactNotification = Moca.instance().getNotificationsByGroupId(mAdhocContact.gid);
            else mAdhocContactNotification = Moca.instance().getNotificationsByContactNo(mAdhocContact.phoneNumber);
        }
        else if (obj instanceof HashMap<?, ?>) {
            // Unchecked cast: the map is assumed to hold String keys and values, as
            // prepareInitValues builds it.
            HashMap<String, String> map = (HashMap<String, String>) obj;
            String value = map.get("type");
            // Each flag is compared separately, so {type=privacy} sets mIsPrivacy and clears the
            // other three. An unknown type clears all four, and a missing "type" leaves them
            // unchanged.
            if (value != null) {
                mIsLocation = value.equals("location");
                mIsPrivacy = value.equals("privacy");
                mIsRegDevices = value.equals("regdevices");
                mIsEmoji = value.equals("emoji");
            }
        }
        else mAdhocContactNotification = Moca.instance().getNotifications();
    }

    @Override
    public void onAttach(Context context) {
        // Registers this instance before the superclass attach runs, so getThis() returns it from
        // then on.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        // Rebuilds the list on every start, so values changed while another fragment was showing
        // are redrawn.
        super.onStart();
        updateListView();
    }

    private SettingsRecyclerviewAdapter mAdapter = null;
    private List<SettingItem> mSettingItems = null;

    private ColorPickerDialog mColorPickerDialog;
    private CropImageDialog mCropImageDialog;
    private FilePicker mFilePicker;

    /**
     * Position of the last tapped row, or -1 if none. onBackPressed uses it to leave an item's
     * edit mode before navigating back.
     */
    private int mSelectedPos = -1;

    /**
     * Entry point for taps from the RecyclerTouchListener set up in updateListView. The position
     * is recorded before the enabled check, so a tap on a disabled row still becomes the row that
     * onBackPressed inspects.
     */
    public void onItemClick(int pos) {
        mSelectedPos = pos;
        final SettingItem selectedItem = mSettingItems.get(pos);
        if (!selectedItem.isEnabled)
            return;

        // Navigation between pages happens only in the normal settings tree. Each fixed-mode
        // screen is a single flat page, so its taps go straight to handleOnItemClick.
        if (!mIsAdhocReq && !mIsLocation && !mIsPrivacy &&
                !mIsRegDevices && !mIsEmoji) {
            // On the root page an entry either opens another fragment or dialog, or becomes a
            // sub-page by being pushed on mPageDepth.
            if (mPageDepth.size() == 0) {
                if (selectedItem.id == SettingsIds.Profile)
                    MainActivity.getThis().switchFragment(FragmentType.Profile);
                else if (selectedItem.id == SettingsIds.MeetingAndCalendar) {
                    // The calendar page needs both calendar permissions. If either is missing,
                    // they are requested with code 2015 and nothing is pushed here;
                    // onRequestPermissionResult pushes the page when that code comes back.
                    if (!AppPermission.has(AppPermissionType.READ_CALENDAR, false) ||
                            !AppPermission.has(AppPermissionType.WRITE_CALENDAR, false)) {
                        AppPermission.requestPermission(2015, AppPermissionType.READ_CALENDAR,
                                AppPermissionType.WRITE_CALENDAR);
                    }
                    else {
                        mPageDepth.add(selectedItem);
                        updateListView();
                    }
                }
                else if (selectedItem.id == SettingsIds.Contacts)
                    MainActivity.getThis().switchFragment(FragmentType.Contacts);
                else if (selectedItem.id == SettingsIds.InviteAFriend)
                    AppUtils.inviteAFriend();
                else if (selectedItem.id == SettingsIds.Theme)
                    showThemeDialog(true);
                else if (selectedItem.id == SettingsIds.Help)
                    MainActivity.getThis().switchFragment(FragmentType.About);
                else if (selectedItem.id == SettingsIds.WebAccess) {
                    if (!AppPermission.has(AppPermissionType.CAMERA, false)) {
                        // The tapped position is stored as a string in AppPermission before
                        // requesting the camera permission with code 2014.
                        AppPermission.mAppPermissionCallInfo = String.valueOf(mSelectedPos);
                        AppPermission.requestPermission(2014, AppPermissionType.CAMERA);
                    }
                    else MainActivity.getThis().switchFragment(FragmentType.QRScanner);
                }
                else {
                    // Any other root entry is treated as a group of settings: pushing it and
                    // redrawing shows its children.
                    mPageDepth.add(selectedItem);
                    updateListView();
                }
            }
            else {
                // Inside a sub-page handleOnItemClick gets the first chance. This switch runs only
                // for ids it does not handle, which are the entries that open further sub-pages or
                // the language dialog.
                if (!handleOnItemClick(selectedItem)) {

                    switch (selectedItem.id) {
                        case Account_ActiveDevices: {
                            // With zero or one active device the tap does nothing. With more,
                            // there is no break, so control falls through to the push below; with
                            // 3 devices, for example, the devices page opens.
                            int cCnt = AppDataManager.getInstance().getActiveDevicesCount();
                            if (cCnt == 0)
                                return;

                            if (cCnt == 1)
                                return;
                        }

                        case Account_Privacy:
                        case CC_MediaAutoDownload:

                        case CC_EmojiSettings:
                            mPageDepth.add(selectedItem);
                            updateListView();
                            break;

                        case General_Language:
                            showLangDialog(MainActivity.getThis());
                            break;
                    }
                }
            }
        }
        else
            handleOnItemClick(selectedItem);
    }

    /**
     * Lists the available languages and marks the current one. Picking a different one loads it,
     * stores its code, saves the settings and returns to the landing page.
     */
    private void showLangDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert:
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        builder.setTitle(Lang.getText("D331", "Languages"));

        final List<LangCommon.Language> langs = Lang.getLangs(true);
        final List<String> list = new ArrayList<>();
        Settings settings = SettingsDataManager.getInstance().getSettings();
        int selectedPos = -1;

        for (int i=0 ; i < langs.size() ; i++) {
            LangCommon.Language language = langs.get(i);
            String display = language.displayBase64;
            // Adds the English name in brackets when it differs, ignoring case, from the
            // language's own display name. A blank English name adds nothing.
            if (!TextUtils.isEmpty(language.englishDisplay) && !display.equalsIgnoreCase(language.englishDisplay))
                display += " (" + language.englishDisplay + ")";

            // Remembers the row of the language stored in settings, so the dialog opens with it
            // checked; -1 leaves every row unchecked.
            if (language.code == settings.general.languageCode)
                selectedPos = i;

            list.add(display);
        }

        // The anonymous adapter below needs a final copy of the index.
        final int finalSelectedPos = selectedPos;
        builder.setAdapter(new ArrayAdapter<String>(MainActivity.getThis(),
                        android.R.layout.simple_list_item_single_choice, list) {
                    // Checks only the row found above and applies the app text colour, so the
                    // marker reflects the stored language and not the row last tapped.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);
                        tv.setChecked(position == finalSelectedPos);
                        tv.setTextColor(MainActivity.getColorAppDisplayText());

                        return view;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Choosing the language already loaded does nothing and keeps the dialog's
                        // normal dismissal.
                        LangCommon.Language language = langs.get(which);
                        if (language.code == Lang.getLanguage().code)
                            return;

                        // The code is stored and saved only after Lang.load succeeds. A language
                        // that cannot be loaded leaves the settings unchanged and shows a toast
                        // with its name.
                        if (Lang.load(context, language.code)) {
                            SettingsDataManager.getInstance().getSettings().general.languageCode = language.code;
                            SettingsDataManager.getInstance().save();

                            MainActivity.getThis().moveToLandingPage("showLangDialog");

                            // Clears the page stack because the screen is left for the landing
                            // page; the next visit starts at the root list.
                            if (mPageDepth.size() != 0)
                                mPageDepth.clear();
                        }
                        else ToastMgr.add("Sooner "+list.get(which) + "...", mFragmentType.ordinal());
                    }
                }
        );
        // The dialog is kept so that onPause can close it through dismissLangDialog.
        mLangDialog = builder.create();
        mLangDialog.show();
        CustomTheme.getInstance().setDialogBackground(mLangDialog.getWindow());
    }

    private Dialog mLangDialog = null;

    /**
     * Closes the language dialog if it is showing and drops the reference; safe to call when none
     * exists.
     */
    private void dismissLangDialog() {
        if (mLangDialog != null) {
            if (mLangDialog.isShowing())
                mLangDialog.dismiss();

            mLangDialog = null;
        }
    }

    /**
     * Handler bound to the looper of the thread that constructs the fragment. It posts the
     * native-contact sync and the delayed back press after a theme change.
     */
    private final Handler mHandler = new Handler();

    /**
     * Applies one item's action and returns true if the id was handled, false otherwise, so
     * onItemClick can try its own switch. Toggle cases assign settings, which makes the end of the
     * method set the dirty flag and redraw, and the redraw's save() persists the change. Cases
     * that open a dialog, picker or fragment leave settings null and do not redraw. Cases that
     * return early redraw for themselves.
     */
    private boolean handleOnItemClick(SettingItem selectedItem) {
        // save recent state first
        int selPos = mLayoutManager.findFirstVisibleItemPosition();
        // The saved first visible position is restored by the redraw at the end of updateListView,
        // so the list does not jump back to the top after a toggle.
        AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, selPos);

        // Remains null for actions that only open something; the check after the switch uses this
        // to decide whether to save and redraw.
        Settings settings = null;

        switch (selectedItem.id) {
            case General_StartWithChatView:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.general.isStartWithChatView = !settings.general.isStartWithChatView;
                MainActivity.mLoginInfo.isStartWithChatPage = settings.general.isStartWithChatView;
                break;
            case General_Secure:
                settings = SettingsDataManager.getInstance().getSettings();
                // Turning the option off is always allowed. Turning it on requires a secured
                // device; otherwise the secure-settings dialog is shown and the flag is not
                // changed.
                if (settings.general.isSecure || AppUtils.isDeviceSecure(MainActivity.getThis()))
                    settings.general.isSecure = !settings.general.isSecure;
                else AppDataManager.getInstance().showSecureSettingsDialog();
                break;
            case General_BgMode:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.general.isBgModeOn = !settings.general.isBgModeOn;
                MainActivity.getThis().setBackgroundMode(settings.general.isBgModeOn);
                break;
            case Notifications_ConversationTones:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.notifications.conversationTone = !settings.notifications.conversationTone;
                break;
            case Notifications_PlayToneWhenPlayingMedia:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.notifications.playToneWhenPlayingMedia = !settings.notifications.playToneWhenPlayingMedia;
                break;
            case Notifications_PushNotification: {
                settings = SettingsDataManager.getInstance().getSettings();
                // The new push state is stored only if MocaBridge.setDeviceToken accepts it; on
                // failure the setting keeps its old value and a toast is shown.
                boolean flag = !settings.notifications.pushNotification;
                if (MocaBridge.setDeviceToken(flag))
                    settings.notifications.pushNotification = flag;
                else ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
            }
                break;
            case Notifications_MsgNotificationTone:
            case Notifications_GroupNotificationTone:
            case Notifications_CallRingtone:
            case Custom_Notifications_CallRingtone:
            case Custom_Notifications_MsgNotificationTone: {
                // The item is kept in a shared static field because the picker result comes back
                // through the activity. onActivityResult with type 1113 passes it to
                // setNotification.
                AppCommon.mAlertToneSelectedItem = selectedItem;

                // Only the two call-ringtone items ask the picker for ringtones; the message and
                // group items ask for notification sounds.
                boolean isCall = (selectedItem.id == SettingsIds.Notifications_CallRingtone ||
                        selectedItem.id == SettingsIds.Custom_Notifications_CallRingtone);

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        isCall? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Lang.getText("", "Select tone"));
                // Preselects the current tone in the picker; getExistingToneUri falls back to the
                // system default when no path is stored.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getExistingToneUri(selectedItem.id));
                // Request code 1113 is the type that onActivityResult checks before treating the
                // returned file as a tone.
                MainActivity.getThis().startActivityForResult(intent, 1113);
            }
                break;
            case Account_Refresh:
                // When synchronisation starts, the contacts-progress marker is set and the refresh
                // indicator is shown with a 10000L argument. Any other status only shows a toast.
                MOCA_STATUS_CODE code = Moca.instance().synchronizeAll(true);
                if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    OnBriveRaListener.mContactsProgressing = 1;
                    MainActivity.getThis().showRefreshProgress(true, 10000L);
                }
                else ToastMgr.add(Lang.getText("W106", "Try again later"), mFragmentType.ordinal());
                break;
            case Account_ChangeNumber:
                // The registration fragment is flagged for a new number before it is opened with
                // the current login info.
                RegistrationFragment.setPrepareForNewNumber(true);
                MainActivity.getThis().switchFragment(FragmentType.Registration, MainActivity.mLoginInfo);
                break;
            case Account_DeleteMyAccount:
                // Only prepares the confirmation; the account is unregistered from the positive
                // button in showGeneralDialog.
                mDialogInfo = new DialogInfo(ID_DIALOG_DELETE_AC_CONFIRM, "Delete Account", "Are you sure want to delete this account?");
                mDialogInfo.setButton(Lang.getText("D19", "Yes"), Lang.getText("D18", "No"));
                showGeneralDialog();
                break;
            case Account_SwitchUser:
                MainActivity.getThis().switchFragment(FragmentType.RegisteredUsers);
                break;
            case Account_NetworkUsage:
                // Combines the network usage and the sent/received counts on two lines for a toast
                // on channel -1.
                String msg = AppUtils.getNetworkUsage(getActivity()) + "\n"
                        + AppDataManager.getInstance().getSentReceivedCount();
                ToastMgr.add(TextUtils.isEmpty(msg)? "Try again later..":msg, -1);
                break;
            // Listed so the method returns true and onItemClick does nothing further for this id.
            case Active_Devices:
                break;
            case Account_Privacy_Status:
            case Account_Privacy_ProfilePhoto:
            case Account_Privacy_LastSeen:
            case Notifications_MsgVibrate:
            case Notifications_GroupVibrate:
            case Notifications_CallVibrate:
            case Notifications_MsgPopupNotification:
            case Notifications_GroupPopupNotification:
            case Notifications_MsgLight:
            case Notifications_GroupLight:
            case Custom_Notifications_MsgVibrate:
            case Custom_Notifications_MsgPopupNotification:
            case Custom_Notifications_MsgLight:
            case Custom_Notifications_CallVibrate:
            case CC_FontSize:
            case CC_CallForward:
            case CC_ES_EmoticonsSize:
                // Each of these ids has its own option list and write-back in
                // showDialogSingleChoice.
                showDialogSingleChoice(selectedItem);
                break;
            case Account_Privacy_BlockedContact:
                // The input screen's type and title are set before switching to it.
                UserInputFragment.setInputInfo(UserInputType.BlockedContacts,
                        selectedItem.title, "", -1);
                MainActivity.getThis().switchFragment(FragmentType.Input, null);
                break;

            case CC_EnterIsSend:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.enterIsSend = !settings.chatsAndCalls.enterIsSend;
                break;

            case CC_ES_EmoticonsType:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.isLargeEmoticons = !settings.chatsAndCalls.isLargeEmoticons;
                break;
            case CC_ES_EmoticonAutoSent:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.emoticonAutoSentEnabled = !settings.chatsAndCalls.emoticonAutoSentEnabled;
                break;
            case CC_ES_ClearRecents:
                EmojiconRecentsManager.getInstance(MainActivity.getThis()).clearRecents();
                ToastMgr.add(Lang.getText("", "Cache cleared"), mFragmentType.ordinal());
                break;
            case CC_MD_WhenUsingMobileData:
            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
                showDialogMultiChoice(selectedItem);
                break;
            case CC_LowDataUsage:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.lowDataUsage = !settings.chatsAndCalls.lowDataUsage;
                break;
            case CC_PreviewOff:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.previewOff = !settings.chatsAndCalls.previewOff;
                // Unlike most toggles, this one is pushed to AppDataManager and saved at once, not
                // only on the next redraw.
                AppDataManager.getInstance().setChatPreviewPreference(settings.chatsAndCalls.previewOff);
                SettingsDataManager.getInstance().save();
                break;
            case CC_ChatRetry:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.retryMsg = !settings.chatsAndCalls.retryMsg;
                Moca.instance().setChatAndMediaRetry(settings.chatsAndCalls.retryMsg);
                break;
            case CC_ShowOnGallery:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.showOnGallery = !settings.chatsAndCalls.showOnGallery;
                SettingsDataManager.getInstance().save();
                break;
            case CC_KeepArchivedTop:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.keepArchivedTop = !settings.chatsAndCalls.keepArchivedTop;
                SettingsDataManager.getInstance().save();
                break;
            case CC_KeepChatsArchived:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.keepChatsArchived = !settings.chatsAndCalls.keepChatsArchived;
                SettingsDataManager.getInstance().save();
                break;
            case CC_EchoCancellation:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.echoCancellationOn = !settings.chatsAndCalls.echoCancellationOn;
                Moca.instance().setEchoCancelerOn(settings.chatsAndCalls.echoCancellationOn);
                break;
            case CC_SetBusyOnCallConnect:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.setBusyOnCallConnect = !settings.chatsAndCalls.setBusyOnCallConnect;
                SettingsDataManager.getInstance().save();
                break;

            case CC_Wallpaper:
                String enlargeImgPath = SettingsDataManager.getInstance().getWallpaper();
                // The second flag is true when a wallpaper path is already stored.
                CustomPicturePopup.show(MainActivity.getThis(), true,
                        !TextUtils.isEmpty(enlargeImgPath), null);
                break;

            case CC_LockFlash:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.lockFlash = !settings.chatsAndCalls.lockFlash;
                // Mirrored into shared preferences as 1 or 0 as well as into the settings object.
                SharedPref.write("KLFLASH", settings.chatsAndCalls.lockFlash? 1:0, false);
                SettingsDataManager.getInstance().save();
                break;
            case CC_LockTone:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.lockTone = !settings.chatsAndCalls.lockTone;
                SharedPref.write("KLTONE", settings.chatsAndCalls.lockTone? 1:0, false);
                SettingsDataManager.getInstance().save();
                break;

            case FECC_Allow_Zoom:
                settings = SettingsDataManager.getInstance().getSettings();
                // The three mutually exclusive items store 1, 2 and 3 in settings.fecc.
                settings.fecc = 1;
                break;
            case FECC_DoNot_Allow_Zoom:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.fecc = 2;
                break;
            case FECC_Aways_Ask:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.fecc = 3;
                break;
            case VideoQuality_720p_HighDef:
            case VideoQuality_480p_StandardDef:
            case VideoQuality_240p_LowDef:
            case VideoQuality_120p_LowDef:
                settings = SettingsDataManager.getInstance().getSettings();
                // The chosen id is passed through, and setVideoQuality decides the stored value
                // from it.
                settings.setVideoQuality(selectedItem.id);
                break;
            case MC_Only_Incoming_Meetings:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.isAddEventForIncoming = !settings.isAddEventForIncoming;
                break;
            case MC_Only_Outgoing_Meetings:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.isAddEventForOutgoing = !settings.isAddEventForOutgoing;
                break;
            case MC_Reminder_OnTime:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.isMCOnTime = !settings.isMCOnTime;
                break;
            case MC_Reminder_Before_15Min:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.isMCBefore15Mins = !settings.isMCBefore15Mins;
                break;
            case MC_Reminder_Before_1Hour:
                settings = SettingsDataManager.getInstance().getSettings();
                // Switching the reminder off is always allowed. Switching it on requires at least
                // one calendar permission; otherwise both are requested with code 2015 and the
                // flag stays as it was.
                if (settings.isMCBefore1Hour || (AppPermission.has(AppPermissionType.READ_CALENDAR, false) ||
                                AppPermission.has(AppPermissionType.WRITE_CALENDAR, false)))
                    settings.isMCBefore1Hour = !settings.isMCBefore1Hour;
                else AppPermission.requestPermission(2015, AppPermissionType.READ_CALENDAR,
                        AppPermissionType.WRITE_CALENDAR);
                break;
            case Location_Enable_Location_Services:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.location.isEnableServices = !settings.location.isEnableServices;

                // Turning the service on also asks GPSTrack to check the location permission. The
                // tracker is then reconfigured either way.
                if (settings.location.isEnableServices)
                    GPSTrack.checkLocationPermission(MainActivity.getThis());

                // The interval and distance are parsed from the display text of the stored
                // choices, with 5 and 10 as the second arguments to MyUtils.getLong.
                GPSTrack.setInfo(settings.location.isEnableServices,
                        MyUtils.getLong(settings.location.secondsType.getDisplay(), 5),
                        MyUtils.getLong(settings.location.distanceType.getDisplay(), 10));
                break;
            case Location_Broadcast_My_location:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.location.isGeoBroadcast = !settings.location.isGeoBroadcast;
                MainActivity.mLoginInfo.broadcastGeo = settings.location.isGeoBroadcast;
                break;
            case Location_Check_My_location:
            case Location_Send_Updates_To_My_Contact:
                // Setting settings here makes the method redraw and mark the settings dirty right
                // after the dialog opens, before the user has chosen anything.
                settings = SettingsDataManager.getInstance().getSettings();
                showDialogSingleChoice(selectedItem);
                break;
            case Contacts_ShowAllContacts:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.contacts_showAllContacts = !settings.contacts_showAllContacts;
                break;

            case Contacts_InviteAFriend:
                MainActivity.getThis().switchFragment(FragmentType.InviteContact);
                break;

            case Privacy_Filter_Only_Allow_People:
                settings = SettingsDataManager.getInstance().getSettings();
                // The three filter items act as one radio group: each stores its privacy enum
                // ordinal and then calls updatePrivacy(true).
                settings.privacy.messagingAndCalls = MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                SettingsDataManager.getInstance().updatePrivacy(true);
                break;
            case Privacy_Filter_Notify_Me:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.messagingAndCalls = MOCA_PRIVACY_TYPE.NOTIFY.ordinal();
                SettingsDataManager.getInstance().updatePrivacy(true);
                break;
            case Privacy_Filter_Allow_Anyone:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.messagingAndCalls = MOCA_PRIVACY_TYPE.EVERYONE.ordinal();
                SettingsDataManager.getInstance().updatePrivacy(true);
                break;
            case MyStatus_Privacy_MyContacts:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.myStatus = MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                // The contacts-only choice is applied directly. The two choices below first open
                // the contacts picker so the user can choose who is included or excluded.
                SettingsDataManager.getInstance().updateMyStatusPrivacy(MOCA_PRIVACY_TYPE.MY_CONTACTS, null);
                break;
            case MyStatus_Privacy_MyContacts_Except:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.myStatus = MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.ordinal();
                // Passes the "mystatus" type and the privacy enum's name as key/value arguments to
                // the contacts picker.
                MainActivity.getThis().switchFragment(FragmentType.ContactsPicker,
                        ChatUtils.prepareInitValues("type", "mystatus", "privacy",
                                MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name()));
                break;
            case MyStatus_Privacy_Selected_Contacts:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.myStatus = MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS.ordinal();
                MainActivity.getThis().switchFragment(FragmentType.ContactsPicker,
                        ChatUtils.prepareInitValues("type", "mystatus", "privacy",
                                MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS.name()));
                break;

            case CC_ChatBackup:
                MainActivity.getThis().switchFragment(FragmentType.ChatBackup, null);
                break;

            case Account_Privacy_ReadReceipts:
                settings = SettingsDataManager.getInstance().getSettings();
                // Mirrored into the login info and sent to Moca.instance() so the setting takes
                // effect at once.
                settings.account.privacy.isReadReceipts = !settings.account.privacy.isReadReceipts;
                MainActivity.mLoginInfo.isReadReceiptOn = settings.account.privacy.isReadReceipts;
                Moca.instance().setReadReceipts(settings.account.privacy.isReadReceipts);
                break;

            case Notifications_DND:
                MainActivity.getThis().switchFragment(FragmentType.DoNotDisturb);
                break;

            case Web_Access_Enter_Email:
                settings = SettingsDataManager.getInstance().getSettings();
                // Flips the item's edit state. onBackPressed turns it back off and hides the
                // keyboard before doing any navigation.
                selectedItem.isEdit = !selectedItem.isEdit;
                break;

            case Web_Access_QR_Code:
                // Any earlier scanner dialog is closed first so only one is open.
                dismissQRDialog();
                mQrScannerDialog = new QrScannerDialog(this);
                mQrScannerDialog.show();
                mQrScannerDialog.customizeHW();
                break;

            case Custom_Notifications: {
                // Flips per-chat customisation and redraws straight away; save() then sends the
                // notification object to Moca.instance().
                boolean flag = mAdhocContactNotification.isCustomizationOn();
                mAdhocContactNotification.setCustomizationOn(!flag);
                mIsSaveOnViewSwitch = true;
                updateListView();
            }
            return true;

            case DeveloperMode_CallRouteType: {
                // Cycles relay to norelay to any. Every value other than relay and norelay,
                // including any, moves to relay, then the new value is sent to Moca.instance().
                switch (MainActivity.mLoginInfo.callRouteType) {
                    case "relay":
                        MainActivity.mLoginInfo.callRouteType = "norelay";
                        break;
                    case "norelay":
                        MainActivity.mLoginInfo.callRouteType = "any";
                        break;
                    default:
                        MainActivity.mLoginInfo.callRouteType = "relay";
                        break;
                }
                Moca.instance().private_setCallRoute(MainActivity.mLoginInfo.callRouteType);
            }
            updateListView();
            return true;

            case DeveloperMode_DummyGeoLocation:
                // Sends a location with the arguments 3 and true, then redraws.
                MocaBridge.sendLocationToServer(3, true);
                updateListView();
                return true;

            case DeveloperMode_EnableNativeAddressBook:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.developer.nativeAddressBookOn = !settings.developer.nativeAddressBookOn;
                updateListView();
                // Removing a pending run before posting means several quick toggles cause one sync
                // or removal, which uses the flag value at run time.
                mHandler.removeCallbacks(mNativeContactRunnable);
                mHandler.post(mNativeContactRunnable);
                return true;

            case DeveloperMode_SetPriorityUser:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.developer.priorityUserOn = !settings.developer.priorityUserOn;
                updateListView();
                return true;

            case DeveloperMode_RecentImTableOnOff:  {
                settings = SettingsDataManager.getInstance().getSettings();
                settings.developer.recentImTableOn = !settings.developer.recentImTableOn;
                // The second argument is false when toggling and true in the reset case below.
                Moca.instance().private_setRecentImTable(settings.developer.recentImTableOn,
                        false);
                updateListView();
            }
            return true;

            case DeveloperMode_RecentImTableReset:  {
                settings = SettingsDataManager.getInstance().getSettings();
                Moca.instance().private_setRecentImTable(settings.developer.recentImTableOn,
                        true);
                // After the reset the chats list is told to reload its data, as the toast says.
                ChatsRecyclerviewFragment.setSDKDataReload();
                updateListView();
                ToastMgr.add("Cleared - It will reload freshly", mFragmentType.ordinal());
            }
            return true;

            case DeveloperMode_RecentImQueryEveryTime:   {
                settings = SettingsDataManager.getInstance().getSettings();
                settings.developer.recentImQueryEveryTime = !settings.developer.recentImQueryEveryTime;
                // Also copied into a static field on ChatsRecyclerviewFragment.
                ChatsRecyclerviewFragment.mSDKQueryEveryTime = settings.developer.recentImQueryEveryTime;
                updateListView();
            }
            return true;

            case DeveloperMode_ProfileImageCompress:  {
                settings = SettingsDataManager.getInstance().getSettings();
                settings.developer.profileImageCompress = !settings.developer.profileImageCompress;
                updateListView();
            }
            return true;

            case DeveloperMode_MyStatusImageCompress:   {
                settings = SettingsDataManager.getInstance().getSettings();
                settings.developer.myStatusImageCompress = !settings.developer.myStatusImageCompress;
                updateListView();
            }
            return true;

            // Unknown ids return false so onItemClick's own switch can handle them.
            default:
                return false;
        }

        // Runs only for cases that set settings; the dirty flag makes the redraw's save() write
        // the change.
        if (settings != null) {
            mIsSaveOnViewSwitch = true;
            updateListView();
        }

        return true;
    }

    /**
     * Shows an options list for another registered device. It returns at once if the dialog is
     * already open or if the title is this device's name followed by " [You]". The single "Play
     * Tone" option only shows its label as a toast, and any exception is swallowed.
     */
    private void showRegisteredDevicesOptions(final SettingItem selectedItem) {
        try {
            // Alert dialog already showing
            if (mRegisteredDeviceDialog != null && mRegisteredDeviceDialog.isShowing())
                return;

            // Skip the current device
            if (selectedItem.title.equalsIgnoreCase(MainActivity.mLoginInfo.deviceName + " [You]"))
                return;

            final String[] listItem = {Lang.getText("", "Play Tone")};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert:
                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(selectedItem.title);
            builder.setItems(listItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ToastMgr.add(listItem[which], -1);
                }
            });
            mRegisteredDeviceDialog = builder.create();
            mRegisteredDeviceDialog.show();
            CustomTheme.getInstance().setDialogBackground(mRegisteredDeviceDialog.getWindow());
        }
        catch (Exception ex) {}
    }

    private Uri getExistingToneUri(SettingsIds settingId) {
        String path = null;
        // Only the global call ringtone sets type 1. The custom call ringtone keeps 0, so with no
        // stored path it falls back to the default notification sound.
        int type = 0;   // 0 - notification, 1 - ringtone

        Settings settings;
        switch (settingId) {
            case Notifications_MsgNotificationTone:
                settings = SettingsDataManager.getInstance().getSettings();
                path = settings.notifications.msgNotificationTonePath;
                break;

            case Notifications_GroupNotificationTone:
                settings = SettingsDataManager.getInstance().getSettings();
                path = settings.notifications.groupNotificationTonePath;
                break;

            case Notifications_CallRingtone:
                settings = SettingsDataManager.getInstance().getSettings();
                path = settings.notifications.callNotificationTonePath;
                type = 1;
                break;

            case Custom_Notifications_CallRingtone:
            case Custom_Notifications_MsgNotificationTone:  {
                String gid = null, msisdn = null;
                // The custom tones use the contact or group being edited. Without one, both ids
                // stay null and no notification object is loaded.
                if (mAdhocContact != null) {
                    if (mAdhocContact.isGroup)
                        gid = mAdhocContact.gid;
                    else msisdn = mAdhocContact.phoneNumber;
                }

                MocaSettings.MOCA_NOTIFICATIONS notificationInfo = null;
                // The notification object is read again from Moca.instance() by group id, or else
                // by number, not from mAdhocContactNotification.
                if (!TextUtils.isEmpty(gid))
                    notificationInfo = Moca.instance().getNotificationsByGroupId(gid);
                else if (!TextUtils.isEmpty(msisdn))
                    notificationInfo = Moca.instance().getNotificationsByContactNo(msisdn);

                if (notificationInfo != null) {
                    if (settingId == SettingsIds.Custom_Notifications_MsgNotificationTone)
                        path = notificationInfo.getImFilePath();
                    else path = notificationInfo.getCallFilePath();
                }
            }
            break;

            default:
                break;
        }

        // Both branches set uri, so the initial null is overwritten.
        Uri uri = null;
        if (TextUtils.isEmpty(path)) {
            uri = type == 0? RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getThis(), RingtoneManager.TYPE_NOTIFICATION) :
                    RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getThis(), RingtoneManager.TYPE_RINGTONE);
        }
        else {
            File file = new File(path);
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Dirty flag for pending changes. Edits set it, save() clears it and writes; updateListView
     * calls save() on each redraw.
     */
    private boolean mIsSaveOnViewSwitch = false;
    /**
     * Records that the options menu was last prepared for the Notifications page, so it is
     * prepared once more when that page is left.
     */
    private boolean mUpdatedContextMenu = false;

    /**
     * Writes pending changes only when the dirty flag is set. The flag is cleared first, so
     * repeated calls write once. It persists the settings, refreshes the map's GPS tracker and
     * sends the notification object if one is loaded.
     */
    private void save() {
        if (mIsSaveOnViewSwitch) {
            mIsSaveOnViewSwitch = false;

            SettingsDataManager.getInstance().save();
            ContactMapFragment.setGpsTracker();

            if (mAdhocContactNotification != null)
                Moca.instance().updateNotifications(mAdhocContactNotification);
        }
    }

    /**
     * Returns true when the back press was consumed here. It first leaves an item's edit mode.
     * Otherwise it forces a save, then in a fixed-mode screen returns false so the host navigates
     * away. In the settings tree it pops one page, or returns false at the root.
     */
    public boolean onBackPressed() {
        boolean flag = false;

        // Guards the stored position against a list that has since become shorter, or against no
        // tap having happened.
        if (mSelectedPos != -1 && mSettingItems != null && mSettingItems.size() != 0 &&
                mSettingItems.size() > mSelectedPos)
            flag = true;

        if (flag) {
            SettingItem selectedItem = mSettingItems.get(mSelectedPos);
            if (selectedItem.isEdit) {
                AppUtils.hideKeyboard();
                selectedItem.isEdit = false;
                updateListView();
                return true;
            }
        }

        // Set before save() so that pending changes are always written on back, even changes from
        // paths that did not mark them dirty.
        mIsSaveOnViewSwitch = true;
        save();

        if (mIsAdhocReq || mIsLocation || mIsPrivacy || mIsRegDevices || mIsEmoji)
            return false;

        int size = mPageDepth.size();
        if (size != 0) {
            // Removes the top page, so updateListView shows its parent; one press goes up one
            // level.
            mPageDepth.remove(size - 1);
            updateListView();
            return true;
        }
        return false;
    }

    /**
     * Redraws the current page. The adapter, layout manager, divider and touch listener are
     * created once per view; onCreateView nulls the adapter so a new view gets a fresh set. Each
     * call first saves pending changes, then picks the item list and title, and restores the
     * scroll position. It needs mRvSettings from onCreateView.
     */
    public void updateListView() {

        if (mAdapter == null) {
            mAdapter = new SettingsRecyclerviewAdapter(MainActivity.getThis());
            mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvSettings.setLayoutManager(mLayoutManager);

            mRvSettings.addItemDecoration(new DividerItemDecoration(mRvSettings.getContext(), DividerItemDecoration.VERTICAL));
            mRvSettings.setAdapter(mAdapter);

            // Routes taps to onItemClick with the row position; long presses are ignored.
            mRvSettings.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvSettings,
                    new RecyclerTouchListener.OnClickListener() {
                        @Override
                        public void onClick(View view, int position) {
                            onItemClick(position);
                        }

                        @Override
                        public void onLongClick(View view, int position) {
                        }
                    }));
        }

        save();   // save on view switch

        // Cleared before the branches below, so the root page and the location and privacy modes
        // leave it at None.
        mCrntSettingId = SettingsIds.None;
        String pageTitle = null;
        if (mIsAdhocReq) {
            pageTitle = Lang.getText("V36", "Notifications");
            // The ad hoc list is built from the loaded notification object and whether the target
            // is a group.
            mSettingItems = SettingsDataManager.getInstance().getAdhocList(mAdhocContactNotification, mAdhocContact.isGroup);
        }
        else if (mIsLocation) {
            pageTitle = Lang.getText("V213", "Location Settings");
            mSettingItems = SettingsDataManager.getInstance().get(SettingsIds.Location.getItem(), null);
        }
        else if (mIsPrivacy) {
            pageTitle = Lang.getText("V213", "My status privacy");
            mSettingItems = SettingsDataManager.getInstance().get(SettingsIds.MyStatusPrivacy.getItem(), null);
        }
        else if (mIsRegDevices) {
            pageTitle = Lang.getText("", "Active registered devices");
            mCrntSettingId = SettingsIds.Account_ActiveDevices;
            mSettingItems = SettingsDataManager.getInstance().get(SettingsIds.Account_ActiveDevices.getItem(), null);
        }
        else if (mIsEmoji) {
            mCrntSettingId = SettingsIds.CC_EmojiSettings;
            pageTitle = Lang.getText("", mCrntSettingId.getTitle());
            mSettingItems = SettingsDataManager.getInstance().get(SettingsIds.CC_EmojiSettings.getItem(), null);
        }
        else {
            if (mPageDepth.size() == 0) {
                pageTitle = Lang.getText("D6", "Settings");
                mSettingItems = SettingsDataManager.getInstance().get(null, null);
            }
            else {
                // The sub-page list is built from the top of the stack, with the notification
                // object passed for the notification pages.
                mSettingItems = SettingsDataManager.getInstance().get(mPageDepth.get(mPageDepth.size() - 1), mAdhocContactNotification);
                // Set here as well as below because a sub-page title can be empty, in which case
                // the later block skips setData.
                mAdapter.setData(mSettingItems, this);
                // Non-null because this branch runs only when the stack is not empty; the page's
                // id becomes mCrntSettingId.
                SettingItem selectedItem = getCurrentItem();
                mCrntSettingId = selectedItem.id;
                pageTitle = selectedItem.title;
            }
        }

        // With an empty title the list, title and menu are left as they were, except in the
        // sub-page branch, which has already updated the adapter.
        if (!TextUtils.isEmpty(pageTitle)) {
            mAdapter.setData(mSettingItems, this);
            MainActivity.getThis().setActionBarTitle(pageTitle, null);

            // Entering the Notifications page re-prepares the options menu, which holds the reset
            // action handled in onOptionsItemSelected. The first redraw after leaving it prepares
            // the menu once more and clears the marker.
            if (mCrntSettingId == SettingsIds.Notifications) {
                mUpdatedContextMenu = true;
                MainActivity.getThis().onPrepareOptionsMenu();
            }
            else if (mUpdatedContextMenu) {
                mUpdatedContextMenu = false;
                MainActivity.getThis().onPrepareOptionsMenu();
            }
        }

        // manage recyclerview scrolling position
        int pos = AppDataManager.getInstance().getRecyclerviewState(mFragmentType);
        // -1 means no saved position, so the list stays where it is.
        if (pos != -1)
            mRvSettings.scrollToPosition(pos);
    }

    /**
     * Top of the page stack, or null on the root page.
     */
    public SettingItem getCurrentItem() {
        return (mPageDepth.size() != 0)? mPageDepth.get(mPageDepth.size() - 1) : null;
    }

    /**
     * The single reference used by the single-choice, multi-choice and confirmation dialogs;
     * opening a new one replaces it, and dismissDialog closes whichever is stored.
     */
    private Dialog mDialog = null;

    /**
     * Builds an option list and a preselected index for the item, shows them as a single-choice
     * dialog and writes the choice back. Most cases map the chosen position back with
     * Enum.values()[position], so each list must be in the enum's declaration order. For example,
     * picking "Short" in the vibrate list gives MOCA_VIBRATE_MODE.values()[2]. Ids without a case
     * return without a dialog.
     */
    private void showDialogSingleChoice(final SettingItem selectedItem) {
        String dlgTitle = null;
        List<String> list = new ArrayList<>();
        // A one-element array holding the index of the row to show as checked.
        final int[] selectedIndex = new int[1];
        Settings settings = SettingsDataManager.getInstance().getSettings();

        switch (selectedItem.id) {
            case Notifications_MsgPopupNotification:
            case Notifications_GroupPopupNotification:
            case Custom_Notifications_MsgPopupNotification: {
                dlgTitle = "Popup notification";

                for (PopupNotificationType type : PopupNotificationType.values())
                    list.add(type.getDisplay());

                // Default of 0, replaced by the ordinal stored on the notification object.
                selectedIndex[0] = 0;
                switch (selectedItem.id) {
                    case Notifications_MsgPopupNotification:
                    case Custom_Notifications_MsgPopupNotification:
                        selectedIndex[0] = mAdhocContactNotification.getImPopup().ordinal();
                        break;

                    case Notifications_GroupPopupNotification:
                        selectedIndex[0] = mAdhocContactNotification.getGroupPopup().ordinal();
                        break;
                }
            }
            break;

            case Notifications_MsgLight:
            case Notifications_GroupLight:
            case Custom_Notifications_MsgLight: {
                dlgTitle = "Light";

                for (LightType type : LightType.values())
                    list.add(type.getDisplay());

                // The light choices read and write the notification object's colour values.
                selectedIndex[0] = 0;
                switch (selectedItem.id) {
                    case Notifications_MsgLight:
                    case Custom_Notifications_MsgLight:
                        selectedIndex[0] = mAdhocContactNotification.getImColor().ordinal();
                        break;

                    case Notifications_GroupLight:
                        selectedIndex[0] = mAdhocContactNotification.getGroupColor().ordinal();
                        break;
                }
            }
            break;

            case Notifications_CallVibrate:
            case Notifications_MsgVibrate:
            case Notifications_GroupVibrate:
            case Custom_Notifications_MsgVibrate:
            case Custom_Notifications_CallVibrate: {
                dlgTitle = Lang.getText("", "Vibrate");

                list.add(Lang.getText("", "Off"));
                list.add(Lang.getText("", "Default"));
                list.add(Lang.getText("", "Short"));
                list.add(Lang.getText("", "Long"));

                // The vibrate list is Off, Default, Short, Long; 1 preselects Default, and the
                // notification object's ordinal then replaces it.
                selectedIndex[0] = 1;
                switch (selectedItem.id) {
                    case Notifications_MsgVibrate:
                    case Custom_Notifications_MsgVibrate:
                        selectedIndex[0] = mAdhocContactNotification.getImVibrateLevel().ordinal();
                        break;

                    case Notifications_GroupVibrate:
                        selectedIndex[0] = mAdhocContactNotification.getGroupVibrateLevel().ordinal();
                        break;

                    case Notifications_CallVibrate:
                    case Custom_Notifications_CallVibrate:
                        selectedIndex[0] = mAdhocContactNotification.getCallVibrateLevel().ordinal();
                        break;
                }
            }
            break;

            case CC_FontSize: {
                dlgTitle = Lang.getText("", "Font size");
                for (FontSize fontSize : FontSize.values())
                    list.add(fontSize.getDisplay());

                // The font size and emoticon size lists are built from their enums, so the ordinal
                // indexes directly into them.
                selectedIndex[0] = settings.chatsAndCalls.fontSize.ordinal();
            }
            break;

            case CC_ES_EmoticonsSize:  {
                dlgTitle = selectedItem.title;
                for (EmoticonSize emoticonSize : EmoticonSize.values())
                    list.add(emoticonSize.getDisplay());

                selectedIndex[0] = settings.chatsAndCalls.emoticonsSize.ordinal();
            }
            break;

            case Location_Check_My_location:
            case Location_Send_Updates_To_My_Contact: {
                dlgTitle = selectedItem.title;
                // The interval list is built first; for the send-updates item it is replaced by
                // the distance list below. Both lists must follow the enum order, since the
                // listener indexes values() with the position.
                list.add(AppCommon.LocationSecondsType.Second15.getDisplay());
                list.add(AppCommon.LocationSecondsType.Second30.getDisplay());
                list.add(AppCommon.LocationSecondsType.Second60.getDisplay());
                list.add(AppCommon.LocationSecondsType.Second120.getDisplay());
                list.add(AppCommon.LocationSecondsType.Second300.getDisplay());
                list.add(AppCommon.LocationSecondsType.Second900.getDisplay());
                selectedIndex[0] = settings.location.secondsType.ordinal();

                if (selectedItem.id == SettingsIds.Location_Check_My_location) {
                    selectedIndex[0] = settings.location.secondsType.ordinal();
                } else  if (selectedItem.id == SettingsIds.Location_Send_Updates_To_My_Contact) {
                    list.clear();
                    list.add(AppCommon.LocationDistanceType.Distance10.getDisplay());
                    list.add(AppCommon.LocationDistanceType.Distance50.getDisplay());
                    list.add(AppCommon.LocationDistanceType.Distance100.getDisplay());
                    list.add(AppCommon.LocationDistanceType.Distance250.getDisplay());
                    list.add(AppCommon.LocationDistanceType.Distance500.getDisplay());
                    list.add(AppCommon.LocationDistanceType.Distance750.getDisplay());
                    list.add(AppCommon.LocationDistanceType.Distance1000.getDisplay());
                    list.add(AppCommon.LocationDistanceType.Distance1500.getDisplay());

                    selectedIndex[0] = settings.location.distanceType.ordinal();
                }
            }
            break;

            case Account_Privacy_Status:
            case Account_Privacy_ProfilePhoto:
            case Account_Privacy_LastSeen: {
                dlgTitle = selectedItem.title;
                // Two choices: index 0 means MyContact, and any other stored value is shown as
                // Nobody. The listener maps back by display text with PrivacyType.get, not by
                // position.
                list.add(PrivacyType.MyContact.getDisplay());
                list.add(PrivacyType.Nobody.getDisplay());
                selectedIndex[0] = 0;

                if (selectedItem.id == SettingsIds.Account_Privacy_LastSeen)
                    selectedIndex[0] = settings.account.privacy.lastSeen == PrivacyType.MyContact? 0: 1;
                else if (selectedItem.id == SettingsIds.Account_Privacy_ProfilePhoto)
                    selectedIndex[0] = settings.account.privacy.profilePhoto == PrivacyType.MyContact? 0 : 1;
                else selectedIndex[0] = settings.account.privacy.status == PrivacyType.MyContact? 0 : 1;
            }
            break;

            case CC_CallForward: {
                dlgTitle = selectedItem.title;
                list.add(AppCommon.CallForward.CF_NoAnswer.getDisplay());
                list.add(AppCommon.CallForward.CF_Unconditionally.getDisplay());
                list.add(AppCommon.CallForward.CF_TurnOff.getDisplay());
                selectedIndex[0] = 0;

                // The id has already been matched by this case, so the check is always true here
                // and the stored ordinal preselects the row.
                if (selectedItem.id == SettingsIds.CC_CallForward)
                    selectedIndex[0] = settings.chatsAndCalls.callForward.ordinal();
            }
            break;

            default:
                return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert:
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        String[] items = list.toArray(new String[list.size()]);
        builder.setSingleChoiceItems(items, selectedIndex[0], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The dialog closes as soon as a row is tapped; the chosen row is read from
                    // the list's checked position.
                    dialog.dismiss();
                    int selectedPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                    Settings settings = SettingsDataManager.getInstance().getSettings();
                    switch (selectedItem.id) {

                        case Notifications_MsgVibrate:
                        case Custom_Notifications_MsgVibrate:
                            mAdhocContactNotification.setImVibrateLevel(MOCA_VIBRATE_MODE.values()[selectedPos]);
                            // Only notification edits set the dirty flag for the redraw's save().
                            // Settings fields changed in this handler are written later by onPause
                            // or onBackPressed, which save unconditionally.
                            mIsSaveOnViewSwitch = true;
                            break;

                        case Notifications_GroupVibrate:
                            mAdhocContactNotification.setGroupVibrateLevel(MOCA_VIBRATE_MODE.values()[selectedPos]);
                            mIsSaveOnViewSwitch = true;
                            break;

                        case Notifications_CallVibrate:
                        case Custom_Notifications_CallVibrate:
                            mAdhocContactNotification.setCallVibrateLevel(MOCA_VIBRATE_MODE.values()[selectedPos]);
                            mIsSaveOnViewSwitch = true;
                            break;

                        case Notifications_MsgPopupNotification:
                        case Custom_Notifications_MsgPopupNotification:
                            mAdhocContactNotification.setImPopup(MOCA_NOTIFICATION_POPUP.values()[selectedPos]);
                            mIsSaveOnViewSwitch = true;
                            break;

                        case Notifications_GroupPopupNotification:
                            mAdhocContactNotification.setGroupPopup(MOCA_NOTIFICATION_POPUP.values()[selectedPos]);
                            mIsSaveOnViewSwitch = true;
                            break;

                        case Notifications_MsgLight:
                        case Custom_Notifications_MsgLight:
                            mAdhocContactNotification.setImColor(MOCA_NOTIFICATION_COLOR.values()[selectedPos]) ;
                            mIsSaveOnViewSwitch = true;
                            break;

                        case Notifications_GroupLight:
                            mAdhocContactNotification.setGroupColor(MOCA_NOTIFICATION_COLOR.values()[selectedPos]);
                            mIsSaveOnViewSwitch = true;
                            break;

                        case CC_FontSize:
                            settings.chatsAndCalls.fontSize = FontSize.values()[selectedPos];
                            break;

                        case CC_ES_EmoticonsSize:
                            settings.chatsAndCalls.emoticonsSize = EmoticonSize.values()[selectedPos];
                            break;

                        case Location_Check_My_location:
                            settings.location.secondsType = AppCommon.LocationSecondsType.values()[selectedPos];
                            break;

                        case Location_Send_Updates_To_My_Contact:
                            settings.location.distanceType = AppCommon.LocationDistanceType.values()[selectedPos];
                            break;

                        case Account_Privacy_Status:
                            // Stores the account-level choice, converts it into the privacy block
                            // and sends it with updatePrivacy(true).
                            settings.account.privacy.status = PrivacyType.get(list.get(selectedPos));
                            settings.privacy.statusMessage = AppCommon.SettingPrivacy.convert(settings.account.privacy.status);
                            SettingsDataManager.getInstance().updatePrivacy(true);
                            break;

                        case Account_Privacy_LastSeen:
                            settings.account.privacy.lastSeen = PrivacyType.get(list.get(selectedPos));
                            settings.privacy.lastseen = AppCommon.SettingPrivacy.convert(settings.account.privacy.lastSeen);
                            SettingsDataManager.getInstance().updatePrivacy(true);
                            break;

                        case Account_Privacy_ProfilePhoto:
                            settings.account.privacy.profilePhoto = PrivacyType.get(list.get(selectedPos));
                            settings.privacy.profilePicture = AppCommon.SettingPrivacy.convert(settings.account.privacy.profilePhoto);
                            SettingsDataManager.getInstance().updatePrivacy(true);
                            break;

                        case CC_CallForward: {
                            // The choice is stored first. No-answer and unconditional forwarding
                            // then open the dialog with "noanswer" or "unconditionally", and
                            // onCallForward sends the number the user enters.
                            settings.chatsAndCalls.callForward = AppCommon.CallForward.values()[selectedPos];
                            switch (settings.chatsAndCalls.callForward) {
                                case CF_NoAnswer:
                                    mEmailWebAccess = new CallForwardQRDialog(getThis(),
                                            false, 0, "noanswer");
                                    mEmailWebAccess.show();
                                    break;

                                case CF_Unconditionally:
                                    mEmailWebAccess = new CallForwardQRDialog(getThis(),
                                            false, 0, "unconditionally");
                                    mEmailWebAccess.show();
                                    break;

                                case CF_TurnOff: {
                                    // Turning forwarding off sends "off" at once with the number
                                    // saved under "phone-no", which is null if none is stored.
                                    String phoneNo = SharedPref.read("phone-no", null);
                                    MOCA_STATUS_CODE code = Moca.instance().updateCallForward("off", phoneNo);
                                    if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                                }
                                break;
                            }
                        }
                        break;
                    }

                    // Redraws so the row shows the new value; any exception in this handler is
                    // swallowed.
                    updateListView();
                }
                catch (Exception ex) {}
            }
        });
        // Cancel only closes the dialog; nothing is written.
        builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setTitle(dlgTitle);
        mDialog = builder.show();

        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Shows which media types are downloaded automatically for one network state and writes the
     * checked set back on OK. All media types except the last two are listed, and checkbox i
     * matches enum index i because the skipped types are at the end. With five types, for example,
     * three checkboxes map to indices 0 to 2.
     */
    private void showDialogMultiChoice(final SettingItem selectedItem) {

        String dlgTitle = null;
        List<String> list = new ArrayList<>();
        boolean[] selectedIndices = new boolean[0];
        Settings settings = SettingsDataManager.getInstance().getSettings();

        switch (selectedItem.id) {

            case CC_MD_WhenUsingMobileData:
            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
                final MediaType[] types = MediaType.values();
                // Sized for the offered types only, two fewer than the enum.
                selectedIndices = new boolean[types.length - 2];

                dlgTitle = selectedItem.title;
                for (int i=0 ; i < types.length ; i++) {
                    if (i == types.length -1 || i == types.length - 2)
                        continue;   // the last two media types are not offered

                    MediaType type = types[i];
                    list.add(type.getDisplay());

                    boolean isBit = false;
                    switch (selectedItem.id) {
                        case CC_MD_WhenUsingMobileData:
                            // Each checkbox starts from whether that type is set in the chosen
                            // network's auto-download value.
                            isBit = SettingsDataManager.isAutoDownloadSelectedItem(settings.chatsAndCalls.mediaAutoDownload.whenUsingMobileData,
                                    type);
                            break;
                        case CC_MD_WhenConnectedOnWifi:
                            isBit = SettingsDataManager.isAutoDownloadSelectedItem(settings.chatsAndCalls.mediaAutoDownload.whenUsingWifi,
                                    type);
                            break;
                        case CC_MD_WhenRoaming:
                            isBit = SettingsDataManager.isAutoDownloadSelectedItem(settings.chatsAndCalls.mediaAutoDownload.whenUsingRome,
                                    type);
                            break;
                    }

                    selectedIndices[i] = isBit;
                }
                break;

            default:
                return;
        }

        // The listener changes this array in place, so OK sees every toggle made in the dialog;
        // Cancel drops the changes.
        final boolean[] selectedPoss = selectedIndices;
        String[] items = list.toArray(new String[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert:
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMultiChoiceItems(items, selectedPoss, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                selectedPoss[which] = isChecked;
            }
        });
        builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                // The values for mobile data, Wi-Fi and roaming are passed together with the
                // checked array to setMediaAutoDownload.
                switch (selectedItem.id) {
                    case CC_MD_WhenUsingMobileData:
                        SettingsDataManager.getInstance().setMediaAutoDownload(
                                settings.chatsAndCalls.mediaAutoDownload.whenUsingMobileData,
                                selectedPoss);
                        break;

                    case CC_MD_WhenConnectedOnWifi:
                        SettingsDataManager.getInstance().setMediaAutoDownload(
                                settings.chatsAndCalls.mediaAutoDownload.whenUsingWifi,
                                selectedPoss);;
                        break;

                    case CC_MD_WhenRoaming:
                        SettingsDataManager.getInstance().setMediaAutoDownload(
                                settings.chatsAndCalls.mediaAutoDownload.whenUsingRome,
                                selectedPoss);;
                        break;
                }

                // The dirty flag is not set here, so the redraw only refreshes the rows.
                updateListView();
            }
        });
        builder.setTitle(dlgTitle);
        mDialog = builder.show();

        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Chooses between unregistering all devices (1) and this device only (2). It is reset to false
     * for every confirmation dialog, so without the checkbox the delete covers this device only.
     */
    private boolean mIsAllDevices = false;
    /**
     * Shows the confirmation described by mDialogInfo, which the caller must set just before.
     * Title, message and each button are added only when their text is not empty. The positive
     * button switches on mDialogInfo.id.
     */
    private void showGeneralDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert:
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        mIsAllDevices = false;

        if (!TextUtils.isEmpty(mDialogInfo.title))
            builder.setTitle(mDialogInfo.title);

        if (!TextUtils.isEmpty(mDialogInfo.message))
            builder.setMessage(mDialogInfo.message);

        // The all-devices checkbox appears only for account deletion when more than one device is
        // registered; its label follows the check state.
        if (mDialogInfo.id == ID_DIALOG_DELETE_AC_CONFIRM && MainActivity.mLoginInfo.regDeviceCount > 1) {
            View customView = MainActivity.getThis().getLayoutInflater().inflate(R.layout.checkbox_dialog, null);
            final CheckBox checkBox = (CheckBox) customView.findViewById(R.id.cdCbShowZoom);
            checkBox.setText(mIsAllDevices? "On(Include all devices)" : "Off(This device only)");
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton group, boolean checked) {
                    mIsAllDevices = checked;
                    checkBox.setText(mIsAllDevices? "On(Include all devices)" : "Off(This device only)");
                }
            });
            builder.setView(customView);
        }

        if (!TextUtils.isEmpty(mDialogInfo.btnPositive))
            builder.setPositiveButton(mDialogInfo.btnPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Closes the dialog before acting. mDialogInfo is read when the button is
                    // clicked.
                    dismissDialog();

                    switch (mDialogInfo.id) {
                        case ID_DIALOG_RESET_CONFIRM:
                            // Resets the notification object to defaults and sends it. Outside ad
                            // hoc mode it also resets the settings of the current page and saves,
                            // then redraws.
                            mAdhocContactNotification.setDefault();
                            Moca.instance().updateNotifications(mAdhocContactNotification);

                            if (!mIsAdhocReq) {
                                SettingsDataManager.getInstance().reset(getCurrentItem());
                                SettingsDataManager.getInstance().save();
                            }

                            updateListView();
                            break;

                        case ID_DIALOG_DELETE_AC_CONFIRM:
                            // On success the registration fragment is flagged for deleting the
                            // number; on failure a toast is shown.
                            MOCA_STATUS_CODE code = Moca.instance().unregister(mIsAllDevices ? 1 : 2);
                            if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                RegistrationFragment.setPrepareForDeleteNumber(true);
                            else
                                ToastMgr.add(Lang.getText("W106", "Try again later"), mFragmentType.ordinal());
                            break;
                    }
                }
            });

        if (!TextUtils.isEmpty(mDialogInfo.btnNegative))
            builder.setNegativeButton(mDialogInfo.btnNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissDialog();
                }
            });

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    private DialogInfo mDialogInfo = null;

    /**
     * Closes the shared dialog if it is showing and clears the reference; safe when none is open.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing())
                mDialog.dismiss();

            mDialog = null;
        }
    }

    /**
     * With false it only closes an open colour picker, which is how onStop uses it. With true it
     * opens a fresh picker set to the current theme's primary colour and the stored day-night and
     * dark flags. A missing day-night value counts as false.
     */
    private void showThemeDialog(boolean show) {
        if (mColorPickerDialog != null) {
            mColorPickerDialog.dismiss();
            mColorPickerDialog = null;
        }

        if (!show)
            return;

        mColorPickerDialog = new ColorPickerDialog(false);
        String strDayNight = SharedPref.read(SETTING_THEME_DAY_NIGHT, null);
        boolean isDark = SharedPref.read(SETTING_THEME_DARK_MODE, false);
        mColorPickerDialog.initialize(CustomTheme.getInstance().getType().getPrimary(), strDayNight != null && Boolean.parseBoolean(strDayNight), isDark,
                3, 2, Lang.getText("D226", "Select Theme Color"));
        mColorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean isSelected, CustomTheme.ThemeType themeName, boolean isDayNightModeOn, boolean isDarkModeOn) {
                // After a theme is applied, a back press is posted 50 ms later on mHandler.
                if (isSelected) {
                    // Color change
                    CustomTheme.getInstance().change(themeName, isDayNightModeOn, isDarkModeOn);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.getThis().onBackPressed();
                        }
                    }, 50);
                }
            }
        });
        mColorPickerDialog.show(MainActivity.getThis().getFragManager(), "colorpicker");
    }

    /**
     * With false it only closes an open file picker. With true, an item whose checkbox is set is
     * unchecked and its tone cleared by passing a null path. Otherwise an audio picker opens, and
     * it closes itself after its callback.
     */
    private void showRingTonePicker(boolean show, SettingItem selectedItem) {
        if (mFilePicker != null) {
            mFilePicker.dismiss();
            mFilePicker = null;
        }

        if (show) {
            if (selectedItem != null && selectedItem.isCheckBoxChecked) {
                selectedItem.isCheckBoxChecked = false;
                setNotification(selectedItem, null);
                return;
            }

            mFilePicker = new FilePicker(getActivity());
            mFilePicker.init(FilePicker.FileFilter.FtAudio, new FilePicker.OnFilePickerListener() {
                @Override
                public void onFilePickerFilePath(boolean isSuccess, String filePath, ArrayList<String> list) {
                    if (isSuccess) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            filePath = file.getAbsolutePath();
                            String mimeType = BitmapUtils.getMimeType(filePath);
                            boolean isError = true;
                            // A file is accepted only if its MIME type contains "audio" and
                            // BitmapUtils reports a duration above 100. Anything else shows the
                            // error toast and the tone is not changed.
                            if (mimeType.contains("audio") && BitmapUtils.getDuration(filePath) > 100) {
                                setNotification(selectedItem, filePath);
                                isError = false;
                            }

                            if (isError)
                                ToastMgr.add(Lang.getText("", "Unable to set tone. Try again later"), mFragmentType.ordinal());
                        }
                    }

                    // File selection 'canceled' or 'done'
                    showRingTonePicker(false, null);
                }
            });
            mFilePicker.show();
        }
    }

    /**
     * Writes a tone path, or null to clear it, into the notification field that matches the item,
     * marks the change dirty and redraws so save() sends it. A null item only marks dirty and
     * redraws.
     */
    private void setNotification(SettingItem selectedItem, String tonePath) {
        mIsSaveOnViewSwitch = true;
        if (selectedItem != null) {
            switch (selectedItem.id) {
                case Notifications_MsgNotificationTone:
                case Custom_Notifications_MsgNotificationTone:
                    mAdhocContactNotification.setImFilePath(tonePath);
                    break;

                case Notifications_GroupNotificationTone:
                    mAdhocContactNotification.setGroupFilePath(tonePath);
                    break;

                case Notifications_CallRingtone:
                case Custom_Notifications_CallRingtone:
                    mAdhocContactNotification.setCallFilePath(tonePath);
                    break;
            }
        }

        updateListView();
    }

    @Override
    public void onReceiveDetections(SparseArray<Barcode> detections) {
        // Only the first detected barcode is used; its display value is sent with updateQR, and a
        // toast reports a non-OK status.
        Barcode barcode = detections.valueAt(0);

        MOCA_STATUS_CODE code = Moca.instance().updateQR(barcode.displayValue);
        if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
    }

    /**
     * Closes the call-forward dialog if it is showing and clears the reference.
     */
    public void dismissEmailDialog() {
        if (mEmailWebAccess != null) {
            if (mEmailWebAccess.isShowing())
                mEmailWebAccess.dismiss();

            mEmailWebAccess = null;
        }
    }

    /**
     * Closes the scanner dialog if it is showing and clears the reference; the Web_Access_QR_Code
     * item calls it before opening a new one.
     */
    public void dismissQRDialog() {
        if (mQrScannerDialog != null) {
            if (mQrScannerDialog.isShowing())
                mQrScannerDialog.dismiss();

            mQrScannerDialog = null;
        }
    }

    public void dismissRegisteredDeviceDialog() {
        if (mRegisteredDeviceDialog != null) {
            if (mRegisteredDeviceDialog.isShowing())
                mRegisteredDeviceDialog.dismiss();

            mRegisteredDeviceDialog = null;
        }
    }

    @Override
    public void onPause() {
        // Saves unconditionally, so settings changes that did not set the dirty flag are also
        // written when the screen is paused.
        SettingsDataManager.getInstance().save();   // save on pause

        dismissRegisteredDeviceDialog();

        // save recent state first
        int selPos = mLayoutManager.findFirstVisibleItemPosition();
        // Records the first visible row, which updateListView scrolls back to on the next redraw.
        AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, selPos);

        super.onPause();

        AppUtils.dismissSubscribeDialog();
        dismissLangDialog();
        AppDataManager.getInstance().dismissSecureSettingsDialog();
    }

    @Override
    public void onStop() {
        // Closes every remaining dialog when the fragment stops; the theme and file pickers close
        // through the false paths of their show methods.
        dismissDialog();
        dismissEmailDialog();
        dismissQRDialog();
        showThemeDialog(false);
        showRingTonePicker(false, null);
        super.onStop();
    }

    /**
     * Reads the flag when it runs, not when it was posted, then either syncs the native contacts
     * or removes them. It does nothing if no settings object exists.
     */
    private Runnable mNativeContactRunnable = new Runnable() {
        @Override
        public void run() {
            Settings settings = SettingsDataManager.getInstance().getSettings();
            if (settings == null)
                return;

            boolean enabled = settings.developer.nativeAddressBookOn;
            if (enabled)
                NativeContact.syncNativeContact(true);
            else NativeContact.removeNativeContact();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Prepares the reset confirmation; the reset itself happens in showGeneralDialog's
            // positive button.
            case R.id.action_reset_notification_settings:
                mDialogInfo = new DialogInfo(ID_DIALOG_RESET_CONFIRM, null, Lang.getText("W255", "Reset all notification settings, including custom notification settings for your chats?"));
                mDialogInfo.setButton(Lang.getText("", "Reset"), Lang.getText("V50", "Cancel"));
                showGeneralDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCallForward(String phoneNo, String type) {
        // The forwarding request is sent only when both the type and the number are non-empty; a
        // failed status shows a toast.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(phoneNo)) {
            MOCA_STATUS_CODE code = Moca.instance().updateCallForward(type, phoneNo);
            if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }
    }

    @Override
    public void onWebAccess(String availableEmail) {
        // An empty email is ignored. Otherwise the email is saved locally before being sent, and
        // the list is redrawn even if sending fails.
        if (!TextUtils.isEmpty(availableEmail)) {
            SettingsDataManager.getInstance().getSettings().webAccessEmail = availableEmail;
            SettingsDataManager.getInstance().save();

            MOCA_STATUS_CODE code = Moca.instance().updateWebAccess(availableEmail);
            if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());

            updateListView();
        }
    }

    /* =========================================================================
                                    Extra functionality
     ========================================================================= */

    public static boolean isActive(SettingsIds selectedId) {
        // True only while the registered instance is the active view and showing the given page.
        // In registered-devices mode, for example, isActive(SettingsIds.Account_ActiveDevices) is
        // true.
        return mThis != null && mThis.isActiveView() &&
                SettingsRecyclerviewFragment.mCrntSettingId == selectedId;
    }

    public static boolean isActive() {
        // False when no instance has attached yet.
        return mThis == null? false : mThis.isActiveView();
    }

    /**
     * Redraws only while the privacy or blocked-contacts page is on top of the stack; on any other
     * page it does nothing.
     */
    public static void update() {
        if (mThis != null && mThis.isActiveView()) {
            SettingItem item = mThis.getCurrentItem();
            if (item != null && (item.id == SettingsIds.Account_Privacy || item.id == SettingsIds.Account_Privacy_BlockedContact))
                mThis.updateListView();
        }
    }

    /**
     * Closes any open crop dialog. With isshow true it opens a new one on the two URIs. A valid
     * cropped file becomes the wallpaper; otherwise the wallpaper is removed.
     */
    private void showCropDialog(boolean isshow, Uri srcUri, Uri destUri) {

        if (mCropImageDialog != null) {
            if (mCropImageDialog.isShowing())
                mCropImageDialog.dismiss();

            mCropImageDialog = null;
        }

        if (!isshow)
            return;

        mCropImageDialog = new CropImageDialog(getActivity(), new CropImageDialog.OnCropListener() {
            @Override
            public void onCrop(Uri resultUri) {
                File file = new File(CropUtil.getRealPathFromURI(resultUri, MainActivity.getThis().getContentResolver()));

                if (FileUtils.isValidFile(file.getAbsolutePath()))
                    AppUtils.setWallpaper(file.getAbsolutePath());
                else AppUtils.removeWallpaper();
            }
        });

        mCropImageDialog.init(srcUri, destUri);
        mCropImageDialog.show();
    }

    /**
     * With a valid path and request code 1108, a supported image is first sent to
     * BitmapUtils.performCrop with code 1112 and a temp file named crop_wallpaper.png. Other
     * files, or other codes, are set as the wallpaper directly, and an invalid path removes it.
     */
    public void onActivityResults(int requestCode, String filePath) {

        if (FileUtils.isValidFile(filePath)) {
            if (requestCode == 1108) {
                Uri srcUri = Uri.fromFile(new File(filePath));
                if (CropUtil.isImageSupport(srcUri, null)) {

                    File outFile = new File(FileUtils.getTempDir(), "crop_wallpaper.png");
                    Uri destUri = Uri.fromFile(outFile);

                    // first perform crop
                    BitmapUtils.performCrop(MainActivity.getThis(), 1112, "-1",
                            filePath, destUri);
                }
                else AppUtils.setWallpaper(filePath);
            }
            else AppUtils.setWallpaper(filePath);
        }
        else AppUtils.removeWallpaper();
    }

    /* =========================================================================
                            This & ‘onActivityResult’ method getter & setter
     ========================================================================= */

    private static void setThis(SettingsRecyclerviewFragment fragment) {
        // Called from onAttach before the superclass attach.
        mThis = fragment;
    }

    public static SettingsRecyclerviewFragment getThis() {
        return mThis;
    }

    /**
     * Handles a picked file: only the first URI is used, and an empty or null list does nothing.
     * For type 1113, a file with a reported duration above 100 becomes the tone of the item saved
     * in AppCommon.mAlertToneSelectedItem. For any other type, a duration below 16000 only shows
     * the file name.
     */
    public void onActivityResult(List<Uri> uriList, int type) {

        if (uriList == null || uriList.size() == 0)
            return;

        Uri uri = uriList.get(0);
        String filePath = null;
        if (uri.toString().startsWith("file://"))
            filePath = FileChooser.getPath(MainActivity.getThis(), uri);
        else if (uri.toString().startsWith("content://"))
            filePath = FileChooser.getPath(MainActivity.getThis(), uri);
        else filePath = FileChooser.googlePhotosUriRW(MainActivity.getThis(), uri, null);

        // file validation
        if (!FileUtils.isValidFile(filePath))
            return;

        // file exist or not
        File file = new File(filePath);
        if (!file.exists())
            return;

        // Uses the absolute form of the path from here on, so the tone is stored with its full
        // path.
        filePath = file.getAbsolutePath();

        // Get mime type
        BitmapUtils.getMimeType(filePath);

        boolean isError = true;
        if (type == 1113) {
            long duration = BitmapUtils.getDuration(filePath);
            if (duration > 100) {
                setNotification(AppCommon.mAlertToneSelectedItem, filePath);
                isError = false;
            }

            if (isError)
                ToastMgr.add(Lang.getText("", "Unable to set tone. Try again later"), mFragmentType.ordinal());
        }
        else {
            if (BitmapUtils.getDuration(filePath) < 16000) {
                ToastMgr.add("Name:"+file.getName(), mFragmentType.ordinal());
                isError = false;
            }

            if (isError)
                ToastMgr.add(Lang.getText("", "Unable to customize greeting. Try again later"), mFragmentType.ordinal());
        }
    }

    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {

        // For code 2015 the calendar page is pushed and shown; grantResults is not read.
        if (requestCode == 2015) {
            mPageDepth.add(SettingsIds.MeetingAndCalendar.getItem());
            updateListView();
        }
    }
}
