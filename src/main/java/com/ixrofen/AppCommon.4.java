package com.ixrofen;

import android.text.TextUtils;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import java.io.Serializable;

public class AppCommon {

	/**
	 * The nested settings objects are all Serializable, so the whole tree can be written and read
	 * as one object.
	 */
	public static class Settings implements Serializable {
		public SettingsProfile profile = new SettingsProfile();
		public SettingsAccount account = new SettingsAccount();
		public SettingsChatsAndCalls chatsAndCalls = new SettingsChatsAndCalls();
		public int fecc = 1;
		/**
		 * Stored as the ordinal of a SettingsIds constant, so inserting, removing or reordering
		 * enum constants ahead of the video quality entries silently changes what a saved value
		 * means.
		 */
		public int videoQuality = SettingsIds.VideoQuality_240p_LowDef
				.ordinal();
		public SettingsNotifications notifications = new SettingsNotifications();
		public SettingsLocation location = new SettingsLocation();
		public SettingsGeneral general = new SettingsGeneral();
		public SettingPrivacy privacy = new SettingPrivacy();
		public String webAccessEmail = "";
		public boolean contacts_showAllContacts = true;
		public boolean isAddEventForOutgoing = false;
		public boolean isAddEventForIncoming = false;
		public boolean isMCOnTime = true;
		public boolean isMCBefore15Mins = true;
		public boolean isMCBefore1Hour = false;

		public DeveloperMode developer = new DeveloperMode();

		/**
		 * A null argument re-applies the stored quality; a non-null one is stored first and then
		 * applied. The SDK is always called, with an empty string when no video quality maps.
		 */
		public void setVideoQuality(SettingsIds quality) {
			String video_quality = "";
			try {
				if (quality != null) {
					// Any constant is accepted and stored, not just the video quality entries;
					// such a value later maps to the empty string.
					videoQuality = quality.ordinal();
				} else {
					// A stored ordinal outside the enum range throws here. The catch below
					// swallows it, and an empty string is passed on to the SDK.
					quality = SettingsIds.values()[videoQuality];
				}

				switch (quality) {
				case VideoQuality_720p_HighDef:
					video_quality = "720p";
					break;
				case VideoQuality_480p_StandardDef:
					video_quality = "480p";
					break;
				case VideoQuality_240p_LowDef:
					video_quality = "240p";
					break;
				case VideoQuality_120p_LowDef:
					video_quality = "120p";
					break;
				default:
					video_quality = "";
					break;
				}
			} catch (Exception exp) {
			}

			Moca.instance().setVideoQuality(video_quality);
		}

		/**
		 * Compares ordinals, so this throws on a null argument.
		 */
		public boolean isVideoQuality(SettingsIds quality) {
			return videoQuality == quality.ordinal();
		}

		public String toString() {
			return "";
		}
	}

	public static class DeveloperMode implements Serializable {
		public boolean on = false;
		public boolean priorityUserOn = false;
		public boolean recentImQueryEveryTime = false;
		public boolean recentImTableOn = true;
		public boolean nativeAddressBookOn = true;
		public boolean profileImageCompress = false;
		public boolean myStatusImageCompress = true;
	}

	public static class SettingsProfile implements Serializable {
		/**
		 * The default name is read from MainActivity when each profile object is built, not when
		 * the class loads.
		 */
		public String profileDisplayName = MainActivity.getAppName();
	}

	public static class SettingsAccount implements Serializable {
		public SettingsAccountPrivacy privacy = new SettingsAccountPrivacy();
	}

	public static class SettingsGeneral implements Serializable {
		public boolean isBgModeOn = false;
		public boolean isStartWithChatView = true;
		public boolean isSecure = false;
		public int languageCode = Lang.DEFAULT_LANG_CODE;

		public String toString() {
			return "";
		}
	}

	public static class SettingsChatsAndCalls implements Serializable {
		public boolean enterIsSend = false;
		public FontSize fontSize = FontSize.Medium;
		public MediaAutoDownload mediaAutoDownload = new MediaAutoDownload();
		public String wallpaper = null;
		public boolean lowDataUsage = false;
		public boolean echoCancellationOn = false;
		public boolean previewOff = false;
		public boolean retryMsg = true;
		public boolean showOnGallery = true;
		public CallForward callForward = CallForward.CF_TurnOff;
		public boolean isLargeEmoticons = true;
		public boolean setBusyOnCallConnect = false;
		public boolean lockFlash = true;
		public boolean lockTone = true;
		public EmoticonSize emoticonsSize = EmoticonSize.Normal;
		public boolean emoticonAutoSentEnabled = true;
		public boolean keepArchivedTop = true;
		public boolean keepChatsArchived = true;

