/*
 * Drives a layered settings screen in a ListView. Tapping a row does one of four things: it flips
 * a value in the shared settings object, opens a picker or dialog, switches to another fragment,
 * or pushes a sub-page onto a static page stack that back presses pop. Every refresh goes through
 * updateListView. It first flushes pending edits through save() when mIsSaveOnViewSwitch is set,
 * then rebuilds the rows from SettingsDataManager for the current page or mode, updates the action
 * bar and restores the scroll position. setInitValues chooses that mode before the first build.
 * Results from dialogs, pickers, file choosers, QR scans and permission requests come back through
 * callbacks that edit the same objects and refresh.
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
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gms.vision.barcode.Barcode;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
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
 * Besides row clicks from its own ListView, it receives QR detections from QrScannerDialog and
 * call-forward or web-access results from CallForwardQRDialog.
 */
public class SettingsFragment extends SuperFragment implements AdapterView.OnItemClickListener
        , QrScannerDialog.ReceiveDetections
        , CallForwardQRDialog.OnCFQRListener
{
    private static final String TAG = "SettingsFragment";

    /**
     * SharedPref keys for theme state. Only SETTING_THEME_DAY_NIGHT, which is stored as a string,
     * and SETTING_THEME_DARK_MODE are read in this class.
     */
    public static final String SETTING_DEFAULT_THEME_TYPE = "setting-default-theme-type";
    public static final String SETTING_THEME_BEFORE_DARK_MODE = "setting-theme-before-dark-mode";
    public static final String SETTING_THEME_COLOR = "setting-theme-color";
    public static final String SETTING_THEME_DARK_MODE = "setting-theme-dark-mode";
    public static final String SETTING_THEME_DAY_NIGHT = "setting-theme-day-night";
    public static final String SETTING_THEME_TYPE = "setting-theme-type";

    /**
     * Stack of sub-page items the user has drilled into. The last entry is the page on screen, and
     * an empty stack means the root list. Because it is static, it outlives one fragment instance,
     * so a new instance starts at the depth left behind.
     */
    private static final List<AppCommon.SettingItem> mPageDepth = new ArrayList<>();
    /**
     * Id of the page last built. It is reset to None on every refresh and set only for the
     * registered-devices page, the emoji page and stacked sub-pages. isActive(id) compares against
     * it.
     */
    private static AppCommon.SettingsIds mCrntSettingId = AppCommon.SettingsIds.None;
    /**
     * Latest attached instance, set in onAttach and read by the static isActive, update and
     * getThis helpers.
     */
    private static SettingsFragment mThis = null;

    /**
     * Ids kept in mDialogInfo so the shared confirmation dialog's positive button knows whether to
     * reset notification settings or unregister the account.
     */
    private static final int ID_DIALOG_RESET_CONFIRM = 1001;
    private static final int ID_DIALOG_DELETE_AC_CONFIRM = 1002;

    private ListView mLvSettings;
    public QrScannerDialog mQrScannerDialog = null;
    private CallForwardQRDialog mEmailWebAccess = null;
    private AlertDialog mRegisteredDeviceDialog = null;
    /**
     * Notification settings edited by the tone, vibrate, light and popup options. In ad hoc mode
     * it holds a group's or contact's settings; otherwise setInitValues loads the global ones.
     * save() pushes it to Moca.
     */
    private MocaSettings.MOCA_NOTIFICATIONS mAdhocContactNotification;
    /**
     * Mode flags set by setInitValues. When any of them is true, the fragment shows one fixed
     * list, bypasses the page stack on clicks and lets back presses leave the fragment.
     */
    private boolean mIsAdhocReq = false;
    private boolean mIsLocation = false;
    private boolean mIsPrivacy = false;
    private boolean mIsRegDevices = false;
    private boolean mIsEmoji = false;
    private AppCommon.MyContact mAdhocContact = null;
    private ColorPickerDialog mColorPickerDialog;
    /**
     * Position of the last tapped row, or -1 before any tap. onBackPressed uses it to find a row
     * that is in edit mode.
     */
    private int mSelectedPos = -1;
    /**
     * Handler on the thread that creates the fragment. It defers the post-theme back press and the
     * native contact sync.
     */
    private final Handler mHandler = new Handler();
    private Dialog mLangDialog = null;

    public SettingsFragment()
    {
        // Tells the base class which fragment this is. The same value keys the saved scroll state
        // and tags this fragment's toasts.
        mFragmentType = AppCommon.FragmentType.Settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.settings_fragment, container, false);

        mLvSettings = (ListView) root.findViewById(R.id.settingsfLvContacts);
        mLvSettings.setBackgroundColor(MainActivity.getColorAppBgLite());

        return root;
    }

    /**
     * Syncs or removes native address book contacts according to developer.nativeAddressBookOn as
     * it stands when the runnable runs, not when it was posted. After several quick toggles, only
     * the final state matters. Returns quietly when settings are not loaded.
     */
    private Runnable mNativeContactRunnable = new Runnable() {
        @Override
        public void run() {
            final AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
            if (settings == null){
                return;
            }

            if (settings.developer.nativeAddressBookOn){
                NativeContact.syncNativeContact(true);
            }else {
                NativeContact.removeNativeContact();
            }
        }
    };

    /**
     * Builds a map from alternating key and value arguments: prepareInitValues("type", "location")
     * gives {type=location}. The index advances twice per pass, so arguments must come in pairs.
     * An odd count throws ArrayIndexOutOfBoundsException when the missing last value is read. A
     * repeated key keeps its last value.
     */
    public static HashMap<String, String> prepareInitValues(String... keyVals)
    {
        HashMap<String, String> map = new HashMap<>();
        for (int idx = 0; idx < keyVals.length; ++idx) {
            map.put(keyVals[idx], keyVals[++idx]);
        }
        return map;
    }

    public void setInitValues(Object obj)
    {
        // A MyContact switches to ad hoc mode with per-contact notifications, looked up by group
        // id for groups and by phone number otherwise.
        if (obj instanceof AppCommon.MyContact){
            mIsAdhocReq = true;
            mAdhocContact = (AppCommon.MyContact)obj;
            if (mAdhocContact.isGroup)
                mAdhocContactNotification = Moca.instance().getNotificationsByGroupId(mAdhocContact.gid);
            else
                mAdhocContactNotification = Moca.instance().getNotificationsByContactNo(mAdhocContact.phoneNumber);
        }else
        if (obj instanceof HashMap){
            // A HashMap turns on at most one topic flag from its "type" entry: "location",
            // "privacy", "regdevices" or "emoji". A missing or different entry leaves every flag
            // false. Any other object, null included, falls to the else branch and loads the
            // global notifications.
            final String type = (String)((HashMap)obj).get("type");
            if (type != null){
                mIsLocation = type.equals("location");
                mIsPrivacy = type.equals("privacy");
                mIsRegDevices = type.equals("regdevices");
                mIsEmoji = type.equals("emoji");
            }
        }else{
            mAdhocContactNotification = Moca.instance().getNotifications();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // Registers this instance for the static helpers before the superclass attach runs.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Rebuilds the list each time the fragment becomes visible, which also restores the saved
        // scroll position.
        updateListView();
    }

    /**
     * List item click listener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // Stored even for disabled rows, so onBackPressed always sees the row tapped last.
        mSelectedPos = position;
        final AppCommon.SettingItem item = mSettingItems.get(position);
        if (!item.isEnabled) {
            return;
        }

        // In a single-list mode every click goes straight to handleOnItemClick, and the page stack
        // is never touched, whatever that call returns.
        if (mIsAdhocReq || mIsLocation || mIsPrivacy || mIsRegDevices || mIsEmoji){
            handleOnItemClick(item);
            return;
        }

        // On the root page a few ids open other fragments, the theme picker or the invite flow.
        // Every other root item becomes a sub-page by being pushed on the stack.
        if (mPageDepth.size() == 0){
            if (item.id == AppCommon.SettingsIds.Profile){
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Profile);
            }else if (item.id == AppCommon.SettingsIds.MeetingAndCalendar){
                // The calendar page opens only when both read and write calendar permissions are
                // held. Otherwise both are requested with code 2015, and onRequestPermissionResult
                // pushes the page when that result arrives.
                if (AppPermission.has(AppPermissionType.READ_CALENDAR, false)) {
                    if (AppPermission.has(AppPermissionType.WRITE_CALENDAR, false)) {
                        mPageDepth.add(item);
                        updateListView();
                    }else{
                        //Ask for write if needed.
                        AppPermission.requestPermission(2015
                                , AppPermissionType.READ_CALENDAR, AppPermissionType.WRITE_CALENDAR);
                    }
                }else{
                    AppPermission.requestPermission(2015
                            , AppPermissionType.READ_CALENDAR, AppPermissionType.WRITE_CALENDAR);
                }
            }else if (item.id == AppCommon.SettingsIds.Contacts){
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Contacts);
            }else if (item.id == AppCommon.SettingsIds.InviteAFriend){
                AppUtils.inviteAFriend();
            }else if (item.id == AppCommon.SettingsIds.Theme){
                showThemeDialog(true);
            }else if (item.id == AppCommon.SettingsIds.Help){
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.About);
            }else if (item.id == AppCommon.SettingsIds.WebAccess){
                // Without camera permission, the tapped position is kept as a string in
                // AppPermission.mAppPermissionCallInfo before the request with code 2014 is made.
                if (AppPermission.has(AppPermissionType.CAMERA , false)) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.QRScanner);
                }else{
                    AppPermission.mAppPermissionCallInfo = String.valueOf(mSelectedPos);
                    AppPermission.requestPermission(2014, AppPermissionType.CAMERA);
                }
            }else{
                mPageDepth.add(item);
                updateListView();
            }
        }else{
            // On a sub-page, handleOnItemClick acts on most ids. Only ids it returns false for
            // reach the switch below, which pushes deeper pages or opens the language dialog.
            if (handleOnItemClick(item)){
                return;
            }

            switch (item.id){
                case Account_Privacy:
                case CC_MediaAutoDownload:
                case CC_EmojiSettings:
                    mPageDepth.add(item);
                    updateListView();
                    break;
                case General_Language:
                    showLangDialog(MainActivity.getThis());
                    break;
                case Account_ActiveDevices:
                    // The active devices page opens only with two or more devices. With zero or
                    // one device, the tap does nothing.
                    final int deviceCount = AppDataManager.getInstance().getActiveDevicesCount();
                    if (deviceCount == 0){
                        return;
                    }

                    if (deviceCount == 1){
                        return;
                    }

                    mPageDepth.add(item);
                    updateListView();
                    break;
            }
        }
    }

    /**
     * Always closes an open theme picker first, so showThemeDialog(false) serves as the dismiss
     * call in onStop. With true it opens a fresh picker seeded with the current primary color and
     * the stored day/night and dark-mode flags.
     */
    private void showThemeDialog(boolean isShow)
    {
        if (mColorPickerDialog != null) {
            mColorPickerDialog.dismiss();
            mColorPickerDialog = null;
        }

        if (!isShow){
            return;
        }

        mColorPickerDialog = new ColorPickerDialog(false);
        final String themeDayNight = SharedPref.read(SETTING_THEME_DAY_NIGHT, null);
        final boolean isDarkMode = SharedPref.read(SETTING_THEME_DARK_MODE, false);

        // The day/night flag is stored as text. A missing key, or any text other than "true"
        // (ignoring case), counts as unchecked.
        boolean isChecked = themeDayNight != null && Boolean.parseBoolean(themeDayNight);
        mColorPickerDialog.initialize(CustomTheme.getInstance().getType().getPrimary(), isChecked, isDarkMode, 3, 2, Lang.getText("D226", "Select Theme Color"));
        mColorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean success, CustomTheme.ThemeType themeType, boolean isDayNightChecked, boolean isBlackThemeChecked)
            {
                // Only a successful pick changes the theme. The back press is posted 50 ms later,
                // so it runs after this listener has returned rather than inside it.
                if (success) {
                    CustomTheme.getInstance().change(themeType, isDayNightChecked, isBlackThemeChecked);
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
     * Shows a list of languages with the saved languageCode's row drawn checked. Choosing the
     * language already loaded does nothing. A language that loads is stored and saved, the app
     * moves to the landing page and the page stack is cleared. A language that fails to load only
     * shows a toast.
     */
    private void showLangDialog(final Context context)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context
                , (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        builder.setTitle(Lang.getText("D331", "Languages"));

        final List<LangCommon.Language> langs = Lang.getLangs(true);
        int preSelectedPos = -1;
        final ArrayList<String> items = new ArrayList<>();
        final AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        for (int idx = 0; idx < langs.size(); ++idx){
            final LangCommon.Language language = langs.get(idx);
            String displayName = language.displayBase64;

            // Appends the English name in parentheses when it exists and differs from the shown
            // name, ignoring case. For example, "Deutsch" with englishDisplay "German" becomes
            // "Deutsch (German)", while "English" with "english" stays as it is.
            if (!TextUtils.isEmpty(language.englishDisplay)
                    && !displayName.equalsIgnoreCase(language.englishDisplay)) {
                displayName += (" (" + language.englishDisplay + ")");
            }

            if (language.code == settings.general.languageCode) {
                preSelectedPos = idx;
            }

            items.add(displayName);
        }

        // Copied to a final local so the adapter subclass can read it. It stays -1, checking no
        // row, when no language matches the saved code.
        final int finalSelectedPos = preSelectedPos;
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getThis(), android.R.layout.simple_list_item_single_choice, items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                final View view = super.getView(position, convertView, parent);
                final CheckedTextView tv = (CheckedTextView)view.findViewById(android.R.id.text1);
                // Each row is checked only at the saved language's position, and its text takes
                // the app's display color.
                tv.setChecked(position == finalSelectedPos);
                tv.setTextColor(MainActivity.getColorAppDisplayText());
                return view;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                final LangCommon.Language language = langs.get(position);
                if (language.code == Lang.getLanguage().code){
                    return;
                }

                final boolean isOk = Lang.load(context, language.code);
                if (isOk) {
                    SettingsDataManager.getInstance().getSettings().general.languageCode = language.code;
                    SettingsDataManager.getInstance().save();

                    MainActivity.getThis().moveToLandingPage("showLangDialog");

                    // Cleared because the app has left this screen, so the next visit starts at
                    // the root list.
                    if (mPageDepth.size() != 0) {
                        mPageDepth.clear();
                    }
                }else{
                    ToastMgr.add("Sooner " + items.get(position) + "...", mFragmentType.ordinal());
                }
            }
        });

        mLangDialog = builder.create();
        mLangDialog.show();
        CustomTheme.getInstance().setDialogBackground(mLangDialog.getWindow());
    }

    /**
     * Does nothing when no language dialog exists; otherwise it closes the dialog if showing and
     * drops the reference.
     */
    private void dismissLangDialog()
    {
        if (mLangDialog != null){
            if (mLangDialog.isShowing()){
                mLangDialog.dismiss();
            }

            mLangDialog = null;
        }
    }

    /**
     * Setting updater
     * @param settingItem the clicked item
     * @return true if handled
     */
    private boolean handleOnItemClick(final AppCommon.SettingItem settingItem)
    {
        //save the current state for future reference.
        AppDataManager.getInstance().saveListViewState(mFragmentType, mLvSettings.onSaveInstanceState());

        // Cases that change the settings object assign it here. After the switch, a non-null value
        // marks the changes for saving and refreshes the list. Cases that leave it null only open
        // dialogs, pickers or other fragments, and return true without a refresh. The default
        // returns false so onItemClick can push a sub-page.
        AppCommon.Settings settings = null;
        switch (settingItem.id){
            case General_Secure: {
                settings = SettingsDataManager.getInstance().getSettings();
                // Turning secure mode off is always allowed. Turning it on requires
                // AppUtils.isDeviceSecure to pass; otherwise the secure settings dialog is shown
                // and the flag stays off.
                if (settings.general.isSecure || AppUtils.isDeviceSecure(MainActivity.getThis())) {
                    settings.general.isSecure = !settings.general.isSecure;
                }else{
                    AppDataManager.getInstance().showSecureSettingsDialog();
                }
            }
            break;

            case Notifications_GroupNotificationTone:
            case Notifications_MsgNotificationTone:
            case Custom_Notifications_MsgNotificationTone:
            case Notifications_CallRingtone:
            case Custom_Notifications_CallRingtone: {
                // Remembers which tone row started the system ringtone picker. The result comes
                // back with request code 1113, and onActivityResult applies the chosen file to
                // this item.
                AppCommon.mAlertToneSelectedItem = settingItem;

                // Call ringtone rows open the picker on ringtone sounds and the other rows on
                // notification sounds. Each preselects the tone currently in use.
                final boolean isCallTone = (settingItem.id == AppCommon.SettingsIds.Notifications_CallRingtone
                        || settingItem.id == AppCommon.SettingsIds.Custom_Notifications_CallRingtone);
                final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, (isCallTone) ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Lang.getText("", "Select tone"));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getExistingToneUri(settingItem.id));

                MainActivity.getThis().startActivityForResult(intent, 1113);
            }
            break;

            case Contacts_ShowAllContacts:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.contacts_showAllContacts = !settings.contacts_showAllContacts;
                break;

            case Contacts_InviteAFriend:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.InviteContact);
                break;

            case Custom_Notifications:
                // Flips per-contact customization and refreshes at once. It returns early because
                // settings stays null here, so the shared save-and-refresh step after the switch
                // would not run.
                final boolean isOn = mAdhocContactNotification.isCustomizationOn();
                mAdhocContactNotification.setCustomizationOn(!isOn);
                mIsSaveOnViewSwitch = true;
                updateListView();
                return true;

            case Account_NetworkUsage:
                final String displayText = AppUtils.getNetworkUsage(getActivity()) + "\n"
                        + AppDataManager.getInstance().getSentReceivedCount();
                ToastMgr.add(TextUtils.isEmpty(displayText) ? "Try again later.." : displayText, -1);
                break;
            case Account_Refresh:
                // The refresh indicator is shown only when Moca.synchronizeAll reports
                // MOCA_STATUS_OK, after marking contacts as in progress. Any other status shows a
                // retry toast.
                if (Moca.instance().synchronizeAll(true) == MOCA_STATUS_CODE.MOCA_STATUS_OK){
                    OnBriveRaListener.mContactsProgressing = 1;
                    MainActivity.getThis().showRefreshProgress(true, 10 * 1000L);
                }else{
                    ToastMgr.add(Lang.getText("W106", "Try again later"), mFragmentType.ordinal());
                }
                break;
            case Account_Privacy_BlockedContact:
                // Opens the input fragment in blocked-contacts mode, titled with this row's title.
                UserInputFragment.setInputInfo(AppCommon.UserInputType.BlockedContacts, settingItem.title, "", -1);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input, null);
                break;
            case Account_Privacy_ReadReceipts:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.account.privacy.isReadReceipts = !settings.account.privacy.isReadReceipts;
                MainActivity.mLoginInfo.isReadReceiptOn = true;
                Moca.instance().setReadReceipts(settings.account.privacy.isReadReceipts);
                break;
            case Account_ChangeNumber:
                // Flags the registration screen to prepare for a new number before switching to it
                // with the current login info.
                RegistrationFragment.setPrepareForNewNumber(true);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, MainActivity.mLoginInfo);
                break;
            case Account_DeleteMyAccount:
                // The confirmation goes through showGeneralDialog. The account is unregistered
                // only when its positive button is pressed.
                mDialogInfo = new DialogInfo(ID_DIALOG_DELETE_AC_CONFIRM, "Delete Account", "Are you sure want to delete this account?");
                mDialogInfo.setButton(Lang.getText("D19", "Yes"), Lang.getText("D18", "No"));
                showGeneralDialog();
                break;
            case Account_SwitchUser:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.RegisteredUsers);
                break;
            case Active_Devices:
                break;
            case General_BgMode:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.general.isBgModeOn = !settings.general.isBgModeOn;
                MainActivity.getThis().setBackgroundMode(settings.general.isBgModeOn);
                break;
            case General_StartWithChatView:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.general.isStartWithChatView = !settings.general.isStartWithChatView;
                // Mirrors the new value into the login info so both stay in step.
                MainActivity.mLoginInfo.isStartWithChatPage = settings.general.isStartWithChatView;
                break;
            case Notifications_ConversationTones:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.notifications.conversationTone = !settings.notifications.conversationTone;
                break;
            case Notifications_DND:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.DoNotDisturb);
                break;
            case Notifications_PushNotification:
                settings = SettingsDataManager.getInstance().getSettings();
                // The new value is computed first and stored only if MocaBridge.setDeviceToken
                // succeeds. A failed call leaves push notifications as they were and shows a
                // toast. settings is assigned either way, so the list still refreshes.
                boolean isPushEnabled = !settings.notifications.pushNotification;

                if (!MocaBridge.setDeviceToken(isPushEnabled)) {
                    ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
                }else {
                    settings.notifications.pushNotification = isPushEnabled;
                }
                break;
            case Notifications_PlayToneWhenPlayingMedia:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.notifications.playToneWhenPlayingMedia = !settings.notifications.playToneWhenPlayingMedia;
                break;

            case CC_ChatRetry:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.retryMsg = !settings.chatsAndCalls.retryMsg;
                Moca.instance().setChatAndMediaRetry(settings.chatsAndCalls.retryMsg);
                break;
            case CC_ChatBackup:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatBackup, null);
                break;
            case CC_EchoCancellation:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.echoCancellationOn = !settings.chatsAndCalls.echoCancellationOn;
                Moca.instance().setEchoCancelerOn(settings.chatsAndCalls.echoCancellationOn);
                break;
            case CC_LockTone:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.lockTone = !settings.chatsAndCalls.lockTone;
                // Lock tone is also written to SharedPref under "KLTONE" as 1 or 0 and saved at
                // once, rather than waiting for the deferred save.
                SharedPref.write("KLTONE", settings.chatsAndCalls.lockTone ? 1 : 0, false);
                SettingsDataManager.getInstance().save();
                break;
            case CC_LowDataUsage:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.lowDataUsage = !settings.chatsAndCalls.lowDataUsage;
                break;
            case CC_PreviewOff:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.previewOff = !settings.chatsAndCalls.previewOff;
                // The preview choice is passed to AppDataManager and saved immediately.
                AppDataManager.getInstance().setChatPreviewPreference(settings.chatsAndCalls.previewOff);
                SettingsDataManager.getInstance().save();
                break;
            case CC_SetBusyOnCallConnect:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.setBusyOnCallConnect = !settings.chatsAndCalls.setBusyOnCallConnect;
                SettingsDataManager.getInstance().save();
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
            case CC_Wallpaper: {
                // The wallpaper popup's third argument is true only when a wallpaper path is
                // already stored.
                final String wallpaper = SettingsDataManager.getInstance().getWallpaper();
                CustomPicturePopup.show(MainActivity.getThis(), true, !TextUtils.isEmpty(wallpaper), null);
            }
            break;
            case CC_LockFlash:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.lockFlash = !settings.chatsAndCalls.lockFlash;
                // Lock flash follows the same pattern as lock tone, under the "KLFLASH" key.
                SharedPref.write("KLFLASH", settings.chatsAndCalls.lockFlash ? 1 : 0, false);
                SettingsDataManager.getInstance().save();
                break;

            case CC_ES_EmoticonAutoSent:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.emoticonAutoSentEnabled = !settings.chatsAndCalls.emoticonAutoSentEnabled;
                break;
            case CC_ES_EmoticonsType:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.isLargeEmoticons = !settings.chatsAndCalls.isLargeEmoticons;
                break;
            case CC_ES_ClearRecents:
                EmojiconRecentsManager.getInstance(MainActivity.getThis()).clearRecents();
                ToastMgr.add(Lang.getText("", "Cache cleared"), mFragmentType.ordinal());
                break;

            case FECC_Allow_Zoom:
                settings = SettingsDataManager.getInstance().getSettings();
                // The three FECC rows store 1, 2 or 3 in settings.fecc, so the last one tapped
                // wins.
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

            case VideoQuality_120p_LowDef:
            case VideoQuality_240p_LowDef:
            case VideoQuality_480p_StandardDef:
            case VideoQuality_720p_HighDef:
                settings = SettingsDataManager.getInstance().getSettings();
                // All four quality rows share one handler, and setVideoQuality receives the row id
                // itself.
                settings.setVideoQuality(settingItem.id);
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
                // Turning the one-hour reminder on requests both calendar permissions only when
                // neither is held. If either permission is held, or when turning the reminder off,
                // the flag simply flips.
                if (!settings.isMCBefore1Hour && !AppPermission.has(AppPermissionType.READ_CALENDAR, false)
                        && !AppPermission.has(AppPermissionType.WRITE_CALENDAR, false)) {
                    AppPermission.requestPermission(2015
                            , AppPermissionType.READ_CALENDAR, AppPermissionType.WRITE_CALENDAR);
                }else{
                    settings.isMCBefore1Hour = !settings.isMCBefore1Hour;
                }
                break;

            case CC_EnterIsSend:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.chatsAndCalls.enterIsSend = !settings.chatsAndCalls.enterIsSend;
                break;

            case CC_CallForward:
            case Account_Privacy_LastSeen:
            case Account_Privacy_ProfilePhoto:
            case Account_Privacy_Status:
            case Notifications_CallVibrate:
            case Notifications_MsgLight:
            case Notifications_MsgPopupNotification:
            case Notifications_MsgVibrate:
            case Notifications_GroupLight:
            case Notifications_GroupPopupNotification:
            case Notifications_GroupVibrate:
            case Custom_Notifications_CallVibrate:
            case Custom_Notifications_MsgLight:
            case Custom_Notifications_MsgPopupNotification:
            case Custom_Notifications_MsgVibrate:
            case CC_FontSize:
            case CC_ES_EmoticonsSize:
                // These rows pick one of several values. The value changes in
                // showDialogSingleChoice's click handler, not here.
                showDialogSingleChoice(settingItem);
                break;

            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
            case CC_MD_WhenUsingMobileData:
                showDialogMultiChoice(settingItem);
                break;

            // settings is assigned only so the list refreshes after the dialog opens. The value
            // itself changes in the dialog's click handler.
            case Location_Check_My_location:
            case Location_Send_Updates_To_My_Contact:
                settings = SettingsDataManager.getInstance().getSettings();
                showDialogSingleChoice(settingItem);
                break;
            case Location_Enable_Location_Services:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.location.isEnableServices = !settings.location.isEnableServices;
                // Enabling services first checks location permission. GPSTrack then always
                // receives the new state plus the interval and distance parsed from their display
                // text, with 5 and 10 passed as defaults to MyUtils.getLong.
                if (settings.location.isEnableServices){
                    GPSTrack.checkLocationPermission(MainActivity.getThis());
                }

                GPSTrack.setInfo(settings.location.isEnableServices , MyUtils.getLong(settings.location.secondsType.getDisplay(), 5L)
                        , MyUtils.getLong(settings.location.distanceType.getDisplay(), 10L));
                break;
            case Location_Broadcast_My_location:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.location.isGeoBroadcast = !settings.location.isGeoBroadcast;
                MainActivity.mLoginInfo.broadcastGeo = settings.location.isGeoBroadcast;
                break;

            case Privacy_Filter_Allow_Anyone:
                settings = SettingsDataManager.getInstance().getSettings();
                // Each filter row stores its MOCA_PRIVACY_TYPE as an ordinal and pushes privacy at
                // once through updatePrivacy(true).
                settings.privacy.messagingAndCalls = MocaSettings.MOCA_PRIVACY_TYPE.EVERYONE.ordinal();
                SettingsDataManager.getInstance().updatePrivacy(true);
                break;
            case Privacy_Filter_Notify_Me:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.messagingAndCalls = MocaSettings.MOCA_PRIVACY_TYPE.NOTIFY.ordinal();
                SettingsDataManager.getInstance().updatePrivacy(true);
                break;
            case Privacy_Filter_Only_Allow_People:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.messagingAndCalls = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                SettingsDataManager.getInstance().updatePrivacy(true);
                break;

            case MyStatus_Privacy_MyContacts:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.myStatus = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                // My contacts applies immediately. The two other choices store their type and open
                // the contact picker with type=mystatus and the type's name, so the contact
                // selection happens on that screen.
                SettingsDataManager.getInstance().updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS, null);
                break;
            case MyStatus_Privacy_MyContacts_Except:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.myStatus = MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.ordinal();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, ChatUtils.prepareInitValues("type", "mystatus", "privacy", MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name()));
                break;
            case MyStatus_Privacy_Selected_Contacts:
                settings = SettingsDataManager.getInstance().getSettings();
                settings.privacy.myStatus = MocaSettings.MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS.ordinal();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, ChatUtils.prepareInitValues("type", "mystatus", "privacy", MocaSettings.MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS.name()));
                break;

            //Web access
            case Web_Access_Enter_Email:
                settings = SettingsDataManager.getInstance().getSettings();
                // Flips the row into or out of edit mode. settings is assigned only so the list
                // redraws. onBackPressed leaves edit mode when this is the last tapped row.
                settingItem.isEdit = !settingItem.isEdit;
                break;
            case Web_Access_QR_Code:
                // An earlier scanner is closed first. The new one reports scanned codes back to
                // onReceiveDetections.
                dismissQRDialog();
                mQrScannerDialog = new QrScannerDialog(this);
                mQrScannerDialog.show();
                mQrScannerDialog.customizeHW();
                break;

            case DeveloperMode_CallRouteType: {
                // Cycles the route: norelay to any, any to relay, relay to norelay. Any other
                // value becomes relay.
                switch (MainActivity.mLoginInfo.callRouteType){
                    case "norelay": MainActivity.mLoginInfo.callRouteType = "any"; break;
                    case "any": MainActivity.mLoginInfo.callRouteType = "relay"; break;
                    case "relay": MainActivity.mLoginInfo.callRouteType = "norelay"; break;
                    default: MainActivity.mLoginInfo.callRouteType = "relay"; break;
                }

                Moca.instance().private_setCallRoute(MainActivity.mLoginInfo.callRouteType);
            }
            updateListView();
            return true;
            case DeveloperMode_EnableNativeAddressBook: {
                // The developer cases refresh and return by themselves, so they skip the shared
                // save flag. Their changes to the settings object are written by the next
                // SettingsDataManager.save, such as the one in onPause.
                final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                _settings.developer.nativeAddressBookOn = !_settings.developer.nativeAddressBookOn;
            }
            updateListView();
            // Removing a pending run before posting keeps at most one sync queued, and posting
            // moves the sync out of this click handler.
            mHandler.removeCallbacks(mNativeContactRunnable);
            mHandler.post(mNativeContactRunnable);
            return true;

            case DeveloperMode_RecentImTableOnOff: {
                final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                _settings.developer.recentImTableOn = !_settings.developer.recentImTableOn;
                Moca.instance().private_setRecentImTable(_settings.developer.recentImTableOn, false);
            }
            updateListView();
            return true;
            case DeveloperMode_RecentImTableReset: {
                final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                // Reset keeps the current on/off state, passes true as the second argument, then
                // calls setSDKDataReload so the chats list reloads.
                Moca.instance().private_setRecentImTable(_settings.developer.recentImTableOn, true);

                ChatsRecyclerviewFragment.setSDKDataReload();
            }
            updateListView();
            ToastMgr.add("Cleared - It will reload freshly", mFragmentType.ordinal());
            return true;
            case DeveloperMode_RecentImQueryEveryTime: {
                final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                _settings.developer.recentImQueryEveryTime = !_settings.developer.recentImQueryEveryTime;
                // Also copied into ChatsRecyclerviewFragment's static flag so it applies without
                // rereading settings.
                ChatsRecyclerviewFragment.mSDKQueryEveryTime = _settings.developer.recentImQueryEveryTime;
            }
            updateListView();
            return true;
            case DeveloperMode_ProfileImageCompress: {
                final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                _settings.developer.profileImageCompress = !_settings.developer.profileImageCompress;
            }
            updateListView();
            return true;
            case DeveloperMode_MyStatusImageCompress: {
                final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                _settings.developer.myStatusImageCompress = !_settings.developer.myStatusImageCompress;
            }
            updateListView();
            return true;
            case DeveloperMode_SetPriorityUser: {
                final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                _settings.developer.priorityUserOn = !_settings.developer.priorityUserOn;
            }
            updateListView();
            return true;
            case DeveloperMode_DummyGeoLocation:
                MocaBridge.sendLocationToServer(3, true);
                updateListView();
                return true;

            default:
                return false;
        }

        if (settings != null) {
            // Setting the flag before updateListView makes that refresh run save(). save() writes
            // settings, refreshes the GPS tracker and pushes the notification object.
            mIsSaveOnViewSwitch = true;
            updateListView();
        }

        return true;
    }

    /**
     * Gives the system picker the tone to preselect: the stored path for global rows, or for
     * custom rows the path in the group's or contact's notification settings, with a group id
     * taking precedence over a phone number. When no path is found, including for unknown ids, it
     * falls back to the device's default notification sound, or the default ringtone for call
     * rows.
     */
    private Uri getExistingToneUri(AppCommon.SettingsIds settingsId)
    {
        String filePath = null;
        boolean isCallType = false;
        MocaSettings.MOCA_NOTIFICATIONS notification = null;
        String gid = null;
        String contact = null;

        switch (settingsId){
            case Notifications_MsgNotificationTone:
                isCallType = false;
                filePath = SettingsDataManager.getInstance().getSettings().notifications.msgNotificationTonePath;
                break;
            case Notifications_GroupNotificationTone:
                isCallType = false;
                filePath = SettingsDataManager.getInstance().getSettings().notifications.groupNotificationTonePath;
                break;
            case Notifications_CallRingtone: {
                isCallType = true;
                filePath = SettingsDataManager.getInstance().getSettings().notifications.callNotificationTonePath;
            }
            break;

            case Custom_Notifications_MsgNotificationTone:
            case Custom_Notifications_CallRingtone:
                isCallType = (settingsId == AppCommon.SettingsIds.Custom_Notifications_CallRingtone);
                if (mAdhocContact != null){
                    if (mAdhocContact.isGroup){
                        gid = mAdhocContact.gid;
                    }else{
                        contact = mAdhocContact.phoneNumber;
                    }
                }

                if (!TextUtils.isEmpty(gid)){
                    notification = Moca.instance().getNotificationsByGroupId(gid);
                }else
                if (!TextUtils.isEmpty(contact)){
                    notification = Moca.instance().getNotificationsByContactNo(contact);
                }

                if (notification != null){
                    if (settingsId == AppCommon.SettingsIds.Custom_Notifications_MsgNotificationTone) {
                        filePath = notification.getImFilePath();
                    }else{
                        filePath = notification.getCallFilePath();
                    }
                }
                break;

            default:
                break;
        }

        return (TextUtils.isEmpty(filePath)) ?
                (!isCallType) ? RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getThis(), RingtoneManager.TYPE_NOTIFICATION)
                        : RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getThis(), RingtoneManager.TYPE_RINGTONE)
                : Uri.fromFile(new File(filePath));
    }

    private void showRegisteredDevicesOptions(final AppCommon.SettingItem item)
    {
        // Returns without a new dialog when one is already showing, or when the row is this
        // device, whose title is the login device name followed by " [You]".
        if (mRegisteredDeviceDialog != null && mRegisteredDeviceDialog.isShowing()){
            return;
        }

        try{
            if (item.title.equalsIgnoreCase(MainActivity.mLoginInfo.deviceName + " [You]")){
                return;
            }

            final String[] listItem = new String[]{
                Lang.getText("", "Play Tone")
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
                    , (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                    : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(item.title);
            builder.setItems(listItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ToastMgr.add(listItem[which], -1);
                }
            });
            mRegisteredDeviceDialog = builder.create();
            mRegisteredDeviceDialog.show();
            CustomTheme.getInstance().setDialogBackground(mRegisteredDeviceDialog.getWindow());
        }catch (Exception e){
        }
    }

    /**
     * Pending-change flag. Edits set it, and save() consumes it, so one flush covers a batch of
     * edits.
     */
    private boolean mIsSaveOnViewSwitch = false;
    /**
     * Flushes only when the flag is set, clearing it first. It then saves settings, refreshes the
     * map's GPS tracker and, if a notification object is loaded, pushes it to Moca. Without the
     * flag it does nothing, which is why edits set the flag before refreshing.
     */
    private void save()
    {
        if (mIsSaveOnViewSwitch) {
            mIsSaveOnViewSwitch = false;
            SettingsDataManager.getInstance().save();
            ContactMapFragment.setGpsTracker();
            if (mAdhocContactNotification != null){
                Moca.instance().updateNotifications(mAdhocContactNotification);
            }
        }
    }

    public boolean onBackPressed()
    {
        // A row counts only when a tap was recorded and its position still falls inside the
        // current list, which may have been rebuilt shorter since the tap.
        final boolean isValidSelectedPos = (mSelectedPos != -1
                && (mSettingItems != null && mSettingItems.size() != 0 && mSettingItems.size() > mSelectedPos));

        if (isValidSelectedPos) {
            final AppCommon.SettingItem item = mSettingItems.get(mSelectedPos);
            // A back press while that row is editing only closes the editor and keyboard, and is
            // consumed.
            if (item.isEdit) {
                AppUtils.hideKeyboard();
                item.isEdit = false;

                updateListView();
                return true;
            }
        }

        // Leaving a page always flushes, even when no edit was recorded.
        mIsSaveOnViewSwitch = true;

        save();

        // Returning false tells the caller to handle the back press itself. This happens in
        // single-list modes and at the root, where there is no sub-page to pop.
        if (mIsAdhocReq || mIsLocation || mIsPrivacy || mIsRegDevices || mIsEmoji) {
            return false;
        }

        final int size = mPageDepth.size();
        if (size != 0){
            // Pops one level; for example, a stack of two items becomes one, and the refresh shows
            // the remaining item's page.
            mPageDepth.remove(size - 1);
            updateListView();
            return true;
        }else{
            return false;
        }
    }

    /**
     * The adapter is created on the first refresh and reused. Later refreshes only replace its
     * data.
     */
    private SettingsAdapter mAdapter = null;
    private List<AppCommon.SettingItem> mSettingItems = null;
    /**
     * Pending edits are saved before the rows are rebuilt, so the rows read the new values. Mode
     * flags are checked before the page stack, in a fixed order, so location mode shows the
     * location list even if pages are stacked.
     */
    public void updateListView()
    {
        if (mAdapter == null) {
            mAdapter = new SettingsAdapter(getActivity());

            mLvSettings.setAdapter(mAdapter);
            mLvSettings.setOnItemClickListener(this);
        }

        //update earlier change(s)
        save();

        mCrntSettingId = AppCommon.SettingsIds.None;
        String settingTitle = "";
        if (mIsAdhocReq){
            settingTitle = Lang.getText("V36", "Notifications");
            // Ad hoc mode lists notification rows built from the contact's notification object,
            // shaped for a group or a single contact.
            mSettingItems = SettingsDataManager.getInstance().getAdhocList(mAdhocContactNotification, mAdhocContact.isGroup);
        }else
        if (mIsLocation){
            settingTitle = Lang.getText("V213", "Location Settings");
            mSettingItems = SettingsDataManager.getInstance().get(AppCommon.SettingsIds.Location.getItem(), null);
        }else
        if (mIsPrivacy){
            settingTitle = Lang.getText("V213", "My status privacy");
            mSettingItems = SettingsDataManager.getInstance().get(AppCommon.SettingsIds.MyStatusPrivacy.getItem(), null);
        }else
        if (mIsRegDevices){
            settingTitle = Lang.getText("", "Active registered devices");
            mCrntSettingId = AppCommon.SettingsIds.Account_ActiveDevices;
            mSettingItems = SettingsDataManager.getInstance().get(mCrntSettingId.getItem(), null);
        }else
        if (mIsEmoji){
            mCrntSettingId = AppCommon.SettingsIds.CC_EmojiSettings;
            settingTitle = Lang.getText("", mCrntSettingId.getTitle());
            mSettingItems = SettingsDataManager.getInstance().get(mCrntSettingId.getItem(), null);
        }else
        if (mPageDepth.size() == 0){
            settingTitle = Lang.getText("D6", "Settings");
            mSettingItems = SettingsDataManager.getInstance().get(null, null);
        }else {
            final int pageSize = mPageDepth.size();
            final AppCommon.SettingItem levelItem = mPageDepth.get(pageSize - 1);
            // A sub-page's rows come from the top stack item. The notification object is passed in
            // so notification pages show its values.
            mSettingItems = SettingsDataManager.getInstance().get(levelItem, mAdhocContactNotification);

            // Data is set here as well because the later setData runs only when the title is
            // non-empty.
            mAdapter.setData(mSettingItems, this);

            final AppCommon.SettingItem currCommon = getCurrentItem();
            mCrntSettingId = (currCommon != null) ? currCommon.id : mCrntSettingId;
            settingTitle = (currCommon != null) ? currCommon.title : "";
        }

        // An empty title skips the data update, the action bar title and the menu refresh. The
        // list then keeps its earlier rows unless the sub-page branch already replaced them.
        if (!TextUtils.isEmpty(settingTitle)) {
            mAdapter.setData(mSettingItems, this);
            MainActivity.getThis().setActionBarTitle(settingTitle, null);

            // The options menu is re-prepared on entering the Notifications page and once more on
            // leaving it. mUpdatedContextMenu records that it was last prepared there, so other
            // pages do not re-prepare it on every refresh.
            if (mCrntSettingId == AppCommon.SettingsIds.Notifications) {
                mUpdatedContextMenu = true;
                MainActivity.getThis().onPrepareOptionsMenu();
            } else if (mUpdatedContextMenu) {
                mUpdatedContextMenu = false;
                MainActivity.getThis().onPrepareOptionsMenu();
            }
        }

        final Parcelable parcelable = AppDataManager.getInstance().getListViewState(mFragmentType);
        // Scroll state saved by handleOnItemClick or onPause is restored after the data changes.
        if (parcelable != null) {
            //restore scrolled position
            mLvSettings.onRestoreInstanceState(parcelable);
        }
    }

    private boolean mUpdatedContextMenu = false;
    public AppCommon.SettingItem getCurrentItem()
    {
        // Top of the page stack, or null when the stack is empty.
        return (mPageDepth.size() != 0) ? mPageDepth.get(mPageDepth.size() - 1) : null;
    }

    private Dialog mDialog = null;
    /**
     * Builds the option labels and the preselected index for the row, then shows a dialog that
     * applies a pick on the first tap. Unknown ids return without a dialog. Most picks are stored
     * by position through values()[pos], so each label list must follow the declaration order of
     * its enum. Privacy picks are looked up by label through PrivacyType.get instead.
     */
    private void showDialogSingleChoice(final AppCommon.SettingItem item)
    {
        String title = null;
        int selectedIdx = 0;
        List<String> items = new ArrayList<>();

        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        switch (item.id){
            case Location_Check_My_location:
                title = item.title;
                items.add(AppCommon.LocationSecondsType.Second15.getDisplay());
                items.add(AppCommon.LocationSecondsType.Second30.getDisplay());
                items.add(AppCommon.LocationSecondsType.Second60.getDisplay());
                items.add(AppCommon.LocationSecondsType.Second120.getDisplay());
                items.add(AppCommon.LocationSecondsType.Second300.getDisplay());
                items.add(AppCommon.LocationSecondsType.Second900.getDisplay());

                // The preselected row is the saved interval's ordinal. It matches the list only
                // while these six constants are the first six of LocationSecondsType, in this
                // order.
                if (item.id == AppCommon.SettingsIds.Location_Check_My_location){
                    selectedIdx = settings.location.secondsType.ordinal();
                }
                break;
            case Location_Send_Updates_To_My_Contact:
                title = item.title;

                // The eight distances follow the same rule. The saved distanceType's ordinal
                // selects the row, and the click handler maps the row back by position.
                items.add(AppCommon.LocationDistanceType.Distance10.getDisplay());
                items.add(AppCommon.LocationDistanceType.Distance50.getDisplay());
                items.add(AppCommon.LocationDistanceType.Distance100.getDisplay());
                items.add(AppCommon.LocationDistanceType.Distance250.getDisplay());
                items.add(AppCommon.LocationDistanceType.Distance500.getDisplay());
                items.add(AppCommon.LocationDistanceType.Distance750.getDisplay());
                items.add(AppCommon.LocationDistanceType.Distance1000.getDisplay());
                items.add(AppCommon.LocationDistanceType.Distance1500.getDisplay());

                if (item.id == AppCommon.SettingsIds.Location_Send_Updates_To_My_Contact){
                    selectedIdx = settings.location.distanceType.ordinal();
                }
                break;

            case Account_Privacy_LastSeen:
            case Account_Privacy_ProfilePhoto:
            case Account_Privacy_Status:
                title = item.title;

                // Only two privacy choices exist: row 0 when the stored value is MyContact, and
                // row 1 for anything else.
                items.add(AppCommon.PrivacyType.MyContact.getDisplay());
                items.add(AppCommon.PrivacyType.Nobody.getDisplay());

                if (item.id == AppCommon.SettingsIds.Account_Privacy_LastSeen)
                    selectedIdx = (settings.account.privacy.lastSeen == AppCommon.PrivacyType.MyContact) ? 0 : 1;
                else if (item.id == AppCommon.SettingsIds.Account_Privacy_ProfilePhoto){
                    selectedIdx = (settings.account.privacy.profilePhoto == AppCommon.PrivacyType.MyContact) ? 0 : 1;
                }else {
                    selectedIdx = (settings.account.privacy.status == AppCommon.PrivacyType.MyContact) ? 0 : 1;
                }
                break;

            case CC_FontSize:
                // Font and emoticon sizes list every enum constant, so ordinal and row position
                // always agree.
                selectedIdx = settings.chatsAndCalls.fontSize.ordinal();
                title = Lang.getText("", "Font size");

                AppCommon.FontSize[] fontSizes = AppCommon.FontSize.values();
                for (AppCommon.FontSize val : fontSizes){
                    items.add(val.getDisplay());
                }
                break;
            case CC_ES_EmoticonsSize:
                title = item.title;
                selectedIdx = settings.chatsAndCalls.emoticonsSize.ordinal();

                AppCommon.EmoticonSize[] emoticonSizes = AppCommon.EmoticonSize.values();
                for (AppCommon.EmoticonSize val : emoticonSizes){
                    items.add(val.getDisplay());
                }
                break;
            case CC_CallForward:
                title = item.title;
                // Call forward lists three constants. The saved ordinal preselects a row, and the
                // click maps the row back through values()[pos].
                items.add(AppCommon.CallForward.CF_NoAnswer.getDisplay());
                items.add(AppCommon.CallForward.CF_Unconditionally.getDisplay());
                items.add(AppCommon.CallForward.CF_TurnOff.getDisplay());
                if (item.id == AppCommon.SettingsIds.CC_CallForward){
                    selectedIdx = settings.chatsAndCalls.callForward.ordinal();
                }

                break;

            case Notifications_MsgVibrate:
            case Notifications_GroupVibrate:
            case Notifications_CallVibrate:
            case Custom_Notifications_MsgVibrate:
            case Custom_Notifications_CallVibrate: {
                // Vibrate rows read the current level from mAdhocContactNotification. The four
                // labels must follow MOCA_VIBRATE_MODE's order because the pick is stored by
                // position.
                title = Lang.getText("", "Vibrate");
                items.add(Lang.getText("", "Off"));
                items.add(Lang.getText("", "Default"));
                items.add(Lang.getText("", "Short"));
                items.add(Lang.getText("", "Long"));

                switch (item.id){
                    case Notifications_MsgVibrate:
                    case Custom_Notifications_MsgVibrate:
                        selectedIdx = mAdhocContactNotification.getImVibrateLevel().ordinal();
                        break;
                    case Notifications_GroupVibrate:
                        selectedIdx = mAdhocContactNotification.getGroupVibrateLevel().ordinal();
                        break;
                    case Custom_Notifications_CallVibrate:
                    case Notifications_CallVibrate:
                        selectedIdx = mAdhocContactNotification.getCallVibrateLevel().ordinal();
                        break;
                    default:
                        selectedIdx = 0;
                        break;
                }
            }
            break;
            case Notifications_GroupLight:
            case Notifications_MsgLight:
            case Custom_Notifications_MsgLight: {
                // Light and popup labels come from AppCommon enums, while the pick is stored
                // through the MocaSettings enum at the same position. Both enums must therefore
                // list their values in the same order.
                title = "Light";
                final AppCommon.LightType[] popupTypes = AppCommon.LightType.values();
                for (AppCommon.LightType val : popupTypes){
                    items.add(val.getDisplay());
                }

                selectedIdx = 0;
                switch (item.id){
                    case Notifications_MsgLight:
                    case Custom_Notifications_MsgLight:
                        selectedIdx = mAdhocContactNotification.getImColor().ordinal();
                        break;
                    case Notifications_GroupLight:
                        selectedIdx = mAdhocContactNotification.getGroupColor().ordinal();
                        break;
                }
            }
            break;
            case Notifications_MsgPopupNotification:
            case Notifications_GroupPopupNotification:
            case Custom_Notifications_MsgPopupNotification: {
                title = "Popup notification";
                final AppCommon.PopupNotificationType[] popupTypes = AppCommon.PopupNotificationType.values();
                for (AppCommon.PopupNotificationType val : popupTypes){
                    items.add(val.getDisplay());
                }

                selectedIdx = 0;
                switch (item.id){
                    case Notifications_MsgPopupNotification:
                    case Custom_Notifications_MsgPopupNotification:
                        selectedIdx = mAdhocContactNotification.getImPopup().ordinal();
                        break;
                    case Notifications_GroupPopupNotification:
                        selectedIdx = mAdhocContactNotification.getGroupPopup().ordinal();
                        break;
                }
            }
            break;
            // Ids not listed above open no dialog.
            default:
                return;
        }

        final String[] listItems = new String[items.size()];
        items.toArray(listItems);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
                , (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // A tap both selects and applies, so there is no OK button, only Cancel.
        builder.setSingleChoiceItems(listItems, selectedIdx, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Any exception while applying is caught and dropped, which also skips the
                // refresh.
                try {
                    dialog.dismiss();

                    final AlertDialog alertDialog = (AlertDialog) dialog;
                    // The applied index is read back from the dialog's list view as its checked
                    // position.
                    final int checkedItemPos = alertDialog.getListView().getCheckedItemPosition();
                    final AppCommon.Settings _settings = SettingsDataManager.getInstance().getSettings();
                    switch (item.id) {
                        case Location_Check_My_location:
                            _settings.location.secondsType = AppCommon.LocationSecondsType.values()[checkedItemPos];
                            break;
                        case Location_Send_Updates_To_My_Contact:
                            _settings.location.distanceType = AppCommon.LocationDistanceType.values()[checkedItemPos];
                            break;

                        case Account_Privacy_ProfilePhoto:
                            // Privacy picks map the label back to a PrivacyType, derive the
                            // matching SettingPrivacy value and push privacy at once.
                            _settings.account.privacy.profilePhoto = AppCommon.PrivacyType.get(items.get(checkedItemPos));
                            _settings.privacy.profilePicture = AppCommon.SettingPrivacy.convert(_settings.account.privacy.profilePhoto);
                            SettingsDataManager.getInstance().updatePrivacy(true);
                            break;
                        case Account_Privacy_LastSeen:
                            _settings.account.privacy.lastSeen = AppCommon.PrivacyType.get(items.get(checkedItemPos));
                            _settings.privacy.lastseen = AppCommon.SettingPrivacy.convert(_settings.account.privacy.lastSeen);
                            SettingsDataManager.getInstance().updatePrivacy(true);
                            break;
                        case Account_Privacy_Status:
                            _settings.account.privacy.status = AppCommon.PrivacyType.get(items.get(checkedItemPos));
                            _settings.privacy.statusMessage = AppCommon.SettingPrivacy.convert(_settings.account.privacy.status);
                            SettingsDataManager.getInstance().updatePrivacy(true);
                            break;

                        case CC_FontSize:
                            _settings.chatsAndCalls.fontSize = AppCommon.FontSize.values()[checkedItemPos];
                            break;
                        case CC_ES_EmoticonsSize:
                            _settings.chatsAndCalls.emoticonsSize = AppCommon.EmoticonSize.values()[checkedItemPos];
                            break;
                        case CC_CallForward:
                            _settings.chatsAndCalls.callForward = AppCommon.CallForward.values()[checkedItemPos];
                            // No answer and unconditional forwarding open a dialog to collect the
                            // number, and onCallForward receives it along with the type string
                            // given here. Turning forwarding off sends "off" right away, with the
                            // number stored under "phone-no".
                            switch (_settings.chatsAndCalls.callForward){
                                case CF_NoAnswer:
                                    mEmailWebAccess = new CallForwardQRDialog(getThis(), false, 0, "noanswer");
                                    mEmailWebAccess.show();
                                    break;
                                case CF_TurnOff: {
                                    final String phoneNumber = SharedPref.read("phone-no", null);
                                    if (Moca.instance().updateCallForward("off", phoneNumber) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                                    }
                                }
                                break;
                                case CF_Unconditionally:
                                    mEmailWebAccess = new CallForwardQRDialog(getThis(), false, 0, "unconditionally");
                                    mEmailWebAccess.show();
                                    break;
                            }
                            break;

                        case Notifications_CallVibrate:
                        case Custom_Notifications_CallVibrate:
                            // Notification changes only set the save flag. The updateListView call
                            // below then runs save(), which pushes the object to Moca.
                            mAdhocContactNotification.setCallVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[checkedItemPos]);
                            mIsSaveOnViewSwitch = true;
                            break;
                        case Notifications_MsgVibrate:
                        case Custom_Notifications_MsgVibrate:
                            mAdhocContactNotification.setImVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[checkedItemPos]);
                            mIsSaveOnViewSwitch = true;
                            break;
                        case Notifications_GroupVibrate:
                            mAdhocContactNotification.setGroupVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[checkedItemPos]);
                            mIsSaveOnViewSwitch = true;
                            break;
                        case Notifications_MsgPopupNotification:
                        case Custom_Notifications_MsgPopupNotification:
                            mAdhocContactNotification.setImPopup(MocaSettings.MOCA_NOTIFICATION_POPUP.values()[checkedItemPos]);
                            mIsSaveOnViewSwitch = true;
                            break;
                        case Notifications_GroupPopupNotification:
                            mAdhocContactNotification.setGroupPopup(MocaSettings.MOCA_NOTIFICATION_POPUP.values()[checkedItemPos]);
                            mIsSaveOnViewSwitch = true;
                            break;
                        case Notifications_MsgLight:
                        case Custom_Notifications_MsgLight:
                            mAdhocContactNotification.setImColor(MocaSettings.MOCA_NOTIFICATION_COLOR.values()[checkedItemPos]);
                            mIsSaveOnViewSwitch = true;
                            break;
                        case Notifications_GroupLight:
                            mAdhocContactNotification.setGroupColor(MocaSettings.MOCA_NOTIFICATION_COLOR.values()[checkedItemPos]);
                            mIsSaveOnViewSwitch = true;
                            break;
                    }

                    updateListView();
                }catch (Exception e){
                }
            }
        });
        builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(title);

        // builder.show() creates and shows the dialog. Keeping it in mDialog lets onStop close it.
        mDialog = builder.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Multi-choice dialog for media auto-download under one network condition. Checks toggled in
     * the dialog live only in the local selectedPoss array. OK writes them through
     * setMediaAutoDownload into the matching set and refreshes; Cancel discards them. Other ids
     * show nothing.
     */
    private void showDialogMultiChoice(final AppCommon.SettingItem item) {
        String title = null;
        final List<String> items = new ArrayList<>();

        final AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        switch (item.id) {
            case CC_MD_WhenUsingMobileData:
            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
                final AppCommon.MediaType[] popupTypes = AppCommon.MediaType.values();
                // The last two MediaType constants are never offered. With six constants, for
                // example, only the first four become rows, and each row index equals the enum
                // ordinal.
                final boolean[] selectedPoss = new boolean[popupTypes.length - 2];

                title = item.title;
                for (int idx = 0; idx < selectedPoss.length; ++idx) {
                    final AppCommon.MediaType val = popupTypes[idx];
                    items.add(val.getDisplay());

                    boolean isChecked = false;
                    switch (item.id){
                        case CC_MD_WhenUsingMobileData:
                            isChecked = SettingsDataManager.isAutoDownloadSelectedItem(settings.chatsAndCalls.mediaAutoDownload.whenUsingMobileData, val);
                            break;
                        case CC_MD_WhenConnectedOnWifi:
                            isChecked = SettingsDataManager.isAutoDownloadSelectedItem(settings.chatsAndCalls.mediaAutoDownload.whenUsingWifi, val);
                            break;
                        case CC_MD_WhenRoaming:
                            isChecked = SettingsDataManager.isAutoDownloadSelectedItem(settings.chatsAndCalls.mediaAutoDownload.whenUsingRome, val);
                            break;
                    }

                    selectedPoss[idx] = (isChecked);
                }

                final String[] listItems = new String[items.size()];
                items.toArray(listItems);

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
                        , (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setMultiChoiceItems(listItems, selectedPoss, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selectedPoss[which] = isChecked;
                    }
                });

                builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //updating the changes
                        switch (item.id){
                            case CC_MD_WhenUsingMobileData:
                                SettingsDataManager.getInstance().setMediaAutoDownload(settings.chatsAndCalls.mediaAutoDownload.whenUsingMobileData, selectedPoss);
                                break;
                            case CC_MD_WhenConnectedOnWifi:
                                SettingsDataManager.getInstance().setMediaAutoDownload(settings.chatsAndCalls.mediaAutoDownload.whenUsingWifi, selectedPoss);
                                break;
                            case CC_MD_WhenRoaming:
                                SettingsDataManager.getInstance().setMediaAutoDownload(settings.chatsAndCalls.mediaAutoDownload.whenUsingRome, selectedPoss);
                                break;
                        }

                        updateListView();
                    }
                });
                builder.setTitle(title);

                mDialog = builder.show();
                CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
                break;
        }
    }

    /**
     * Describes the confirmation currently built by showGeneralDialog. Its id decides what the
     * positive button does.
     */
    private DialogInfo mDialogInfo = null;
    /**
     * Delete scope chosen by the checkbox. It is reset to false each time the dialog opens, so an
     * earlier choice never carries over.
     */
    private boolean mIsAllDevices = false;

    /**
     * Builds a confirmation from mDialogInfo. An empty title, message or button text leaves that
     * part out, so a DialogInfo without positive text gives a dialog with no action.
     */
    private void showGeneralDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
                , (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        mIsAllDevices = false;
        if (!TextUtils.isEmpty(mDialogInfo.title)) {
            builder.setTitle(mDialogInfo.title);
        }

        if (!TextUtils.isEmpty(mDialogInfo.message)) {
            builder.setMessage(mDialogInfo.message);
        }

        // The all-devices checkbox appears only for account deletion with more than one registered
        // device. Otherwise mIsAllDevices stays false and only this device is unregistered.
        if (mDialogInfo.id == ID_DIALOG_DELETE_AC_CONFIRM && MainActivity.mLoginInfo.regDeviceCount > 1) {
            View checkBoxLayout = MainActivity.getThis().getLayoutInflater().inflate(R.layout.checkbox_dialog, null);
            final CheckBox checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.cdCbShowZoom);
            checkBox.setText(mIsAllDevices ? "On(Include all devices)" : "Off(This device only)");

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsAllDevices = isChecked;
                    checkBox.setText(mIsAllDevices ? "On(Include all devices)" : "Off(This device only)");
                }
            });
            builder.setView(checkBoxLayout);
        }

        if (!TextUtils.isEmpty(mDialogInfo.btnPositive)) {
            builder.setPositiveButton(mDialogInfo.btnPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The dialog is closed first. The action then reads mDialogInfo, which is
                    // still set.
                    dismissDialog();

                    switch (mDialogInfo.id) {
                        case ID_DIALOG_RESET_CONFIRM: {
                            // Reset restores default notifications and pushes them. Outside ad hoc
                            // mode it also resets the current page's settings, passing null at the
                            // root, and saves.
                            mAdhocContactNotification.setDefault();
                            Moca.instance().updateNotifications(mAdhocContactNotification);

                            if (!mIsAdhocReq) {
                                SettingsDataManager.getInstance().reset(getCurrentItem());
                                SettingsDataManager.getInstance().save();
                            }

                            updateListView();
                        }
                        break;
                        case ID_DIALOG_DELETE_AC_CONFIRM: {
                            // 1: unregister all devices, 2: this device only
                            if (Moca.instance().unregister((mIsAllDevices) ? 1 : 2) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                // Only a successful unregister flags the registration screen to
                                // prepare for a deleted number.
                                RegistrationFragment.setPrepareForDeleteNumber(true);
                            } else {
                                ToastMgr.add(Lang.getText("W106", "Try again later"), mFragmentType.ordinal());
                            }
                        }
                        break;
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(mDialogInfo.btnNegative)) {
            builder.setNegativeButton(mDialogInfo.btnNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog();
                }
            });
        }

        mDialog = builder.create();
        // Tapping outside dismisses the dialog without running either action.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Closes whatever dialog is in mDialog: single choice, multi choice or confirmation, since all
     * three share the field. Does nothing when it is null.
     */
    private void dismissDialog()
    {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            mDialog = null;
        }
    }

    private FilePicker mFilePicker = null;
    /**
     * Always closes the current file picker first, so false only dismisses. For a row whose
     * checkbox is checked, it unchecks the box and clears that tone instead of picking one.
     * Otherwise it opens an audio file picker. A chosen file is applied only if it exists, its
     * MIME type contains "audio" and BitmapUtils.getDuration reports more than 100; otherwise a
     * toast is shown. The picker closes after every result.
     */
    private void showRingTonePicker(boolean isShow, final AppCommon.SettingItem selItem)
    {
        if (mFilePicker != null) {
            mFilePicker.dismiss();
            mFilePicker = null;
        }

        if (!isShow) {
            return;
        }

        if (selItem != null && selItem.isCheckBoxChecked) {
            selItem.isCheckBoxChecked = false;
            setNotification(selItem, null);
            return;
        }

        mFilePicker = new FilePicker(getActivity());
        mFilePicker.init(FilePicker.FileFilter.FtAudio, new FilePicker.OnFilePickerListener() {
            @Override
            public void onFilePickerFilePath(boolean success, String filePath, ArrayList<String> arrList) {
                String msg = Lang.getText("", "Unable to set tone. Try again later");
                if (success) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        boolean isErr = true;
                        filePath = file.getAbsolutePath();

                        final String type = BitmapUtils.getMimeType(filePath);
                        if (type.contains("audio")) {
                            final long duration = BitmapUtils.getDuration(filePath);
                            if (duration > 100) {
                                isErr = false;
                                setNotification(selItem, filePath);
                            }
                        }

                        if (isErr) {
                            ToastMgr.add(msg, mFragmentType.ordinal());
                        }
                    }
                }

                showRingTonePicker(false, null);
            }
        });
        mFilePicker.show();
    }

    /**
     * Writes a tone path into the notification object for the row: message rows set the IM path,
     * group rows the group path and call rows the call path. A null path clears it. The save flag
     * is set even for a null or unknown item, so the refresh still pushes the object.
     */
    private void setNotification(final AppCommon.SettingItem item, final String filePath)
    {
        mIsSaveOnViewSwitch = true;
        if (item != null){
            switch (item.id){
                case Custom_Notifications_MsgNotificationTone:
                case Notifications_MsgNotificationTone:
                    mAdhocContactNotification.setImFilePath(filePath);
                    break;
                case Notifications_GroupNotificationTone:
                    mAdhocContactNotification.setGroupFilePath(filePath);
                    break;
                case Custom_Notifications_CallRingtone:
                case Notifications_CallRingtone:
                    mAdhocContactNotification.setCallFilePath(filePath);
                    break;
            }
        }

        updateListView();
    }

    @Override
    public void onReceiveDetections(SparseArray<Barcode> detections)
    {
        // Only the first detection is used, so the array must hold at least one. Its display value
        // goes to Moca.updateQR, and only a failure is reported.
        final String code = detections.valueAt(0).displayValue;
        if (Moca.instance().updateQR(code) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }
    }

    /**
     * Closes the call-forward dialog if showing and drops it, so the next call-forward choice
     * opens a fresh one.
     */
    public void dismissEmailDialog()
    {
        if (mEmailWebAccess != null) {
            if (mEmailWebAccess.isShowing()) {
                mEmailWebAccess.dismiss();
            }

            mEmailWebAccess = null;
        }
    }

    public void dismissQRDialog()
    {
        if (mQrScannerDialog != null) {
            if (mQrScannerDialog.isShowing()) {
                mQrScannerDialog.dismiss();
            }

            mQrScannerDialog = null;
        }
    }

    public void dismissRegisteredDeviceDialog()
    {
        if (mRegisteredDeviceDialog != null) {
            if (mRegisteredDeviceDialog.isShowing()) {
                mRegisteredDeviceDialog.dismiss();
            }

            mRegisteredDeviceDialog = null;
        }
    }

    @Override
    public void onPause()
    {
        // Settings are saved here unconditionally rather than through the save flag, so changes
        // that bypassed the flag, such as developer toggles, are written when the screen pauses.
        SettingsDataManager.getInstance().save();
        dismissRegisteredDeviceDialog();

        //save the current state for future reference.
        AppDataManager.getInstance().saveListViewState(mFragmentType, mLvSettings.onSaveInstanceState());
        super.onPause();

        AppUtils.dismissSubscribeDialog();
        dismissLangDialog();

        AppDataManager.getInstance().dismissSecureSettingsDialog();
    }

    @Override
    public void onStop()
    {
        // The remaining dialogs and pickers are closed when the fragment stops. The language and
        // device dialogs were already closed in onPause.
        dismissDialog();
        dismissEmailDialog();
        dismissQRDialog();
        showThemeDialog(false);
        showRingTonePicker(false, null);

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The reset menu action confirms through the shared dialog with
            // ID_DIALOG_RESET_CONFIRM.
            case R.id.action_reset_notification_settings:
                mDialogInfo = new DialogInfo(ID_DIALOG_RESET_CONFIRM, null, Lang.getText("W255", "Reset all notification settings, including custom notification settings for your chats?"));
                mDialogInfo.setButton(Lang.getText("", "Reset") , Lang.getText("V50", "Cancel"));
                showGeneralDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Receives the number and the type string CallForwardQRDialog was opened with: "noanswer" or
     * "unconditionally". Empty values are ignored; otherwise Moca.updateCallForward is called and
     * only a failure is reported.
     */
    @Override
    public void onCallForward(String phoneNumber, String type)
    {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(phoneNumber)) {
            if (Moca.instance().updateCallForward(type, phoneNumber) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
            }
        }
    }

    /**
     * A non-empty email is stored and saved before Moca.updateWebAccess runs, so it stays stored
     * even if that call fails. The list then refreshes to show it.
     */
    @Override
    public void onWebAccess(String email)
    {
        if (!TextUtils.isEmpty(email)) {
            SettingsDataManager.getInstance().getSettings().webAccessEmail = email;
            SettingsDataManager.getInstance().save();

            if (Moca.instance().updateWebAccess(email) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
            }

            updateListView();
        }
    }

    /**
     * True only when an instance exists, its view is active and the page last built has this id.
     */
    public static boolean isActive(AppCommon.SettingsIds id)
    {
        return (mThis != null && mThis.isActiveView() && mCrntSettingId == id);
    }

    public static boolean isActive()
    {
        return (mThis == null) ? false : mThis.isActiveView();
    }

    /**
     * Refreshes only when the visible page is the privacy page or the blocked-contacts page, so
     * other pages are not rebuilt by outside changes.
     */
    public static void update()
    {
        if (mThis == null || !mThis.isActiveView()) {
            return;
        }

        final AppCommon.SettingItem curr = mThis.getCurrentItem();
        if (curr == null) {
            return;
        }

        if (curr.id == AppCommon.SettingsIds.Account_Privacy || curr.id == AppCommon.SettingsIds.Account_Privacy_BlockedContact) {
            mThis.updateListView();
        }
    }

    private CropImageDialog mCropImageDialog;
    /**
     * Closes any crop dialog first. With true it opens a new one cropping from one URI to the
     * other. The crop result sets the wallpaper when its resolved path is a valid file, and
     * removes the wallpaper otherwise.
     */
    private void showCropDialog(boolean isShow, final Uri from, final Uri to)
    {
        if (mCropImageDialog != null){
            if (mCropImageDialog.isShowing()) {
                mCropImageDialog.dismiss();
            }

            mCropImageDialog = null;
        }

        if (!isShow){
            return;
        }


        mCropImageDialog = new CropImageDialog(getActivity(), new CropImageDialog.OnCropListener() {
            @Override
            public void onCrop(Uri uriIn) {
                final File file = new File(CropUtil.getRealPathFromURI(uriIn, MainActivity.getThis().getContentResolver()));
                if (FileUtils.isValidFile(file.getAbsolutePath())){
                    AppUtils.setWallpaper(file.getAbsolutePath());
                }else{
                    AppUtils.removeWallpaper();
                }
            }
        });

        mCropImageDialog.init(from, to);
        mCropImageDialog.show();
    }

    /**
     * For a valid path with request 1108 that CropUtil supports, the image goes to the crop screen
     * with request 1112, writing to crop_wallpaper.png in the temp folder. An unsupported image,
     * or any other request code, sets the wallpaper directly. An invalid path removes the
     * wallpaper.
     */
    public void onActivityResults(int requestCode, String filePath)
    {
        if (FileUtils.isValidFile(filePath)) {
            if (requestCode == 1108) {
                if (CropUtil.isImageSupport(Uri.fromFile(new File(filePath)), null)){
                    final File file = new File(FileUtils.getTempDir(), "crop_wallpaper.png");
                    final Uri to = Uri.fromFile(file);

                    BitmapUtils.performCrop(MainActivity.getThis(), 1112, "-1",  filePath, to);
                }else{
                    AppUtils.setWallpaper(filePath);
                }

            } else {
                AppUtils.setWallpaper(filePath);
            }
        }else{
            AppUtils.removeWallpaper();
        }
    }

    private static void setThis(SettingsFragment obj)
    {
        mThis = obj;
    }

    public static SettingsFragment getThis()
    {
        return mThis;
    }

    /**
     * Only the first URI is used. file and content URIs both resolve through FileChooser.getPath,
     * and any other scheme goes through googlePhotosUriRW. A null or empty list does nothing.
     */
    public void onActivityResult(final List<Uri> uriList, int requestCode)
    {
        if (uriList == null || uriList.size() == 0){
            return;
        }

        final Uri uri = uriList.get(0);
        String path;
        if (uri.toString().startsWith("file://")){
            path = FileChooser.getPath(MainActivity.getThis(), uri);
        }else
        if (uri.toString().startsWith("content://")){
            path = FileChooser.getPath(MainActivity.getThis(), uri);
        }else{
            path = FileChooser.googlePhotosUriRW(MainActivity.getThis(), uri, null);
        }

        onActivityResult(path, requestCode);
    }

    /**
     * Ignores invalid or missing files. Request 1113, the ringtone request from handleOnItemClick,
     * applies the file to the row saved in AppCommon.mAlertToneSelectedItem when its duration
     * exceeds 100. Any other code accepts only a duration below 16 * 1000 and shows the file name.
     * A rejected file shows the matching error toast.
     */
    private void onActivityResult(String filePath, int requestCode)
    {
        if (!FileUtils.isValidFile(filePath)){
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        final boolean isRingtone = (requestCode == 1113);
        boolean isErr = true;
        filePath = file.getAbsolutePath();
        String msg;
        BitmapUtils.getMimeType(filePath);

        if (isRingtone){
            msg = Lang.getText("", "Unable to set tone. Try again later");
            long duration = BitmapUtils.getDuration(filePath);
            if (duration > 100) {
                isErr = false;
                setNotification(AppCommon.mAlertToneSelectedItem, filePath);
            }
        }else{
            msg = Lang.getText("", "Unable to customize greeting. Try again later");
            long duration = BitmapUtils.getDuration(filePath);
            if (duration < 16 * 1000){
                isErr = false;
                ToastMgr.add(("Name:" + file.getName()), mFragmentType.ordinal());
            }
        }

        if (isErr) {
            ToastMgr.add(msg, mFragmentType.ordinal());
        }
    }

    /**
     * Request 2015 pushes the calendar page and refreshes. Other request codes are ignored.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode){
            case 2015:
                mPageDepth.add(AppCommon.SettingsIds.MeetingAndCalendar.getItem());
                updateListView();
                break;
        }
    }
}
