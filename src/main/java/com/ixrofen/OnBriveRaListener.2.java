package com.ixrofen;
import android.os.Handler;
import android.text.TextUtils;

import com.brivera.android.MOCA_CONTACT;
import com.brivera.android.MOCA_LOGIN_USER;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.brivera.android.OnMocaListener;
import com.ixrofen.addressbook.AddressBookManager;
import com.ixrofen.addressbook.DeviceAddressBookObserver;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.mystatus.MyStatusListFragment;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.nativeapp.NativeContact;
import com.ixrofen.whiteboard.WhiteboardFragment;

import java.util.ArrayList;
import java.util.List;

public class OnBriveRaListener implements OnMocaListener {

    public static AppCommon.BriveRaState mSdkState;
    public static String mSdkCbRegError;
    /**
     * The Handler is bound to the looper of the thread that constructs this listener, and every
     * delayed action below runs there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mDelayedSyncAddrBookContact = () -> new AddressBookManager.AddressBookReaderAsyncTask(map -> {}).execute();
    /**
     * If any step throws, the steps after it are skipped; the catch keeps the exception from
     * reaching the handler's looper.
     */
    private final Runnable mDelayActionOnLogin = () -> {
        try {
            AppDataManager.doWidgetAction();
            AppDataManager.doFcmCallClickAction();
            AppDataManager.doMainActivityIntentAction();
            AppDataManager.getInstance().doInviteScheduledMeeting();
            MainActivity.getThis().doNativeAction();
        } catch (Exception e) {}
    };

    private final Runnable mDelayRestPost = () -> {
        MocaBridge.doDownloadWaitingChatsForRestSuccess();
        MocaBridge.startPendingUploadMyStatus(1);
        MocaBridge.startPendingDownloads(3);
        MocaBridge.autoDownloadCustomPicture(true);
    };

    @Override
    public void onUserLoggedIn(MOCA_LOGIN_USER login) {
        mSdkState = AppCommon.BriveRaState.LoggedIn;
        mSdkCbRegError = "";
        MainActivity.mLoginInfo.isLocationSent = false;
        MainActivity.mLoginInfo.isDelayRequestedOnLogin = false;
        // This must run before the check below, which reads the mobileNo and IsActive values it
        // writes into mLoginInfo.
        setLoginInfo(login);

        // Only an active login with a mobile number records the last user, drains queued push
        // notifications and bumps the counter.
        if (!TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo) && MainActivity.mLoginInfo.IsActive) {
            // save current logged in user
            SharedPref.write("LAST_LOGGED_IN_USER", MainActivity.mLoginInfo.mobileNo, false);
            MainActivity.mLastLoggedInUserFromShared = MainActivity.mLoginInfo.mobileNo;
            List<AppCommon.ServerNotification> serverNotifications = AppDataManager.getInstance().getPushServerNotifies();
            // Queued notifications are loaded and then cleared, so each is handed over once.
            if (serverNotifications.size() > 0) {
                AppDataManager.getInstance().loadPushServerNotifies(serverNotifications);
                AppDataManager.getInstance().clearPushServerNotifies();
            }
            // This adds one per qualifying login, so a stored 4 becomes 5; a missing value starts
            // from 0 and becomes 1.
            SharedPref.write("KCSLIC", SharedPref.read("KCSLIC", 0, false) + 1, false);
        }

        SharedPref.write("AUTH_REQUIRED_FOR", false);
        if (SharedPref.read("DELETE_ACCOUNT", false)) {
            SharedPref.write("DELETE_ACCOUNT", false);
        }

        if (login.IsActive) {
            RegistrationFragment.resetOnSuccessLogin();
            AppDataManager.getInstance().load();
        }

        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        MainActivity.mLoginInfo.isReadReceiptOn = settings.account.privacy.isReadReceipts;
        MainActivity.mLoginInfo.isStartWithChatPage = true;
        Moca.instance().setChatAndMediaRetry(settings.chatsAndCalls.retryMsg);
        SharedPref.loadGroupInfo();
        FileUtils.setAppDir(MainActivity.getThis(), MainActivity.getAppName());