		public String toString() {
			return "";
		}
	}

	public static class SettingsLocation implements Serializable {
		public boolean isEnableServices = false;
		public boolean isGeoBroadcast = false;

		public LocationSecondsType secondsType = LocationSecondsType.Second15;
		public LocationDistanceType distanceType = LocationDistanceType.Distance10;

		public String toString() {
			return "";
		}
	}

	public static class ContactLocation implements Serializable {

		public String udid;
		public String phoneNumber;
		public String latitude;
		public String longitude;

		/**
		 * Copies the SDK location fields as they are; latitude and longitude stay strings.
		 */
		ContactLocation(MocaSettings.MOCA_LOCATION location) {
			udid = location.userId;
			phoneNumber = location.mobile;
			latitude = location.latitude;
			longitude = location.longitude;
		}

		public String toString() {
			return "";
		}
	}

	public static enum CallType {
		None, Audio, Video, WB, ScreenShare
	}

	public enum CallDirection {
		None, Incoming, Outgoing, Missed, Declined
	}

	public static class CallLog implements Serializable {
		public String id;
		public long callAt;
		public long duration;
		public boolean isUnread;
		public String phoneNumber;
		public CallDirection direction = CallDirection.None;
		public CallType type = CallType.None;
		/**
		 * Temporary entries go through the fixed-label mapping in getSpGroup even when they have a
		 * phone number.
		 */
		public boolean isTemp;

		public String displayName;
		public String presence;
		public String photoUri;
		public String downloadedPath;

		/** ui **/
		public String uiCallAt;
		public String uiDisplayName;

		public String uiDuration;
		/**
		 * Defaults mark a one-to-one call log with no group id.
		 */
		public String gid = "";
		public boolean isGroup = false;

		/**
		 * Call after setReqContactInfo, so the contact's name wins over the phone number fallback.
		 * It rebuilds both UI fields from the raw ones.
		 */
		public void normalize() {
			if (TextUtils.isEmpty(displayName)) {
				// An empty or null name falls back to the number, which may itself be null.
				displayName = phoneNumber;
			}
			uiDisplayName = displayName;
			uiCallAt = AppUtils.formattedLogTime(callAt);
		}

		/**
		 * A null contact leaves the log unchanged. Otherwise every field is overwritten, even with
		 * null values from the contact.
		 */
		public void setReqContactInfo(MyContact contact) {
			if (contact != null) {
				phoneNumber = contact.phoneNumber;
				displayName = contact.displayName;
				presence = contact.presence;
				photoUri = contact.photoUri;
				downloadedPath = contact.downloadedPath;
			}
		}

		/**
		 * Returns true when the query is a prefix of the whole lowercased name or of any
		 * space-separated word in it, or a substring of the phone number. For example, "ku"
		 * matches "Ravi Kumar" through its second word. The name is lowercased but the query is
		 * not, so callers pass a lowercase query to match names.
		 */
		public boolean contains(String query, boolean highlight) {

			// Null, empty or whitespace-only queries match nothing.
			if (query == null || query.trim().length() == 0)
				return false;

			if (displayName != null) {
				if (displayName.toLowerCase().startsWith(query)) {
					// Only name matches update uiDisplayName; a phone number match leaves it as it
					// was.
					if (highlight) {
						uiDisplayName = AppUtils.formatText(displayName, query);
					}
					return true;
				}

				String[] split = displayName.toLowerCase().split(" ");
				for (String word : split) {
					if (word.startsWith(query)) {
						if (highlight) {
							uiDisplayName = AppUtils
									.formatText(displayName, query);
						}
						return true;
					}
				}
			}
			// Reached only when the name did not match, including when the name is null.
			if (phoneNumber != null) {
				return phoneNumber.contains(query);
			}
			return false;
		}

