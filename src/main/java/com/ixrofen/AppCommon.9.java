package com.ixrofen;
import android.text.TextUtils;

import com.brivera.android.MOCA_CONTACT;
import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_LOGIN_USER;
import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.fcm.MyFcmInfo;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class AppCommon {
	public enum FragmentType{
		None,
		Registration,
		Conferences,
		Calls,
		Chats,
		ArchivedChats,
		Contacts,
		InviteContact,
		ContactMap,
		CallView,
		ChatView,
		StarMessages,
		MyStatusList,
		MyStatusPlayer,
		MyStatusCompose,
		MyStatusUpdate,
		MyStatusViewer,
		MyStatusCrop,
        ContactsPicker,
		ConfPartyList,
		CreateMeeting,
		ProfileFullImage,
		Camera2Capture,
		Status,
		Settings,
		About,
		Profile,
        Input,
		BuddyProfile,
		GroupParticipants,
		ActiveSessions,
		ChatInfo,
		AppOutOfDate,
		Gallery,
		ProfileGallery,
		MediaViewer,
		DocShare,
		GeoMapView,
		Whiteboard,
		DoNotDisturb,
		ScreenShare,
		PredefinedText,
		ClubbedImages,
		PicInPic,
		ServerNotification,
		ImagePreview,
		UpdatedPolicy,
		ImageScribble,
		CountryCodePicker,
		QRScanner,
        CallLogView,
        UnknownAccess,
		ChatBackup,
		RegisteredUsers
	}

	// SDK connection state, with the progress percentage it stands for
	public enum SdkStateIndicator {
		/**
		 * None and ExtraInfo are negative, so they are markers rather than progress values.
		 */
		None(-1),
		ExtraInfo(-2),
		NotConnected(0),
		Connected(20),
		ClientInfo(30),
		UserActive(50),
		ReceivedTurn1(60),
		ReceivedTurn2Fail(65),
		ReceivedTurn2(80),
		RestNotActive(90),
		RestActive(100);

		public final int percentage;

		private SdkStateIndicator(int percent){
			this.percentage = percent;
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
	public enum DocType {
		None("None"),
		PPT("ppt"),
		PDF("pdf"),
		XLS("xls");
		
		private final String title;
		private DocType(String s) {
			title = s;
		}
		public String getTitle() {
			return title;
	     }
		/**
		 * Matches the constant name such as "PDF", not the title. Empty input gives None.
		 */
		public static DocType parse(String value){
			if(!TextUtils.isEmpty(value))
				for (DocType v : values())
					if (v.toString().equals(value))
						return v;
			return None;
		}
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
		private ChatType(String s) {
			title = s;
		}
		public String getTitle() {
			return title;
	     }
		/**
		 * Matches the constant name, not the title, and returns None for empty or unknown input.
		 */
		public static ChatType parse(String value){
			if(!TextUtils.isEmpty(value)) {
				for (ChatType v : values()) {
					if (v.toString().equals(value))
						return v;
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

		TestUpcomingFeature("upcoming feature", "Upcoming feature");

		private final String value;
		private final String title;
		private ChatSubType(String value, String title) {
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
		 * Matches the stored value text rather than the name. Null or unmatched input gives
		 * Unknown, not None.
		 */
		public static ChatSubType parse(String value){
			for (ChatSubType v : values())
				if (v.value.equals(value))
					return v;
			return Unknown;
		}
	}

	public enum BriveRaState {
		None,
		NewRegister,
		RequiredAuthCode,
		ChangeNumber,
		Registered,
		LoggedIn
	}

	public static class ServerNotification implements Serializable{
		public String id;
		public String from;
		public String title;
		public String message;
		public String uiTime;
		public long time;
		public boolean isRead;
		public String displayName;

		public ServerNotification () {
		}
		/**
		 * title, uiTime and isRead keep their default values here.
		 */
		public ServerNotification(MyFcmInfo myFcmInfo) {
			id = myFcmInfo.getId();
			from = myFcmInfo.getFrom();
			displayName = myFcmInfo.getFromDisplayName();
			message = myFcmInfo.getMsg();
			time = myFcmInfo.getTime();
		}
		@Override
		public String toString() {
			return "";
		}
	}

	public static class MyGroup {
		public String id;
		public String name;
		public String ownerNumber;
		public boolean isEnabled;
		public boolean isDeleted;
		public long createdAt;
		public String downloadedPath;
		public MOCA_GROUP_ROLE role;
		public MyGroup(MOCA_GROUP_CONTACT contact) {
			id = contact.groupId;
			name = contact.groupName;
			ownerNumber = contact.mobileNo;
			isEnabled = contact.isEnabled;
			isDeleted = contact.isDeleted;
			role = contact.role;
			downloadedPath = contact.picturePath;
			createdAt = contact.createdAt;
		}
		/**
		 * An unnamed group falls back to showing the owner number.
		 */
		public void normalize() {
			if (TextUtils.isEmpty(name))
				name = ownerNumber;
		}
		/**
		 * Admin here means the owner number belongs to the logged-in user; role is not checked.
		 */
		public boolean amIAdmin() {
			return MainActivity.isSelf(ownerNumber);
		}
		/**
		 * Returns the first role other than participant found for the number in the given group.
		 * It falls back to participant when the list is null, empty or has no such entry.
		 */
		public MOCA_GROUP_ROLE getContactRoleOfGroup(String groupId, String contactNumber) {
			List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(groupId);
			if (contacts == null || contacts.size() == 0)
				return MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
			for (int i = 0; i < contacts.size(); i++) {
				MOCA_GROUP_CONTACT contact = contacts.get(i);
				if (contactNumber.equals(contact.mobileNo)) {
					if (contact.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
						return contact.role;
					}
				}
			}
			return MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public static class MyContact implements Serializable {
		public long contactId = -1;
		public String groupRole = "";
		public String displayName = "";
		public String phoneNumber = "";
		public String tempGroupNumber = "";
		public String type = "";
		public String photoUri = "";
		public String downloadedPath = "";
		public String extras;
		public int extraOptResId = -1;
		public String email = "";
		public boolean isGroup = false;
		public boolean isGroupDisabled = false;
		public boolean isDeleted = false;
		public boolean historyOn = false;
		public String gid = "";
		public String presence = "";
		public String statusMsg = "";
		public long lastSeenAt;
		public String starredImId = "";
		public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;


		public String uiListViewTitle = "";
		public String uiDisplayName = "";
		public String uiCustomMsg = "";
		public String uiType = "";
		public boolean isFavorite;
		public boolean isActive = true;
		public boolean isTemp = false;
		public boolean isBlast = false;
		public boolean isContactDisabled = false;
		public boolean iAmBlocked;
		public boolean invite = false;
		public int abContactId = -1;
		public String uiLastSeenAt = "";
		public int hashColor = -1;
		public boolean isAbContact;
		public boolean isServerContact;
		public boolean isBlocked;
		public String searchQryStr;
		public MyContact() {
		}
		public MyContact(MOCA_GROUP_CONTACT groupContact) {
			displayName = groupContact.groupName;
			phoneNumber = groupContact.mobileNo;
			downloadedPath = groupContact.picturePath;
			historyOn = groupContact.historyOn;
			isGroupDisabled = !groupContact.isEnabled;
			role = groupContact.role;
		}
		public MyContact(boolean isActiveForRefresh, MOCA_CONTACT mocaContact) {
			displayName = mocaContact.displayName;
			phoneNumber = mocaContact.mobileNo;
			type = mocaContact.type;
			// A refresh copy carries only name, number and type. Presence, block flags and
			// hashColor stay at their defaults until normalize() runs.
			if (isActiveForRefresh)
				return;
			// A contact who has blocked us keeps an empty picture path, and below their presence
			// is forced to the offline text.
			if (!mocaContact.iAmBlocked)
				downloadedPath = mocaContact.downloadPath;
			photoUri = mocaContact.photoUri;
			isAbContact = mocaContact.isAbContact;
			isServerContact = mocaContact.isServerContact;
			isBlocked = mocaContact.isBlocked;
			presence = mocaContact.presence;
			statusMsg = mocaContact.statusMsg;
			lastSeenAt = mocaContact.lastSeenAt;
			iAmBlocked = mocaContact.iAmBlocked;
			if (iAmBlocked) {
				presence = Lang.getText("D11"/*offline*/, "Offline"/*offline*/);
			}
			// hashColor starts at -1 and is only set when still unset. With a palette of 8
			// colours, a hash of 17 picks index 17 % 8 = 1, so a number always maps to the same
			// colour.
			if (hashColor == -1) {
				int hcode = Math.abs(phoneNumber.hashCode());
				hashColor = AppUtils.CONF_PARTY_COLORS[hcode % AppUtils.CONF_PARTY_COLORS.length];
			}
		}


		public void normalize() {
			if (TextUtils.isEmpty(displayName))
				displayName = phoneNumber;
			uiDisplayName = displayName;
			if (!TextUtils.isEmpty(statusMsg))
				uiCustomMsg = statusMsg;
			else
				uiCustomMsg = "";
			if (!TextUtils.isEmpty(type))
				uiType = type.toLowerCase();
			else
				type = uiType = Lang.getText("V181"/*mobile*/, "mobile"/*mobile*/);
			// The literal text "null" counts as no photo.
			if (photoUri != null && photoUri.equals("null"))
				photoUri = null;
			uiLastSeenAt = AppUtils.formattedLogTime(lastSeenAt);
			if (hashColor == -1) {
				int hcode = Math.abs(phoneNumber.hashCode());
				hashColor = AppUtils.CONF_PARTY_COLORS[hcode % AppUtils.CONF_PARTY_COLORS.length];
			}
		}
		/**
		 * The display name is matched in lower case, so callers are expected to pass a lower-case
		 * query. A blank or null query never matches.
		 */
		public boolean contains(String searchQuery, boolean apply) {

			if (searchQuery == null || searchQuery.trim().length() == 0)
				return false;
			if(displayName!=null) {
				if (displayName.toLowerCase().contains(searchQuery)) {
					if (apply)
						uiDisplayName = AppUtils.formatText(displayName, searchQuery);
					return true;
				}
				// This also matches a query at the start of any space-separated word of the name.
				String[] parts = displayName.toLowerCase().split(" ");
				for (String s : parts) {
					if (s.startsWith(searchQuery)) {
						if (apply)
							uiDisplayName = AppUtils.formatText(displayName, searchQuery);
						return true;
					}
				}
			}
			return phoneNumber != null ? phoneNumber.contains(searchQuery) : false;
		}
		public boolean isKnownContact(){
			// Address-book contacts count as known even when flagged temp, deleted or invite.
			if(isAbContact)
				return true;
			if(isTemp || isDeleted || invite){
				return false;
			}
			return true;
		}
		/**
		 * This only acts on deleted or temp contacts that are not groups and are still active.
		 * Setting isActive false makes any later call return early.
		 */
		public void	checkInviteContact(boolean updatedb) {
			if (!(isDeleted || isTemp))
				return;
			if (isGroup || !isActive)
				return;
			MyContact fromMyDb = AppDataManager.getInstance().isInviteContact(phoneNumber);
			if (fromMyDb != null) {
				isActive = false;
				displayName = fromMyDb.displayName;
				if (updatedb)
					AppDataManager.getInstance().setContact(this);
			}
		}
		public String getDisplayName() {
			return !TextUtils.isEmpty(displayName) ? displayName : phoneNumber;
		}
		/**
		 * Ranks presence as 1 online, 2 busy, 3 away, 4 anything else. presence must not be null.
		 */
		public int getPresenceInt(){
			int uipresence = 4;
			String value = presence.toLowerCase();
			switch (value){
				case "online":
					uipresence = 1;
					break;
				case "busy" :
					uipresence = 2;
					break;
				case "away" :
					uipresence = 3;
					break;
				default:
					uipresence = 4; //offline
					break;
			}
			return uipresence;
		}
		/**
		 * The comparison is null-safe, and two nulls do not count as a change.
		 */
		public boolean isNewPresence(String presence1) {
			if (this.presence == null) {
				return presence1 == null ? false : true;
			}
			return !this.presence.equals(presence1);
		}
		public boolean isNewStatusMsg(String statusMsg1) {
			if (statusMsg == null) {
				return statusMsg1 == null ? false : true;
			}
			return !statusMsg.equals(statusMsg1);
		}

		/**
		 * A true flag gives the login display name and false gives the localized "You". Presence
		 * is concatenated into its string form.
		 */
		public static MyContact getSelf(boolean nameWithYou) {
			MyContact contact = new MyContact();
			contact.phoneNumber = MainActivity.mLoginInfo.mobileNo;
			contact.displayName = nameWithYou? MainActivity.mLoginInfo.displayName : Lang.getText("V394"/*You*/, "You"/*You*/);
			contact.presence = ""+MainActivity.mLoginInfo.presence;
			return contact;
		}
		public static MyContact getListViewTitle(String uiListViewTitle_) {
			MyContact contact = new MyContact();
			contact.uiListViewTitle = uiListViewTitle_;
			contact.phoneNumber = uiListViewTitle_;
			contact.displayName = uiListViewTitle_;
			return contact;
		}

		/**
		 * This must stay in step with getBlastMsgContact: self number, temp flag and the exact
		 * "Blast message" name.
		 */
		public boolean isBlastMsgContact() {
			if (MainActivity.isSelf(phoneNumber) && displayName != null) {
				if (isTemp) {
					return displayName.equals("Blast message");
				}
			}
			return false;
		}

		public static  MyContact getBlastMsgContact() {
			MyContact contact = new MyContact();
			contact.phoneNumber = MainActivity.mLoginInfo.mobileNo;
			contact.displayName = "Blast message";
			contact.uiDisplayName = "Blast message";
			contact.isTemp = true;
			contact.isBlast = true;
			return contact;
		}

		/**
		 * The custom title is used as the name, so isBlastMsgContact only matches if the title is
		 * exactly "Blast message".
		 */
		public static MyContact getBlastGroupMsgContact(String title) {
			MyContact contact = new MyContact();
			contact.phoneNumber = MainActivity.mLoginInfo.mobileNo;
			contact.uiDisplayName = title;
			contact.displayName = title;
			contact.isTemp = true;
			contact.isBlast = true;
			contact.gid = AppUtils.getTempGid(title);
			return contact;
		}

		public boolean isOnline() {
			if (presence != null && !presence.equalsIgnoreCase("offline"))
				return true;
			return lastSeenAt > 0 ? false : true;
		}
		@Override
		public String toString() {
			return "";
		}
	}

	private static class SortContact implements Comparator<AppCommon.MyContact> {

		/**
		 * The comparison ignores case, and both display names must be non-null.
		 */
		@Override
		public int compare(MyContact p1, MyContact p2) {
			return p1.displayName.compareToIgnoreCase(p2.displayName);
		}
	}

	// newest notifications first
	private static class SortServerNotifies implements Comparator<ServerNotification> {

		@Override
		public int compare(ServerNotification p1, ServerNotification p2) {
			// Explicit comparisons are used instead of subtracting the long times, which could
			// overflow when cast to int.
			if(p1.time < p2.time){
				return 1;
			}if(p1.time > p2.time){
				return -1;
			}
			return 0;
		}
	}
	public static class AddrBookContact implements Serializable {

		public long contactId = -1;
		public String displayName = "";
		public String phoneNumber = "";
		public String type = "";
		public String photoUri = "";
		public long deletedAt = -1;
		@Override
		public String toString() {
			return null;
		}
		/**
		 * photoUri and deletedAt take no part in the comparison. displayName, phoneNumber and type
		 * must be non-null on this object.
		 */
		public boolean isEquals(AddrBookContact contactToCompare) {
			if (contactToCompare == null)
				return false;
			if (!displayName.equals(contactToCompare.displayName))
				return false;
			if (!phoneNumber.equals(contactToCompare.phoneNumber))
				return false;
			if (!type.equals(contactToCompare.type))
				return false;
			if (contactId != contactToCompare.contactId)
				return false;

			return true;
		}
	}

	public static class CustomPair<F, S> implements Serializable {
		public final F first;
		public final S second;
		public CustomPair(F first, S second){
			this.first = first;
			this.second = second;
		}
		@Override
		public String toString() {
			return "";
		}
	}

	public static class LoginInfo extends MOCA_LOGIN_USER {
		public boolean broadcastGeo = true;
		public String callRouteType = "relay";
		public boolean isReadReceiptOn = true;

		public boolean isStartWithChatPage = true;
		public boolean isUnreadChats = false;
		public LoginInfo() {
		}
		/**
		 * Only identity fields and mapUrl are copied. Field initializers run before this body, so
		 * subscribe is already non-null when it is reset.
		 */
		public LoginInfo(MOCA_LOGIN_USER mocaLogin) {
			ccode = mocaLogin.ccode;
			mobileNo = mocaLogin.mobileNo;
			displayName = mocaLogin.displayName;
			email = mocaLogin.email;
			time = mocaLogin.time;

			mapUrl = mocaLogin.mapUrl;
			subscribe.reset();
		}
		/**
		 * For example, ccode "91" and mobileNo "+9112345" give "12345".
		 */
		public String mobileNoWithoutCCode() {
			return mobileNo.replace("+"+ccode, "");
		}
		public String getStatusMsg() {
			return TextUtils.isEmpty(statusMsg) ? AppCommon.getDefaultStatusMsg() : statusMsg;
		}
		public MocaSettings.MOCA_SUBSCRIBE subscribe = new MocaSettings.MOCA_SUBSCRIBE();
		/**
		 * A null subscription is ignored. Otherwise the values are passed to set() on the existing
		 * instance, so the field reference never changes.
		 */
		public void setSubscription(MocaSettings.MOCA_SUBSCRIBE subscribe) {
			if (subscribe == null) {
				return;
			}
			this.subscribe.set(subscribe);
		}

		public boolean isLocationSent = false;
		public boolean isDelayRequestedOnLogin = false;
		public String selfPicPath = "";

		public void setClientVersionInfo(String statusCode, String versionType, String message) {

			versionStatusCode = statusCode;
			this.versionType = versionType;
			// An empty message keeps the default download prompt.
			if (!TextUtils.isEmpty(message)) {
				versionMsg = message;
			} else {
				versionMsg = "Please download the latest version";
			}
		}
		public MOCA_USER_PRESENCE preCallPresence = MOCA_USER_PRESENCE.Online;
		public SdkStateIndicator sdkStateIndicator = SdkStateIndicator.None;
		public boolean isWebServerRestReady = false;

		/**
		 * Returns false while inactive or when no latest code is known (0 or less). Any code that
		 * differs from the given one counts as available.
		 */
		public boolean isLatestVerAvailable(int versionCode) {
			if (!IsActive) {
				return false;
			}
			if (latestVerCode <=0) {
				return false;
			}
			return (latestVerCode == versionCode) ? false : true;
		}
		public int latestVerCode = -1;
		public String latestVerName = "";
		public String versionStatusCode = "";
		public String versionType = "";
		public String versionMsg = "Please download the latest version";

		/**
		 * Three stored counters joined by "|", each defaulting to 0.
		 */
		public String getLoginStats() {
			return SharedPref.read("KCLC", 0, false)
					+"|"+SharedPref.read("KCSLIC", 0, false)
					+"|"+SharedPref.read("KCFCC", 0, false);
		}
		public String getSessionStats() {
			return private_userStats.getContacts()
					+"|"+private_userStats.getGroups()
					+"|"+private_userStats.getIms();
		}
		public void reset1() {
			mobileNo = "";
			ccode = "";
			ccode = "";
			IsActive = false;
			deviceName = "";
			email = "";
			displayName = "";
		}
	}

	public enum UISTATE {
		NONE,
		IDLE,
		ACTIVE,
		EXIT
	}

	public enum MuteFor {
		Hours8("", "8 hours"),
		Weeks1("", "1 week"),
		Year1("", "1 year");

		private final String langKey;
		private final String title;
		private MuteFor(String key, String text) {
			langKey = key;
			title = text;
		}
		public String getDisplay() {
	    	 return Lang.getText(langKey, title);
	     }
	}
}
