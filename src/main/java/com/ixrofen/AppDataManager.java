/*
 * Keeps the app's in-memory state for one signed-in user in a singleton that is built lazily:
 * contacts and group entries, groups, chat histories with their messages, live call objects, call
 * logs, blast groups, server and privacy notifications, meetings, archive and pin choices, and
 * pending status uploads. The messaging layer pushes data in through the set, add, update and
 * remove methods, and screens read copies or live lists back out. After most changes the class
 * refreshes whichever fragment reports itself active, checking the fragments in a fixed order.
 * Contacts, groups, histories, invite contacts and calls each have their own ReentrantLock; the
 * other lists are used without locking. Most persisted data goes through SharedPref as object
 * files holding a map from the login mobile number to that user's list, so each save reads the map
 * back first to keep other users' entries, and getInstance runs load() once to fill the lists for
 * the user named by getLoggedInUser.
 */
package com.ixrofen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.WindowManager;

import com.brivera.android.MOCA_DEVICE_INFO;
import com.brivera.android.MOCA_IM;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.addressbook.DeviceAddressBookObserver;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CalendarEventUtils;
import com.ixrofen.apputils.FileChooser;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ImageCompressor;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.ToneManager;
import com.ixrofen.dialogs.MeetingListDialog;
import com.ixrofen.dialogs.MuteOptionDialog;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.theme.CustomTheme;
import com.ixrofen.whiteboard.WhiteboardFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;

public class AppDataManager {
    /**
     * Class name, appended to the reason strings that updateChatMsg passes to list refreshes.
     */
    private static final String TAG = AppDataManager.class.getSimpleName();

    /**
     * Set by setFcmCallClickAction and consumed once by doFcmCallClickAction, which places a call
     * to its sender and then clears it.
     */
    private static MyFcmInfo mFcmUserClick;

    /**
     * Widget request held between setWidgetAction and doWidgetAction; both fields must be set for
     * the action to run.
     */
    private static String mWidgetAction;
    private static AppCommon.MyContact mWidgetContact;

    /**
     * Copy of a share intent stored by setMainActivityIntentAction; a null value means
     * doMainActivityIntentAction has nothing to do.
     */
    private static Intent mIntent;
    /**
     * Action of the pending share; an intent with no action but with subject or text is recorded
     * here as ACTION_SEND.
     */
    private static String mIntentAction;
    /**
     * Created on first use and filled with the subject and text of an action-less share intent.
     */
    private static HashMap<String, String> mIntentMap;
    /**
     * Object file names for SharedPref; the server notification, privacy, call log, meeting and
     * pending status files each hold a map from the login mobile number to that user's list.
     */
    private static final String SAVE_SERVER_NOTIFIES_FILENAME = ".servernotify.dat";
    private static final String SAVE_PRIVACY_NOTIFIES_FILENAME = ".privacynotify.dat";
    private static final String SAVE_PREDEFINED_UI_TEXTS_FILENAME = ".predefineduitext.dat";
    private static final String SAVE_CALL_LOG_FILENAME = ".calllogs.dat";
    /**
     * The archived file holds a map from session id to archive time and the pinned file a plain
     * list of session ids, neither of them split by user.
     */
    public static final String SAVE_ARCHIVED_CHATS_FILENAME = ".sacfn.dat";
    public static final String SAVE_PINNED_CHATS_FILENAME = ".spcfn.dat";
    private static final String SAVE_MEETINGS_FILENAME = ".meetings.dat";
    private static final String SAVE_PENDING_MYSTATUS_FILENAME = ".pendingmystatus.dat";
    private static final String SAVE_DELETE_PENDING_MYSTATUS_FILENAME = ".pendingdeletemystatus.dat";
    /**
     * Selects what updateChatMsg applies: the single-message form changes a message only for Sent,
     * Read and Star, the list form only for Read, and DeleteGroup only changes how the open chat
     * view is refreshed.
     */
    public enum ChatMsgUpdateType { None, Sent, Read, Star, RoleChange, Delete, DeleteAll, DeleteGroup }


    /**
     * True after a call has applied the phone-derived volume through setAudioVolumeLevel;
     * removeCallObj resets it by passing -1 once no audio or video call remains.
     */
    private boolean mIsVolumeSet = false;

    /**
     * Notifications kept for the notification screen and persisted per user; mPushServerNotifies
     * below is a separate in-memory list that loadPushServerNotifies can merge into this one.
     */
    private final List<AppCommon.ServerNotification> mServerNotifications = new ArrayList<>();
    private final List<AppCommon.ServerNotification> mPushServerNotifies = new ArrayList<>();
    /**
     * One ChatHistory per session id, where the session id is the phone number for a contact and
     * "group" plus the gid for a group; guarded by mHistoriesLock.
     */
    private final List<AppCommon.ChatHistory> mChatHistories = new ArrayList<>();
    /**
     * Holds plain contacts and group entries together, told apart by isGroup; setContacts replaces
     * the plain ones and keeps the group entries. Guarded by mContactsLock.
     */
    private final ArrayList<AppCommon.MyContact> mContacts = new ArrayList<>();
    private final ArrayList<AppCommon.MyGroup> mGroups = new ArrayList<>();
    private final ArrayList<AppCommon.MyContact> mInviteContacts = new ArrayList<>();
    /**
     * Calls that currently exist, in the order they were added; most queries return the first
     * match, so order decides which call wins.
     */
    private final List<AppCommon.CallObj> mCallObjs = new ArrayList<>();
    /**
     * Message ids of file transfers still in progress, with no duplicates; matched against history
     * messages by isProgressingFtAvail.
     */
    private final List<String> mProgressingFts = new ArrayList<>();
    private List<AppCommon.CallLog> mLogs = new ArrayList<>();
    private List<AppCommon.BlastMsgGroup> mBlastGroups = new ArrayList<>();
    private List<AppCommon.PrivacyNotify> mPrivacyNotifies = new ArrayList<>();
    private List<AppCommon.MeetingInfo> mMeetings = new ArrayList<>();
    private final List<MOCA_DEVICE_INFO> mActiveDevices = new ArrayList<>();
    private final List<AppCommon.ChatMsg> mPaginationStarMsgs = new ArrayList<>();
    private final List<AppCommon.ContactLocation> mContactsLocation = new ArrayList<>();
    private List<String> mPredefinedUiTexts = new ArrayList<>();
    private final List<AppCommon.ImagePreview> mImagePreviewList = new ArrayList<>();
    /**
     * Maps a phone number, or "group" plus gid, to the time its chat was cleared; drives the
     * clear-chat marker messages built by checkClearChat.
     */
    private HashMap<String, Long> mClearedChatList = new HashMap<>();
    /**
     * Size of the last non-empty list handed to setContacts, reset to 0 on each call; this is what
     * getContactsSize reports, not the size of mContacts.
     */
    private int mContactCount = 0;
    private MeetingListDialog mMeetingListDialog = null;
    /**
     * Time of the last accepted setAllContactOffline run; it starts at construction time, so a
     * call within 3 seconds of the instance being built is also ignored.
     */
    private long mAllContactOfflineAt = System.currentTimeMillis();
    /**
     * The locks are reentrant, so code already holding one may call helpers such as getChatHistory
     * or getGroup that lock it again; each lock/unlock pair here must stay balanced on every
     * return path.
     */
    private final ReentrantLock mContactsLock = new ReentrantLock();
    private final ReentrantLock mInviteContactsLock = new ReentrantLock();
    private final ReentrantLock mGroupsLock = new ReentrantLock();
    private final ReentrantLock mCallObjLock = new ReentrantLock();
    private final ReentrantLock mHistoriesLock = new ReentrantLock();
    /**
     * Group ids whose owner number is the signed-in user, rebuilt from scratch by setGroups and
     * trimmed by deleteGroup.
     */
    private final List<String> mSelfOwnerGroups = new ArrayList<>();
    /**
     * Prefix that turns a gid into a group's phone-number-style session id; see getSpGroupPhoneNo.
     */
    private static final String GROUP_PREFIX = "group";
    private int mSentCount = 0;
    private int mReceivedCount = 0;
    private static AppDataManager mThis = null;
    /**
     * While false, getUnreadHistoryCount refreshes each history's unread count itself whenever its
     * caller asks for an update.
     */
    private final boolean ENABLE_SYNC_UNREAD_COUNT = false;
    /**
     * Scroll state per screen type; both maps are static, so they are shared through the class
     * rather than through the instance.
     */
    private static final HashMap<AppCommon.FragmentType, Parcelable> mListViewState = new HashMap<>();
    private static final HashMap<AppCommon.FragmentType, Integer> mRecyclerViewPosition = new HashMap<>();
    private MuteOptionDialog mMuteOptionDialog;
    /**
     * Maps an old chat view id to the id it was switched to, managed by saveChatViewSwitchId.
     */
    private HashMap<String, String> mChatViewMap = new HashMap<>();
    /**
     * Status ids waiting for deletion and status objects waiting to be sent; both are persisted
     * per user and reject duplicate ids.
     */
    private final List<String> mPendingDeleteSelfMyStatus = new ArrayList<>();
    private final List<AppCommon.MyStatus> mPendingSelfMyStatuses = new ArrayList<>();


    /**
     * Last security-settings dialog, kept so dismissSecureSettingsDialog can close it.
     */
    private AlertDialog mSecureDialog = null;
    /**
     * Private so that getInstance is the only way to build the object.
     */
    private AppDataManager() {}

    /**
     * The first call builds the instance and runs load(), which reads every persisted list for the
     * current or last logged-in user; later calls return the same object without reloading.
     */
    public static AppDataManager getInstance() {
        if (mThis == null) {
            mThis = new AppDataManager();
            mThis.load();
        }

        return mThis;
    }

    /**
     * Stores a tapped call notification so the call can be started later, once
     * doFcmCallClickAction is reached.
     */
    public static void setFcmCallClickAction(MyFcmInfo fcmUserClick) {
        mFcmUserClick = fcmUserClick;
    }

    public static void doFcmCallClickAction() {
        if (mFcmUserClick != null) {
            // Any type containing "video", in any letter case, starts a video call; every other
            // type starts an audio call.
            boolean isVideo = mFcmUserClick.getType().toLowerCase().contains("video");
            MocaBridge.callStart(mFcmUserClick.getFrom(), isVideo);
        }

        // Cleared even when nothing was stored, so each stored tap starts at most one call.
        mFcmUserClick = null;
    }

    /**
     * Fills the in-memory lists from storage in this order. loadServerNotifies and
     * loadPrivacyNotifies also write their file back, and loadClearedChat may add empty histories
     * for cleared chats. Pending status uploads are not read here; loadPendingMyStatus must be
     * called separately.
     */
    public void load() {
        loadCallLogs();
        loadMeetings();
        loadPrivacyNotifies();
        loadServerNotifies();
        loadClearedChat();
        loadBlastGroups();
        loadPredefinedUiTexts();
        loadPendingDeleteMyStatus();
        loadEmojicons();
    }

    /**
     * Delegates to Emojicon.saveEmojicons as part of load().
     */
    private void loadEmojicons(){
        Emojicon.saveEmojicons();
    }