		/**
		 * Only temporary entries or entries without a phone number can map. A case-insensitive
		 * match against a fixed label gives a short id when isId is true, and the label otherwise.
		 * Everything else gives an empty string.
		 */
		public String getSpGroup(boolean isId) {
			if ((TextUtils.isEmpty(phoneNumber) || isTemp)) {
				// displayName is dereferenced here, so entries reaching this branch need a
				// non-null name.
				if (displayName.equalsIgnoreCase("Blast message")) {
					return isId ? "blast" : displayName;
				}
				if (displayName.equalsIgnoreCase("Start a group chat")) {
					return isId ? "chat" : displayName;
				}
				if (displayName.equalsIgnoreCase("Start audio conference")) {
					return isId ? "audio" : displayName;
				}
				if (displayName.equalsIgnoreCase("Start video conference")) {
					return isId ? "video" : displayName;
				}
				if (displayName.equalsIgnoreCase("Schedule a meeting")) {
					return isId ? "schedule" : displayName;
				}
			}
			return "";
		}

		public String toString() {
			return "";
		}
	}

	public static class StatusMessage implements Serializable {
		public String id;
		public String langKey;
		public String title;
		public boolean isDefault;
		public boolean isSelected = false;

		public StatusMessage(String key, String lang, String titl,
				boolean isDef) {
			// The lookup key and the title are kept separately from the id; the selection flag
			// starts cleared.
			id = key;
			langKey = lang;
			title = titl;
			isDefault = isDef;
		}
	}

	public static class PredefinedText implements Serializable {
		public String id;
		public String langKey;
		public String title;
		public boolean isDefault;
		public boolean isSelected = false;

		public PredefinedText(String key, String lang, String titl,
				boolean isDef) {
			// Built the same way as StatusMessage; only the flags and text are stored.
			id = key;
			langKey = lang;
			title = titl;
			isDefault = isDef;
		}

		public String toString() {
			return "";
		}
	}

	public static class SettingItem implements Serializable {
		public String title;
		public String subTitle;
		public SettingsIds id;
		public boolean isHeader = false;
		public boolean isCheckBoxReq = false;
		public boolean isCheckBoxChecked = false;
		public int resId;
		public boolean isEnabled = true;
		public boolean isInfo = false;
		public boolean isEdit = false;
		public boolean hideSubTitle = false;

		public String extraInfo = "";

		/**
		 * Info rows are shown but disabled, so they cannot be selected.
		 */
		public void setAsInfoMsg() {
			isInfo = true;
			isEnabled = false;
		}

		/**
		 * Calling this is what turns the checkbox on for a row; the checked state alone does not
		 * show one.
		 */
		public void setCheckBox(boolean value) {
			isCheckBoxReq = true;
			isCheckBoxChecked = value;
		}

		public SettingItem(SettingsIds mid, int resId, String mTitle) {
			id = mid;
			this.resId = resId;
			title = mTitle;
		}

		public String toString() {
			return "";
		}
	}

	/**
	 * Each constant carries an icon resource, an English title and a language key. Sub items use
	 * -1 for no icon.
	 */
	public static enum SettingsIds {

		None(-1, "None", ""),
		Profile(R.drawable.profile_icon, "Profile", "V32"),
		Account(R.drawable.account_settings, "Account", "V33"),
		General(android.R.drawable.ic_menu_preferences, "General", "V34"),
		Chats(android.R.drawable.ic_menu_call, "Chats and Calls", "V35"),
		FECC(android.R.drawable.ic_menu_zoom, "Far end Camera control", "V211"),
		VideoQuality(R.drawable.bar_nd, "Video Quality", "V212"),
		MeetingAndCalendar(android.R.drawable.ic_menu_my_calendar,
				"Meetings and Calendar", ""),
		Location(R.drawable.font_page_map, "Location", "V213"),
		Notifications(R.drawable.bell_icon, "Notifications", "V36"),
		Contacts(android.R.drawable.sym_contact_card, "Contacts", "D70"),
		InviteAFriend(R.drawable.invite_friends, "Invite friends", "V14"),
		PrivacyFilter(R.drawable.privacy_filter, "Privacy Filter", "V214"),
		MyStatusPrivacy(R.drawable.setting_icon, "My Status Privacy", " "),
		WebAccess(R.drawable.webaccess, "Web Access", "V215"),
		Theme(R.drawable.theme_icon, "Theme", "V37"),
		Help(android.R.drawable.ic_menu_help, "About and Help", "V38"),