        if (login.IsActive) {
            MocaBridge.sendLocationToServer(3, false);
            SharedPref.markLoggedIn();

            if (SharedPref.isFirstLogin()) {
                SettingsDataManager.getInstance().updatePrivacy(true);
            }
            if (RegistrationFragment.isActive() || ContactsFragment.isActive()) {
                if (!RegistrationFragment.isWelcomePage()) {
                    MainActivity.getThis().moveToLandingPage("onUserLoggedIn1");
                }
            } else if (ProfileActivity.isActive()) {
                ProfileActivity.getThis().update(AppCommon.PageUpdateType.LoggedIn);
            } else if (ChatViewRecyclerViewFragment.isActive() && ChatViewRecyclerViewFragment.getThis().isUpdateRequired()) {
                ChatViewRecyclerViewFragment.getThis().updateIfRequired();
            } else if (MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Contacts)) {
                MainActivity.getThis().setActionBarTitle(true);
            }
            AppDataManager.getInstance().setAllCallsNetworkChange("loggedin");

        } else {
            if (!RegistrationFragment.isWelcomePage()) {
                if (!MainActivity.isLandingPage()) {
                    MainActivity.getThis().moveToLandingPage("onUserLoggedIn2");
                } else {
                    MainActivity.getThis().setActionBarTitle(false);
                }
            }
        }

        /*
         * start gcm registration process
         */
        if (login.IsActive) {
            // An active login starts push registration after 3 s; an inactive one only acts on a
            // clicked notification after 100 ms.
            mHandler.postDelayed(() -> MainActivity.getThis().startGcmRegistrationProcess(), 3000);
        } else {
            mHandler.postDelayed(() -> MainActivity.getThis().startGcmActionOnClickedUser(), 100);
        }

        if (login.IsActive) {
            // The video quality is cleared first, and 120p is forced only on a 2g or 3g link.
            // updateConnectionType must run before isConnectionType reads the type.
            settings.setVideoQuality(null);
            MocaBridge.updateConnectionType();
            if (MocaBridge.isConnectionType("2g", "3g")) {
                Moca.instance().setVideoQuality("120p");
            }

            // After 350 ms, "nbcallback" starts a call directly. A tap with no id, or a
            // missed-call tap, falls back to the active queued push call if any is queued. Any
            // other tap is answered from its own info.
            mHandler.postDelayed(() -> {
                MyFcmInfo myFcmInfo = MainActivity.getThis().getFcmUserClick();
                if (myFcmInfo.getUserResponse().equalsIgnoreCase("nbcallback")) {
                    MocaBridge.callStart(myFcmInfo.getFrom(), myFcmInfo.isVideo());
                } else if (TextUtils.isEmpty(myFcmInfo.getId()) || myFcmInfo.getType().equalsIgnoreCase("missed")) {
                    if (MocaBridge.mRxPushCalls.size() != 0) {
                        pushCallRequest(MocaBridge.getActivePushCall());
                    }
                } else {
                    pushCallRequest(myFcmInfo);
                }
            }, 350);

            if (MainActivity.mLoginInfo.broadcastGeo) {
                mHandler.postDelayed(() -> {
                    // broadcastGeo is checked again because it may be switched off during the
                    // two-second delay.
                    if (MainActivity.mLoginInfo.broadcastGeo) {
                        MapInfo mapInfo = ContactMapFragment.getMapInfoByUserId("Self");
                        if (mapInfo != null && MocaSettings.MOCA_LOCATION.isValid(mapInfo.getLatitude(), mapInfo.getLongitude())) {
                            Moca.instance().publishLocation(mapInfo.getLatitude(), mapInfo.getLongitude());
                        }
                    }
                }, 2000);
            }

            // This cancels a queued address-book read if one is pending on this handler.
            mHandler.removeCallbacks(mDelayedSyncAddrBookContact);

        } else {
            mHandler.postDelayed(() -> AppUtils.hideKeyboard(), 1500);
        }

        // Removing before posting means repeated logins within five seconds leave one pending run,
        // five seconds after the last login.
        mHandler.removeCallbacks(mDelayActionOnLogin);
        mHandler.postDelayed(mDelayActionOnLogin, 5000);

        MainActivity.getThis().updateConnectionIndicator(null, false);

        if (AboutFragment.isActive()) {
            AboutFragment.getThis().update();
        }
    }

    private void setLoginInfo(MOCA_LOGIN_USER login) {
        AppUtils.setCCode(login.ccode);
        MainActivity.mLoginInfo.mobileNo = AppUtils.getCCodePhone(login.mobileNo);
        MainActivity.mLoginInfo.displayName = login.displayName;
        // An existing self picture path is kept, and the SDK is asked only when none is set yet.
        if (TextUtils.isEmpty(MainActivity.mLoginInfo.selfPicPath)) {
            MainActivity.mLoginInfo.selfPicPath = Moca.instance().getProfilePicture(true);
        }
        MainActivity.mLoginInfo.email = login.email;
        MainActivity.mLoginInfo.IsActive = login.IsActive;
        MainActivity.mLoginInfo.time = login.time;
        MainActivity.mLoginInfo.ccode = login.ccode;
        MainActivity.mLoginInfo.deviceName = login.deviceName;
        MainActivity.mLoginInfo.broadcastGeo = GPSTrack.isBroadcastGeo();
        MainActivity.mLoginInfo.statusMsg = login.statusMsg;
        MainActivity.mLoginInfo.presence = login.presence;
        // The location-service path is stripped from the map URL, so "x/rest/LocationService.php"
        // becomes "x/".
        MainActivity.mLoginInfo.baseUrl = login.mapUrl.replace("rest/LocationService.php", "");
        MainActivity.mLoginInfo.serverNotifyUrl = login.serverNotifyUrl;
        MainActivity.mLoginInfo.isPriorityUser = login.isPriorityUser;
        MainActivity.mLoginInfo.mapUrl = login.mapUrl;
        MainActivity.mLoginInfo.wbUrl = login.wbUrl;
        MainActivity.mLoginInfo.staticMapUrl = login.staticMapUrl;
        MainActivity.mLoginInfo.regDeviceCount = login.regDeviceCount;
        MainActivity.mLoginInfo.private_userStats.setPreviousCount(login.private_userStats.getContacts(), login.private_userStats.getGroups(), login.private_userStats.getIms());
    }

    private void pushCallRequest(MyFcmInfo myFcmInfo) {
        MyFcmInfo myFcmNotify = MocaBridge.getPushCall(myFcmInfo.getId(), myFcmInfo.isGroup(), true);
        if (myFcmNotify != null) {
            boolean isMissed = myFcmInfo.getType().equalsIgnoreCase("missed");
            String userResponse = myFcmInfo.getUserResponse();
            // Missed calls and a null response are never turned into a call or conference request.
            if (userResponse != null && !isMissed) {
                // Both "accept" responses and NBAVCONTENT start the call, but only an accept sets
                // mBlockLoginAction.
                if (userResponse.toLowerCase().contains("accept") || userResponse.equals("NBAVCONTENT")) {
                    if (userResponse.toLowerCase().contains("accept")) {
                        AppConfig.mBlockLoginAction = true;
                    }
                    if (myFcmNotify.isGroup()) {
                        onReceivedConferenceRequest(
                                myFcmNotify.getId(),
                                myFcmNotify.isVideo() ? "video" : "audio",
                                myFcmNotify.getFrom(),
                                "pushcall",
                                userResponse);
                    } else {
                        onCallRequest(
                                myFcmNotify.getFrom(),
                                myFcmNotify.getId(),
                                myFcmNotify.isVideo(),
                                "pushcall",
                                null,
                                null,
                                userResponse);
                    }
                }
            }
            // The tapped info is reset whenever a matching push call was found, even if it was
            // missed or had no response and so was not answered.
            myFcmInfo.reset();
        }
    }

    @Override
    public void onServerTime(long l, long l1, long l2) {
        // Only the third value is used, as the server time difference.
        ChatUtils.setServerTimeDiff(l2);
    }

    @Override
    public void onProfileDetails(MocaSettings.ProfileDetail detail) {
        ChatUtils.setFtCountSize(detail.maxFtPerSelect, detail.maxFtSizeInMb, detail.maxFtValidDays);
        ContactsPickerFragment.setMaxGroupParties(detail.maxGroupChatParties);
    }

    @Override
    public void onPredefinedUiText(List<String> list) {
        // A null or empty list keeps the previously saved texts.
        if (list == null || list.size() == 0) {
            return;
        }
        AppDataManager.getInstance().savePredefinedUiTexts(list);
    }

    @Override
    public void onRestStatus(boolean isRestReady, String restStatusJson) {
        MainActivity.mLoginInfo.isWebServerRestReady = isRestReady;
        if (isRestReady) {
            mHandler.removeCallbacks(mDelayRequestOnLogin);
            // The delay is 5 s on the first login and 2 s afterwards; the earlier post is removed
            // so only one run is pending.
            mHandler.postDelayed(mDelayRequestOnLogin, SharedPref.isFirstLogin() ? 5000 : 2000);
            mHandler.removeCallbacks(mDelayRestPost);
            // This is cancelled and reposted, so rapid REST-ready callbacks lead to a single run
            // five seconds after the last one.
            mHandler.postDelayed(mDelayRestPost, 5000);

            if (ContactMapFragment.isActive()) {
                mHandler.postDelayed(() -> ContactMapFragment.getThis().loadPage(GPSTrack.isEnabled()), 100);
            }
        }
    }

    @Override
    public void onContactList(List<MOCA_CONTACT> list, List<MOCA_CONTACT> inviteList) {
        // A null list leaves stored contacts untouched. An empty list clears them but skips the
        // native contact sync.
        if (list == null) {
            return;
        }

        List<AppCommon.MyContact> saveList = new ArrayList<>();
        for (MOCA_CONTACT contact : list) {
            AppCommon.MyContact myContact = new AppCommon.MyContact(false, contact);
            saveList.add(myContact);
        }
        AppDataManager.getInstance().setContacts(saveList);
        MocaBridge.saveContactDisplay(saveList);
        if (list.size() != 0) {
            NativeContact.syncNativeContact(true);
        }

        List<AppCommon.MyContact> inviteSaveList = new ArrayList<>();
        // A null invite list is stored as an empty list.
        if (inviteList != null) {
            for (MOCA_CONTACT contact : inviteList) {
                AppCommon.MyContact myContact = new AppCommon.MyContact(true, contact);
                myContact.isActive = false;
                myContact.invite = true;
                inviteSaveList.add(myContact);
            }
        }
        AppDataManager.getInstance().setInviteContacts(inviteSaveList);
        // Only the first active screen in this chain is refreshed.
        if (ContactsPickerFragment.isActive()) {
            ContactsPickerFragment.getThis().updateListView("reload");
        } else if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        } else if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update();
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            ChatViewRecyclerViewFragment.getThis().updateContactAction(true, true);
        } else if (InviteContactFragment.isActive()) {
            InviteContactFragment.getThis().updateListView(true);
        }
        MyStatusManager.checkPendingBuddyList();
    }

    @Override
    public void onContactInfo(String phoneNumber, String presence, String statusMsg, long lastSeen) {
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        if (myContact != null) {
            // Presence is compared before it is overwritten; computing this after the assignment
            // would always report no change.
            boolean isNewPresence = myContact.isNewPresence(presence);
            myContact.presence = presence;
            myContact.statusMsg = statusMsg;
            myContact.lastSeenAt = lastSeen;

            // The UI is refreshed only when setContact reports that it stored the update.
            if (AppDataManager.getInstance().setContact(myContact)) {
                updateUi(null, phoneNumber, "info", true, false);
            }
            // Presence screens and the map pin are touched only when the presence actually
            // changed.
            if (isNewPresence) {
                if (ConfPartyRecyclerviewFragment.isActive(null)) {
                    ConfPartyRecyclerviewFragment.getThis().updateListView("presence", phoneNumber);
                } else if (ConfPartyListFragment.isActive(null)) {
                    ConfPartyListFragment.getThis().updateListView("presence", phoneNumber);
                } else if (CreateMeetingFragment.isActive()) {
                    CreateMeetingFragment.getThis().updateListView(phoneNumber);
                } else if (ContactsFragment.isActive()) {
                    ContactsFragment.getThis().updatePresenceListView("presence", phoneNumber);
                } else if (BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(null, phoneNumber)) {
                    BuddyProfileActivity.getThis().updateContactStatusMsg();
                } else if (CallLogViewFragment.isActive(null, phoneNumber)) {
                    CallLogViewFragment.getThis().updateListView("presence");
                } else if (WhiteboardFragment.isActive()) {
                    WhiteboardFragment.getThis().updateView(phoneNumber, presence);
                }

                // update the map pin's presence
                MapInfo publicLocation = ContactMapFragment.getMapInfoByContactNo(phoneNumber);
                if (publicLocation != null) {
                    publicLocation.setPresence(presence);
                    publicLocation.setTitle(ContactMapFragment.UPDATE_PIN);
                    ContactMapFragment.updateMapInfo(publicLocation);
                }
            }
        }
    }

    @Override
    public void onLocations(List<MocaSettings.MOCA_LOCATION> list) {
        // Locations are saved before the pins are updated, and all pins are shown once after the
        // loop rather than per location.
        AppDataManager.getInstance().saveContactsLocation(list);
        for (MocaSettings.MOCA_LOCATION location : list) {
            onLocation(location);
        }

        if (ContactMapFragment.isActive()) {
            ContactMapFragment.getThis().showAllPins(false);
        }
    }

    @Override
    public void onLocation(MocaSettings.MOCA_LOCATION location) {
        // A location without both a mobile number and a user id is dropped.
        if (TextUtils.isEmpty(location.mobile)
                || TextUtils.isEmpty(location.userId)) {
            return;
        }
        if (!MapInfo.isValidLocation(location.latitude, location.longitude)) {
            return;
        }

        MapInfo mapInfo;
        if (MainActivity.isSelf(location.mobile)) {
            mapInfo = ContactMapFragment.getMapInfoByUserId("Self");
        } else {
            mapInfo = ContactMapFragment.getMapInfoByUserId(location.userId, false);
        }
        if (mapInfo != null) {
            // A pin whose position has not changed is left alone.
            if (!mapInfo.isNewLocation(location.latitude, location.longitude)) {
                return;
            }
            mapInfo.setLatitude(location.latitude);
            mapInfo.setLongitude(location.longitude);
            mapInfo.setTitle(ContactMapFragment.MOVE_PIN);
            ContactMapFragment.updateMapInfo(mapInfo);
        } else {
            MapInfo pinInfo = new MapInfo();
            pinInfo.setLatitude(location.latitude);
            pinInfo.setLongitude(location.longitude);
            pinInfo.setTitle(ContactMapFragment.ADD_MAP);
            if (MainActivity.isSelf(location.mobile)) {
                pinInfo.setUserId("Self");
                pinInfo.setDisplayName(MainActivity.mLoginInfo.displayName);
                // Presence is stored as text on the pin.
                pinInfo.setPresence("" + MainActivity.mLoginInfo.presence);
            } else {
                pinInfo.setUserId(location.userId);
                AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(location.mobile);
                if (myContact != null) {
                    pinInfo.setDisplayName(myContact.displayName);
                    // An Offline contact gets no presence on its new pin, so the follow-up update
                    // below is skipped for it.
                    if (!myContact.presence.equalsIgnoreCase(Lang.getText("D11", "Offline"))) {
                        pinInfo.setPresence(myContact.presence);
                    }
                } else {
                    pinInfo.setDisplayName(location.mobile);
                }
            }

            ContactMapFragment.updateMapInfo(pinInfo);

            // A new pin is first sent as ADD_MAP, then resent as UPDATE_PIN so the map applies its
            // presence.
            if (!TextUtils.isEmpty(pinInfo.getPresence())) {
                // the added pin has a presence, so update the pin as well
                pinInfo.setTitle(ContactMapFragment.UPDATE_PIN);
                ContactMapFragment.updateMapInfo(pinInfo);
            }
        }
    }

    @Override
    public void onContactInvited(boolean result, String phoneNumber, String errMsg) {
        if (result) {
            ToastMgr.add(Lang.getText("W162", "Contact invited"));
        } else if (!TextUtils.isEmpty(errMsg)) {
            ToastMgr.add(errMsg);
        } else {
            ToastMgr.add(Lang.getText("W163", "Contact invite failed"));
        }
    }

    @Override
    public void onContactAdded(boolean result, String phoneNumber, String displayName, String presence) {
        if (!result) {
            return;
        }
        // The fields returned by addContact are overwritten with the callback's values before the
        // contact is saved.
        AppCommon.MyContact myContact = AppDataManager.getInstance().addContact(phoneNumber, displayName, "");
        myContact.displayName = displayName;
        myContact.presence = presence;
        myContact.isTemp = false;
        myContact.isActive = true;
        myContact.isDeleted = false;

        updateContact(myContact);
    }

    private void updateContact(AppCommon.MyContact myContact) {
        DeviceAddressBookObserver.updatedContact(myContact.phoneNumber);

        // The contact is normalized before it is stored and before its session is looked up.
        myContact.normalize();
        AppDataManager.getInstance().setContact(myContact);
        String sessionId = AppDataManager.getInstance().getSessionId(myContact.phoneNumber, null);
        AppCommon.ChatHistory chatHis = AppDataManager.getInstance().getChatHistory(sessionId);
        if (chatHis != null) {
            chatHis.setContactInfo(myContact.displayName, myContact);
        }
        TabTitleManager.getInstance().updateSessionContactDetails(myContact.phoneNumber);
        // Only the first matching screen in this chain is refreshed.
        if (BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(null, myContact.phoneNumber)) {
            BuddyProfileActivity.getThis().updateContact(true);
        } else if (ChatViewRecyclerViewFragment.isMatch(myContact.phoneNumber, null)) {
            ChatViewRecyclerViewFragment.getThis().updateContactAction(true, false);
        } else if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        }
    }

    @Override
    public void onContactUpdated(boolean result, String phoneNumber, String displayName, String type) {
        if (!result) {
            return;
        }
        AppCommon.MyContact myContact = AppDataManager.getInstance().addContact(phoneNumber, displayName, "");
        myContact.displayName = displayName;
        myContact.type = type;
        updateContact(myContact);
    }

    @Override
    public void onContactBlocked(boolean result, String phoneNumber, boolean blocked) {
        if (!result) {
            return;
        }
        // The toast appears only when another number is blocked by this user; a block by the other
        // party is silent.
        if (!MainActivity.isSelf(phoneNumber) && !blocked) {
            ToastMgr.add(Lang.getText("", "Contact blocked"));
        }
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        if (myContact != null) {
            // When blocked is true the contact has blocked this user and the picture is
            // re-fetched; otherwise this user blocked the contact.
            if (blocked) {
                myContact.iAmBlocked = true;
                myContact.downloadedPath = Moca.instance().getContactPicture(myContact.phoneNumber, true);
            } else {
                myContact.isBlocked = true;
            }
            if (AppDataManager.getInstance().setContact(myContact)) {
                updateUi(null, phoneNumber, "block", true, false);
            }

            if (MyStatusListFragment.isActive(phoneNumber)) {
                MyStatusListFragment.getThis().updateBuddyViews(true);
            }
        }
    }

    @Override
    public void onContactUnblocked(boolean result, String phoneNumber, boolean blocked) {
        if (!result) {
            return;
        }
        // As with blocking, only unblocking another number from this side shows a toast.
        if (!MainActivity.isSelf(phoneNumber) && !blocked) {
            ToastMgr.add(Lang.getText("W164", "Contact unblocked"));
        }
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        if (myContact != null) {
            if (blocked) {
                myContact.iAmBlocked = false;
            } else {
                myContact.isBlocked = false;
            }
            // The picture is re-fetched for both kinds of unblock.
            myContact.downloadedPath = Moca.instance().getContactPicture(myContact.phoneNumber, true);
            if (AppDataManager.getInstance().setContact(myContact)) {
                updateUi(null, phoneNumber, "unblock", true, false);
            }

            if (MyStatusListFragment.isActive(phoneNumber)) {
                MyStatusListFragment.getThis().updateBuddyViews(true);
            }
        }
    }

}
