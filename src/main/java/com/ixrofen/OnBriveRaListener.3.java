package com.ixrofen;
import android.os.Bundle;
import android.text.TextUtils;
import com.brivera.android.MOCA_DEVICE_INFO;
import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.brivera.android.OnMocaListener;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.ContactPopupDialog;
import com.ixrofen.whiteboard.WhiteboardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives SDK callbacks, updates the cached app data, then refreshes whichever screen is
 * currently active. Most UI branches are else-if chains, so only the first active screen in each
 * chain is refreshed.
 */
public class OnBriveRaListener implements OnMocaListener {

    @Override
    public void onContactDeleted(boolean success, String contactNo) {
        // Only a successful delete clears the contact's chat messages and touches the UI.
        if(!success) return;

        AppDataManager.getInstance().removeAllChatMsgs(contactNo, null);

        // An open contacts list takes priority. The profile-close path runs only when the contacts
        // list is not active.
        if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        }
        else if(BuddyProfileActivity.mIsPerformedDeleteContact) {
            if (BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(null, contactNo)) {
                BuddyProfileActivity.getThis().finish();
            }
            MainActivity.getThis().moveToLandingPage("onContactDeleted");
            // The flag is reset only after navigating, so each flagged delete returns to the
            // landing page once.
            BuddyProfileActivity.mIsPerformedDeleteContact = false;
        }