		DeveloperMode(android.R.drawable.ic_menu_help, "Developer Mode", ""),
		DebugInfo(android.R.drawable.ic_menu_help, "Debug Info", ""),

		/** Account sub items **/
		Account_Privacy(-1, "Privacy", "V39"),
		Account_Refresh(-1, "Refresh", "D3"),
		Account_PaymentInfo(-1, "Payment info", ""),
		Account_ChangeNumber(-1, "Change number", "V40"),
		Account_SwitchUser(-1, "Switch user", ""),
		Account_DeleteMyAccount(-1, "Delete my account", "V41"),
		Account_NetworkUsage(-1, "Network usage", "V42"),
		Account_ActiveDevices(-1, "Active registered devices", ""),

		/** General sub items **/
		General_BgMode(-1, "Background Mode", "V52"),
		General_StartWithChatView(-1, "Start with Chat View", "V304"),
		General_Language(-1, "Language", ""),
		General_Secure(-1, "Secure", ""),

		CC_ChatSettings(-1, "Chat settings", "V53"),
		CC_EnterIsSend(-1, "Enter is send", "V54"),
		CC_EmojiSettings(-1, "Emoji settings", ""),
		CC_MediaAutoDownload(-1, "Media auto-download", "V55"),
		CC_FontSize(-1, "Font size", ""),
		CC_Wallpaper(-1, "Wallpaper", "V56"),
		CC_PreviewOff(-1, "Hide chat content in notification", "V57"),
		CC_ChatRetry(-1, "Retry Message/Media", "V305"),
		CC_ShowOnGallery(-1, "Show on Gallery", ""),
		CC_ChatBackup(-1, "Chat backup", "V172"),
		CC_UserStats(-1, "User stats", ""),
		CC_ArchivedChats(-1, "Archived chats", ""),
		CC_KeepArchivedTop(-1, "Keep archived top", ""),
		CC_KeepChatsArchived(-1, "Keep chats archived", ""),
		CC_ChatHistory(-1, "Chat history", ""),
		CC_CallSettings(-1, "Call settings", "V58"),
		CC_LowDataUsage(-1, "Low data usage", "V129"),
		CC_EchoCancellation(-1, "Echo Cancellation", "V59"),
		CC_CallForward(-1, "Call Forward", "V221"),
		// Enable auto busy on call
		CC_SetBusyOnCallConnect(-1,
				"Change presence as \"busy\" on call connect", ""),
		CC_LockScreen(-1, "Lock screen settings", ""),
		CC_LockFlash(-1, "Flash", ""),
		CC_LockTone(-1, "Tone", ""),

		Notifications_ConversationTones(-1, "Conversation tones", ""),
		Notifications_PushNotification(-1, "Push notification", "V63"),
		Notifications_PlayToneWhenPlayingMedia(-1,
				"Play tone when listening media", ""),
		Notifications_DND(-1, "Do not disturb", ""),
		Notifications_MsgNotifications(-1, "Message notifications", "V64"),
		Notifications_MsgNotificationTone(-1, "Notification tone", ""),
		Notifications_MsgContactRingtone(-1, "Contact ringtone", ""),
		Notifications_MsgVibrate(-1, "Vibrate", "D30"),
		Notifications_MsgPopupNotification(-1, "Popup notification", ""),
		Notifications_MsgLight(-1, "Light", ""),
		Notifications_GroupNotifications(-1, "Group notifications", "V67"),
		Notifications_GroupNotificationTone(-1, "Notification tone", ""),
		Notifications_GroupVibrate(-1, "Vibrate", ""),
		Notifications_GroupPopupNotification(-1, "Popup notification",
				"V255"),
		Notifications_GroupLight(-1, "Light", ""),
		Notifications_CallNotifications(-1, "Call notifications", "V68"),
		Notifications_CallRingtone(-1, "Ringtone", ""),
		Notifications_CallContactRingtone(-1, "Contact ringtone", ""),
		Notifications_CallVibrate(-1, "Vibrate", "D30"),