    /**
     * Read, modify and write: the whole map is read back so that entries of other users survive,
     * then this user's list replaces its entry. Nothing is written while no mobile number is
     * logged in.
     */
    public void saveServerNotifies() {
        if (!TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo)) {
            HashMap<String, List<AppCommon.ServerNotification>> serverNotifyMap = new HashMap<>();
            Object mapobj = SharedPref.readObject(SAVE_SERVER_NOTIFIES_FILENAME);
            if (mapobj instanceof HashMap) {
                serverNotifyMap = (HashMap<String, List<AppCommon.ServerNotification>>) mapobj;
            }
            serverNotifyMap.put(MainActivity.mLoginInfo.mobileNo, mServerNotifications);
            SharedPref.writeObject(SAVE_SERVER_NOTIFIES_FILENAME, serverNotifyMap);
        }
    }

    /**
     * Adds the stored notifications through addServerNotification with save off, so ids already in
     * memory are skipped and no write happens per item. One save, a badge update and a list
     * refresh follow at the end. Existing in-memory entries are kept rather than replaced.
     */
    public void loadServerNotifies() {
        Object mapobj = SharedPref.readObject(SAVE_SERVER_NOTIFIES_FILENAME);
        if (mapobj instanceof HashMap) {
            HashMap<String, List<AppCommon.ServerNotification>> serverNotifyMap = (HashMap<String, List<AppCommon.ServerNotification>>) mapobj;
            String userName = getLoggedInUser();

            if (!TextUtils.isEmpty(userName)) {
                if (serverNotifyMap.containsKey(userName)) {
                    List<AppCommon.ServerNotification> serverNotifications = serverNotifyMap.get(userName);
                    if (serverNotifications != null) {
                        for (int i = 0; i < serverNotifications.size(); i++){
                            addServerNotification("load", serverNotifications.get(i), false);
                        }
                    }
                }
            }
        }

        if (MainActivity.getThis() != null)
            MainActivity.getThis().updateServerNotificationCount();

        saveServerNotifies();

        if (ServerNotificationFragment.isActive()) {
            ServerNotificationFragment.getThis().updateListView();
        }
    }


    /**
     * Maps a presence word, in any letter case, to its localised label; any value other than
     * online, away or busy is shown as Offline.
     */
    public String getPresence(String presence) {
        switch (presence.toLowerCase()) {
            case "online":
                return Lang.getText("D8", "Online");
            case "away":
                return Lang.getText("D10", "Away");
            case "busy":
                return Lang.getText("D9", "Busy");
            default:    // offline
                return Lang.getText("D11", "Offline");
        }
    }

    /**
     * Replaces the invite list under its lock; a null or empty argument leaves the list empty.
     */
    public void setInviteContacts(List<AppCommon.MyContact> contactList) {
        mInviteContactsLock.lock();
        mInviteContacts.clear();
        if (contactList != null && contactList.size() != 0) {
            mInviteContacts.addAll(contactList);
        }
        mInviteContactsLock.unlock();
    }

    /**
     * Marks every plain contact Offline, leaving group entries untouched, and refreshes the first
     * active screen in the chain below. Calls closer than 3000 ms apart are dropped: after a run
     * at time T, a call at T+2000 returns at once and one at T+3500 runs again.
     */
    public void setAllContactOffline() {
        long when = System.currentTimeMillis();

        if ((when - mAllContactOfflineAt) < 3000) {
            return;
        }

        mAllContactOfflineAt = when;

        mContactsLock.lock();

        for (int i = 0; i < mContacts.size(); i++) {
            AppCommon.MyContact myContact = mContacts.get(i);

            if (!myContact.isGroup) {
                myContact.presence = Lang.getText("D11", "Offline");
            }
        }

        mContactsLock.unlock();

        if (ContactMapFragment.isActive()){
            ContactMapFragment.setContactOffline();
        } else if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        } else if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update();
        } else if (CallsRecyclerviewFragment.isActive()) {
            CallsRecyclerviewFragment.getThis().update();
        } else if (CallsFragment.isActive()) {
            CallsFragment.getThis().update();
        } else if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.setContactOffline();
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            ChatViewRecyclerViewFragment.setContactOffline();
        } else if (ContactsPickerRecyclerviewFragment.isActive()){
            ContactsPickerRecyclerviewFragment.getThis().updateListView("presence");
        } else if (ContactsPickerFragment.isActive()){
            ContactsPickerFragment.getThis().updateListView("presence");
        } else if (ConfPartyRecyclerviewFragment.isActive(null)) {
            ConfPartyRecyclerviewFragment.getThis().updateListView("presence", "-1");
        } else if (ConfPartyListFragment.isActive(null)) {
            ConfPartyListFragment.getThis().updateListView("presence", "-1");
        } else if (ConferencesFragment.isActive()) {
            ConferencesFragment.getThis().updateListView("presence");
        }
    }

    /**
     * Drops the plain contacts, walking from the end so indexes stay valid, keeps the group
     * entries, and then appends the new list. mContactCount becomes the new list's size, or 0 for
     * a null or empty list.
     */
    public void setContacts(List<AppCommon.MyContact> contactList) {
        mContactCount = 0;

        mContactsLock.lock();
        for (int i = mContacts.size() - 1; i >= 0; i--) {
            AppCommon.MyContact myContact = mContacts.get(i);
            if (!myContact.isGroup) {
                mContacts.remove(i);
            }
        }
        mContactsLock.unlock();

        if (contactList != null && contactList.size() != 0) {
            mContactCount = contactList.size();

            mContactsLock.lock();
            mContacts.addAll(contactList);
            mContactsLock.unlock();
        }

        // While any call exists, each new contact's number is passed to TabTitleManager so
        // on-screen call tabs can pick up the updated contact details.
        if (contactList != null && mCallObjs.size() != 0) {
            for (AppCommon.MyContact myContact : contactList) {
                TabTitleManager.getInstance().updateSessionContactDetails(myContact.phoneNumber);
            }
        }
    }

    /**
     * Replaces the first entry with the same phone number and returns true; a contact that is not
     * present is not added, and the result is false.
     */
    public boolean setContact(AppCommon.MyContact contact) {
        boolean success = false;

        mContactsLock.lock();

        for (int i = 0; i < mContacts.size(); i++) {
            AppCommon.MyContact dbContact = mContacts.get(i);

            if (dbContact.phoneNumber.equals(contact.phoneNumber)) {
                mContacts.set(i, contact);
                success = true;
                break;
            }
        }

        mContactsLock.unlock();

        return success;
    }

    /**
     * Finds the temporary group entry by tempGroupNumber and swaps in the real one. The old
     * entry's temporary number is blanked first so any other reference to it no longer matches.
     */
    public void setGroupContact(AppCommon.MyContact contact) {
        mContactsLock.lock();

        for (int i = 0; i < mContacts.size(); i++) {
            AppCommon.MyContact dbContact = mContacts.get(i);

            if (dbContact.tempGroupNumber.equals(contact.tempGroupNumber)) {
                dbContact.tempGroupNumber = "";
                mContacts.set(i, contact);
                break;
            }
        }

        mContactsLock.unlock();
    }

    /**
     * Removes the contact together with all of its chat messages. The invite list is searched only
     * when no regular contact had that number, so at most one list changes per call.
     */
    public void deleteContact(String phoneNumber) {
        boolean deleted = false;

        mContactsLock.lock();

        for (int i = 0; i < mContacts.size(); i++) {
            AppCommon.MyContact dbContact = mContacts.get(i);

            if (dbContact.phoneNumber.equals(phoneNumber)) {
                deleted = true;
                // Deletes the whole chat history for this number while the contacts lock is still
                // held.
                removeAllChatMsgs(phoneNumber, null);
                mContacts.remove(dbContact);
                break;
            }
        }

        mContactsLock.unlock();

        if (deleted) return;

        mInviteContactsLock.lock();

        for (int i = 0; i < mInviteContacts.size(); i++) {
            AppCommon.MyContact myContact = mInviteContacts.get(i);
            if (myContact.phoneNumber.equals(phoneNumber)) {
                mInviteContacts.remove(myContact);
                break;
            }
        }

        mInviteContactsLock.unlock();
    }

    /* create a new contact and added to the contact list */
    public AppCommon.MyContact addContact(String phoneNumber, String displayName, String gid) {
        // Returns the existing entry for the number when there is one; otherwise it builds a
        // temporary entry and appends it. With no number and no gid it returns null, and with only
        // a gid the number becomes the group session id, so gid "abc" gives "groupabc".
        AppCommon.MyContact myContact = null;

        if (TextUtils.isEmpty(phoneNumber)) {
            if (TextUtils.isEmpty(gid)) {
                return myContact;
            }

            phoneNumber = getSpGroupPhoneNo(gid);
        }

        myContact = getMyContact(phoneNumber);

        if (myContact == null) {
            myContact = new AppCommon.MyContact();
            // The display name falls back to the phone number so a new entry never shows an empty
            // name.
            myContact.displayName = TextUtils.isEmpty(displayName) ? phoneNumber : displayName;

            if (!TextUtils.isEmpty(gid)) {
                myContact.isGroup = true;
                myContact.gid = gid;
                myContact.phoneNumber = getSpGroupPhoneNo(gid);
                // For a number starting with this fixed prefix the gid is also kept as
                // tempGroupNumber, which setGroupContact later matches when the real group
                // arrives.
                if(phoneNumber.startsWith("groupdGVt")){
                    myContact.tempGroupNumber = gid;
                }
            } else {
                myContact.phoneNumber = phoneNumber;
            }

            // Marks the entry as created locally; normalize() then lets MyContact derive its own
            // fields before the entry is shared.
            myContact.isTemp = true;
            myContact.normalize();

            mContactsLock.lock();
            mContacts.add(myContact);
            mContactsLock.unlock();
        }

        return myContact;
    }

    /**
     * Returns the contact's own hashColor when the contact exists and has one set, and
     * Color.DKGRAY for an empty key; otherwise the colour is picked from the key's hash, so the
     * same key keeps the same colour.
     */
    public static int getHashColor(String key) {
        if (TextUtils.isEmpty(key)) {
            return Color.DKGRAY;
        }

        int hashColor = -1;
        AppCommon.MyContact contact = getInstance().getMyContact(key);
        if (contact != null) {
            hashColor = contact.hashColor;
        }

        if (hashColor == -1) {
            // The hash picks an index into the palette: with a palette of 8 colours and a hash of
            // 1234, the index is 1234 % 8 = 2.
            long hash = Math.abs(key.hashCode());
            int index = (int) (hash % AppUtils.CONF_PARTY_COLORS.length);
            hashColor = AppUtils.CONF_PARTY_COLORS[index];
        }

        return hashColor;
    }

    /**
     * Linear search for the first entry with exactly this phone number. The size check before
     * locking returns null at once for an empty list or an empty number.
     */
    public AppCommon.MyContact getMyContact(String phoneNumber) {
        if (mContacts.size() != 0 && !TextUtils.isEmpty(phoneNumber)) {
            mContactsLock.lock();
            for (AppCommon.MyContact myContact : mContacts) {
                if (myContact.phoneNumber.equals(phoneNumber)) {
                    mContactsLock.unlock();
                    return myContact;
                }
            }
            mContactsLock.unlock();
        }

        return null;
    }

    /**
     * Builds a two-item array with a title and a subtitle. For a group these are the group name
     * and a member list; for a contact they are the best available name and a presence or
     * last-seen line. It returns null for a null contact, for a group not in mGroups, and on any
     * exception.
     */
    public String[] getContactInfo(AppCommon.MyContact myContact) {
        if (myContact == null) return null;

        try {
            String displayName;
            String subTitle = "";

            if (myContact.isGroup) {
                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(myContact.gid);
                if (group == null) return null;

                displayName = group.name;

                // Members come from MocaBridge; each known member is normalised and shown by
                // display name, and an unknown one by raw number.
                final List<AppCommon.MyContact> groupContacts = MocaBridge.getContactsByGroupId(myContact.gid);

                if (groupContacts.size() != 0) {
                    boolean containsMyContact = false;
                    for (AppCommon.MyContact leader : groupContacts) {
                        if (MainActivity.isSelf(leader.phoneNumber)) {
                            containsMyContact = true;
                            continue;
                        }

                        final AppCommon.MyContact member = getMyContact(leader.phoneNumber);
                        if (member != null) {
                            member.normalize();
                            subTitle += member.displayName + ", ";
                        } else {
                            subTitle += leader.phoneNumber + ", ";
                        }
                    }

                    // The signed-in user is written as "You" after all other members, whatever its
                    // place in the member list.
                    if (containsMyContact) {
                        subTitle += "You, ";
                    }

                    // Drops the trailing separator: members B and C plus the user give "B, C, You,
                    // " which becomes "B, C, You".
                    if (subTitle.endsWith(", ")) {
                        subTitle = subTitle.substring(0, subTitle.length() - 2);
                    }
                }
            } else {
                // Name fallback order is uiDisplayName, then displayName, then the phone number.
                displayName = myContact.uiDisplayName;
                if (TextUtils.isEmpty(displayName)) {
                    displayName = myContact.displayName;
                }
                if (TextUtils.isEmpty(displayName)) {
                    displayName = myContact.phoneNumber;
                }

                // When the contact has blocked the user, the subtitle stays empty, so neither
                // presence nor last-seen time is shown.
                if (!myContact.iAmBlocked) {
                    // A presence other than offline is shown as is; only an offline contact with a
                    // known last-seen time gets a time line.
                    if (myContact.presence != null && !myContact.presence.equalsIgnoreCase("offline")) {
                        subTitle = myContact.presence;
                    } else if (myContact.lastSeenAt > 0) {
                        AppCommon.PrivacyType privacyType = SettingsDataManager.getInstance().getSettings().account.privacy.lastSeen;

                        // The user's own last-seen privacy setting applies: with Nobody no time is
                        // shown. Otherwise the wording depends on whether the time falls today,
                        // yesterday or earlier.
                        if (privacyType != AppCommon.PrivacyType.Nobody && myContact.lastSeenAt > 0) {
                            if (AppUtils.isToday(myContact.lastSeenAt)) {
                                subTitle = Lang.getText("V283", "last seen today at %s", AppUtils.formatLocaleTime(myContact.lastSeenAt));
                            } else if (AppUtils.isYesterday(myContact.lastSeenAt)) {
                                subTitle = Lang.getText("V282", "last seen yesterday at  %s", AppUtils.formatLocaleTime(myContact.lastSeenAt));
                            } else {
                                subTitle = Lang.getText("V281", "last seen on %s", AppUtils.formatLocaleDateTime(myContact.lastSeenAt));
                            }
                        }
                    }
                }
            }

            return new String[]{displayName, subTitle};
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the count recorded by setContacts, not the current size of mContacts.
     */
    public int getContactsSize() {
        return mContactCount;
    }

    /**
     * Returns a new list without the signed-in user. Duplicates are dropped using keys "g" plus
     * gid for groups and "c" plus number for contacts, so a gid and a phone number with the same
     * digits never collide. Deleted groups are skipped, and groups are left out entirely when
     * includeGroups is false.
     */
    public ArrayList<AppCommon.MyContact> getContacts(boolean includeGroups) {
        ArrayList<AppCommon.MyContact> contacts = new ArrayList<>();
        List<String> addedNo = new ArrayList<>();
        mContactsLock.lock();
        if (mContacts.size() != 0) {
            if (includeGroups) {
                for (AppCommon.MyContact contact : mContacts) {
                    if (!MainActivity.isSelf(contact.phoneNumber)) {
                        String sessionId;
                        if (contact.isGroup) {
                            if (contact.isDeleted) continue;

                            sessionId = "g" + contact.gid;
                        } else {
                            sessionId = "c" + contact.phoneNumber;
                        }

                        if (!addedNo.contains(sessionId)) {
                            addedNo.add(sessionId);
                            contacts.add(contact);
                        }
                    }
                }
            } else {
                for (AppCommon.MyContact contact : mContacts) {
                    if (!MainActivity.isSelf(contact.phoneNumber)) {
                        if (!contact.isGroup) {
                            String sessionId = "c" + contact.phoneNumber;
                            if (!addedNo.contains(sessionId)) {
                                addedNo.add(sessionId);
                                contacts.add(contact);
                            }
                        }
                    }
                }
            }
        }
        mContactsLock.unlock();

        return contacts;
    }

    /**
     * Collects plain, non-self contacts, each number at most once. A contact is included when it
     * is an address-book contact with abContactId -1, or, when device contacts are requested, when
     * its number contains any device address-book number as a substring.
     */
    public ArrayList<AppCommon.MyContact> getAbContacts(boolean includeDeviceContacts) {
        ArrayList<AppCommon.MyContact> contacts = new ArrayList<>();
        List<String> addedNo = new ArrayList<>();
        List<String> contactInAddressBook = new ArrayList<>();

        if (includeDeviceContacts) {
            contactInAddressBook.addAll(DeviceAddressBookObserver.getContactInAddressBook());
        }

        if (mContacts.size() != 0) {
            mContactsLock.lock();
            for (AppCommon.MyContact contact : mContacts) {
                if (!contact.isGroup && !addedNo.contains(contact.phoneNumber) && !MainActivity.isSelf(contact.phoneNumber)) {
                    addedNo.add(contact.phoneNumber);

                    if (contact.isAbContact && contact.abContactId == -1) {
                        contacts.add(contact);
                    } else if (includeDeviceContacts && contactInAddressBook.size() != 0) {
                        for (String deviceNo : contactInAddressBook) {
                            // Containment rather than equality, so a stored number with a country
                            // prefix still matches the same digits held in the device book.
                            if (contact.phoneNumber.contains(deviceNo)) {
                                contacts.add(contact);
                                break;
                            }
                        }
                    }
                }
            }
            mContactsLock.unlock();
        }
        return contacts;
    }

    /**
     * Returns the matching invite entry itself, or null, rather than a boolean.
     */
    public AppCommon.MyContact isInviteContact(String phoneNumber) {
        mInviteContactsLock.lock();
        for (int i = 0; i < mInviteContacts.size(); i++) {
            AppCommon.MyContact myContact = mInviteContacts.get(i);

            if (myContact.phoneNumber.equals(phoneNumber)) {
                mInviteContactsLock.unlock();
                return myContact;
            }
        }
        mInviteContactsLock.unlock();
        return null;
    }

    /**
     * Returns a copy so callers can iterate without holding the invite lock.
     */
    public ArrayList<AppCommon.MyContact> getInviteContacts() {
        ArrayList<AppCommon.MyContact> inviteContacts = new ArrayList<>();
        if (mInviteContacts.size() != 0) {
            mInviteContactsLock.lock();
            inviteContacts.addAll(mInviteContacts);
            mInviteContactsLock.unlock();
        }

        return inviteContacts;
    }

    /**
     * Replaces all groups and rebuilds the owned-group ids from each group's owner number. The
     * chat list is refreshed only after the lock is released.
     */
    public void setGroups(List<AppCommon.MyGroup> groups) {
        mGroupsLock.lock();
        mGroups.clear();
        mSelfOwnerGroups.clear();

        if (groups != null && groups.size() != 0) {
            mGroups.addAll(groups);

            for (AppCommon.MyGroup myGroup : groups) {
                if (MainActivity.isSelf(myGroup.ownerNumber)) {
                    mSelfOwnerGroups.add(myGroup.id);
                }
            }
        }

        mGroupsLock.unlock();
        syncChats();
    }

    /**
     * Replaces a group with the same id; a group that is not present is not added.
     */
    public void setGroup(AppCommon.MyGroup group) {
        mGroupsLock.lock();

        for (int i = 0; i < mGroups.size(); i++) {
            AppCommon.MyGroup dbGroup = mGroups.get(i);

            if (dbGroup.id.equals(group.id)) {
                mGroups.set(i, group);
                break;
            }
        }

        mGroupsLock.unlock();
    }

    /**
     * Reads the owned-group ids filled by setGroups, without taking the group lock.
     */
    public boolean amIOwnerOfGroup(String gid) {
        return mSelfOwnerGroups.contains(gid);
    }

    /**
     * Returns a copy of the groups so callers need no lock.
     */
    public ArrayList<AppCommon.MyGroup> getGroupList() {
        ArrayList<AppCommon.MyGroup> myGroups = new ArrayList<>();

        mGroupsLock.lock();

        if (mGroups.size() != 0) {
            myGroups.addAll(mGroups);
        }

        mGroupsLock.unlock();

        return myGroups;
    }

    /**
     * Returns the stored group object itself, not a copy; null for an empty gid or an unknown id.
     */
    public AppCommon.MyGroup getGroup(String gid) {
        if (TextUtils.isEmpty(gid)) return null;

        mGroupsLock.lock();

        for (AppCommon.MyGroup dbGroup : mGroups) {
            if (dbGroup.id.equals(gid)) {
                mGroupsLock.unlock();
                return dbGroup;
            }
        }

        mGroupsLock.unlock();

        return null;
    }

    /**
     * Removes the first group with this id and also drops it from the owned-group ids; breaking
     * right after the removal keeps the loop from continuing over the changed list.
     */
    public void deleteGroup(String gid) {
        mGroupsLock.lock();

        for (AppCommon.MyGroup dbGroup : mGroups) {
            if (dbGroup.id.equals(gid)) {
                mGroups.remove(dbGroup);
                mSelfOwnerGroups.remove(gid);
                break;
            }
        }

        mGroupsLock.unlock();
    }

    /**
     * Returns the live list, so callers that change it change what saveBlastGroup writes.
     */
    public List<AppCommon.BlastMsgGroup> getBlastGroupList() {
        return mBlastGroups;
    }

    /**
     * Matches ids ignoring letter case, whereas getBlastGroupContact and updateBlastGroup match
     * exactly.
     */
    public AppCommon.BlastMsgGroup getBlastGroup(String id) {
        if (TextUtils.isEmpty(id)) return null;

        for (AppCommon.BlastMsgGroup group : mBlastGroups) {
            if (group.id.equalsIgnoreCase(id)) {
                return group;
            }
        }

        return null;
    }

    /**
     * Turns a blast group's party list into contacts. Each party is a session key whose first
     * letter is dropped: "gabc" becomes the group number "groupabc", and "c123" becomes "123".
     * Parties without a known contact are skipped, and an unknown group gives null.
     */
    public List<AppCommon.MyContact> getBlastGroupContact(String id) {
        if (TextUtils.isEmpty(id)) return null;

        List<AppCommon.MyContact> contacts = new ArrayList<>();

        for (AppCommon.BlastMsgGroup group : mBlastGroups) {
            if (group.id.equals(id)) {
                for (String sessionId : group.parties) {
                    boolean isGroupParty = sessionId.startsWith("g");
                    String number = sessionId.substring(1);

                    if (isGroupParty) {
                        number = getSpGroupPhoneNo(number);
                    }

                    AppCommon.MyContact myContact = getMyContact(number);

                    if (myContact != null) {
                        contacts.add(myContact);
                    }
                }

                return contacts;
            }
        }

        return null;
    }

    /**
     * Blast group names must be unique ignoring case; a duplicate name is refused with false and
     * nothing is saved.
     */
    public boolean addBlastGroup(AppCommon.BlastMsgGroup group) {
        if (!existsGroupName(group.displayName)) {
            mBlastGroups.add(group);
            saveBlastGroup();
            return true;
        } else {
            return false;
        }
    }

    public boolean existsGroupName(String groupName) {
        for (AppCommon.BlastMsgGroup group : mBlastGroups) {
            if (group.displayName.equalsIgnoreCase(groupName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether some blast group already has exactly the same set of parties, ignoring order,
     * using the same "g" and "c" keys as the party lists. Each candidate's stored party list is
     * sorted in place before the comparison, so that order persists in memory.
     */
    public boolean existsBlastParties(List<AppCommon.MyContact> parties) {
        List<String> sessionIds = new ArrayList<>();

        for (int i = 0; i < parties.size(); i++) {
            AppCommon.MyContact myContact = parties.get(i);

            String sessionId;

            if (myContact.isGroup) {
                sessionId = "g" + myContact.gid;
            } else {
                sessionId = "c" + myContact.phoneNumber;
            }

            sessionIds.add(sessionId);
        }

        Collections.sort(sessionIds);

        for (AppCommon.BlastMsgGroup group : mBlastGroups) {
            // The size check first avoids sorting groups that cannot match.
            if (group.parties.size() == parties.size()) {
                Collections.sort(group.parties);
                if (sessionIds.equals(group.parties)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same read, modify and write pattern as saveServerNotifies, keyed by the login mobile number;
     * the file name is written inline here.
     */
    private void saveBlastGroup() {
        HashMap<String, List<AppCommon.BlastMsgGroup>> blastGroupMap = new HashMap<>();

        Object obj = SharedPref.readObject(".blast.dat");
        if (obj instanceof HashMap) {
            blastGroupMap = (HashMap<String, List<AppCommon.BlastMsgGroup>>) obj;
        }

        blastGroupMap.put(MainActivity.mLoginInfo.mobileNo, mBlastGroups);
        SharedPref.writeObject(".blast.dat", blastGroupMap);
    }

    /**
     * Replaces the in-memory list with the stored list object for this user; when no entry exists,
     * the current list is kept.
     */
    private void loadBlastGroups() {
        Object mapobj = SharedPref.readObject(".blast.dat");
        if (mapobj instanceof HashMap) {
            HashMap<String, List<AppCommon.BlastMsgGroup>> blastGroupMap = (HashMap<String, List<AppCommon.BlastMsgGroup>>) mapobj;
            String userName = getLoggedInUser();

            if (!TextUtils.isEmpty(userName)) {
                if (blastGroupMap.containsKey(userName)) {
                    mBlastGroups = blastGroupMap.get(userName);
                }
            }
        }
    }

    /**
     * Replaces the group with the same id and gives the new object an id rebuilt from its display
     * name through AppUtils.getTempGid, so a rename can change the id; it is saved only when a
     * match was found.
     */
    public void updateBlastGroup(AppCommon.BlastMsgGroup blastGroup) {
        boolean found = false;
        for (int i = 0; i < mBlastGroups.size(); i++) {
            if (mBlastGroups.get(i).id.equals(blastGroup.id)) {
                String tempGid = AppUtils.getTempGid(blastGroup.displayName);
                blastGroup.id = tempGid;
                mBlastGroups.set(i, blastGroup);
                found = true;
                break;
            }
        }

        if (found) {
            saveBlastGroup();
        }
    }

    /**
     * Removes the first group with this id; breaking right after the removal keeps the for-each
     * loop from touching the changed list again, and nothing is written if no group matched.
     */
    public void deleteBlastGroup(String id) {
        boolean deleted = false;

        for (AppCommon.BlastMsgGroup group : mBlastGroups) {
            if (group.id.equals(id)) {
                mBlastGroups.remove(group);
                deleted = true;
                break;
            }
        }

        if (deleted) {
            saveBlastGroup();
        }
    }

    /**
     * Builds a call object without registering it; addCallObj must be called to store it. Contact
     * details come from the self profile or the stored contact, or else from the given number and
     * name. Every new call starts as Audio at the current time, in state Incoming or Calling
     * according to its direction.
     */
    public AppCommon.CallObj createCallObj(String phoneNumber, String displayName, boolean incoming) {
        final AppCommon.CallObj callObj = new AppCommon.CallObj(phoneNumber, displayName);

        AppCommon.MyContact myContact = null;

        if (MainActivity.isSelf(phoneNumber)) {
            myContact = AppCommon.MyContact.getSelf(false);
        } else {
            myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        }

        if (myContact != null) {
            callObj.setReqContactInfo(myContact);
        } else {
            callObj.phoneNumber = phoneNumber;
            callObj.displayName = displayName;
        }

        callObj.direction = incoming ? AppCommon.CallDirection.Incoming : AppCommon.CallDirection.Outgoing;
        callObj.startAt = System.currentTimeMillis();
        callObj.type = AppCommon.CallType.Audio;
        callObj.state = incoming ? AppCommon.CallStatus.Incoming : AppCommon.CallStatus.Calling;

        return callObj;
    }

    /**
     * Registers a call and turns the ongoing-call notification on. The first audio or video call
     * applies the phone-derived volume; later ones leave it alone while mIsVolumeSet stays true.
     */
    public void addCallObj(AppCommon.CallObj callObj) {
        mCallObjLock.lock();

        if (callObj.isAv() && !mIsVolumeSet) {
            setAudioVolumeLevel(75);
        }

        mCallObjs.add(callObj);
        mCallObjLock.unlock();
        MainActivity.getThis().setOngoingNotification(true);
    }

    /**
     * Applies the phone-derived volume again while an active call exists, but only when a volume
     * had been applied before.
     */
    public void resetAudioVolumeCallObj() {
        if (AppDataManager.getInstance().getActiveCallObj() != null) {
            if (mIsVolumeSet) {
                setAudioVolumeLevel(75);
            }
        }
    }

    /**
     * Converts the music stream level to a percentage with integer division, so 10 of 15 gives 66.
     * At 90 percent or more it returns 75 when a high-volume time was already saved today;
     * otherwise it saves the current time and returns -2, which makes setAudioVolumeLevel skip the
     * change.
     */
    private long getAudioVolumeFromPhone() {
        long percent = -1;
        AudioManager audio = (AudioManager) MainActivity.getThis().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        percent = (current * 100) / max;

        if (percent >= 90) {
            long savedTime = SharedPref.getAudioVolTime();

            if (savedTime != -1 && AppUtils.isToday(savedTime)) {
                percent = 75;
            } else {
                SharedPref.saveAudioVolTime(System.currentTimeMillis());
                percent = -2;
            }
        }

        return percent;
    }

    /**
     * Passing -1 stores and applies -1 and clears mIsVolumeSet. Any other argument only chooses
     * the other path: the level applied is the one from getAudioVolumeFromPhone, so a call with 75
     * on a phone at 10 of 15 applies 66.
     */
    private void setAudioVolumeLevel(int volumeLevel) {
        int finalVolume = volumeLevel;

        if (volumeLevel != -1) {
            finalVolume = (int) getAudioVolumeFromPhone();
            if (finalVolume == -2) return;

            // Skips the write and the apply when the stored level already equals the new one;
            // mIsVolumeSet is then left as it was.
            if(SharedPref.getAudioVol() == finalVolume) return;
        }

        SharedPref.saveAudioVol(finalVolume);
        Moca.instance().setAudioVolume(finalVolume);
        mIsVolumeSet = volumeLevel != -1;
    }

    /**
     * Removes the first call with this session id and may play the end tone: only for a call that
     * is not a pre-request, when canPlayTone allows it, and when the call has no p2pconvert extra.
     * It then restores the volume when no audio or video call is left, releases the wake lock when
     * no call is left, and updates the ongoing notification.
     */
    public void removeCallObj(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            if (mCallObjs.size() != 0) {
                mCallObjLock.lock();

                for (AppCommon.CallObj callObj : mCallObjs) {
                    if (callObj.sessionId.equals(sessionId)) {
                        mCallObjs.remove(callObj);

                        if (!callObj.isPreRequest) {
                            if(canPlayTone(callObj.gid, callObj.phoneNumber))
                                if(!callObj.extras.containsKey("p2pconvert"))
                                    MainActivity.getThis().playCallEndTone(sessionId);
                        }
                        break;
                    }
                }

                mCallObjLock.unlock();
            }
        }

        // Another call may still carry audio or video; only when none does is the volume released
        // with -1.
        if (mCallObjs.size() != 0) {
            boolean isAvCall = false;
            mCallObjLock.lock();

            for (AppCommon.CallObj obj : mCallObjs) {
                if (obj.isAv()) {
                    isAvCall = true;
                    break;
                }
            }

            mCallObjLock.unlock();

            if (!isAvCall) {
                setAudioVolumeLevel(-1);
            }
        } else {
            setAudioVolumeLevel(-1);
            AppUtils.setWakeLock(MainActivity.getThis(), false, false);
        }

        if (MainActivity.getThis() != null) {
            MainActivity.getThis().setOngoingNotification(mCallObjs.size() == 0 ? false : true);
        }
    }

    /**
     * Returns false when the group's or contact's notifications are muted, or when a scheduled
     * do-not-disturb window is active now. Otherwise it returns true, unless do-not-disturb is
     * switched on without a schedule.
     */
    private boolean canPlayTone(String gid, String phoneNumber){
        MocaSettings.MOCA_NOTIFICATIONS notification = null;

        if (!TextUtils.isEmpty(gid)) {
            notification = Moca.instance().getNotificationsByGroupId(gid);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            notification = Moca.instance().getNotificationsByContactNo(phoneNumber);
        }

        if(notification != null && notification.isMuteActive())
            return false;

        AppCommon.DoNotDisturb dnd = SettingsDataManager.getInstance().getSettings().notifications.doNotDisturb;

        if (dnd.isScheduledOn) {    // do not disturb is scheduled on, check if time is in range now, if so do not play the tone
            boolean isAnyDay = dnd.isAnyDayChecked();
            boolean isActive = dnd.isActiveDuration(isAnyDay);

            if (isActive) {
                return false;
            }
        }

        // When a schedule is set and the window is not active, the tone plays even though
        // do-not-disturb is on; when no schedule is set, the result follows isOn alone.
        return !dnd.isOn || dnd.isScheduledOn;
    }

    /**
     * Matches a call by session id or by call id, whichever hits first in list order; null when
     * both keys are empty.
     */
    public AppCommon.CallObj getCallObj(String remoteId, String callId) {
        if (TextUtils.isEmpty(remoteId) && TextUtils.isEmpty(callId)) return null;

        mCallObjLock.lock();

        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (callObj.sessionId.equals(remoteId)) {
                    mCallObjLock.unlock();

                    return callObj;
                }

                if (callObj.callId.equals(callId)) {
                    mCallObjLock.unlock();

                    return callObj;
                }
            }
        }

        mCallObjLock.unlock();

        return null;
    }

    /**
     * Finds a one-to-one audio or video call with this number, ignoring letter case; group calls
     * never match.
     */
    public AppCommon.CallObj getAvCallObjByContact(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return null;

        if (mCallObjs.size() != 0) {
            mCallObjLock.lock();

            for (AppCommon.CallObj callObj : mCallObjs) {
                if (!callObj.isGroup && callObj.phoneNumber.equalsIgnoreCase(phoneNumber)) {
                    if (callObj.isAv()) {
                        mCallObjLock.unlock();
                        return callObj;
                    }
                }
            }

            mCallObjLock.unlock();
        }

        return null;
    }

    /**
     * True when any call is in progress or active; held calls count here, unlike in
     * getActiveCallObj.
     */
    public boolean isThereActiveCall() {
        mCallObjLock.lock();

        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (callObj.isProgress() || callObj.isActive()) {
                    mCallObjLock.unlock();

                    return true;
                }
            }
        }

        mCallObjLock.unlock();

        return false;
    }

    /**
     * First active call that is not on hold, or null.
     */
    public AppCommon.CallObj getActiveCallObj() {
        mCallObjLock.lock();

        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (callObj.isActive() && !callObj.isHold) {
                    mCallObjLock.unlock();

                    return callObj;
                }
            }
        }

        mCallObjLock.unlock();

        return null;
    }

    /**
     * First in-progress call that is not on hold, or null.
     */
    public AppCommon.CallObj getProgressCallObj() {
        mCallObjLock.lock();
        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (callObj.isProgress() && !callObj.isHold) {
                    mCallObjLock.unlock();

                    return callObj;
                }
            }
        }

        mCallObjLock.unlock();

        return null;
    }

    /**
     * True when any call is both active and audio or video, including held calls.
     */
    public boolean isThereActiveAVCall() {
        mCallObjLock.lock();

        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (callObj.isActive() && callObj.isAv()) {
                    mCallObjLock.unlock();
                    return true;
                }
            }
        }

        mCallObjLock.unlock();

        return false;
    }

    /**
     * True only when the call with this exact call id is in progress and carries audio or video.
     */
    public boolean isThereProgressingAVCall(String callId) {
        mCallObjLock.lock();

        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (callObj.callId.equals(callId) && callObj.isProgress() && callObj.isAv()) {
                    mCallObjLock.unlock();
                    return true;
                }
            }
        }

        mCallObjLock.unlock();

        return false;
    }

    /**
     * True when some other call is active, audio or video, and not held; a null exceptCallId
     * counts every call, and the id comparison ignores letter case.
     */
    public boolean isActiveAnotherAVCall(String exceptCallId) {
        mCallObjLock.lock();

        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (exceptCallId == null || !exceptCallId.equalsIgnoreCase(callObj.callId)) {
                    if (callObj.isActive() && callObj.isAv() && !callObj.isHold) {
                        mCallObjLock.unlock();
                        return true;
                    }
                }
            }
        }

        mCallObjLock.unlock();

        return false;
    }


    /**
     * Active video calls decide whether checkScreenLock keeps the screen on.
     */
    public boolean isActiveVideoCall() {
        mCallObjLock.lock();

        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                if (callObj.isActive() && callObj.isVideo()) {
                    mCallObjLock.unlock();
                    return true;
                }
            }
        }

        mCallObjLock.unlock();

        return false;
    }

    /**
     * Snapshot of call ids, so callers can end calls, which removes them from mCallObjs, while
     * iterating over the ids.
     */
    public List<String> getCallIds() {
        List<String> ids = new ArrayList<>();

        mCallObjLock.lock();
        if (mCallObjs.size() != 0) {
            for (AppCommon.CallObj callObj : mCallObjs) {
                ids.add(callObj.callId);
            }
        }
        mCallObjLock.unlock();

        return ids;
    }


    /**
     * Replaces mLogs with the stored list for this user and normalises each entry; with no stored
     * entry, the current list stays.
     */
    public void loadCallLogs() {
        Object mapobj = SharedPref.readObject(SAVE_CALL_LOG_FILENAME);
        if (mapobj instanceof HashMap) {
            HashMap<String, List<AppCommon.CallLog>> callLogMap = (HashMap<String, List<AppCommon.CallLog>>) mapobj;
            String userName = getLoggedInUser();

            if (!TextUtils.isEmpty(userName)) {
                if (callLogMap.containsKey(userName)) {
                    mLogs = callLogMap.get(userName);

                    if (mLogs != null) {
                        for (AppCommon.CallLog callLog : mLogs) {
                            callLog.normalize();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a finished call into a log entry. It copies contact details when the number is known
     * and uses the call id as log id, or else "log" plus number plus startAt, so number 123 with
     * startAt 5000 gives "log1235000".
     */
    public void saveCallLog(AppCommon.CallObj obj) {
        AppCommon.CallLog log = new AppCommon.CallLog();
        AppCommon.MyContact contact = getMyContact(obj.phoneNumber);

        if (contact != null) {
            log.setReqContactInfo(contact);
        } else {
            log.phoneNumber = obj.phoneNumber;
            log.displayName = obj.displayName;
        }

        if (!TextUtils.isEmpty(obj.callId)) {
            log.id = obj.callId;
        } else {
            log.id = "log" + obj.phoneNumber + obj.startAt;
        }

        log.callAt = obj.startAt;
        log.direction = obj.direction;

        // A connected call records its duration up to now; an unconnected one is classified
        // instead and keeps no duration.
        if (obj.connectedAt != -1) {
            log.duration = (System.currentTimeMillis() - obj.connectedAt);
        } else {
            // An incoming call ended with "reject" becomes Declined, an outgoing one stays
            // Outgoing, and any other unconnected call becomes Missed.
            if (obj.endType.equals("reject") && obj.direction == AppCommon.CallDirection.Incoming) {
                log.direction = AppCommon.CallDirection.Declined;
            } else if (obj.direction == AppCommon.CallDirection.Outgoing) {
                log.direction = AppCommon.CallDirection.Outgoing;
            } else {
                log.direction = AppCommon.CallDirection.Missed;
            }
        }

        log.type = obj.type;
        log.isGroup = obj.isGroup;
        addCallLog(log);
    }

    /**
     * Newest first. The missed-call badge and the showing Recent list must be updated on the main
     * thread, so calls from other threads are posted to the handler.
     */
    private void addCallLog(AppCommon.CallLog log) {
        // Normalised before insertion so the list never holds a raw entry.
        log.normalize();

        mLogs.add(0, log);

        /*
         * update callslog status
         */
        if (MainActivity.getThis() != null) {
            if (Looper.myLooper() == Looper.getMainLooper()){
                MainActivity.getThis().updateMissedCallCount();
                if (CallsRecyclerviewFragment.isActive()) CallsRecyclerviewFragment.getThis().update();

            } else {
                MainActivity.getThis().mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getThis().updateMissedCallCount();
                        if (CallsRecyclerviewFragment.isActive()) CallsRecyclerviewFragment.getThis().update();
                    }
                });
            }
        }

        // Every added log rewrites this user's whole log file.
        saveCallLogs();
    }

    /**
     * Refreshes contact details on the live log entries in place before returning the live list,
     * so a renamed contact shows its new name.
     */
    public List<AppCommon.CallLog> getCallLogs() {
        for (int i = 0; i < mLogs.size(); i++) {

            AppCommon.CallLog callLog = mLogs.get(i);
            AppCommon.MyContact myContact = getMyContact(callLog.phoneNumber);

            if (myContact != null) {
                callLog.setReqContactInfo(myContact);
                callLog.normalize();
            }
        }

        return mLogs;
    }


    /**
     * For one contact, removes logs of the chosen direction: outgoing, incoming (which also covers
     * Declined), missed, or all, with filterType in any letter case and required when contactNo is
     * given. Logs of the listed group numbers are removed whatever their direction. The file is
     * rewritten only when the size changed.
     */
    public void removeCallLogsByPhone(String contactNo, List<String> groupNosInLogs, String filterType) {
        int initialSize = mLogs.size();
        if (!TextUtils.isEmpty(contactNo)) {
            filterType = filterType.toLowerCase();
            // Walking from the end keeps the remaining indexes valid after each removal.
            for (int i = mLogs.size() - 1; i >= 0; i--) {
                AppCommon.CallLog callLog = mLogs.get(i);
                if (callLog.phoneNumber.equals(contactNo)) {
                    switch (filterType) {
                        case "outgoing":
                            if (callLog.direction == AppCommon.CallDirection.Outgoing) {
                                mLogs.remove(i);
                            }

                            break;
                        case "incoming":
                            if (callLog.direction == AppCommon.CallDirection.Incoming ||
                                    callLog.direction == AppCommon.CallDirection.Declined){
                                mLogs.remove(i);
                            }

                            break;
                        case "missed":
                            if (callLog.direction == AppCommon.CallDirection.Missed
                            ){
                                mLogs.remove(i);
                            }
                            break;
                        case "all":
                            mLogs.remove(i);
                            break;
                    }
                }
            }
        }

        if (groupNosInLogs != null && groupNosInLogs.size() != 0) {
            for (String phoneNumber : groupNosInLogs) {
                for (int i = mLogs.size() - 1; i >= 0; i--) {
                    if (mLogs.get(i).phoneNumber.equals(phoneNumber)) {
                        mLogs.remove(i);
                    }
                }
            }
        }

        if (initialSize != mLogs.size()) {
            saveCallLogs();
        }
    }

    /**
     * Removes the first log with this id and saves only when one was removed.
     */
    public void removeCallLogById(String id) {
        int initialSize = mLogs.size();
        if (!TextUtils.isEmpty(id)) {
            for (int i = 0; i < initialSize; i++) {
                if (mLogs.get(i).id.equals(id)) {
                    mLogs.remove(i);
                    break;
                }
            }
        }

        if (initialSize != mLogs.size()) {
            saveCallLogs();
        }
    }

    /**
     * Here "incoming" removes both Incoming and Declined entries, as the Incoming tab lists both.
     */
    public void removeAllCallLogs(String filterType) {
        // An unknown filter removes nothing, but the file is still rewritten whenever logs exist.
        if (mLogs.size() != 0) {
            filterType = filterType.toLowerCase();
            if (filterType.equals("all")) {
                mLogs.clear();
            } else {
                for (int i = mLogs.size() - 1; i >= 0; i--) {
                    AppCommon.CallLog callLog = mLogs.get(i);

                    switch (filterType) {
                        case "outgoing":
                            if (callLog.direction == AppCommon.CallDirection.Outgoing) {
                                mLogs.remove(i);
                            }
                            break;
                        case "incoming":
                            if (callLog.direction == AppCommon.CallDirection.Incoming ||
                                    callLog.direction == AppCommon.CallDirection.Declined) {
                                mLogs.remove(i);
                            }
                            break;
                        case "missed":
                            if (callLog.direction == AppCommon.CallDirection.Missed) {
                                mLogs.remove(i);
                            }
                            break;
                    }
                }
            }

            saveCallLogs();
        }
    }

    /**
     * Same read, modify and write per-user map pattern as the other save methods; it writes the
     * live mLogs list.
     */
    private void saveCallLogs() {
        HashMap<String, List<AppCommon.CallLog>> callLogMap = new HashMap<>();

        Object obj = SharedPref.readObject(SAVE_CALL_LOG_FILENAME);
        if (obj instanceof HashMap) {
            callLogMap = (HashMap<String, List<AppCommon.CallLog>>) obj;
        }

        callLogMap.put(MainActivity.mLoginInfo.mobileNo, mLogs);
        SharedPref.writeObject(SAVE_CALL_LOG_FILENAME, callLogMap);
    }

    /**
     * A "networklost" type flags every call as trying to reconnect; any other type clears the
     * flag. The open call view is refreshed afterwards.
     */
    public void setAllCallsNetworkChange(String type) {
        mCallObjLock.lock();
        if (mCallObjs.size() != 0) {
            boolean isDisconnected = type.equals("networklost");


            for (AppCommon.CallObj callObj : mCallObjs) {
                callObj.tryingToReconnecting = isDisconnected;
            }
        }
        mCallObjLock.unlock();

        CallViewFragment fragment = CallViewFragment.getThis();
        if (fragment != null && fragment.isActiveView()) {
            fragment.updateReconnectInfo();
        }
    }

    /**
     * Checks every call in the list, held or not, not only the active ones.
     */
    public boolean isThereActiveCallId(String callId) {
        List<String> callIds = getCallIds();

        for (String id : callIds) {
            if (id.equals(callId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Duplicate ids are ignored, so one removal clears an id.
     */
    public void addProgressingFt(String id) {
        if (!mProgressingFts.contains(id)) {
            mProgressingFts.add(id);
        }
    }

    public void removeFromProgressingFt(String id) {
        mProgressingFts.remove(id);
    }

    public void removeAllProgressingFts() {
        mProgressingFts.clear();
    }

    /**
     * True when some message in this session's history is a transfer still in progress; it scans
     * from the newest message down and stops at the first match.
     */
    public boolean isProgressingFtAvail(String sessionId) {
        if (mProgressingFts.size() != 0) {
            AppCommon.ChatHistory chatHistory = getChatHistory(sessionId);

            for (int i = chatHistory.messages.size() - 1; i >= 0; i--) {
                AppCommon.ChatMsg chatMsg = chatHistory.messages.get(i);
                for (int j = 0; j < mProgressingFts.size(); j++) {
                    String id = mProgressingFts.get(j);
                    if (chatMsg.id.equals(id)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isProgressingFtAvail() {
        return mProgressingFts.size() != 0;
    }

    public List<String> getProgressingFts() {
        return new ArrayList<>(mProgressingFts);
    }

    /**
     * True while an audio or video call is active or any file transfer is running.
     */
    public boolean isActiveSessionsAvail() {
        return isThereActiveAVCall() || isProgressingFtAvail();
    }

    private static boolean isSpGroupPhoneNo(String spGroupPhoneNo) {
        return spGroupPhoneNo.startsWith(GROUP_PREFIX);
    }

    /**
     * Adds the group prefix unless it is already there: "123" becomes "group123", and "group123"
     * stays as it is.
     */
    public static String getSpGroupPhoneNo(String phoneNo) {
        if (!isSpGroupPhoneNo(phoneNo)) {  // If not already sp-group-phoneno
            phoneNo = GROUP_PREFIX + phoneNo;     // Make it as sp-group-phoneno
        }
        return phoneNo;
    }

    /**
     * Strips the prefix: "group123" gives "123"; null or a value without the prefix gives "".
     */
    public static String getGidFromSpGroupPhoneNo(String spGroupPhoneNo) {
        String gid = "";
        if (spGroupPhoneNo != null && isSpGroupPhoneNo(spGroupPhoneNo)) {
            gid = spGroupPhoneNo.replace(GROUP_PREFIX, "");
        }
        return gid;
    }

    /**
     * Reloads the count from MocaBridge, keyed by gid for groups and by phone number otherwise.
     */
    private void updateUnreadCountOfChatHistory(String from, AppCommon.ChatHistory chatHistory) {
        String sessionId = chatHistory.isGroup ? chatHistory.gid : chatHistory.phoneNumber;
        chatHistory.unreadCount = MocaBridge.getUnreadCount(chatHistory.isGroup, sessionId);
    }

    /**
     * Counts the chats that are unread or marked unread, leaving out archived sessions. With
     * updateCount each history's count is also refreshed first.
     */
    public int getUnreadHistoryCount(String from, boolean updateCount) {
        HashMap<String, Long> archivedData = readArchivedChats();
        int unreadChatCount = 0;

        mHistoriesLock.lock();

        for (int i = 0; i < mChatHistories.size(); i++) {
            AppCommon.ChatHistory chatHistory = mChatHistories.get(i);

            if (!ENABLE_SYNC_UNREAD_COUNT && updateCount) {
                chatHistory.updateUnreadCount("getUnreadHistoryCount->" + from);
            }

            if (isUnreadHistory(chatHistory)) {
                if (archivedData.size() > 0) {
                    if (archivedData.containsKey(chatHistory.sessionId)) {
                        continue;
                    }
                }

                unreadChatCount++;
            }
        }

        mHistoriesLock.unlock();

        return unreadChatCount;
    }

    /**
     * Reads the marked-as-unread flag from the "mau" plus session id preference each time, so the
     * preference, not the field, decides.
     */
    public boolean isUnreadHistory(AppCommon.ChatHistory history) {
        history.markedAsUnread = SharedPref.read("mau" + history.sessionId, false);
        return history.unreadCount > 0 || history.markedAsUnread;
    }

    /**
     * Sums unread messages over every history, archived ones included.
     */
    public int getUnreadMsgsCount() {
        int unreadCount = 0;

        mHistoriesLock.lock();

        for (int i = 0; i < mChatHistories.size(); i++) {
            AppCommon.ChatHistory chatHistory = mChatHistories.get(i);

            if (chatHistory.unreadCount > 0) {
                unreadCount += chatHistory.unreadCount;
            }
        }

        mHistoriesLock.unlock();

        return unreadCount;
    }

    public String getSentReceivedCount() {
        return "Total - Sent:" + mSentCount + ",  Received:" + mReceivedCount;
    }

    public void clearSentReceivedCount() {
        mSentCount = 0;
        mReceivedCount = 0;
    }

    /**
     * Keeps per-history and overall totals of sent and received messages; self messages count as
     * sent, all others as received.
     */
    private void updateSentReceivedCount(boolean add, AppCommon.ChatMsg chatMsg, AppCommon.ChatHistory chatHistory) {
        if (chatMsg.isSelf) {
            if (add) {
                chatHistory.sentCount++;
                mSentCount++;
            } else {
                chatHistory.sentCount--;
                mSentCount--;
            }
        } else {
            if (add) {
                chatHistory.receivedCount++;
                mReceivedCount++;
            } else {
                chatHistory.receivedCount--;
                mReceivedCount--;
            }
        }
    }

    /**
     * Merges a batch of messages, keyed by session id, into the histories. With clearMessages
     * every history is emptied first and messages are appended in the given order. Otherwise each
     * message is put at the front, so a page [m1, m2, m3] ends up as m3, m2, m1 before the older
     * content. Paginated results go only to searchMsgs.
     */
    public void setMessages(boolean paginated, boolean clearMessages, String filter, String filterValue, HashMap<String, List<AppCommon.ChatMsg>> messageMap) {
        if (clearMessages) {
            mHistoriesLock.lock();
            for (int i = 0; i < mChatHistories.size(); i++) {
                AppCommon.ChatHistory history = mChatHistories.get(i);
                history.messages.clear();
                history.recentMessages.clear();
                history.uiMoreCount = 0;
                history.sdkMoreCount = 0;
            }
            mHistoriesLock.unlock();
        }

        // Loads the archived map into the shared fragment cache only when that cache is empty.
        if (ChatsRecyclerviewFragment.mArchivedChats.size() == 0) {
            ChatsRecyclerviewFragment.mArchivedChats = readArchivedChats();
        }

        // Marks matching histories archived and copies their archive time, so later messages can
        // be compared with it.
        if (ChatsRecyclerviewFragment.mArchivedChats.size() != 0) {
            for (AppCommon.ChatHistory chatHistory : mChatHistories) {
                if (ChatsRecyclerviewFragment.mArchivedChats.containsKey(chatHistory.sessionId)) {
                    chatHistory.isArchived = true;
                    Long archivedMsgAt = ChatsRecyclerviewFragment.mArchivedChats.get(chatHistory.sessionId);

                    if (archivedMsgAt != null) {
                        chatHistory.archivedMsgAt = archivedMsgAt;
                    }
                }
            }
        }

        for (String key : messageMap.keySet()) {
            List<AppCommon.ChatMsg> messages = messageMap.get(key);

            if (messages == null) continue;

            AppCommon.ChatHistory chatHistory = null;
            boolean unarchived = false;

            // The history is looked up, or created, once per key at the first message, and reused
            // for the rest of that key's messages.
            for (AppCommon.ChatMsg chatMsg : messages) {
                if (chatHistory == null) {
                    chatHistory = getChatHistory(key);

                    if (chatHistory == null) {
                        chatHistory = new AppCommon.ChatHistory(key, chatMsg.phoneNumber, chatMsg.gid);
                        chatHistory.setContactInfo(chatMsg.displayName, null);

                        mHistoriesLock.lock();
                        mChatHistories.add(chatHistory);
                        mHistoriesLock.unlock();
                    }
                }

                if (paginated) {
                    chatHistory.searchMsgs.add(chatMsg);
                } else {
                    // Records the id of the first unread message the batch brings, unless one is
                    // already set.
                    if (TextUtils.isEmpty(chatHistory.firstUnreadImId) && chatMsg.isUnread()) {
                        chatHistory.firstUnreadImId = chatMsg.id;
                    }

                    if (clearMessages) {
                        chatHistory.messages.add(chatMsg);
                    } else {
                        chatHistory.messages.add(0, chatMsg);
                    }

                    if (!TextUtils.isEmpty(filter) && filter.equals("recent")) {
                        chatHistory.recentMessages.add(0, chatMsg);
                    }
                }

                if (chatMsg.isSessionType()) {
                    updateSentReceivedCount(true, chatMsg, chatHistory);
                }

                // Any message newer than the archive time unarchives the chat once the batch for
                // this key is done.
                if (chatHistory.isArchived && !unarchived) {
                    if (chatHistory.archivedMsgAt != -1) {
                        if (chatMsg.msgAt > chatHistory.archivedMsgAt) {
                            unarchived = true;
                        }
                    }
                }
            }

            if (chatHistory != null) {
                // The unread count is taken from MocaBridge rather than derived from the batch.
                chatHistory.unreadCount = MocaBridge.getUnreadCount(chatHistory.isGroup, chatHistory.isGroup ? chatHistory.gid : chatHistory.phoneNumber);

                if (unarchived) {
                    // Goes through saveArchivedChats, which leaves the chat archived when
                    // keepChatsArchived is on.
                    saveArchivedChats(true, chatHistory.sessionId);
                }
            }
        }

        // Makes sure every cleared chat has its history or its clear-chat marker after the merge.
        checkClearChat();

        boolean firstLogin = SharedPref.isFirstLogin();

        mHistoriesLock.lock();
        for (AppCommon.ChatHistory chatHistory : mChatHistories){
            // Group histories without messages get their group-info flag set, and the flag is
            // inverted on first login.
            if (chatHistory.isGroup){
                if (!chatHistory.isGroupHasMsg()){
                    SharedPref.setGroupInfo(chatHistory.gid, !firstLogin);
                }
            }
        }
        // update unread chat history to prefrence
        int count1 = 0;
        // Recounts unread chats, archived ones included, and stores the total in the
        // "UNREAD_CHAT_HISTORY_COUNT" preference.
        for (AppCommon.ChatHistory history : mChatHistories) {
            history.markedAsUnread = SharedPref.read("mau" + history.sessionId, false);

            if (history.unreadCount > 0 || history.markedAsUnread) {
                count1++;
            }
        }
        mHistoriesLock.unlock();

        SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", count1);

        MainActivity.getThis().updateChatsCount();

        boolean switchedToChatView = false;

        // If the matching chat view is open, a page of older messages is pushed into it directly
        // instead of a full resync; a cleared and refilled history resyncs it. A chat view with no
        // contact falls back to syncChats.
        if (!paginated && !clearMessages && ChatViewRecyclerViewFragment.isActive()) {
            // Only the view showing this session receives the page directly, and only when the
            // batch contains its session id.
            AppCommon.MyContact myContact = ChatViewRecyclerViewFragment.getMyContact();
            switchedToChatView = myContact != null;

            if (switchedToChatView) {
                if (ChatViewRecyclerViewFragment.isMatch(myContact.phoneNumber, myContact.gid)) {
                    String sessionId = getSessionId(myContact.phoneNumber, myContact.gid);
                    if (messageMap.containsKey(sessionId)) {
                        ChatViewRecyclerViewFragment.getThis().addNewMessages(messageMap.get(sessionId), 2, false);
                    }
                }
            } else {
                syncChats();
            }
        } else {
            syncChats();
        }
    }

    /**
     * Makes each cleared chat visible: when a history exists it gets a clear-chat marker, and
     * otherwise an empty history is created with the clear time as its msgAt. Group keys look like
     * "group123", which gives session id "group123" and gid "123". Exceptions are swallowed, so
     * one bad entry ends that pass.
     */
    private void checkClearChat(){
        try {

            String groupId = null;
            String sessionId = null;

            if (!mClearedChatList.isEmpty()) {
                for (String key : mClearedChatList.keySet()) {

                    if (isSpGroupPhoneNo(key)) {
                        sessionId = AppDataManager.getInstance().getSessionId(null, key);
                        groupId = key.replace("group", "");
                    } else {
                        sessionId = AppDataManager.getInstance().getSessionId(key, null);
                        groupId = null;
                    }

                    if (TextUtils.isEmpty(sessionId)) {
                        continue;
                    }

                    AppCommon.ChatHistory cHistory = getChatHistory(sessionId);

                    if (cHistory != null) {
                        createTempClearChatMsg(key);
                    } else {
                        cHistory = new AppCommon.ChatHistory(sessionId, key, groupId);
                        cHistory.setContactInfo(MocaBridge.getContactDisplayName(key), null);
                        cHistory.msgAt = MyUtils.getLong(mClearedChatList.get(key), -1);

                        mHistoriesLock.lock();
                        mChatHistories.add(cHistory);
                        mHistoriesLock.unlock();
                    }
                }
            }
        } catch (Exception e){

        }

        // Same pass over the cleared keys; any history created in the pass above now exists, so
        // here it receives its clear-chat marker through createTempClearChatMsg.
        try {

            String groupId = null;
            String sessionId = null;

            if (!mClearedChatList.isEmpty()) {
                for (String key : mClearedChatList.keySet()) {

                    if (isSpGroupPhoneNo(key)) {
                        sessionId = AppDataManager.getInstance().getSessionId(null, key);
                        groupId = key.replace("group", "");
                    } else {
                        sessionId = AppDataManager.getInstance().getSessionId(key, null);
                        groupId = null;
                    }

                    if (TextUtils.isEmpty(sessionId)) {
                        continue;
                    }

                    AppCommon.ChatHistory cHistory = getChatHistory(sessionId);

                    if (cHistory != null) {
                        createTempClearChatMsg(key);
                    } else {
                        cHistory = new AppCommon.ChatHistory(sessionId, key, groupId);
                        cHistory.setContactInfo(MocaBridge.getContactDisplayName(key), null);
                        cHistory.msgAt = MyUtils.getLong(mClearedChatList.get(key), -1);

                        mHistoriesLock.lock();
                        mChatHistories.add(cHistory);
                        mHistoriesLock.unlock();
                    }
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Adds, or moves, the "last_clear_chat" marker at the front of the history. Its time is that
     * of the newest message when one exists, else the recorded clear time when it is positive,
     * else -1.
     */
    public void createTempClearChatMsg(String sessionId){
        AppCommon.ChatHistory cHistory = getChatHistory(sessionId);

        if (cHistory == null) return;

        long msgAt = -1;

        // Also updates lastChatMsg to the last message in the list when the list is not empty.
        int lastIndex = cHistory.messages.size();
        if (lastIndex > 0) {
            cHistory.lastChatMsg = cHistory.messages.get(lastIndex - 1);
        }

        if (cHistory.lastChatMsg != null) {
            msgAt = cHistory.lastChatMsg.msgAt;
        } else {
            long clearedAt = AppDataManager.getInstance().getClearedChat(sessionId);
            if (clearedAt > 0) {
                msgAt = clearedAt;
            }
        }

        AppCommon.ChatMsg clearChatMsg = cHistory.getClearChatMsg();

        // A new marker is inserted at the front of both lists; an existing one only has its times
        // updated, so at most one marker is present.
        if (clearChatMsg == null) {
            AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
            chatMsg.id = "last_clear_chat";
            chatMsg.msg = "";
            chatMsg.msgAt = msgAt;
            chatMsg.clearChatTime = chatMsg.msgAt;

            cHistory.messages.add(0, chatMsg);
            cHistory.recentMessages.add(0, chatMsg);
        } else {
            clearChatMsg.msgAt = msgAt;
            clearChatMsg.clearChatTime = clearChatMsg.msgAt;
        }
    }

    /**
     * A history is valid when it is neither archived nor disabled and, if a contact exists for its
     * session id, that contact is not deleted.
     */
    private boolean isValidHistory(AppCommon.ChatHistory chatHistory) {
        if (chatHistory.isArchived || !chatHistory.isEnabled) return false;

        final AppCommon.MyContact info = getInstance().getMyContact(chatHistory.sessionId);
        if (info != null && info.isDeleted) return false;

        return true;
    }

    /**
     * Refreshes the chat list or the open chat view, whichever is active, checked in that order.
     */
    private void syncChats() {
        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update();
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            ChatViewRecyclerViewFragment.update(true, null, null, false);
        }
    }

    /**
     * Appends one new message, creating the history when needed, and returns true only when the
     * message was pushed into the open chat view for its session. It updates unread state, archive
     * state, counters and group-info flags before refreshing the UI.
     */
    public boolean addChatMsg(AppCommon.ChatMsg chatMsg, boolean updateUi) {
        boolean added = false;
        String sessionId = getSessionId(chatMsg.phoneNumber, chatMsg.gid);
        AppCommon.ChatHistory chatHistory = getChatHistory(sessionId);
        boolean addNewHistory = chatHistory == null;

        if (addNewHistory) {
            chatHistory = new AppCommon.ChatHistory(sessionId, chatMsg.phoneNumber, chatMsg.gid);
            chatHistory.setContactInfo(chatMsg.displayName, null);
            chatHistory.messages.clear();

            if (chatHistory.isGroup) {
                if (chatHistory.messages.size() == 0) {
                    // A new group history takes its time from groupCreatedAt; recent times show as
                    // chat time and older ones as a date.
                    chatHistory.msgAt = chatHistory.groupCreatedAt;

                    // within the last 90 days
                    if (chatHistory.msgAt >= (System.currentTimeMillis() - 7776000000L)) {
                        chatHistory.uiMsgAt = AppUtils.formattedChatTime(chatHistory.msgAt, false);
                    } else {
                        chatHistory.uiMsgAt = AppUtils.formatLocaleDate(chatHistory.msgAt);
                    }
                }
            }

            mHistoriesLock.lock();
            mChatHistories.add(chatHistory);
            mHistoriesLock.unlock();
        }

        if (chatMsg.isUnread()) {
            // Neither firstUnreadImId nor the unread count is set while the matching chat is on
            // screen, because the user is already looking at it.
            if (!ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid)) {
                if (TextUtils.isEmpty(chatHistory.firstUnreadImId)) {
                    chatHistory.firstUnreadImId = chatMsg.id;
                }
                chatHistory.unreadCount++;
            }
        }

        // A message in an archived chat asks for unarchiving, which saveArchivedChats refuses
        // while keepChatsArchived is on.
        if(chatHistory.isArchived) {
            saveArchivedChats(true, chatHistory.sessionId);
        }

        if (chatMsg.isSessionType()) {
            updateSentReceivedCount(true, chatMsg, chatHistory);
        }

        chatHistory.messages.add(chatMsg);
        chatHistory.recentMessages.add(chatMsg);

        // A group's first Info message sets its group-info flag; any other message marks the group
        // as having messages.
        if (chatHistory.isGroup) {
            if (chatMsg.type == AppCommon.ChatType.Info && !chatHistory.isGroupHasMsg()) {
                SharedPref.setGroupInfo(chatHistory.gid, !SharedPref.isFirstLogin());
            } else {
                SharedPref.updateGroupInfo(chatHistory.gid, true);
            }
        }

        // Writes the history back into its slot; a history just added is already in the list, so
        // it replaces itself.
        setChatHistory(chatHistory);

        // Only the first active screen is refreshed; the chat list is told whether this message
        // opened a new history.
        if (updateUi) {
            if (ChatsRecyclerviewFragment.isActive()) {
                ChatsRecyclerviewFragment.getThis().update(chatMsg.gid, chatMsg.phoneNumber, addNewHistory ? "newhistory" : "newmsg");
            } else if (ChatViewRecyclerViewFragment.isActive()) {
                if (ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid)) {
                    ChatViewRecyclerViewFragment.getThis().updateNewChatCount();
                    List<AppCommon.ChatMsg> list = new ArrayList<>();
                    list.add(chatMsg);

                    ChatViewRecyclerViewFragment.getThis().addNewMessages(list, -1, true);

                    added = true;

                    if (!chatMsg.isSelf) {
                        MainActivity.getThis().playChatViewImReceivedTone(chatMsg.id);
                    }
                }
            }
        }

        return added;
    }

    /**
     * Asks the chat list, or failing that the open chat view, to re-check one session.
     */
    public void updateChatUi(String gid, String phoneNo) {
        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update(gid, phoneNo, "check");
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            ChatViewRecyclerViewFragment.update(false, gid, phoneNo, false);
        }
    }

    /**
     * Group messages are keyed by the group number: gid "abc" gives "groupabc", while a contact
     * uses its phone number.
     */
    public String getSessionId(String phoneNumber, String gid) {
        return !TextUtils.isEmpty(gid) ? getSpGroupPhoneNo(gid) : phoneNumber;
    }

    /**
     * Returns the live history object, not a copy, so callers change the stored state directly.
     */
    public AppCommon.ChatHistory getChatHistory(String sessionId) {
        mHistoriesLock.lock();

        for (int i = 0; i < mChatHistories.size(); i++) {
            AppCommon.ChatHistory chatHistory = mChatHistories.get(i);

            if (chatHistory.sessionId.equals(sessionId)) {
                mHistoriesLock.unlock();
                return chatHistory;
            }
        }

        mHistoriesLock.unlock();

        return null;
    }

    /**
     * Creates and registers an empty history for a known plain contact; group session ids, unknown
     * numbers and empty ids give null.
     */
    public AppCommon.ChatHistory createEmptyHistory(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            if (!isSpGroupPhoneNo(sessionId)) {
                AppCommon.MyContact contact = getMyContact(sessionId);

                if (contact == null) return null;

                AppCommon.ChatHistory chatHistory = new AppCommon.ChatHistory(sessionId, sessionId, null);
                chatHistory.setContactInfo("", contact);

                mHistoriesLock.lock();
                mChatHistories.add(chatHistory);
                mHistoriesLock.unlock();

                return chatHistory;
            }
        }

        return null;
    }

    /**
     * Stores the flag in the "mau" plus session id preference, which isUnreadHistory reads, and
     * mirrors it on both the given history and the stored one.
     */
    public void markAsUnread(AppCommon.ChatHistory selectedHistory, boolean markedAsUnread) {
        if (selectedHistory == null) return;

        SharedPref.write("mau" + selectedHistory.sessionId, markedAsUnread);
        selectedHistory.markedAsUnread = markedAsUnread;

        // set mark as unread in Chat History
        mHistoriesLock.lock();
        for (int i = 0; i < mChatHistories.size(); i++) {
            AppCommon.ChatHistory chatHistory = mChatHistories.get(i);
            if (chatHistory.sessionId.equals(selectedHistory.sessionId)) {
                chatHistory.markedAsUnread = markedAsUnread;
                break;
            }
        }
        mHistoriesLock.unlock();
    }

    /**
     * Does one thing: clears a manual unread mark, or else, when messages are unread, asks
     * Moca.instance() to mark them read for the group or the contact.
     */
    public void markAsRead(AppCommon.ChatHistory selectedHistory) {
        if (selectedHistory.markedAsUnread) {
            markAsUnread(selectedHistory, false);
        } else if (selectedHistory.unreadCount != 0) {
            if (selectedHistory.isGroup) {
                Moca.instance().markGroupIMsAsRead(selectedHistory.gid);
            } else {
                Moca.instance().markIMsAsRead(selectedHistory.phoneNumber);
            }
        }
    }

    /**
     * Replaces the stored history with the same session id; an unknown session is not added.
     */
    public void setChatHistory(AppCommon.ChatHistory chatHistory) {
        mHistoriesLock.lock();

        for (int i = 0; i < mChatHistories.size(); i++) {
            AppCommon.ChatHistory history = mChatHistories.get(i);

            if (history.sessionId.equals(chatHistory.sessionId)) {
                mChatHistories.set(i, chatHistory);
                break;
            }
        }

        mHistoriesLock.unlock();
    }

    /**
     * Returns a copy so callers can iterate while the list is replaced.
     */
    public List<MOCA_DEVICE_INFO> getActiveDevices() {
        return new ArrayList<>(mActiveDevices);
    }

    public int getActiveDevicesCount() {
        return mActiveDevices.size();
    }

    /**
     * Replaces the device list with the given devices.
     */
    public void setActiveDevices(String clientId, List<MOCA_DEVICE_INFO> devices) {
        mActiveDevices.clear();
        mActiveDevices.addAll(devices);
    }

    /**
     * Saves only when the key is new or its time changed, comparing the old value with the new
     * time.
     */
    public void addClearedChat(String key, long time) {
        Long pt = mClearedChatList.put(key, time);

        if ((pt == null) || (pt != time)) {
            SharedPref.saveClearedChatsList(mClearedChatList);
        }
    }

    /**
     * Saves only when something was actually removed.
     */
    public void removeClearedChat(String key) {
        Long value = mClearedChatList.remove(key);

        if (value != null) {
            SharedPref.saveClearedChatsList(mClearedChatList);
        }
    }

    /**
     * Returns 0 when nothing has been cleared at all.
     */
    public long getClearedChat(String key) {
        if (mClearedChatList.size() > 0) {
            return mClearedChatList.get(key);
        }

        return 0;
    }

    /**
     * Replaces the map from storage and builds markers or histories for the cleared chats; any
     * exception is ignored, leaving whatever the map held by then.
     */
    private void loadClearedChat() {
        try {
            mClearedChatList = SharedPref.loadClearedChat();

            if (mClearedChatList.size() > 0) {
                checkClearChat();
            }
        }catch (Exception e){

        }
    }

    /**
     * With no session id, stops the ringing tone of the first incoming or connecting call that is
     * playing one; with a session id, stops only that session's tone.
     */
    public void removeCallTone(String sessionId) {
        if (sessionId == null) {
            List<String> callIds = getCallIds();

            for (String id : callIds) {
                AppCommon.CallObj obj = getCallObj(null, id);

                if (obj.state == AppCommon.CallStatus.Incoming || obj.state == AppCommon.CallStatus.Connecting) {
                    if (ToneManager.getInstance().isPlay(obj.sessionId)) {
                        ToneManager.getInstance().remove(obj.sessionId, "all");
                        break;
                    }
                }
            }
        } else {
            if (ToneManager.getInstance().isPlay(sessionId)) {
                ToneManager.getInstance().remove(sessionId, "all");
            }
        }
    }

    public List<AppCommon.ChatMsg> getPaginationStarMsgs() {
        return new ArrayList<>(mPaginationStarMsgs);
    }

    /**
     * Rebuilds the starred-message list from a search page, keeping messages that are starred, not
     * recalled and not deleted, with compressed text decompressed. Missing histories are built
     * only to supply names and are not registered.
     */
    public void setPaginationStarMessages(List<MOCA_IM> messages) {
        mPaginationStarMsgs.clear();

        if (messages.size() == 0) return;

        String myPicPath = null;

        for (MOCA_IM im : messages) {
            AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg(im);

            if (chatMsg.isStarred && !chatMsg.isRecalled && !chatMsg.isDeleted) {
                if (im.isCompressed) {
                    chatMsg.decompressText("setPaStar");
                }

                AppCommon.ChatHistory chatHistory = getChatHistory(getSessionId(chatMsg.phoneNumber, chatMsg.gid));

                if (chatHistory == null) {
                    chatHistory = new AppCommon.ChatHistory(getSessionId(chatMsg.phoneNumber, chatMsg.gid), chatMsg.phoneNumber, chatMsg.gid);
                    chatHistory.setContactInfo(chatMsg.displayName, null);
                }

                // Group messages show the group name as the starred heading and take sender
                // details from the contact, which is created as a temporary contact when unknown.
                if (chatMsg.isGroup) {
                    chatMsg.starDisplayName = chatHistory.displayName;

                    AppCommon.MyContact myContact = getMyContact(chatMsg.phoneNumber);

                    if (myContact == null) {
                        myContact = addContact(chatMsg.phoneNumber, null, null);
                    }

                    chatMsg.setReqContactInfo(myContact);
                } else {
                    chatMsg.displayName = chatHistory.displayName;
                }

                // The user's own picture path is read once per call and used for any self history
                // that has no picture.
                if (MainActivity.isSelf(chatMsg.phoneNumber) && TextUtils.isEmpty(chatHistory.downloadedPath)) {
                    if (TextUtils.isEmpty(myPicPath)) {
                        myPicPath = MainActivity.mLoginInfo.selfPicPath;
                    }

                    chatHistory.downloadedPath = myPicPath;
                }

                chatMsg.downloadedPath = chatHistory.downloadedPath;
                chatMsg.photoUri = chatHistory.photoUri;

                mPaginationStarMsgs.add(chatMsg);
            }
        }
    }

    /**
     * Wraps the push payload and saves immediately.
     */
    public void addServerNotification(String from, MyFcmInfo myFcmInfo){
        AppCommon.ServerNotification serverNotification = new AppCommon.ServerNotification(myFcmInfo);
        addServerNotification(from, serverNotification, true);
    }

    /**
     * Ignores a notification whose id is already present. With save on it updates the badge,
     * rewrites the file and refreshes the open list; loading passes false to skip all three.
     */
    public void addServerNotification(String from, AppCommon.ServerNotification serverNotification, boolean save){
        // prevent duplicate notification
        for (int i = 0; i < mServerNotifications.size(); i++){
            AppCommon.ServerNotification sNotification = mServerNotifications.get(i);
            if (sNotification.id.equals(serverNotification.id))
                return;
        }

        mServerNotifications.add(serverNotification);

        if (save){
            MainActivity.getThis().updateServerNotificationCount();

            saveServerNotifies();

            if (ServerNotificationFragment.isActive()){
                ServerNotificationFragment.getThis().updateListView();
            }
        }
    }

    /**
     * Returns the live list, so callers that change it change what saveServerNotifies writes.
     */
    public List<AppCommon.ServerNotification> getServerNotifications(){
        return mServerNotifications;
    }

    public int getUnreadCountServerNotifications() {
        int count = 0;
        for (AppCommon.ServerNotification s : mServerNotifications) {
            if (!s.isRead) {
                count++;
            }
        }
        return count;
    }

    public int getCountServerNotifications(){
        return mServerNotifications.size();
    }

    /**
     * Removes from memory only; the caller must call saveServerNotifies to persist the removal.
     */
    public boolean removeServerNotification(AppCommon.ServerNotification serverNotification){
        boolean removed = false;
        for (int i = 0 ; i < mServerNotifications.size(); i++){
            AppCommon.ServerNotification sNotification = mServerNotifications.get(i);
            if (sNotification.id.equals(serverNotification.id)) {
                mServerNotifications.remove(sNotification);
                removed = true;
                break;
            }
        }

        return removed;
    }

    public void clearServerNotifies(){
        mServerNotifications.clear();
    }

    /**
     * Collects push-delivered notifications separately, skipping duplicate ids, without saving.
     */
    public void addPushServerNotification(String from, MyFcmInfo myFcmInfo){
        AppCommon.ServerNotification serverNotification = new AppCommon.ServerNotification(myFcmInfo);

        // prevent duplicate notification
        for (int i = 0; i < mPushServerNotifies.size(); i++){
            AppCommon.ServerNotification sNotification = mPushServerNotifies.get(i);
            if (sNotification.id.equals(serverNotification.id))
                return;
        }

        mPushServerNotifies.add(serverNotification);
    }

    public List<AppCommon.ServerNotification> getPushServerNotifies(){
        return mPushServerNotifies;
    }

    /**
     * Appends without checking ids, so duplicates of stored notifications can appear.
     */
    public void loadPushServerNotifies(List<AppCommon.ServerNotification> serverNotifications){
        mServerNotifications.addAll(serverNotifications);
    }

    public void clearPushServerNotifies(){
        mPushServerNotifies.clear();
    }


    /**
     * Appends to the current list and writes it as a plain list, not split by user.
     */
    public void savePredefinedUiTexts(List<String> uiTexts) {
        mPredefinedUiTexts.addAll(uiTexts);
        SharedPref.writeObject(SAVE_PREDEFINED_UI_TEXTS_FILENAME, mPredefinedUiTexts);
    }

    /**
     * True when the text starts with "[" plus the app name plus "_app_" and also starts with one
     * of the stored texts.
     */
    public boolean isPredefinedUiText(String text) {
        String senderName = "[" + MainActivity.getAppName(1) + "_app_";

        if (text.startsWith(senderName)) {
            for (int i = 0; i < mPredefinedUiTexts.size(); i++) {
                if (text.startsWith(mPredefinedUiTexts.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An empty new id removes the mapping for the old id.
     */
    public void saveChatViewSwitchId(String oldId, String newId) {
        if (TextUtils.isEmpty(newId)) {
            mChatViewMap.remove(oldId);
        } else {
            mChatViewMap.put(oldId, newId);
        }
    }

    public String getChatViewSwitchId(String id) {
        return mChatViewMap.get(id);
    }

    /**
     * Counts groups that are not deleted, without taking the group lock.
     */
    public int getGroupsSize() {
        int count = 0;
        AppCommon.MyGroup group;

        for (int i = 0; i < mGroups.size(); i++) {
            group = mGroups.get(i);

            if (!group.isDeleted) {
                count++;
            }
        }

        return count;
    }

    /**
     * Looks only in the loaded messages of the history; messages not loaded give null.
     */
    public AppCommon.ChatMsg getChatMsg(String phoneNo, String gid, String msgId) {
        AppCommon.ChatHistory chatHistory = getChatHistory(getSessionId(phoneNo, gid));

        if (chatHistory != null) {
            for (AppCommon.ChatMsg chatMsg : chatHistory.messages) {
                if (chatMsg.id.equals(msgId)) {
                    return chatMsg;
                }
            }
        }

        return null;
    }

    /**
     * Marks the message as recalled in recentMessages only; the copy in messages is left
     * unchanged.
     */
    public void updateRecentMsgInHistory(String phoneNo, String gid, String msgId) {
        AppCommon.ChatHistory chatHistory = getChatHistory(getSessionId(phoneNo, gid));

        if (chatHistory != null) {
            if (chatHistory.recentMessages.size() != 0) {
                for (AppCommon.ChatMsg chatMsg : chatHistory.recentMessages) {
                    if (chatMsg.id.equals(msgId)) {
                        chatMsg.updateAsRecallMsg();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns sent messages whose send failed, skipping recalled and deleted ones and any message
     * that is not of session type.
     */
    public List<AppCommon.ChatMsg> getFailedChatMsgs(String phoneNo, String gid) {
        List<AppCommon.ChatMsg> chatMsgs = new ArrayList<>();
        AppCommon.ChatHistory chatHistory = getChatHistory(getSessionId(phoneNo, gid));

        if (chatHistory != null) {
            for (AppCommon.ChatMsg chatMsg : chatHistory.messages) {
                if (chatMsg.isRecalled || chatMsg.isDeleted) continue;

                if (chatMsg.isSessionType()) {
                    if (chatMsg.status == AppCommon.ChatStatus.SendFailed) {
                        chatMsgs.add(chatMsg);
                    }
                }
            }
        }

        return chatMsgs;
    }

    /**
     * Applies Read status to the listed messages, newest first. Found ids are removed from the
     * caller's list, and the scan stops once the list is empty. Other update types change no
     * message but still refresh the unread count and the UI.
     */
    public void updateChatMsg(ChatMsgUpdateType type, String remoteId, List<String> chatIds, boolean updateLocation) {
        AppCommon.ChatHistory chatHistory = getChatHistory(remoteId);

        if (chatHistory == null || chatHistory.messages.size() == 0) return;

        for (int i = chatHistory.messages.size() - 1; i >= 0; i--) {
            AppCommon.ChatMsg chatMsg = chatHistory.messages.get(i);
            for (String chatId : chatIds) {
                if (type == ChatMsgUpdateType.Read && chatMsg.id.equals(chatId)) {
                    chatMsg.status = AppCommon.ChatStatus.Read;
                    // Removing the id changes the caller's list; breaking out of the inner loop
                    // right after keeps that loop from going on over the changed list.
                    chatIds.remove(chatId);
                    break;
                }
            }

            if (chatIds.size() == 0) {
                break;
            }
        }

        updateUnreadCountOfChatHistory("updateChatMsg1", chatHistory);

        // The open chat view for this session is refreshed except for Read updates; otherwise the
        // chat list or the starred list is refreshed.
        if (ChatViewRecyclerViewFragment.isMatch(remoteId, chatHistory.gid)) {
            if (type != ChatMsgUpdateType.Read) {
                ChatViewRecyclerViewFragment.update(false, chatHistory.gid, remoteId, false);
            }
        } else {
            if (ChatsRecyclerviewFragment.isActive()) {
                ChatsRecyclerviewFragment.getThis().updateListView(TAG+"=>updateChatMsg1", true, updateLocation);
            } else if (StarredMessagesFragment.isActive()) {
                StarredMessagesFragment.getThis().updateListView(true);
            }
        }
    }

    /**
     * Updates one message and then the visible screen, returning whether anything changed. With an
     * empty chatId and a group session id, the whole history is removed instead.
     */
    public boolean updateChatMsg(ChatMsgUpdateType type, String remoteId, String chatId, Bundle extras, boolean updateLocation) {
        boolean updated = false;
        AppCommon.ChatHistory chatHistory = getChatHistory(remoteId);

        if (chatHistory == null || chatHistory.messages.size() == 0) return updated;

        List<String> chatIds = new ArrayList<>();
        AppCommon.ChatMsg chatMsg = null;

        if (!TextUtils.isEmpty(chatId)) {
            chatIds.add(chatId);

            for (AppCommon.ChatMsg cMsg : chatHistory.messages) {
                if (cMsg.id.equals(chatId)) {
                    chatMsg = cMsg;
                    switch (type) {
                        // Send status comes from the "sent" extra: no extras or a missing key mean
                        // success and give Sent, "sending" gives Sending, "queued" gives Queued,
                        // and any other value gives SendFailed for the user's own message or
                        // ReceiveFailed otherwise.
                        case Sent:
                            String status = "";
                            if (extras != null) {
                                status = extras.getString("sent", "success");
                            }

                            if (!TextUtils.isEmpty(status) && !status.equals("success")) {
                                if (status.equals("sending")) {
                                    chatMsg.status = AppCommon.ChatStatus.Sending;
                                    updated = true;
                                } else if (status.equals("queued")) {
                                    chatMsg.status = AppCommon.ChatStatus.Queued;
                                    updated = true;
                                } else {    // failed
                                    if (cMsg.isSelf) {
                                        chatMsg.status = AppCommon.ChatStatus.SendFailed;
                                        updated = true;
                                    } else {
                                        chatMsg.status = AppCommon.ChatStatus.ReceiveFailed;
                                        updated = true;
                                    }
                                }
                            } else {
                                chatMsg.status = AppCommon.ChatStatus.Sent;
                                updated = true;
                            }

                            break;
                        case Read:
                            // In a group, a read report from another member is added to readList
                            // once; extras must be present here.
                            if (chatHistory.isGroup) {
                                String from = extras.getString("from");
                                if (MainActivity.isSelf(from)) {
                                    chatMsg.status = AppCommon.ChatStatus.Read;
                                } else {
                                    if (!chatMsg.readList.contains(from)) {
                                        chatMsg.readList.add(from);
                                        chatMsg.status = AppCommon.ChatStatus.Read;
                                    }
                                }
                            } else {
                                chatMsg.status = AppCommon.ChatStatus.Read;
                            }

                            updateUnreadCountOfChatHistory("updateChatMsg2", chatHistory);
                            updated = true;
                            break;
                        case Star:
                            // The Star case also requires extras.
                            chatMsg.isStarred = extras.getBoolean("star");
                            updated = true;
                            break;
                    }

                    break;
                }
            }
        } else if (isSpGroupPhoneNo(remoteId)) {
            mHistoriesLock.lock();
            mChatHistories.remove(chatHistory);
            mHistoriesLock.unlock();
            updated = true;
        }

        if (updated) {
            // The open view for this session updates just this item and plays the sent tone for a
            // Sent message; a DeleteGroup update reloads the view and disables it instead.
            if (ChatViewRecyclerViewFragment.isMatch(remoteId, chatHistory.gid) && type != ChatMsgUpdateType.DeleteGroup) {
                ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);

                if (chatMsg != null) {
                    switch (chatMsg.status) {
                        case Sent:
                            MainActivity.getThis().playImSentTone(chatId);
                            break;
                    }
                }
            } else if (ChatViewRecyclerViewFragment.isMatch(remoteId, chatHistory.gid)) {
                ChatViewRecyclerViewFragment.update(false, chatHistory.gid, remoteId, false);

                switch (type) {
                    case Read:
                        // A Read update for the open view also sends read reports through
                        // MocaBridge.
                        AppCommon.ChatMsg cMsg = getChatMsg(chatHistory.gid, remoteId, chatId);
                        MocaBridge.sendReadReports(chatHistory.gid, remoteId, cMsg);
                        break;
                    case Sent:
                        MainActivity.getThis().playImSentTone(chatId);
                        break;
                    case DeleteGroup:
                        ChatViewRecyclerViewFragment.getThis().setEnable(false, false);
                        break;
                }
            } else if (ChatsRecyclerviewFragment.isActive()) {
                ChatsRecyclerviewFragment.getThis().updateListView(TAG + "updateChatMsg2", true, updateLocation);
            } else if (StarredMessagesFragment.isActive()) {
                if (type == ChatMsgUpdateType.Star) {
                    // The starred list is reloaded through a new search whose id is made unique
                    // with the current time.
                    String paginatedId = "starmsg" + System.currentTimeMillis();
                    Moca.instance().searchPaginationData(paginatedId, -1, -1, "allstarmsg", "all", null);
                }
            } else if (ClubbedImagesFragment.isActive(chatIds)) {
                ClubbedImagesFragment.getThis().update(type + "", chatIds);
            }
        }

        return updated;
    }

    /**
     * Removes the first recent message with this id, ignoring letter case, scanning from the end.
     */
    private void removedRecentsMessage(AppCommon.ChatHistory chatHistory, String id) {
        if (chatHistory.recentMessages.size() != 0) {
            for (int i = chatHistory.recentMessages.size() - 1; i >= 0; i--) {
                AppCommon.ChatMsg recentMsg = chatHistory.recentMessages.get(i);
                if (recentMsg.id.equalsIgnoreCase(id)) {
                    chatHistory.recentMessages.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * With a null chatIds, clears the whole history and drops it from the list once it is empty.
     * With ids, it removes just those messages, and an empty list does nothing. Removed ids are
     * taken out of the caller's list, so a copy is kept for the gallery refresh.
     */
    public void removeAllChatMsgs(String phoneOrGid, List<String> chatIds) {
        boolean updated = false;
        boolean updateUnreadCount = false;
        List<String> selectedChatIds = new ArrayList<>();

        if (chatIds != null && chatIds.size() > 0) {
            selectedChatIds.addAll(chatIds);
        }

        AppCommon.ChatHistory selectedHistory = getChatHistory(phoneOrGid);

        if (selectedHistory != null) {
            if (chatIds != null) {
                if (chatIds.size() == 0) return;

                AppCommon.ChatMsg chatMsg;

                for (int i = selectedHistory.messages.size() - 1; i >= 0; i--) {
                    chatMsg = selectedHistory.messages.get(i);
                    // Clear-chat markers have a clearChatTime other than -1 and are never deleted
                    // here.
                    if (chatMsg.clearChatTime != -1) continue;

                    if (chatIds.remove(chatMsg.id)) {
                        updated = true;

                        // Counters are reduced only in selective deletion; clearing a whole
                        // history leaves them as they were.
                        updateSentReceivedCount(false, chatMsg, selectedHistory);

                        if (chatMsg.ft != null) {
                            OnBriveRaListener.getThis().closeViewerFragments(chatMsg);
                        }

                        if (!updateUnreadCount) {
                            if (chatMsg.isUnread()) {
                                updateUnreadCount = true;
                            }
                        }

                        removeUrlMsg(chatMsg);

                        selectedHistory.messages.remove(chatMsg);

                        removedRecentsMessage(selectedHistory, chatMsg.id);

                        // Selective deletion removes the media files when the message has a ttl;
                        // full clearing does so only when AppCommon.mIsRemoveMediaFromSdCard is
                        // set.
                        chatMsg.deleteMediaFromSdCard(!TextUtils.isEmpty(chatMsg.ttl));
                        chatMsg.deleteDocShareSlides();

                        MainActivity mainActivity = MainActivity.getThis();
                        if (mainActivity != null) {
                            mainActivity.updateNotification(chatMsg);
                        }

                        // Stops once every requested id has been found.
                        if (chatIds.size() == 0) break;
                    }
                }
            } else {
                for (int i = selectedHistory.messages.size() - 1; i >= 0; i--) {
                    AppCommon.ChatMsg chatMsg = selectedHistory.messages.get(i);

                    if (chatMsg.ft != null) {
                        OnBriveRaListener.getThis().closeViewerFragments(chatMsg);
                    }

                    if (!updateUnreadCount) {
                        if (chatMsg.isUnread()) {
                            updateUnreadCount = true;
                        }
                    }

                    removeUrlMsg(chatMsg);

                    selectedHistory.messages.remove(chatMsg);

                    if (AppCommon.mIsRemoveMediaFromSdCard) {
                        chatMsg.deleteMediaFromSdCard(false);
                    }

                    chatMsg.deleteDocShareSlides();
                }

                updated = true;

                if (selectedHistory.messages.size() == 0) {
                    mHistoriesLock.lock();
                    mChatHistories.remove(selectedHistory);
                    mHistoriesLock.unlock();
                }
            }

            // When an unread message was removed, the stored unread chat count is recomputed.
            if (updateUnreadCount) {
                int unreadCount = getUnreadHistoryCount("removeAllChatMsgs", true);
                SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
            }
        }

        if (updated) {
            // When the chat view is open, the history is reloaded by gid or by number and its
            // action mode is closed.
            MainActivity.getThis().updateChatsCount();

            if (ChatsRecyclerviewFragment.isActive()) {
                ChatsRecyclerviewFragment.getThis().update();
            } else if (ChatViewRecyclerViewFragment.isActive()) {
                if (!TextUtils.isEmpty(selectedHistory.gid)) {
                    ChatViewRecyclerViewFragment.update(true, selectedHistory.gid, null, false);
                } else {
                    ChatViewRecyclerViewFragment.update(true, null, phoneOrGid, false);
                }

                ChatViewRecyclerViewFragment.getThis().closeActionMode("removeAllChatMsgs");
            } else if (StarredMessagesFragment.isActive()) {
                String paginatedId = "starmsg" + System.currentTimeMillis();
                Moca.instance().searchPaginationData(paginatedId, -1, -1, "allstarmsg", "all", null);
            } else if (ClubbedImagesFragment.isActive(selectedChatIds)) {
                ClubbedImagesFragment.getThis().update("delete", selectedChatIds);
            }
        }
    }

    /**
     * Url messages also have their stored title removed from SharedPref.
     */
    public void removeUrlMsg(AppCommon.ChatMsg chatMsg) {
        if (chatMsg.type == AppCommon.ChatType.Url) {
            SharedPref.updateUrlMsgTitle(false, chatMsg, "");
        }
    }

    /**
     * Applies a batch of archive changes, where a true second value unarchives and a false one
     * archives with the current time. Archiving a pinned chat queues it for unpinning. Each
     * session id must have a history.
     */
    public void saveArchivedChats(List<Pair<String, Boolean>> sessionIds) {
        HashMap<String, Long> archivedData = readArchivedChats();
        AppCommon.ChatHistory chatHistory;
        List<Pair<String, Boolean>> unpinList = new ArrayList<>();

        for (Pair<String, Boolean> item : sessionIds) {
            chatHistory = getChatHistory(item.first);

            if (item.second) {
                archivedData.remove(chatHistory.sessionId);
                ChatsRecyclerviewFragment.mArchivedChats.remove(chatHistory.sessionId);
                chatHistory.isArchived = false;
            } else {
                archivedData.put(chatHistory.sessionId, System.currentTimeMillis());

                if (!ChatsRecyclerviewFragment.mArchivedChats.containsKey(chatHistory.sessionId)) {
                    ChatsRecyclerviewFragment.mArchivedChats.put(chatHistory.sessionId, System.currentTimeMillis());
                }

                chatHistory.isArchived = true;
                if (chatHistory.isPinned || ChatsRecyclerviewFragment.mPinnedChats.contains(chatHistory.sessionId)) {
                    unpinList.add(new Pair(chatHistory.sessionId, true));
                }
            }
        }

        SharedPref.writeObject(SAVE_ARCHIVED_CHATS_FILENAME, archivedData);

        // Passing false skips a second refresh, since this method refreshes the list itself below.
        savePinnedChats(unpinList, false);


        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().updateListView("saveArchivedChats=" + archivedData.size(), true, false);
        } else if (ArchivedChatsFragment.isActive()) {
            ArchivedChatsFragment.getThis().updateListView("saveArchivedChats=" + archivedData.size(), true, false);
        }
    }


    /**
     * Archives or unarchives one chat and rewrites the archived file. While keepChatsArchived is
     * on, unarchive requests are ignored, so new messages do not bring an archived chat back.
     * Archiving unpins a pinned chat, and archiving needs an existing history.
     */
    public void saveArchivedChats(boolean unarchive, String sessionId) {
        AppCommon.Settings appSettings;
        HashMap<String, Long> archivedData = readArchivedChats();
        AppCommon.ChatHistory chatHistory = getChatHistory(sessionId);
        boolean isUnpinNeed = false;

        appSettings = SettingsDataManager.getInstance().getSettings();
        if (appSettings != null && appSettings.chatsAndCalls != null && appSettings.chatsAndCalls.keepChatsArchived) {
            if (!unarchive) {
                archivedData.put(sessionId, System.currentTimeMillis());

                if (!ChatsRecyclerviewFragment.mArchivedChats.containsKey(chatHistory.sessionId)) {
                    ChatsRecyclerviewFragment.mArchivedChats.put(chatHistory.sessionId, System.currentTimeMillis());
                }

                chatHistory.isArchived = true;
                if (chatHistory.isPinned || ChatsRecyclerviewFragment.mPinnedChats.contains(chatHistory.sessionId)) {
                    isUnpinNeed = true;
                }
            }
        } else {
            if (unarchive) {
                archivedData.remove(sessionId);
                ChatsRecyclerviewFragment.mArchivedChats.remove(sessionId);
                if (chatHistory != null) {
                    chatHistory.isArchived = false;
                }
            } else {
                archivedData.put(sessionId, System.currentTimeMillis());

                if (!ChatsRecyclerviewFragment.mArchivedChats.containsKey(chatHistory.sessionId)) {
                    ChatsRecyclerviewFragment.mArchivedChats.put(chatHistory.sessionId, System.currentTimeMillis());
                }

                chatHistory.isArchived = true;
                if (chatHistory.isPinned || ChatsRecyclerviewFragment.mPinnedChats.contains(chatHistory.sessionId)) {
                    isUnpinNeed = true;
                }
            }
        }

        if (isUnpinNeed) {
            savePinnedChats(true, sessionId);
        }

        SharedPref.writeObject(SAVE_ARCHIVED_CHATS_FILENAME, archivedData);

        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().updateListView("saveArchivedChats=" + archivedData.size(), true, false);
        } else if (ArchivedChatsFragment.isActive()) {
            ArchivedChatsFragment.getThis().updateListView("saveArchivedChats=" + archivedData.size(), true, false);
        }
    }

    /**
     * Returns the archived map, converting the older list format: each listed session id gets a
     * time one day ahead. Messages arriving within that day are therefore not newer than the
     * archive time and do not unarchive the chat.
     */
    public HashMap<String, Long> readArchivedChats() {
        Object obj = SharedPref.readObject(SAVE_ARCHIVED_CHATS_FILENAME);
        HashMap<String, Long> archivedChats = new HashMap<>();

        if (obj instanceof ArrayList) {
            List<String> oldList = (ArrayList<String>) obj;

            if (oldList.size() > 0) {
                // one day ahead of now
                long msgAt = System.currentTimeMillis() + 86400000L;

                for (String sessionId : oldList) {
                    archivedChats.put(sessionId, msgAt);
                }
            }
        } else if (obj instanceof HashMap) {
            archivedChats = (HashMap<String, Long>) obj;
        }

        return archivedChats;
    }

    /**
     * First removes the unpin requests (true second values) from the caller's list, walking
     * backwards; then pins the rest in order until AppConfig.MAX_PINNED_CHATS_COUNT is reached,
     * shows a toast, and skips any remaining ones. Every session id must have a history.
     */
    public void savePinnedChats(List<Pair<String, Boolean>> sessionIds, boolean update) {
        List<String> pinData = readPinnedChats();
        AppCommon.ChatHistory chatHistory;

        for (int i = sessionIds.size() - 1; i >= 0; i--) {
            Pair<String, Boolean> item = sessionIds.get(i);
            chatHistory = getChatHistory(item.first);

            if (item.second) {
                sessionIds.remove(i);
                pinData.remove(item.first);
                chatHistory.isPinned = false;
                ChatsRecyclerviewFragment.mPinnedChats.remove(chatHistory.sessionId);
            }
        }

        for (int i = 0; i < sessionIds.size(); i++) {
            Pair<String, Boolean> item = sessionIds.get(i);

            if (pinData.size() >= AppConfig.MAX_PINNED_CHATS_COUNT) {
                ToastMgr.add(Lang.getText("", "You can only pin upto %s chats", "3"));
                break;
            }

            pinData.add(item.first);
            chatHistory = getChatHistory(item.first);
            chatHistory.isPinned = true;

            if (!ChatsRecyclerviewFragment.mPinnedChats.contains(chatHistory.sessionId)) {
                ChatsRecyclerviewFragment.mPinnedChats.add(chatHistory.sessionId);
            }
        }

        SharedPref.writeObject(SAVE_PINNED_CHATS_FILENAME, pinData);

        if (update) {
            if (ChatsRecyclerviewFragment.isActive()) {
                ChatsRecyclerviewFragment.getThis().updateListView("savePinnedChats=" + pinData.size(), true, false);
            }
        }
    }

    /**
     * Pins or unpins one chat. Pinning at the limit shows a toast and returns without writing, and
     * pinning requires an existing history.
     */
    public void savePinnedChats(boolean unpin, String sessionId) {
        List<String> pinData = readPinnedChats();
        AppCommon.ChatHistory chatHistory = getChatHistory(sessionId);

        if (unpin) {
            pinData.remove(sessionId);
            ChatsRecyclerviewFragment.mPinnedChats.remove(sessionId);

            if (chatHistory != null) {
                chatHistory.isPinned = false;
            }
        } else {
            if (pinData.size() >= AppConfig.MAX_PINNED_CHATS_COUNT) {
                ToastMgr.add(Lang.getText("", "You can only pin upto %s chats", "3"));
                return;
            }

            pinData.add(sessionId);
            chatHistory.isPinned = true;

            if (!ChatsRecyclerviewFragment.mPinnedChats.contains(chatHistory.sessionId)) {
                ChatsRecyclerviewFragment.mPinnedChats.add(chatHistory.sessionId);
            }
        }

        SharedPref.writeObject(SAVE_PINNED_CHATS_FILENAME, pinData);

        if (chatHistory != null) {
            setChatHistory(chatHistory);
        }

        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().updateListView("savePinnedChats=" + pinData.size(), true, false);
        }
    }

    /**
     * Reads the pinned list and drops duplicate ids, keeping the first occurrence.
     */
    public List<String> readPinnedChats() {
        Object mapobj = SharedPref.readObject(SAVE_PINNED_CHATS_FILENAME);
        List<String> pinnedData = new ArrayList<>();

        if (mapobj instanceof ArrayList) {
            for (String unique : (ArrayList<String>) mapobj) {
                if (!pinnedData.contains(unique)) {
                    pinnedData.add(unique);
                }
            }
        }

        return pinnedData;
    }

    /**
     * Undoes both archive and pin for a session, each only when the fragment caches show it set.
     */
    public void removePinArchivedChats(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) return;

        // destroy archived chat
        if (ChatsRecyclerviewFragment.mArchivedChats.containsKey(sessionId)) {
            AppDataManager.getInstance().saveArchivedChats(true, sessionId);
        }

        // destroy pinned chat
        if (ChatsRecyclerviewFragment.mPinnedChats.contains(sessionId)) {
            AppDataManager.getInstance().savePinnedChats(true, sessionId);
        }
    }

    /**
     * Builds a fresh list of cloned histories for display and refreshes names, pictures, enabled,
     * blocked and muted state on the stored histories. It adds a synthetic history for each group
     * that has none and appends blast groups. The synthetic group histories are also stored in
     * mChatHistories.
     */
    public ArrayList<AppCommon.ChatHistory> getHistories(boolean isGetMute) {
        ArrayList<AppCommon.ChatHistory> chatHistories = new ArrayList<>();
        // The hold counts on entry let the catch block release exactly the locks taken inside when
        // an exception interrupts the loops.
        final int historiesHoldCount = mHistoriesLock.getHoldCount();
        final int groupsHoldCount = mGroupsLock.getHoldCount();

        try {
            List<String> groupIds = new ArrayList<>();

            mHistoriesLock.lock();
            for (int i = 0; i < mChatHistories.size(); i++) {
                AppCommon.ChatHistory chatHistory = mChatHistories.get(i);

                if (chatHistory.isGroup) {
                    final AppCommon.MyGroup dbGroup = getGroup(chatHistory.gid);
                    // Histories of groups missing from mGroups are left out of the result.
                    if (dbGroup == null){
                        // invalid group so skip it
                        continue;
                    }

                    groupIds.add(chatHistory.gid);
                    chatHistory.displayName = dbGroup.name;
                    chatHistory.downloadedPath = dbGroup.downloadedPath;
                    chatHistory.isEnabled = dbGroup.isEnabled;

                    if (isGetMute) {
                        MocaSettings.MOCA_NOTIFICATIONS notifications = Moca.instance().getNotificationsByGroupId(chatHistory.gid);
                        if (notifications != null) {
                            chatHistory.isMuted = notifications.isMuteActive();
                        }
                    }
                } else {
                    // The user's own history and histories without a number are left out.
                    if (MainActivity.isSelf(chatHistory.phoneNumber) || TextUtils.isEmpty(chatHistory.phoneNumber)) {
                        // invalid contact so skip it
                        continue;
                    }

                    final AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(chatHistory.phoneNumber);
                    AppCommon.MyContact selectedContact = myContact;

                    // An unknown number gets a temporary contact with a picture path from
                    // Moca.instance().
                    if (selectedContact == null) {
                        selectedContact = addContact(chatHistory.phoneNumber, null, null);
                        selectedContact.isTemp = true;
                        selectedContact.downloadedPath = Moca.instance().getContactPicture(selectedContact.phoneNumber, false);
                    }

                    chatHistory.displayName = selectedContact.displayName;
                    chatHistory.downloadedPath = selectedContact.downloadedPath;
                    chatHistory.photoUri = selectedContact.photoUri;
                    chatHistory.isBlocked = selectedContact.isBlocked;
                    chatHistory.presence = selectedContact.presence;

                    if (isGetMute) {
                        MocaSettings.MOCA_NOTIFICATIONS notifications = Moca.instance().getNotificationsByContactNo(chatHistory.phoneNumber);

                        if (notifications != null) {
                            chatHistory.isMuted = notifications.isMuteActive();
                        }
                    }
                }

                // Clones are returned so the caller can sort or change them without touching the
                // stored histories.
                AppCommon.ChatHistory clonedHistory = new AppCommon.ChatHistory(chatHistory);
                clonedHistory.normalize();
                chatHistories.add(clonedHistory);
            }
            mHistoriesLock.unlock();

            // Groups that have no chat yet still appear, through an empty history whose last
            // message is an Info entry.
            mGroupsLock.lock();
            for (int i = 0; i < mGroups.size(); i++) {
                AppCommon.MyGroup dbGroup = mGroups.get(i);

                if (groupIds.contains(dbGroup.id)) continue;

                String sessionId = getSessionId(dbGroup.ownerNumber, dbGroup.id);
                AppCommon.ChatHistory chatHistory = new AppCommon.ChatHistory(sessionId, dbGroup.ownerNumber, dbGroup.id);
                chatHistory.groupCreatedAt = dbGroup.createdAt;
                chatHistory.downloadedPath = dbGroup.downloadedPath;
                chatHistory.msgAt = dbGroup.createdAt;

                // create empty "Info" msg..
                AppCommon.ChatMsg info = new AppCommon.ChatMsg();
                // Info ids combine gid and creation time, so "abc" created at 5000 gives
                // "gabc-5000".
                info.id = "g" + dbGroup.id + "-" + dbGroup.createdAt;
                info.gid = dbGroup.id;
                info.isGroup = true;
                info.phoneNumber = dbGroup.ownerNumber;
                info.isSelf = MainActivity.isSelf(info.phoneNumber);

                AppCommon.MyContact contact = null;

                if (info.isSelf) {
                    info.displayName = MainActivity.mLoginInfo.displayName;
                } else {
                    contact = getMyContact(dbGroup.ownerNumber);
                    info.displayName = contact != null ? contact.displayName : dbGroup.name;
                }

                chatHistory.lastChatMsg = info;
                chatHistory.isEnabled = dbGroup.isEnabled;
                chatHistory.setContactInfo("", contact);
                chatHistory.normalize();
                chatHistories.add(chatHistory);

                mHistoriesLock.lock();
                mChatHistories.add(chatHistory);
                mHistoriesLock.unlock();
            }
            mGroupsLock.unlock();

            // Runs outside both locks; it takes the history lock itself.
            loadBlastGroupsToChatHistories(chatHistories);
        } catch (Exception ex) {
            // Releases only the holds this call added, so a caller that already held a lock keeps
            // it.
            while (mHistoriesLock.getHoldCount() > historiesHoldCount) {
                mHistoriesLock.unlock();
            }
            while (mGroupsLock.getHoldCount() > groupsHoldCount) {
                mGroupsLock.unlock();
            }
        }

        return chatHistories;
    }

    /**
     * Adds one display history per blast group, keyed by "group" plus the blast id. Each one is
     * flagged isBlast with isGroup false and carries an Info message, and it is also added to or
     * replaced in mChatHistories.
     */
    private void loadBlastGroupsToChatHistories(ArrayList<AppCommon.ChatHistory> chatHistories) {
        for (AppCommon.BlastMsgGroup group : mBlastGroups) {
            String sessionId = getSessionId(MainActivity.mLoginInfo.mobileNo, group.id);
            AppCommon.ChatHistory chatHistory = new AppCommon.ChatHistory(sessionId, MainActivity.mLoginInfo.mobileNo, group.id);

            // create empty "Blast Info" msg..
            AppCommon.ChatMsg info = new AppCommon.ChatMsg();
            // The Info id includes the current time, so it differs on each call.
            info.id = "g" + group.id + "-" + System.currentTimeMillis();
            info.gid = group.id;
            info.isGroup = true;
            info.phoneNumber = MainActivity.mLoginInfo.mobileNo;
            info.isSelf = true;
            info.displayName = group.displayName;
            info.msg = "Blast Group";
            info.msgAt = group.createdAt;
            chatHistory.msgAt = group.createdAt;

            info.type = AppCommon.ChatType.Info;
            info.status = AppCommon.ChatStatus.None;

            chatHistory.lastChatMsg = info;
            chatHistory.isEnabled = true;
            chatHistory.displayName = group.displayName;
            chatHistory.isBlast = true;
            chatHistory.isGroup = false;

            chatHistory.normalize();

            chatHistories.add(chatHistory);

            mHistoriesLock.lock();
            if (getChatHistory(sessionId) == null) {
                mChatHistories.add(chatHistory);
            } else {
                setChatHistory(chatHistory);
            }
            mHistoriesLock.unlock();
        }
    }

    /**
     * Adds locations whose udid, ignoring case, is new and whose coordinates MapInfo accepts; a
     * location already stored is not updated.
     */
    public void saveContactsLocation(List<MocaSettings.MOCA_LOCATION> mocaLocations) {
        for (MocaSettings.MOCA_LOCATION mocaLocation : mocaLocations) {
            AppCommon.ContactLocation location = new AppCommon.ContactLocation(mocaLocation);
            boolean found = false;

            for (int i = 0; i < mContactsLocation.size(); i++) {
                if (mContactsLocation.get(i).udid.equalsIgnoreCase(location.udid)) {
                    found = true;
                    break;
                }
            }

            if (!found && MapInfo.isValidLocation(mocaLocation.latitude, mocaLocation.longitude)) {
                mContactsLocation.add(location);
            }
        }
    }

    /**
     * Stores the action and contact and reports whether both are usable.
     */
    public static boolean setWidgetAction(String action, AppCommon.MyContact myContact) {
        mWidgetAction = action;
        mWidgetContact = myContact;

        return !TextUtils.isEmpty(mWidgetAction) && mWidgetContact != null;
    }

    /**
     * Runs the stored widget action once: audio or video call, chat, photo or profile. Group calls
     * open the contact picker for the group instead of calling. On success the stored action is
     * cleared; an unknown action returns false and stays stored.
     */
    public static boolean doWidgetAction() {
        if (!TextUtils.isEmpty(mWidgetAction) && mWidgetContact != null) {
            String action = mWidgetAction;
            switch (action) {
                case "AUDIO":
                    if (mWidgetContact.isGroup) {
                        ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupAudioCall, mWidgetContact.gid, null);
                    } else {
                        MocaBridge.callStart(mWidgetContact.phoneNumber, false);
                    }

                    break;
                case "VIDEO":
                    if (mWidgetContact.isGroup) {
                        ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupVideoCall, mWidgetContact.gid, null);
                    } else {
                        MocaBridge.callStart(mWidgetContact.phoneNumber, true);
                    }

                    break;
                case "CHAT":
                    MainActivity.getThis().doMcChat(mWidgetContact.phoneNumber);
                    break;
                case "PHOTO":
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ProfileFullImage, mWidgetContact);
                    break;
                case "INFO":
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, mWidgetContact);
                    break;
                default:
                    return false;
            }

            setWidgetAction(null, null);
            return true;
        }

        return false;
    }

    /**
     * Opens the meeting whose id is stored under the "KIMID" preference, marking it as opened from
     * a notification.
     */
    public void doInviteScheduledMeeting() {
        String meetingId = getInviteMeetingId();
        if (!TextUtils.isEmpty(meetingId)) {
            AppCommon.MeetingInfo meetingInfo = getMeeting(meetingId);

            if (meetingInfo != null) {
                meetingInfo.isFromNotification = true;
                doInviteScheduleMeetingAction(meetingInfo);
            }
        }
    }

    /**
     * The meeting screen opens only for an active login, but the stored meeting id is cleared in
     * every case.
     */
    public void doInviteScheduleMeetingAction(AppCommon.MeetingInfo meeting) {
        if (MainActivity.mLoginInfo != null && MainActivity.mLoginInfo.IsActive) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, meeting);
        }

        SharedPref.write("KIMID", "");
    }

    public String getInviteMeetingId() {
        return SharedPref.read("KIMID", null);
    }

    /**
     * Records a share intent for later handling and returns whether it carries something to share.
     * A null intent clears only mIntent. Only ACTION_SEND and ACTION_SEND_MULTIPLE are stored;
     * other actions return false and leave mIntent unchanged.
     */
    public static boolean setMainActivityIntentAction(Intent intent) {
        if (intent == null) {
            mIntent = null;
            return false;
        }

        mIntentAction = intent.getAction();

        // An intent without an action but with a subject or text is treated as ACTION_SEND; one
        // without either is refused.
        if (TextUtils.isEmpty(mIntentAction)) {
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            String emailData = intent.getStringExtra(Intent.EXTRA_TEXT);

            if (!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(emailData)) {
                if (mIntentMap == null) {
                    mIntentMap = new HashMap<>();
                }

                mIntentAction = Intent.ACTION_SEND;
                mIntentMap.put(Intent.EXTRA_SUBJECT, subject);
                mIntentMap.put(Intent.EXTRA_TEXT, emailData);
            } else {
                return false;
            }
        }

        // A single share is usable with a stream or with a subject or text; a multiple share needs
        // at least one stream.
        switch (mIntentAction) {
            case Intent.ACTION_SEND:
                mIntent = new Intent(intent);
                Uri mUri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (mUri != null) {
                    return true;
                } else {
                    String subject = mIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                    String emailData = mIntent.getStringExtra(Intent.EXTRA_TEXT);

                    if (!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(emailData)) {
                        return true;
                    }
                }

                break;
            case Intent.ACTION_SEND_MULTIPLE:
                List<Parcelable> mUris = null;
                mIntent = new Intent(intent);

                mUris = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (mUris == null || mUris.size() == 0) {
                    return false;
                }

                return true;
        }

        return false;
    }

    /**
     * Clears both fields so nothing is replayed.
     */
    public static void clearMainActivityIntentAction() {
        mIntentAction = "";
        mIntent = null;
    }

    /**
     * Handles the stored share once the user is signed in: contacts open the contact picker, files
     * and text open it with a prepared gallery item. It returns false when nothing is pending or
     * registration is missing.
     */
    public static boolean doMainActivityIntentAction() {
        if (TextUtils.isEmpty(mIntentAction) || (mIntent == null)) {
            return false;
        }

        if (TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo)) {
            MainActivity.getThis().postDelayedToast(Lang.getText("", "Please do registration first"), 2000);
            return false;
        }

        if (Intent.ACTION_SEND.equals(mIntentAction)) {
            Uri mUri = null;
            String path = null;
            String comment = null;
            ShareContact shareContact = null;
            boolean isCompressed = false;

            mUri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            comment = mIntent.getStringExtra(Intent.EXTRA_TEXT);

            if (mUri != null) {
                // Contact URIs from the contacts provider or from the listed contacts app are
                // turned into a shared contact rather than a file.
                if (mUri.toString().startsWith(String.valueOf(ContactsContract.Contacts.CONTENT_URI))) {
                    shareContact = AppUtils.getShareContactFromShare(mIntent);
                } else if (mUri.toString().startsWith("content://com.google.android.contacts")) {
                    shareContact = AppUtils.getShareContactFromShare(mIntent);
                } else {
                    if (mUri.toString().startsWith("file://")) {
                        path = FileChooser.getPath(MainActivity.getThis(), mUri);
                    } else {
                        path = FileChooser.googlePhotosUriRW(MainActivity.getThis(), mUri, mIntent);
                    }
                }

                if (shareContact != null) {
                    List<ShareContact> contacts = new ArrayList<>();
                    contacts.add(shareContact);

                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, contacts.toArray(new ShareContact[contacts.size()]));
                } else {
                    if (FileUtils.isValidFile(path)) {
                        String type = FileUtils.getMimeType(path, true);

                        // Images are compressed to a new file first, and the compressed path
                        // replaces the original.
                        if (type.contains("image")) {
                            // compress image
                            AppCommon.ImgCompress imgCompress = new AppCommon.ImgCompress();
                            imgCompress.srcPath = path;
                            imgCompress.destPath = FileUtils.getDestPath(AppCommon.ChatType.FtImage, path);
                            ImageCompressor.compressToFile(imgCompress);
                            path = imgCompress.destPath;
                            isCompressed = true;
                        }

                        AppCommon.GalleryImage galleryImage = new AppCommon.GalleryImage();
                        galleryImage.fileType = AppCommon.GalleryFileType.Other;
                        galleryImage.chatMsg = new AppCommon.ChatMsg();
                        galleryImage.chatMsg.msg = path;
                        galleryImage.caption = comment;
                        galleryImage.isCompressed = isCompressed;
                        galleryImage.chatMsg.setExtra("CESHAREMFILE");

                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, galleryImage);
                    } else {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
                    }
                }
            } else {
                String subject = mIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                String emailData = mIntent.getStringExtra(Intent.EXTRA_TEXT);

                // Text shares become HTML: the subject is bold, each non-empty line follows on its
                // own line, and a line that matches Patterns.WEB_URL becomes an anchor. For
                // subject S and lines a and b this gives "<b>S</b>\na\nb"; StringTokenizer skips
                // empty lines.
                if (!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(emailData)) {
                    AppCommon.GalleryImage galleryImage = new AppCommon.GalleryImage();
                    galleryImage.fileType = AppCommon.GalleryFileType.Other;
                    galleryImage.chatMsg = new AppCommon.ChatMsg();

                    StringBuilder emailText = new StringBuilder();
                    if (!TextUtils.isEmpty(subject)) {
                        emailText.append("<b>").append(subject).append("</b>");
                    }

                    if (!TextUtils.isEmpty(emailData)) {
                        StringTokenizer emailTokens = new StringTokenizer(emailData, "\n");

                        while (emailTokens.hasMoreTokens()) {
                            if (emailText.length() != 0) {
                                emailText.append("\n");
                            }

                            String token = emailTokens.nextToken();
                            Matcher matcher = Patterns.WEB_URL.matcher(token.toLowerCase());

                            if (matcher.matches()) {
                                emailText.append("<a href='").append(token).append("'>").append(token).append("</a>");
                            } else {
                                emailText.append(token);
                            }
                        }
                    }

                    galleryImage.chatMsg.msg = emailText.toString();
                    // The raw text is kept in downloadedPath next to the HTML version.
                    galleryImage.chatMsg.downloadedPath = emailData;
                    galleryImage.caption = comment;
                    galleryImage.chatMsg.setExtra("CESHARETXT");

                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, galleryImage);
                }
            }

            // Clears the action on the activity's intent so the same share is not handled again.
            mIntent.setAction("");
            MainActivity.getThis().setIntent(mIntent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(mIntentAction)) {
            List<Parcelable> mUris = null;
            mUris = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (mUris == null || mUris.size() == 0) {
                setMainActivityIntentAction(null);
                return false;
            }

            ShareContact shareContact = null;
            String path = null;

            StringBuilder paths = new StringBuilder();
            List<ShareContact> contacts = new ArrayList<>();
            String maxFileError = null;
            int maxFilesCount = AppConfig.MAX_SELECTION_FT_COUNT;

            // At most AppConfig.MAX_SELECTION_FT_COUNT streams are used: with a limit of 10 and 12
            // streams, a toast appears and the first 10 are processed.
            if (mUris.size() > maxFilesCount) {
                maxFileError = Lang.getText("", "Files ignored, Maximum size is %s", String.valueOf(maxFilesCount));
                ToastMgr.add(maxFileError, -1);
            }

            for (int index = 0; index < Math.min(mUris.size(), maxFilesCount); index++) {
                if (mUris.get(index).toString().startsWith(String.valueOf(ContactsContract.Contacts.CONTENT_URI))) {
                    shareContact = AppUtils.getShareContactFromShare(mIntent);
                    path = "";
                } else if (mUris.get(index).toString().startsWith("content://com.google.android.contacts")) {
                    shareContact = AppUtils.getShareContactFromShare(mIntent);
                    path = "";
                } else {
                    path = FileChooser.googlePhotosUriRW(MainActivity.getThis(), (Uri) mUris.get(index), null);
                }

                if (shareContact != null) {
                    contacts.add(shareContact);
                } else {
                    if (FileUtils.isValidFile(path)) {
                        if (paths.length() != 0) {
                            paths.append("\n");
                        }

                        paths.append(path);
                    }
                }
            }

            // Contacts take priority; otherwise the valid file paths are passed joined by
            // newlines.
            if (contacts.size() != 0) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, contacts.toArray(new ShareContact[contacts.size()]));
            } else {
                AppCommon.GalleryImage galleryImage = new AppCommon.GalleryImage();
                galleryImage.fileType = AppCommon.GalleryFileType.Other;
                galleryImage.chatMsg = new AppCommon.ChatMsg();
                galleryImage.chatMsg.msg = paths.toString();
                galleryImage.chatMsg.setExtra("CESHAREMFILE");

                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, galleryImage);
            }
        }

        // Clears mIntent, so a second call returns false until a new share is stored.
        setMainActivityIntentAction(null);

        return true;
    }

    /**
     * Merges a privacy notification into the list and saves it. An exact id repeat is ignored. A
     * matching entry is incremented instead of a new one being added, and call-type entries also
     * record the new id. While the unknown-access screen is open the entry counts as read. The bar
     * is shown only while the app is in the background.
     */
    public void addPrivacyNotify(AppCommon.PrivacyNotify privacyNotify) {
        MainActivity mainActivity = MainActivity.getThis();
        if (mainActivity != null && mainActivity.isBackgroundApp()) {
            mainActivity.showPrivacyNotificationBar(privacyNotify);
        }

        boolean added = false;

        for (int i = 0; i < mPrivacyNotifies.size(); i++) {
            AppCommon.PrivacyNotify notify = mPrivacyNotifies.get(i);

            if (notify.isMatch(privacyNotify)) {
                if (notify.id.equalsIgnoreCase(privacyNotify.id)) return;

                if (notify.type.equalsIgnoreCase("call")) {
                    if (!notify.id.equalsIgnoreCase(privacyNotify.id)) {
                        notify.increment(privacyNotify.id);
                    } else {
                        notify.increment(null);
                    }
                } else {
                    notify.increment(null);
                }

                if (UnknownAccessFragment.isActive()) {
                    notify.isRead = true;
                }

                added = true;
                break;
            }
        }

        if (!added) {
            mPrivacyNotifies.add(privacyNotify);
        }

        if (UnknownAccessFragment.isActive()) {
            UnknownAccessFragment.getThis().updateListView(true);
        } else {
            MainActivity.getThis().invalidateOptionsMenu();
        }

        // Reached only when something changed, because an id repeat returns before this.
        savePrivacyNotifies();
    }

    public List<AppCommon.PrivacyNotify> getPrivacyNotifies() {
        return mPrivacyNotifies;
    }

    /**
     * Counts unread entries, while getPrivacyNotifiersCount below counts distinct numbers among
     * them.
     */
    public int getUnreadCountPrivacyNotifies() {
        int count = 0;

        for (AppCommon.PrivacyNotify privacyNotify : mPrivacyNotifies) {
            if (!privacyNotify.isRead) {
                count++;
            }
        }

        return count;
    }

    public int getPrivacyNotifiersCount() {
        List<String> numbers = new ArrayList<>();
        for (AppCommon.PrivacyNotify notify : mPrivacyNotifies) {
            if (!notify.isRead) {
                if (!numbers.contains(notify.phoneNumber)) {
                    numbers.add(notify.phoneNumber);
                }
            }
        }

        return numbers.size();
    }

    /**
     * Removes the first entry with this id, saves only when something was removed, and refreshes
     * the open screen in any case.
     */
    public void removePrivacyNotify(String id) {
        if (mPrivacyNotifies.size() == 0) return;

        boolean removed = false;
        for (int i = mPrivacyNotifies.size() - 1; i >= 0; i--) {
            AppCommon.PrivacyNotify privacyNotify = mPrivacyNotifies.get(i);

            if (privacyNotify.id.equals(id)) {
                mPrivacyNotifies.remove(privacyNotify);
                removed = true;
                break;
            }
        }

        if (removed) {
            savePrivacyNotifies();
        }

        if (UnknownAccessFragment.isActive()) {
            UnknownAccessFragment.getThis().updateListView(true);
        }
    }

    public void removeAllPrivacyNotifies() {
        if (mPrivacyNotifies.size() == 0) return;
        mPrivacyNotifies.clear();
        savePrivacyNotifies();

        if (UnknownAccessFragment.isActive()) {
            UnknownAccessFragment.getThis().updateListView(true);
        }

    }

    /**
     * Same per-user map read, modify and write pattern; it writes the live list.
     */
    public void savePrivacyNotifies() {
        HashMap<String, List<AppCommon.PrivacyNotify>> privacyNotifyMap = new HashMap<>();

        Object obj = SharedPref.readObject(SAVE_PRIVACY_NOTIFIES_FILENAME);
        if (obj instanceof HashMap) {
            privacyNotifyMap = (HashMap<String, List<AppCommon.PrivacyNotify>>) obj;
        }

        privacyNotifyMap.put(MainActivity.mLoginInfo.mobileNo, mPrivacyNotifies);
        SharedPref.writeObject(SAVE_PRIVACY_NOTIFIES_FILENAME, privacyNotifyMap);
    }

    /**
     * Replaces the list with this user's stored list when present, refreshes the menu badge and
     * writes the file back.
     */
    private void loadPrivacyNotifies() {
        Object mapobj = SharedPref.readObject(SAVE_PRIVACY_NOTIFIES_FILENAME);
        if (mapobj instanceof HashMap) {
            HashMap<String, List<AppCommon.PrivacyNotify>> uiTextsMap = (HashMap<String, List<AppCommon.PrivacyNotify>>) mapobj;
            String userName = getLoggedInUser();

            if (!TextUtils.isEmpty(userName)) {
                if (uiTextsMap.containsKey(userName)) {
                    mPrivacyNotifies = uiTextsMap.get(userName);
                }
            }
        }

        if (MainActivity.getThis() != null) {
            MainActivity.getThis().invalidateOptionsMenu();
        }

        savePrivacyNotifies();
    }

    /**
     * Every key counts as supported while the rich-emoticons flag is on; otherwise the key must
     * equal one of the stored texts.
     */
    public boolean isServerSupports(String key) {
        if (AppConfig.ENABLE_RICH_EMOTICONS_KEYBOARD) {
            return true;
        } else {
            for (String text : mPredefinedUiTexts) {
                if (text.equals(key)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Unlike the other loaders, this file holds a plain list shared by all users.
     */
    private void loadPredefinedUiTexts() {
        Object mapobj = SharedPref.readObject(SAVE_PREDEFINED_UI_TEXTS_FILENAME);
        if (mapobj instanceof List) {
            mPredefinedUiTexts = (List<String>) mapobj;
        }
    }

    /**
     * Adds a meeting whose id, ignoring case, is new and saves it; a meeting hosted by someone
     * else shows a toast.
     */
    public void addMeeting(AppCommon.MeetingInfo meetingInfo) {
        boolean found = false;

        for (int i = 0; i < mMeetings.size(); i++) {
            AppCommon.MeetingInfo dbMeetingInfo = mMeetings.get(i);
            if (dbMeetingInfo.id.equalsIgnoreCase(meetingInfo.id)) {
                found = true;
                break;
            }
        }

        if (!found) {
            if (!MainActivity.isSelf(meetingInfo.host)) {
                // incoming meeting notification
                ToastMgr.add(Lang.getText("", "Meeting received"), -1);
            }
            mMeetings.add(meetingInfo);
            saveMeetings();
        }
    }

    /**
     * "accepted" keeps the meeting and clears isPending; any other status removes it. A toast
     * reports the status only when the meeting was found.
     */
    public void updateMeeting(String id, String status) {
        if (TextUtils.isEmpty(id)) return;

        boolean removed = false;

        for (int i = 0; i < mMeetings.size(); i++) {
            AppCommon.MeetingInfo dbMeetingInfo = mMeetings.get(i);
            if (dbMeetingInfo.id.equalsIgnoreCase(id)) {
                if (status.equals("accepted")) {
                    dbMeetingInfo.isPending = false;
                } else {
                    mMeetings.remove(i);
                }

                removed = true;
                break;
            }
        }

        if (removed) {
            saveMeetings();
            ToastMgr.add(Lang.getText("", "Meeting ") + status, -1);
        }
    }

    /**
     * Looks up a meeting by id, ignoring letter case; null for an empty or unknown id.
     */
    public AppCommon.MeetingInfo getMeeting(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (int i = 0; i < mMeetings.size(); i++) {
                AppCommon.MeetingInfo meetingInfo = mMeetings.get(i);
                if (meetingInfo.id.equalsIgnoreCase(id)) {
                    return meetingInfo;
                }
            }
        }

        return null;
    }

    public String getMeetingTitle(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (int i = 0; i < mMeetings.size(); i++) {
                AppCommon.MeetingInfo meetingInfo = mMeetings.get(i);
                if (meetingInfo.id.equalsIgnoreCase(id)) {
                    return meetingInfo.title;
                }
            }
        }

        return null;
    }

    /**
     * Returns a new list, holding only pending meetings when asked.
     */
    public List<AppCommon.MeetingInfo> getMeetings(boolean pendingOnly) {
        List<AppCommon.MeetingInfo> meetings = new ArrayList<>();

        if (pendingOnly) {
            for (int i = 0; i < mMeetings.size(); i++) {
                AppCommon.MeetingInfo meetingInfo = mMeetings.get(i);

                if (meetingInfo.isPending) {
                    meetings.add(meetingInfo);
                }
            }
        } else {
            meetings.addAll(mMeetings);
        }

        return meetings;
    }

    public void removeAllMeetings() {
    }

    /**
     * Same per-user map pattern, keyed by the login mobile number.
     */
    private void saveMeetings() {
        HashMap<String, List<AppCommon.MeetingInfo>> meetingMap = new HashMap<>();

        Object obj = SharedPref.readObject(SAVE_MEETINGS_FILENAME);
        if (obj instanceof HashMap) {
            meetingMap = (HashMap<String, List<AppCommon.MeetingInfo>>) obj;
        }

        meetingMap.put(MainActivity.mLoginInfo.mobileNo, mMeetings);
        SharedPref.writeObject(SAVE_MEETINGS_FILENAME, meetingMap);
    }

    /**
     * Replaces the list with this user's stored meetings, drops the expired ones and saves only
     * when something was dropped.
     */
    private void loadMeetings() {
        Object mapobj = SharedPref.readObject(SAVE_MEETINGS_FILENAME);
        if (mapobj instanceof HashMap) {
            HashMap<String, List<AppCommon.MeetingInfo>> meetingMap = (HashMap<String, List<AppCommon.MeetingInfo>>) mapobj;
            String userName = getLoggedInUser();

            if (!TextUtils.isEmpty(userName)) {
                if (meetingMap.containsKey(userName)) {
                    mMeetings = meetingMap.get(userName);

                    if (mMeetings != null && mMeetings.size() != 0) {
                        long currentTime = System.currentTimeMillis();
                        int count = mMeetings.size();

                        // drop meetings that ended more than an hour ago
                        for (int i = mMeetings.size() - 1; i >= 0; i--) {
                            AppCommon.MeetingInfo meetingInfo = mMeetings.get(i);

                            // A meeting with endTime E is kept until now passes E + 3600000.
                            if (currentTime > meetingInfo.endTime + 3600000L) {
                                mMeetings.remove(meetingInfo);
                            }
                        }

                        if (count != mMeetings.size()) {
                            saveMeetings();
                        }
                    }
                }
            }
        }
    }

    /**
     * Loaders need a user before login completes, so this falls back to the last logged-in user
     * kept in shared storage and gives null when neither is known; save methods use the current
     * login directly.
     */
    private String getLoggedInUser() {
        String userName = null;

        if (!TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo)) {
            userName = MainActivity.mLoginInfo.mobileNo;
        } else {
            if (!TextUtils.isEmpty(MainActivity.mLastLoggedInUserFromShared)) {
                userName = MainActivity.mLastLoggedInUserFromShared;
            } else {
                userName = null;
            }
        }

        return userName;
    }

    public void saveListViewState(AppCommon.FragmentType type, Parcelable listState) {
        mListViewState.put(type, listState);
    }

    public Parcelable getListViewState(AppCommon.FragmentType type) {
        return mListViewState.get(type);
    }

    public void saveRecyclerviewState(AppCommon.FragmentType type, int position) {
        mRecyclerViewPosition.put(type, position);
    }

    /**
     * Returns -1 when no position was saved for the type.
     */
    public int getRecyclerviewState(AppCommon.FragmentType type) {
        int position = -1;

        if (mRecyclerViewPosition.size() != 0) {
            if (mRecyclerViewPosition.containsKey(type)) {
                Integer integer = mRecyclerViewPosition.get(type);
                if (integer != null){
                    position = integer;
                }
            }
        }

        return position;
    }

    public void setChatPreviewPreference(boolean chatPreviewOff) {
        SharedPref.write("CC_CHAT_PREVIEW_OFF", chatPreviewOff);
    }

    /**
     * Resets the in-memory state, for example on sign-out: calls are ended first, then whiteboards
     * of any calls still listed, then statuses and the lists are cleared. Files in storage are not
     * deleted here.
     */
    public void clearHistory() {
        List<String> callIds = AppDataManager.getInstance().getCallIds();

        boolean endCall = callIds.size() != 0;

        for (int i = 0; i < callIds.size(); i++) {
            OnBriveRaListener.getThis().handleCallEnd(callIds.get(i), "end");
        }

        // Reads the ids again, because ending calls can remove them from the list.
        callIds = AppDataManager.getInstance().getCallIds();

        for (int i = 0; i < callIds.size(); i++) {
            WhiteboardFragment.handleWbEnd(callIds.get(i), false);
        }

        if (endCall) {
            TabTitleManager.getInstance().setVisibleReturnToCall(false);
            TabTitleManager.getInstance().updateCalls();
        }

        MyStatusManager.removeAllMyStatus();

        mHistoriesLock.lock();
        mChatHistories.clear();
        mHistoriesLock.unlock();

        mContactsLock.lock();
        mContacts.clear();
        mContactsLock.unlock();

        mGroupsLock.lock();
        mGroups.clear();
        mGroupsLock.unlock();

        mInviteContactsLock.lock();
        mInviteContacts.clear();
        mInviteContactsLock.unlock();

        mCallObjLock.lock();
        mCallObjs.clear();
        mCallObjLock.unlock();

        mLogs.clear();
        mBlastGroups.clear();
        mPrivacyNotifies.clear();
        mMeetings.clear();
        mActiveDevices.clear();
        mPaginationStarMsgs.clear();
        mContactsLocation.clear();
        mClearedChatList.clear();
        mServerNotifications.clear();
        mPushServerNotifies.clear();
    }

    /**
     * The dialog is built once and answers the listener of the latest caller. It is dismissed and
     * shown again to refresh, and stays hidden when the list is empty.
     */
    public void showScheduledMeetings(boolean pendingOnly, MeetingListDialog.OnMeetingRespondListener listener) {
        // The dialog is built on the activity returned by getPresentActivity at first use and
        // reused until dismissScheduleMeetingsDialog drops it.
        if (mMeetingListDialog == null) {
            mMeetingListDialog = new MeetingListDialog(MainActivity.getPresentActivity(), listener);
            mMeetingListDialog.init();
        }
        mMeetingListDialog.setListener(listener);

        List<AppCommon.MeetingInfo> meetingInfos = getMeetings(pendingOnly);
        mMeetingListDialog.setData(meetingInfos);

        if (mMeetingListDialog.isShowing()) {
            mMeetingListDialog.dismiss();
        }

        if (meetingInfos.size() != 0) {
            mMeetingListDialog.show();
        }
    }

    /**
     * Dropping the reference makes the next showScheduledMeetings build a dialog on the current
     * activity.
     */
    public void dismissScheduleMeetingsDialog() {
        if (mMeetingListDialog != null) {
            if (mMeetingListDialog.isShowing()) {
                mMeetingListDialog.dismiss();
            }

            mMeetingListDialog = null;
        }
    }

    // for screen lock
    public void checkScreenLock() {
        // The flag is cleared first and set again only during an active video call, so it never
        // outlives the call.
        boolean keepScreenOn = AppDataManager.getInstance().isActiveVideoCall();
        MainActivity.getThis().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (keepScreenOn) {
            MainActivity.getThis().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Picks a local preview file for a reply: the file itself for files, the thumbnail for images
     * and video, the thumbnail or else the file for audio, and a generated map icon for location
     * shares. It returns null when the message has no transfer data or no valid file exists.
     */
    public String getReplyFilePath(AppCommon.ChatMsg replyMsg) {
        if (replyMsg.ft == null) {
            return null;
        }

        String replyFilePath = null;

        switch (replyMsg.type) {
            case FtFile:
                if(FileUtils.isValidFile(replyMsg.ft.path))
                    replyFilePath = replyMsg.ft.path;
                break;
            case FtVideo:
            case FtImage:
                if(FileUtils.isValidFile(replyMsg.ft.thumbnailPath))
                    replyFilePath = replyMsg.ft.thumbnailPath;
                break;
            case FtAudio:
                if(FileUtils.isValidFile(replyMsg.ft.thumbnailPath))
                    replyFilePath = replyMsg.ft.thumbnailPath;
                else {
                    if(FileUtils.isValidFile(replyMsg.ft.path))
                        replyFilePath = replyMsg.ft.path;
                }
                break;
            case ShareLocation:
                replyFilePath = FileUtils.generateMapIconForURL(replyMsg.id, "");
                break;
        }

        return replyFilePath;
    }

    public List<AppCommon.ImagePreview> getImagePreviewList() {
        return new ArrayList<>(mImagePreviewList);
    }

    public int getImagePreviewListSize() {
        return mImagePreviewList.size();
    }

    public void addImagePreviewList(AppCommon.ImagePreview imagePreview){
        mImagePreviewList.add(imagePreview);
    }

    public boolean removeImagePreview(AppCommon.ImagePreview imagePreview){
        return mImagePreviewList.remove(imagePreview);
    }

    public void clearImagePreviewList(){
        mImagePreviewList.clear();
    }

    /**
     * Asks the user to open the system security settings; the result comes back to the activity
     * under request code 1301.
     */
    public void showSecureSettingsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(),
                CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder.setTitle(Lang.getText("W243", "Required Secure"));
        alertDialogBuilder.setMessage(Lang.getText("W244", "Your device security is not enabled. Do you want to go to settings menu?"));
        alertDialogBuilder.setPositiveButton(Lang.getText("D6", "Settings"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                MainActivity.getThis().startActivityForResult(intent, 1301);
            }
        });

        alertDialogBuilder.setNegativeButton(Lang.getText("D22", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        mSecureDialog = alertDialogBuilder.show();
        CustomTheme.getInstance().setDialogBackground(mSecureDialog.getWindow());
    }

    public void dismissSecureSettingsDialog(){
        if (mSecureDialog != null && mSecureDialog.isShowing()){
            mSecureDialog.dismiss();
        }
    }

    /**
     * When any selected chat is unmuted, the mute dialog opens for all of them; when all are
     * muted, each is unmuted directly. Only histories whose session id matches a stored contact
     * entry, group entries included, are affected.
     */
    public void showMuteOptions(List<AppCommon.ChatHistory> chatHistories) {
        ArrayList<AppCommon.MyContact> myContacts = new ArrayList<>();
        boolean isUnmuted = false;

        for (AppCommon.ChatHistory chatHistory : chatHistories) {
            AppCommon.MyContact myContact = getMyContact(chatHistory.sessionId);
            if (myContact != null) {
                myContacts.add(myContact);
            }

            if (!chatHistory.isMuted) {
                isUnmuted = true;
            }
        }

        if (isUnmuted) {
            showMuteDialog(myContacts);
        } else {
            for (AppCommon.MyContact contact : myContacts) {
                MocaSettings.MOCA_NOTIFICATIONS notifications = getNotification(contact);
                updateMuteOption(contact, notifications, false);
            }
        }
    }

    /**
     * Group entries use their gid and plain contacts their number.
     */
    private MocaSettings.MOCA_NOTIFICATIONS getNotification(AppCommon.MyContact myContact){
        return myContact.isGroup ? Moca.instance().getNotificationsByGroupId(myContact.gid) :
                Moca.instance().getNotificationsByContactNo(myContact.phoneNumber);
    }

    /**
     * Shows the mute dialog, passing the current setting only for a single chat. Any earlier
     * dialog is dismissed first.
     */
    private void showMuteDialog(ArrayList<AppCommon.MyContact> myContacts) {
        final ArrayList<AppCommon.MyContact> contacts = myContacts;

        MocaSettings.MOCA_NOTIFICATIONS currentMuteStatus = null;
        if (myContacts.size() == 1) {
            currentMuteStatus = getNotification(myContacts.get(0));
        }

        dismissMuteDialog();
        mMuteOptionDialog = new MuteOptionDialog(MainActivity.getPresentActivity(), currentMuteStatus, new MuteOptionDialog.OnMuteOptionListener() {
            @Override
            public void onMuteOption(boolean unmute, int index, boolean notificationon) {
                MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE type = MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;

                if (BuddyProfileActivity.isActive()) {
                    BuddyProfileActivity.getThis().updateMute(unmute);
                }

                // When the listener's first argument is true, the chosen mute type is applied and
                // each contact is muted, with FOR_8_HR used when no index is given.
                if (unmute) {
                    if (index != -1) {
                        // The index is the position in the mute type enum's declaration order.
                        type = MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.values()[index];
                    }
                    for (AppCommon.MyContact contact : contacts) {
                        MocaSettings.MOCA_NOTIFICATIONS dbNotifications = getNotification(contact);
                        if (dbNotifications != null) {
                            dbNotifications.setMuteType(type);
                            dbNotifications.setNotificationOn(notificationon);
                            updateMuteOption(contact, dbNotifications, true);
                        }
                    }
                }

                dismissMuteDialog();
            }
        });

        mMuteOptionDialog.show();
    }

    public void dismissMuteDialog() {
        if (mMuteOptionDialog != null) {
            mMuteOptionDialog.dismiss();
        }
    }

    /**
     * Writes the mute flag into the settings, sends them to Moca.instance(), and mutes or unmutes
     * the group or contact; deleted or null contacts are skipped.
     */
    private void updateMuteOption(AppCommon.MyContact contact, MocaSettings.MOCA_NOTIFICATIONS notifications, boolean mute) {
        if (contact == null || contact.isDeleted) return;

        notifications.setMute(mute);

        Moca.instance().updateNotifications(notifications);

        if (contact.isGroup) {
            Moca.instance().muteGroup(contact.gid, mute);
        } else {
            Moca.instance().muteContact(contact.phoneNumber, mute);
        }
    }

    private void syncUnreadCount(List<String> remoteIds) {
    }

    /**
     * Devices reported for other users; the list is static.
     */
    private static final List<AppCommon.DeviceInfo> mBuddyDevices = new ArrayList<>();

    /**
     * Replaces every device entry of the user from with the given client list.
     */
    public void addBuddyDevices(String from, List<MocaSettings.ClientInfo> clientInfos) {
        for (int i = mBuddyDevices.size() - 1; i >= 0; i--) {
            AppCommon.DeviceInfo deviceInfo = mBuddyDevices.get(i);
            if (deviceInfo.user.equals(from)) {
                mBuddyDevices.remove(deviceInfo);
            }
        }

        for (MocaSettings.ClientInfo clientInfo : clientInfos) {
            mBuddyDevices.add(new AppCommon.DeviceInfo(clientInfo));
        }
    }

    /**
     * Replaces the first entry for the same user; any other entries for that user stay.
     */
    public void addBuddyDevice(AppCommon.DeviceInfo buddyInfo) {
        for (AppCommon.DeviceInfo deviceInfo : mBuddyDevices) {
            if (deviceInfo.user.equals(buddyInfo.user)) {
                mBuddyDevices.remove(deviceInfo);
                break;
            }
        }

        mBuddyDevices.add(buddyInfo);
    }

    /**
     * Matches on data, which holds the user, and returns a new list.
     */
    public List<AppCommon.DeviceInfo> getBuddyDevice(String from, String data) {
        List<AppCommon.DeviceInfo> active = new ArrayList<>();

        for (AppCommon.DeviceInfo deviceInfo : mBuddyDevices) {
            if (deviceInfo.user.equals(data)) {
                active.add(deviceInfo);
            }
        }

        return active;
    }

    /**
     * Marks only the first matching device inactive.
     */
    public void markLogoutBuddyDevice(String from, String data) {
        for (AppCommon.DeviceInfo deviceInfo : mBuddyDevices) {
            if (deviceInfo.user.equals(data)) {
                deviceInfo.active = false;
                break;
            }
        }
    }

    /**
     * Removes the first matching device; breaking right after the removal keeps the for-each loop
     * from going on over the changed list.
     */
    public void removeBuddyDevice(String from, String data) {
        for (AppCommon.DeviceInfo deviceInfo : mBuddyDevices) {
            if (deviceInfo.user.equals(data)) {
                mBuddyDevices.remove(deviceInfo);
                break;
            }
        }
    }

    /**
     * Returns stored contacts for the group's members, leaving out the user and any member without
     * a stored contact.
     */
    public ArrayList<AppCommon.MyContact> getGroupMyContacts(String gid) {
        ArrayList<AppCommon.MyContact> myContacts = new ArrayList<>();

        if (TextUtils.isEmpty(gid)) return myContacts;

        List<AppCommon.MyContact> dbContacts = MocaBridge.getContactsByGroupId(gid);

        if (dbContacts.size() != 0) {
            for (AppCommon.MyContact dbContact : dbContacts) {
                if (MainActivity.isSelf(dbContact.phoneNumber)) continue;

                AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(dbContact.phoneNumber);

                if (myContact != null) {
                    myContacts.add(myContact);
                }
            }
        }

        return myContacts;
    }

    /**
     * Same per-user map pattern; skipped while no mobile number is logged in.
     */
    public void savePendingDeleteMyStatus() {
        if (!TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo)) {
            HashMap<String, List<String>> pendingDeleteMyStatusMap = new HashMap<>();
            Object mapobj = SharedPref.readObject(SAVE_DELETE_PENDING_MYSTATUS_FILENAME);
            if (mapobj instanceof HashMap) {
                pendingDeleteMyStatusMap = (HashMap<String, List<String>>) mapobj;
            }

            pendingDeleteMyStatusMap.put(MainActivity.mLoginInfo.mobileNo, mPendingDeleteSelfMyStatus);

            SharedPref.writeObject(SAVE_DELETE_PENDING_MYSTATUS_FILENAME, pendingDeleteMyStatusMap);
        }
    }

    /**
     * Adds the stored ids through addPendingDeleteMyStatus with save off, so duplicates are
     * dropped and nothing is written.
     */
    public void loadPendingDeleteMyStatus() {
        Object mapobj = SharedPref.readObject(SAVE_DELETE_PENDING_MYSTATUS_FILENAME);
        if (mapobj instanceof HashMap) {
            HashMap<String, List<String>> pendingDeleteMyStatusMap = (HashMap<String, List<String>>) mapobj;
            String userName = getLoggedInUser();

            if (!TextUtils.isEmpty(userName)) {
                if (pendingDeleteMyStatusMap.containsKey(userName)) {
                    List<String> listStatusIds = pendingDeleteMyStatusMap.get(userName);
                    if (listStatusIds != null) {
                        for (int i = 0; i < listStatusIds.size(); i++) {
                            addPendingDeleteMyStatus("load", listStatusIds.get(i), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for an id already pending; otherwise adds it and, with save on, rewrites the
     * file.
     */
    public boolean addPendingDeleteMyStatus(String from, String statusId, boolean save) {
        // prevent duplicate
        for (int i = 0; i < mPendingDeleteSelfMyStatus.size(); i++) {
            String serverStatusId = mPendingDeleteSelfMyStatus.get(i);

            if (serverStatusId.equals(statusId)) {
                return false;
            }
        }

        mPendingDeleteSelfMyStatus.add(statusId);

        if (save) {
            savePendingDeleteMyStatus();
        }

        return true;
    }

    /**
     * Removes the first matching id and saves; an unknown id changes nothing.
     */
    public void removePendingDeleteMyStatus(String statusId) {
        for (int i = 0; i < mPendingDeleteSelfMyStatus.size(); i++) {
            String serverStatusId = mPendingDeleteSelfMyStatus.get(i);

            if (serverStatusId.equals(statusId)) {
                mPendingDeleteSelfMyStatus.remove(i);
                savePendingDeleteMyStatus();
                return;
            }
        }
    }

    /**
     * Returns the live list.
     */
    public List<String> getPendingDeleteMyStatus() {
        return mPendingDeleteSelfMyStatus;
    }

    public void savePendingMyStatus() {
        if (!TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo)) {
            HashMap<String, List<AppCommon.MyStatus>> pendingMyStatusMap = new HashMap<>();
            Object mapobj = SharedPref.readObject(SAVE_PENDING_MYSTATUS_FILENAME);
            if (mapobj instanceof HashMap) {
                pendingMyStatusMap = (HashMap<String, List<AppCommon.MyStatus>>) mapobj;
            }

            pendingMyStatusMap.put(MainActivity.mLoginInfo.mobileNo, mPendingSelfMyStatuses);

            SharedPref.writeObject(SAVE_PENDING_MYSTATUS_FILENAME, pendingMyStatusMap);
        }
    }

    /**
     * Restores pending status uploads; each newly added one is also handed to MyStatusManager so
     * it shows again.
     */
    public void loadPendingMyStatus() {
        Object mapobj = SharedPref.readObject(SAVE_PENDING_MYSTATUS_FILENAME);
        if (mapobj instanceof HashMap) {
            HashMap<String, List<AppCommon.MyStatus>> pendingMyStatusMap = (HashMap<String, List<AppCommon.MyStatus>>) mapobj;
            String userName = getLoggedInUser();

            if (!TextUtils.isEmpty(userName)) {
                if (pendingMyStatusMap.containsKey(userName)) {
                    List<AppCommon.MyStatus> listMyStatus = pendingMyStatusMap.get(userName);
                    if (listMyStatus != null) {
                        for (int i = 0; i < listMyStatus.size(); i++) {
                            AppCommon.MyStatus myStatus = listMyStatus.get(i);
                            boolean saved = addPendingMyStatus("load", myStatus, false);
                            if (saved) {
                                MyStatusManager.addMyStatus(true, myStatus, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a status id already pending; otherwise adds it and, with save on, rewrites
     * the file.
     */
    public boolean addPendingMyStatus(String from, AppCommon.MyStatus myStatus, boolean save) {
        // prevent duplicate
        for (int i = 0; i < mPendingSelfMyStatuses.size(); i++) {
            AppCommon.MyStatus serverMyStatus = mPendingSelfMyStatuses.get(i);

            if (serverMyStatus.id.equals(myStatus.id)) {
                return false;
            }
        }

        mPendingSelfMyStatuses.add(myStatus);

        if (save) {
            savePendingMyStatus();
        }

        return true;
    }

    /**
     * Removes the first status with this id and saves; an unknown id changes nothing.
     */
    public void removePendingMyStatus(String statusId) {
        for (int i = 0; i < mPendingSelfMyStatuses.size(); i++) {
            AppCommon.MyStatus myStatus = mPendingSelfMyStatuses.get(i);

            if (myStatus.id.equals(statusId)) {
                mPendingSelfMyStatuses.remove(i);
                savePendingMyStatus();
                return;
            }
        }
    }

    public List<AppCommon.MyStatus> getPendingMyStatus() {
        return mPendingSelfMyStatuses;
    }

    /**
     * Sets up to two alarms from the settings: one at the start time if it is not already past,
     * and one AppConfig.ALARM_TIME_INTERVAL earlier if at least that much time remains. With an
     * interval of 900000 ms, a meeting 1200000 ms away gets the early alarm 300000 ms from now.
     */
    private void createAppRemainder(AppCommon.MeetingInfo meetingInfo, AppCommon.Settings settings){
        if (settings == null) {
            settings = SettingsDataManager.getInstance().getSettings();
        }

        if (settings.isMCOnTime) {
            if (meetingInfo.startTime >= System.currentTimeMillis()) {
                setAlarm(meetingInfo, meetingInfo.startTime);
            }
        }

        if (settings.isMCBefore15Mins) {
            long timeDiffer = meetingInfo.startTime - System.currentTimeMillis();
            long timeDiffFor15Mins = AppConfig.ALARM_TIME_INTERVAL;
            if (timeDiffer >= timeDiffFor15Mins) {
                setAlarm(meetingInfo, meetingInfo.startTime - timeDiffFor15Mins);
            }
        }
    }

    /**
     * Cancels both possible alarms. It rebuilds PendingIntents with the same receiver and request
     * codes, which is enough for AlarmManager to match them because intent extras are not
     * compared. The meeting id is then dropped from the stored reminder list.
     */
    public void cancelAppRemainder(String meetingId){
        Activity activity = MainActivity.getPresentActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AlarmNotifyReceiver.class);

        int requestCode1 = (meetingId + "1").hashCode();
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(activity, requestCode1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent1);
        }

        int requestCode2 = (meetingId + "2").hashCode();
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(activity, requestCode2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent2);
        }

        SharedPref.removeRemainderMeetingId(meetingId);
    }

    public void clearAllRemainder(String meetingId){
        AppDataManager.getInstance().cancelAppRemainder(meetingId);
        CalendarEventUtils.deleteEventById(meetingId);
    }

    /**
     * The on-time alarm uses request code hash(id + "2") and the early one hash(id + "1"), so both
     * can exist at once and cancelAppRemainder can find each. An alarm time equal to the start
     * time picks the "2" code.
     */
    private void setAlarm(AppCommon.MeetingInfo meetingInfo, long alarmTime) {
        int requestCode = (meetingInfo.id + "1").hashCode();

        if (alarmTime == meetingInfo.startTime) {
            requestCode = (meetingInfo.id + "2").hashCode();
        }

        Activity activity = MainActivity.getPresentActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(activity, AlarmNotifyReceiver.class);
        intent.putExtra("SM_TITLE", meetingInfo.title);
        intent.putExtra("SM_ID", String.valueOf(meetingInfo.id));
        intent.putExtra("SM_EVENT_ID", meetingInfo.id);
        intent.putExtra("SM_STARTTIME", String.valueOf(meetingInfo.startTime));
        intent.putExtra("SM_ENDTIME", String.valueOf(meetingInfo.endTime));
        intent.putExtra("SM_HOST", meetingInfo.host);
        intent.putExtra("SM_ALARMTIME", String.valueOf(alarmTime));
        intent.putExtra("SM_PARTICIPANTS", TextUtils.join(",", meetingInfo.participants));

        // FLAG_UPDATE_CURRENT replaces the extras of an earlier alarm with the same code, so
        // rescheduling keeps one alarm per slot.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }

        SharedPref.addRemainderMeetingId(meetingInfo.id);
    }

    public void createRemainderCalendarEvent(AppCommon.MeetingInfo meetingInfo){
        // The meeting form asks for the permission before any meeting exists.
        if (meetingInfo == null) return;
        // The add-event setting for outgoing or incoming meetings, judged by whether the user is
        // the host, decides whether alarms are rebuilt and whether the calendar entry is written.
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        boolean isAddForOutgoing = MainActivity.isSelf(meetingInfo.host) && settings.isAddEventForOutgoing;
        boolean isAddForIncoming = !MainActivity.isSelf(meetingInfo.host) && settings.isAddEventForIncoming;

        if (isAddForOutgoing || isAddForIncoming){
            // Cancels before creating so a changed meeting does not keep its old alarms.
            cancelAppRemainder(meetingInfo.id);
            createAppRemainder(meetingInfo, settings);
        }

        // add event in device native calendar
        if (settings.isMCBefore1Hour) {
            // When the calendar permission is granted, the old device calendar entry is replaced;
            // without it, the meeting is kept in AppPermission and the permission is requested, so
            // this work can be finished once the user answers.
            boolean isAdd = AppPermission.has(AppPermissionType.WRITE_CALENDAR, false);
            if (isAdd) {
                CalendarEventUtils calendarEventUtils = new CalendarEventUtils(MainActivity.getThis());
                if (isAddForOutgoing || isAddForIncoming){
                    CalendarEventUtils.deleteEventById(meetingInfo.id);
                    calendarEventUtils.addScheduledMeeting(meetingInfo);
                    if (AppPermission.mAppPermissionMeetingInfo != null) {
                        AppPermission.mAppPermissionMeetingInfo = null;
                    }
                }
            } else {
                AppPermission.mAppPermissionMeetingInfo = meetingInfo;
                AppPermission.requestPermission(AppPermission.MEETING_CALENDAR_PERMISSION, AppPermissionType.WRITE_CALENDAR);
            }
        }
    }

}