        TabTitleManager.getInstance().updateSessionContactDetails(contactNo);
    }

    @Override
    public void onReceivedContactPicture(String contactNo, String downloadedPath) {
        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(contactNo);
        if(contact == null) return;

        updateCustomPictureOfContact(contact, downloadedPath);
    }

    @Override
    public void onContactMuted(boolean success, String contactNo, MocaSettings.MOCA_NOTIFICATIONS notif) {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.update(null, contactNo, !notif.isMuteOn() ? "unmute" : "mute");
        }
        else if(ChatsRecyclerviewFragment.isActive()){
            ChatsRecyclerviewFragment.getThis().update(null, contactNo, !notif.isMuteOn() ? "unmute" : "mute");
        }
    }

    @Override
    public void onGroupMuted(boolean success, String groupId, MocaSettings.MOCA_NOTIFICATIONS notif) {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.update(groupId, null, !notif.isMuteOn() ? "unmute" : "mute");
        }
        else if(ChatsRecyclerviewFragment.isActive()){
            ChatsRecyclerviewFragment.getThis().update(groupId, null, !notif.isMuteOn() ? "unmute" : "mute");
        }
    }

    @Override
    public void onContactNumberChanged(String oldContactNo, String newContactNo) {
        // A number change is handled as the old number becoming unregistered. Nothing is done here
        // with the new number.
        onReceivedUserStatus(oldContactNo, "unregistered");
    }

    /**
     * The info tag must be non-null because it is matched with contains/equals. Matching is by
     * substring, so any tag containing "group", "block" or "info" takes those branches. The
     * contact popup is refreshed after every call except the exact "info" early return.
     */
    private void updateUi(String gid, String contactNo, String info, boolean success, boolean updateChatSession) {
        if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        } else if (ChatsRecyclerviewFragment.isActive()) {
            // Group changes refresh the whole list
            if((success || updateChatSession) && info.contains("group")){
                ChatsRecyclerviewFragment.getThis().update();
            }else{
                ChatsRecyclerviewFragment.getThis().update(gid, contactNo, info);
            }
        } else if (ArchivedChatsFragment.isActive()) {
            if((success || updateChatSession) && info.contains("group")){
                ArchivedChatsFragment.getThis().update();
            }else{
                ArchivedChatsFragment.getThis().update(gid, contactNo, info);
            }
        } else if (CallsRecyclerviewFragment.isActive()) {
            CallsRecyclerviewFragment.getThis().update();
        } else if (CallsFragment.isActive()) {
            CallsFragment.getThis().update();
        } else if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.update(gid, contactNo, info);
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            if (ChatViewRecyclerViewFragment.isMatch(contactNo, gid)) {
                // An exact "info" tag updates the contact action only and returns before the view
                // refresh and the popup update. Other tags containing "info" also force a session
                // update.
                if(info.equals("info")){
                    ChatViewRecyclerViewFragment.getThis().updateContactAction(success, false);
                    return;
                }
                ChatViewRecyclerViewFragment.getThis().updateContactAction(success, updateChatSession || info.contains("info"));
                ChatViewRecyclerViewFragment.update(true, gid, contactNo, false);
            }
        } else if (UserInputFragment.isActive()) {
            UserInputFragment.update(gid, contactNo);
        } else if (SettingsRecyclerviewFragment.isActive()) {
            // Settings screens refresh only for successful block-related tags.
            if(success && info.contains("block")) {
                SettingsRecyclerviewFragment.update();
            }
        } else if (SettingsFragment.isActive()) {
            if(success && info.contains("block")) {
                SettingsFragment.update();
            }
        } else if (ContactsPickerFragment.isActive()) {
            ContactsPickerFragment.getThis().updateSingleItem(info, gid, contactNo);
        } else if (ProfileFullImageFragment.isActive()) {
            if(ProfileFullImageFragment.isMatch(contactNo, gid)) {
                // A rename changes only the title. Any other matching event reloads the image
                // view.
                if(info.equalsIgnoreCase("grouprename"))
                    ProfileFullImageFragment.getThis().setTitle(true);
                else
                    ProfileFullImageFragment.getThis().update(true);
            }
        } else if (CallLogViewFragment.isActive(gid, contactNo)) {
            CallLogViewFragment.getThis().updateListView(info);
        }

        ContactPopupDialog.update(gid, contactNo, -1);
    }

    @Override
    public void onReceivedWebAccessStatus(boolean status){
        ToastMgr.add(Lang.getText("W165", "Web access status - ", status ? "Success" : "Failure"));
    }

    @Override
    public void onReceivedQRStatus(boolean status) {
        ToastMgr.add(Lang.getText("W168", "QR status - ", status ? "Success" : "Failure"));

        if(QRScannerFragment.isActive())
            QRScannerFragment.getThis().updateUI(status);
    }

    @Override
    public void onReceivedPrivacyStatus(boolean success, MocaSettings.MOCA_PRIVACY privacy) {
        try {
            if (success) {
                AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
                if (privacy != null) {
                    // Privacy values are stored as enum ordinals, so the SDK enum order must stay
                    // aligned with the stored integers.
                    settings.privacy.lastseen = privacy.lastseen.ordinal();
                    settings.privacy.profilePicture = privacy.profilePicture.ordinal();
                    settings.privacy.statusMessage = privacy.statusMessage.ordinal();
                    settings.privacy.myStatus = privacy.myStatus.ordinal();
                    settings.privacy.messagingAndCalls = privacy.messagingAndCalls.ordinal();

                    // The in-memory settings are updated before save() persists them.
                    SettingsDataManager.getInstance().updatePrivacy(false);
                    SettingsDataManager.getInstance().save();
                }

                // While the profile picture is private to nobody, a copy of the own picture is
                // kept in the temp dir as mobile number + ".jpg", e.g. "9876543210.jpg". For any
                // other setting that copy is deleted.
                if (settings.privacy.profilePicture == MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal()) {
                    String mocaProfilePicturePath = Moca.instance().getProfilePicture(false);
                    if (FileUtils.isValidFile(mocaProfilePicturePath))
                        FileUtils.copyFile(mocaProfilePicturePath, FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                }
                else
                    FileUtils.deleteFile(FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
            } else
                ToastMgr.add(Lang.getText("W169", "Unable to update privacy status"));
        }catch (Exception e) { }
    }

    @Override
    public void onReceivedCallForwardSetting(boolean status) {
        if(!status) ToastMgr.add(Lang.getText("W170", "Unable to update call forward settings"));
    }

    @Override
    public void onReceivedPrivacyNotify(String contactNo, String info, String timeStamp){
        // An empty timestamp is replaced by contact number + info + current millis, so each
        // notification still gets a distinct key.
        String ts = TextUtils.isEmpty(timeStamp) ? contactNo + info + System.currentTimeMillis() : timeStamp;
        AppCommon.PrivacyNotify privacyNotify = new AppCommon.PrivacyNotify(ts, contactNo, info);
        if(privacyNotify.isValid())
            AppDataManager.getInstance().addPrivacyNotify(privacyNotify);
    }

    @Override
    public void onActiveDevices(String msisdn, List<MOCA_DEVICE_INFO> deviceInfo, int regDeviceCount) {
        AppDataManager.getInstance().setActiveDevices(msisdn, deviceInfo);
        MainActivity.mLoginInfo.regDeviceCount = regDeviceCount;
        // An open call view takes the update and returns, so no settings or profile screen is
        // refreshed.
        if(CallViewFragment.getThis() != null){
            CallViewFragment.getThis().updateDevicesList();
            return;
        }
        if(SettingsRecyclerviewFragment.isActive()){
            boolean isMatch = SettingsRecyclerviewFragment.isActive(AppCommon.SettingsIds.Account);
            // This parses as (isMatch || Account_ActiveDevices) ? true : false, which is a plain
            // OR.
            isMatch = isMatch || SettingsRecyclerviewFragment.isActive(AppCommon.SettingsIds.Account_ActiveDevices) ? true: false;
            if(isMatch) SettingsRecyclerviewFragment.getThis().updateListView();
        }else if(SettingsFragment.isActive()){
            boolean isMatch = SettingsFragment.isActive(AppCommon.SettingsIds.Account);
            isMatch = isMatch || SettingsFragment.isActive(AppCommon.SettingsIds.Account_ActiveDevices) ? true: false;
            if(isMatch) SettingsFragment.getThis().updateListView();
        }else if(ProfileActivity.isActive()) {
            ProfileActivity.getThis().update(AppCommon.PageUpdateType.ActiveDevices);
        }
    }

    @Override
    public void onGroupContactList(List<MOCA_GROUP_CONTACT> groups) {
        // A null list is ignored. An empty list still reaches setGroups and saveContactDisplay.
        if (groups == null) return;

        List<AppCommon.MyGroup> groupList = new ArrayList<>();
        List<AppCommon.MyContact> groupContactList = new ArrayList<>();
        AppCommon.MyContact contact;
        String groupPhoneNo;
        for (MOCA_GROUP_CONTACT g : groups) {
            AppCommon.MyGroup group = new AppCommon.MyGroup(g);
            groupList.add(group);

            // Each group is mirrored as a contact keyed by its group phone number. The contact is
            // created if missing and then overwritten from the group fields.
            groupPhoneNo = AppDataManager.getSpGroupPhoneNo(group.id);
            contact = AppDataManager.getInstance().getMyContact(groupPhoneNo);
            if(contact == null)
                contact = AppDataManager.getInstance().addContact(groupPhoneNo, group.name, group.id);

            contact.isGroup = true;
            contact.gid = group.id;
            contact.displayName = group.name;
            contact.downloadedPath = group.downloadedPath;
            contact.isDeleted = group.isDeleted;
            contact.role = group.role;
            contact.isGroupDisabled = !group.isEnabled;

            AppDataManager.getInstance().setContact(contact);
            groupContactList.add(contact);
        }
        AppDataManager.getInstance().setGroups(groupList);
        MocaBridge.saveContactDisplay(groupContactList);

        // A group queued from a notification reopens once the group list is known. The id is
        // cleared even when MainActivity is absent, so it is never retried later.
        if(!TextUtils.isEmpty(MainActivity.mFcmReopenGroupId)) {
            if (MainActivity.getThis() != null){
                MainActivity.getThis().doMcChat(MainActivity.mFcmReopenGroupId);
            }
            MainActivity.mFcmReopenGroupId = "";
        }
    }

    @Override
    public void onCreatedGroup(boolean success, String gid, String groupName) {
        if (!success) {
            return;
        }
        AppCommon.MyContact contact;
        // A group created locally may already exist under a temporary gid derived from its name.
        // That contact is reused and rekeyed to the real gid.
        String tmpGid = AppUtils.getTempGid(groupName);
        contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(tmpGid));
        boolean isContactAdded = false;
        if(contact == null) {
            contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid));
            if(contact == null) {
                // A contact created here is stored but the chat view is not opened. Only a reused
                // contact switches to the chat view.
                contact = AppDataManager.getInstance().addContact("", groupName, gid);
                isContactAdded = true;
            }
        }
        contact.gid = gid;
        // The phone number is recomputed from the real gid, replacing any temporary-gid key.
        contact.phoneNumber = AppDataManager.getSpGroupPhoneNo(gid);
        contact.isGroup = true;
        contact.displayName = groupName;

        AppDataManager.getInstance().setGroupContact(contact);
        if(!isContactAdded)
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, contact);
    }

    @Override
    public void onRenamedGroup(boolean success, String gid, String groupName) {
        if (success) {
            // On success the group is assumed to be cached already, because it is dereferenced
            // without a null check.
            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(gid);
            group.name = groupName;
            AppDataManager.getInstance().setGroup(group);

            String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(group.id);
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(groupPhoneNo);
            if (contact != null) {
                contact.displayName = group.name;
                AppDataManager.getInstance().setContact(contact);
            }
        } else {
            ToastMgr.add(Lang.getText("", "Group renamed - failed"));
        }
        // The UI is refreshed with success=true even when the rename failed.
        updateUi(gid, null, "grouprename", true, false);
    }

    @Override
    public void onDeletedGroup(boolean success, String gid, String groupName, boolean isMarkedDeleted) {
        if (!success) {
            return;
        }
        // A group that is only marked deleted keeps its group record and contact. Otherwise both
        // are removed.
        if(isMarkedDeleted) {
            AppDataManager.getInstance().getGroup(gid).isDeleted = true;
        }else{
            AppDataManager.getInstance().deleteGroup(gid);
        }
        String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(gid);

        Bundle params = new Bundle();
        params.putBoolean("markasdeleted", isMarkedDeleted);
        // Messages and UI are updated before deleteContact, so both still see the group contact.
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.DeleteGroup,
                groupPhoneNo, null, params, false);
        updateUi(gid, null, "groupdelete", true, false);

        if(!isMarkedDeleted){
            AppDataManager.getInstance().deleteContact(groupPhoneNo);
        }

        // The whiteboard session is looked up by gid and told the group is gone.
        String sessionId = WhiteboardFragment.getWBSessionIdByContactNo(gid, true);
        WhiteboardFragment.updateWBInfo(AppCommon.WBAction.GROUP_DELETED, sessionId, "");
        // Pin and archive entries are removed in both the marked-deleted and removed cases.
        AppDataManager.getInstance().removePinArchivedChats(groupPhoneNo);
    }

    @Override
    public void onContactAddedToGroup(boolean success, String gid, String contactNo, String contactName) {
        // A notification is shown only when the added contact is the current user.
        if (MainActivity.isSelf(contactNo)) {
            MainActivity.getThis().showNotification("groupadd", "gim", contactName, gid, true);
        }
        updateUi(gid, contactNo, "groupcontactadd", true, false);
    }

    @Override
    public void onContactDeletedFromGroup(boolean success, String gid, String contactNo) {
        // When the current user is removed, every whiteboard call of this group is ended and the
        // return-to-call bar is hidden.
        if(!TextUtils.isEmpty(contactNo) && MainActivity.isSelf(contactNo)) {
            List<String> callIds = AppDataManager.getInstance().getCallIds();
            if(callIds.size() > 0){
                for(String callId: callIds){
                    AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
                    if(callObj != null && callObj.isWb()){
                        if(callObj.gid.equals(gid)){
                            WhiteboardFragment.handleWbEnd(callId, false);
                            TabTitleManager.getInstance().setVisibleReturnToCall(false);
                        }
                    }
                }
            }
        }
        // The whiteboard notification is cleared for every removal, not only the user's own.
        MainActivity.getThis().clearNotificationById(MainActivity.getNotificationId("wb", "", ""));
        updateUi(gid, contactNo, "groupcontactdelete", true, false);
    }

    @Override
    public void onChangeGroupRole(String gid, String contactNo, MOCA_GROUP_ROLE groupRole) {
        AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(gid);
        // The group role is tracked only for the current user.
        if (MainActivity.isSelf(contactNo)) {
            group.role = groupRole;
        }
        updateUi(gid, contactNo, "grouprolechange", true, false);
    }

    @Override
    public void onChangeGroupStatus(String gid, String contactNo, String status){
        // Only "enabled" or "disabled" is accepted, in any case. The resulting tag, e.g.
        // "groupenabled", contains "group", so lists reload fully.
        if(status == null || (!status.equalsIgnoreCase("enabled") && !status.equalsIgnoreCase("disabled"))) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"));
            return;
        }
        AppCommon.MyGroup mGroup = AppDataManager.getInstance().getGroup(gid);
        if(mGroup == null) return;

        mGroup.isEnabled = status.equalsIgnoreCase("enabled");
        String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(groupPhoneNo);
        if(contact != null)
            contact.isGroupDisabled = !mGroup.isEnabled;

        WhiteboardFragment.updateWBInfo(AppCommon.WBAction.GROUP_DISABLED, gid, !mGroup.isEnabled ? "disabled" : "enabled");
        updateUi(gid, contactNo, "group" + status, true, false);
    }

    @Override
    public void onExitedFromGroup(boolean success, String gid, String contactNo) {
        updateUi(gid, contactNo, "groupexit", true, false);
    }

    @Override
    public void onProfileInfoChanged(String displayName, MOCA_USER_PRESENCE presence, String statusMessage) {
        boolean isDisplayNameChanged = false;
        // An empty display name never counts as a change and never overwrites the stored one.
        if(!TextUtils.isEmpty(displayName))
            isDisplayNameChanged = !MainActivity.mLoginInfo.displayName.equals(displayName);
        // Presence is an enum, so identity comparison is enough here.
        boolean isPresenceChanged = MainActivity.mLoginInfo.presence != presence;

        if (isDisplayNameChanged) {
            MainActivity.mLoginInfo.displayName = displayName;
        }

        // Presence and status message are always overwritten, even with null.
        MainActivity.mLoginInfo.presence = presence;
        MainActivity.mLoginInfo.statusMsg = statusMessage;

        if (StatusRecyclerviewFragment.isActive()) {
            StatusRecyclerviewFragment.getThis().update();
        } else if (StatusFragment.isActive()) {
            StatusFragment.getThis().update();
        } else if (ProfileActivity.isActive()) {
            ProfileActivity.getThis().update(isDisplayNameChanged ? AppCommon.PageUpdateType.DisplayName : AppCommon.PageUpdateType.Other);
        }else if(ProfileFullImageFragment.isActive()){
            ProfileFullImageFragment.getThis().update(false);
        }

        if(isDisplayNameChanged || isPresenceChanged) {
            MapInfo selfMapInfo = ContactMapFragment.getMapInfoByUserId("Self");
            if (selfMapInfo != null) {
                // Concatenating with "" turns a null value into the text "null" rather than
                // throwing.
                selfMapInfo.setDisplayName("" + MainActivity.mLoginInfo.displayName);
                selfMapInfo.setPresence("" + MainActivity.mLoginInfo.presence);
                selfMapInfo.setTitle(ContactMapFragment.UPDATE_PIN);

                ContactMapFragment.updateMapInfo(selfMapInfo);
            }
            // The action bar title is refreshed only on the contacts or chats tab.
            if(MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Contacts) || MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Chats))
                MainActivity.getThis().setActionBarTitle(true);

            if(isPresenceChanged){
                if (WhiteboardFragment.isActive()) {
                    WhiteboardFragment.getThis().updateView(null, null);
                }
            }
        }
    }

    @Override
    public void onProfilePictureChanged(boolean success, String filePath) {
        try {
            if (ProfileActivity.isActive()) {
                ProfileActivity.getThis().update(AppCommon.PageUpdateType.Picture);
            }else if(ProfileFullImageFragment.isActive()){
                ProfileFullImageFragment.getThis().update(true);
            }

            if (success) {
                // Only paths containing the user's own mobile number are treated as the own
                // picture. For any other path, only its thumbnail is removed.
                if (!TextUtils.isEmpty(filePath) && filePath.contains(MainActivity.mLoginInfo.mobileNo)) {
                    FileUtils.deleteCustomPicThumbPath(filePath);
                    if (SettingsDataManager.getInstance().getSettings().privacy.profilePicture == MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal()) {
                        if(FileUtils.isValidFile(filePath)){
                            // mIsRemoveCustomPic is a one-shot flag. It deletes the private copy
                            // instead of refreshing it, then resets.
                            if(ProfileActivity.mIsRemoveCustomPic){
                                FileUtils.deleteFile(FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                                ProfileActivity.mIsRemoveCustomPic = false;
                            } else
                                FileUtils.copyFile(filePath, FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                        } else{
                            if(ProfileActivity.mIsRemoveCustomPic){
                                FileUtils.deleteFile(FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                                ProfileActivity.mIsRemoveCustomPic = false;
                            }
                        }
                    }
                } else
                    FileUtils.deleteCustomPicThumbPath(FileUtils.getCustomPicThumbPath(filePath));
            } else {
                // The failure toast appears only while the login is active.
                if(MainActivity.mLoginInfo.IsActive)
                    ToastMgr.add(Lang.getText("W173", "Unable to update profile picture"));
            }
        }catch (Exception e) { }
    }

    @Override
    public void onGroupPictureChanged(boolean success, String gid, String filePath) {
        if (success) {
            // The cached thumbnail for the new path is dropped before the contact picture is
            // updated.
            FileUtils.deleteFile(FileUtils.getCustomPicThumbPath(filePath));
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid));
            if (contact != null) {
                updateCustomPictureOfContact(contact, filePath);
            }
            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(gid);
            if(group != null){
                group.downloadedPath = filePath;
                // success is false, but updateChatSession=true still gives this group tag a full
                // list reload.
                updateUi(gid, null, "grouppicchange", false, true);
            }
        } else {
            ToastMgr.add(Lang.getText("W174", "Unable to update group picture"));
            if (ProfileActivity.isActive()) {
                ProfileActivity.getThis().update(AppCommon.PageUpdateType.Picture);
            } else if (ProfileFullImageFragment.isActive()) {
                ProfileFullImageFragment.getThis().update(true);
            }
        }
    }

}