		CC_ES_EmoticonsType(-1, "Emoticons type", ""),
		CC_ES_EmoticonsSize(-1, "Large Emoticons size", ""),
		CC_ES_ClearRecents(-1, "Clear recent Emoticons", ""),
		CC_ES_EmoticonAutoSent(-1, "Emoticon Auto sent", ""),

		CC_MD_WhenUsingMobileData(-1, "When using mobile data", ""),
		CC_MD_WhenConnectedOnWifi(-1, "When connected on Wi-Fi", ""),
		CC_MD_WhenRoaming(-1, "When roaming", ""),
		CC_MD_NOTE(-1,
				"Note: Voice messages are always automatically downloaded for the best communication experience",
				"V128"),

		FECC_Allow_Zoom(-1, "Allow Zoom", "V224"),
		FECC_DoNot_Allow_Zoom(-1, "Do not allow Zoom", "V225"),
		FECC_Aways_Ask(-1, "Always ask permission before zooming", "V226"),

		/**
		 * These four constants are the only ones setVideoQuality maps to an SDK quality string.
		 */
		VideoQuality_720p_HighDef(-1, "720p (High-def)", " "),
		VideoQuality_480p_StandardDef(-1, "480p (Standard-def)", "V227"),
		VideoQuality_240p_LowDef(-1, "240p (Low-def)", "V228"),
		VideoQuality_120p_LowDef(-1, "120p (Low-def)", ""),

		/**
		 * These message constants sit after the quality values and are not handled by
		 * setVideoQuality.
		 */
		VideoQuality_720p_HighDef_Message(-1,
				"High-def setting will consume higher bandwidth.", ""),
		VideoQuality_480p_LowDef_Message(-1,
				"Standard-def setting will consume higher bandwidth.", ""),
		VideoQuality_240p_LowDef_Message(-1,
				"Low-def setting will consume lesser bandwidth.", ""),
		VideoQuality_120p_LowDef_Message(-1, "Consumes lowest bandwidth.", ""),

		MC_Insert_Events(-1,
				"Add events in calendar and remainder automatically", ""),
		MC_Only_Outgoing_Meetings(-1, "Only outgoing meetings", ""),
		MC_Only_Incoming_Meetings(-1, "Only incoming meetings", ""),
		MC_AppReminders(-1, "App Reminders", ""),
		MC_Reminder_OnTime(-1, "On time", ""),
		MC_Reminder_Before_15Min(-1, "15 Minutes", ""),
		MC_CalenderReminders(-1, "Calender Reminders", ""),
		MC_Reminder_Before_1Hour(-1, "1 hour", ""),

		Location_Broadcast_My_location(-1, "Broadcast my location", "V230"),
		Location_Enable_Location_Services(-1, "Location settings", "V229"),
		Location_Check_My_location(-1, "Minimum time", ""),
		Location_Send_Updates_To_My_Contact(-1, "Minimum distance", ""),

		Account_Privacy_WhoCanCMyPersonalInfo(-1,
				"Who can see my personal info", "V43"),
		Account_Privacy_LastSeen(-1, "Last seen", ""),
		Account_Privacy_ProfilePhoto(-1, "Profile photo", ""),
		Account_Privacy_Status(-1, "Status", ""),
		Account_Privacy_InfoLastSeen(-1,
				"If you don't share your Last Seen, you won't be able to see other people's Last Seen",
				"V303"),
		Account_Privacy_Messaging(-1, "Messaging", "V47"),
		Account_Privacy_BlockedContact(-1, "Blocked contacts:", "V131"),
		Account_Privacy_ReadReceipts(-1, "Read receipts", "V48"),
		Account_Privacy_InfoTurnOffReceipt(-1,
				"When this is on, people are notified when you have read their message. This enables read receipts for all conversations.",
				"V135"),

		/** Settings_Active_Devices **/
		Active_Devices(-1, "Active registered devices", ""),

		/** Custom_Notification **/
		Custom_Notifications(-1, "Use custom notifications", "V254"),
		Custom_Notifications_MsgNotifications(-1, "Message notifications",
				"V64"),
		Custom_Notifications_MsgNotificationTone(-1, "Notification tone", ""),
		Custom_Notifications_MsgVibrate(-1, "Vibrate", "D30"),
		Custom_Notifications_MsgPopupNotification(-1, "Popup notification",
				""),
		Custom_Notifications_MsgLight(-1, "Light", ""),
		Custom_Notifications_CallNotifications(-1, "Call notifications",
				"V68"),
		Custom_Notifications_CallRingtone(-1, "Ringtone", ""),
		Custom_Notifications_CallVibrate(-1, "Vibrate", "D30"),

		/** Contacts **/
		Contacts_InviteAFriend(-1, "Invite friends", "V14"),
		Contacts_ShowAllContacts(-1, "Show all contacts", ""),

		Privacy_Filter_Only_Allow_People(-1,
				"Only allow people in my address book contacts to contact me",
				"V241"),
		Privacy_Filter_Notify_Me(-1,
				"Notify me when someone who is not in my address book is trying to contact me",
				"V242"),
		Privacy_Filter_Allow_Anyone(-1, "Allow anyone to reach me", "V243"),

		MyStatus_Privacy_MyContacts(-1, "My contacts", ""),
		MyStatus_Privacy_MyContacts_Except(-1, "My contacts except...", ""),
		MyStatus_Privacy_Selected_Contacts(-1, "Only share with...", ""),

		Web_Access_Enter_Email(-1, "Enter email for web access", "V244"),
		Web_Access_QR_Code(-1, "QR code", "V245"),

		Help_About(-1, "About", "V72"),
		Help_FAQ(-1, "FAQ", "V73"),
		Help_SystemStatus(-1, "System status", ""),
		Help_Terms(-1, "Terms and Privacy Policy", "V74"),
		Help_ContactUs(-1, "Contact us", ""),

		DeveloperMode_CallRouteType(-1, "Route", ""),
		DeveloperMode_DummyGeoLocation(-1,
				"Send dummy geo location - GetTurnInfo", ""),
		DeveloperMode_SetPriorityUser(-1, "Set priority user", ""),
		DeveloperMode_EnableNativeAddressBook(-1, "Enable native addressbook",
				""),
		DeveloperMode_RecentImQueryEveryTime(-1, "Recent IM query every time",
				""),
		DeveloperMode_RecentImTableOnOff(-1, "Recent IM table on|off", ""),
		DeveloperMode_RecentImTableReset(-1, "Recent IM table reset", ""),
		DeveloperMode_ProfileImageCompress(-1, "Profile image compress", ""),
		DeveloperMode_MyStatusImageCompress(-1, "MyStatus image compress", ""),

		DebugInfo_Transport(-1, "Transport", ""),
		DebugInfo_Gateway(-1, "Gateway", ""),
		DebugInfo_TurnInfo(-1, "TurnInfo", ""),
		DebugInfo_CheckUser(-1, "CheckUser", ""),
		DebugInfo_CallInfo(-1, "CallInfo", ""),
		DebugInfo_ConfInfo(-1, "ConfInfo", ""),
		DebugInfo_AudioDropped(-1, "AudioDropped", ""),
		DebugInfo_VideoDropped(-1, "VideoDropped", ""),
		DebugInfo_Row(-1, "Row", ""),

		End(-1, "End", "");

		private final int resId;
		private final String title;
		private final String langKey;
		/**
		 * This is per-constant mutable state, unlike the final fields above.
		 */
		private SettingItem item = null;

		/**
		 * The English title is kept as the fallback when the language key has no text.
		 */
		SettingsIds(int id, String tit, String key) {
			resId = id;
			title = tit;
			langKey = key;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * Each constant lazily creates one SettingItem and keeps it, so every caller shares the
		 * same mutable instance. Each call overwrites title and isEnabled for all holders of it.
		 */
		public SettingItem getItem() {
			return getItem(true);
		}

		public SettingItem getItem(boolean isEnabled) {
			if (item == null) {
				item = new SettingItem(this, resId, title);
			}
			// The text is looked up again on every call, with the constant's title as the
			// fallback, so a language change shows up on the next getItem.
			item.title = Lang.getText(langKey, title);
			item.isEnabled = isEnabled;
			return item;
		}

		/**
		 * Unlike getItem(boolean), this leaves isEnabled as the previous call left it. Only the
		 * title is rebuilt, from defaultText and args.
		 */
		public SettingItem getItem(String defaultText, String... args) {
			if (item == null) {
				item = new SettingItem(this, resId, title);
			}
			item.title = Lang.getText(langKey, defaultText, args);
			return item;
		}
	}
}
