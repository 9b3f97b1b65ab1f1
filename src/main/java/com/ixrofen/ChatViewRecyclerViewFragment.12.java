package com.ixrofen;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.dialogs.ManageGroupDialog;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.whiteboard.WhiteboardFragment;
import com.ixrofen.widget.WidgetDialogActivity;
import java.util.ArrayList;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {

    private static AppCommon.MyContact mContact;
    private static boolean mIsBlastMsg;
    private static List<AppCommon.MyContact> mBlastContacts;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mChatViewPopupMenuItems;
    private ChatViewRecyclerViewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private AppCommon.ChatHistory mContactChatHistory;
    private ArrayList<AppCommon.ChatMsg> mMsgList;
    private Menu mMenu;
    private int mCrntDialogId;
    private CustomPopupMenu mChatViewPopupMenu;

    /**
     * Rebuilds and shows the chat options menu each time. Any menu already open is dismissed
     * first, so at most one exists; with show false it only closes.
     */
    private void showChatViewPopupMenu(boolean show) {
        if (mChatViewPopupMenu != null) {
            if (mChatViewPopupMenu.isShowing())
                mChatViewPopupMenu.dismiss();
            mChatViewPopupMenu = null;
        }

        if (!show)
            return;

        MainActivity.getThis().closeSearchView();

        // The item list is a reused field, so it is emptied first, or items from an earlier
        // opening would pile up.
        mChatViewPopupMenuItems.clear();

        // In blast mode only the two sharing entries are offered, and mContact is not consulted at
        // all.
        if (mIsBlastMsg) {
            mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share location", -1, Lang.getText("D223", "Share location")));
            mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share contact", -1, Lang.getText("D234", "Share contact")));
        } else {
            final boolean isActive;

            // true when the user is out of the group or the group is disabled/deleted
            boolean isInGroup;

            if (mContact.isGroup) {
                // For a one-to-one contact isInGroup stays false, so it never hides items there;
                // for a group it only becomes true by the checks below.
                isInGroup = !MocaBridge.amIInGroup(mContact.gid);
                isActive = true;
                if (!isInGroup) {
                    AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                    if (group != null) {
                        if (!group.isEnabled || group.isDeleted) {
                            isInGroup = true;
                        }
                    }
                }
            } else if (mContact.isBlast || !mContact.isActive) {
                // A blast or inactive contact gets isActive false, which hides calling,
                // whiteboard, sharing, block and both auto-delete items.
                isInGroup = isActive = false;
            } else {
                isInGroup = false;
                isActive = true;
            }

            // Search is offered only if at least one message is not an info/error entry. A list of
            // only such entries shows no search.
            if (mMsgList.size() > 0) {
                if (ChatViewRecyclerViewFragment.this.isMsgThere()) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("search", -1, Lang.getText("D306", "Search")));
                }
            }

            // Video call and whiteboard need an active, non-deleted contact; for a group the user
            // must also be a member of an enabled, non-deleted group.
            if (isActive && !mContact.isDeleted && !isInGroup) {
                if (!mContact.isGroup) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("video call", -1, Lang.getText("D82", "Video call")));
                }
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("whiteboard", -1, Lang.getText("D231", "Whiteboard")));
            }

            if (mContact.isGroup) {
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("manage group", -1, Lang.getText("D290", "Manage Group")));
            }

            // Info is always offered outside blast mode, labelled as group or contact info.
            mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("info", -1, Lang.getText(mContact.isGroup ? "D60" : "D43", mContact.isGroup ? "Group info" : "Contact info")));

            if (!mContact.isGroup && !mContact.isKnownContact())
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add to contacts", -1, Lang.getText("D116", "Add to Contacts")));

            if (isActive && !mContact.isDeleted && !isInGroup) {

                if (!mContact.isGroup) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("show on map", -1, Lang.getText("D232", "Show on map")));
                }
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share location", -1, Lang.getText("D233", "Share location")));
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share contact", -1, Lang.getText("D234", "Share contact")));
            }

            // Block applies only to one-to-one chats; the label flips between Block and Unblock.
            if (isActive && !mContact.isGroup && !mContact.isDeleted) {
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("block", -1, mContact.isBlocked ? Lang.getText("V146", "Unblock") : Lang.getText("V252", "Block")));
            }

            // Clear chat and wallpaper stay available for inactive contacts; only the auto-delete
            // items need isActive.
            if (!mContact.isDeleted && !isInGroup) {
                if (isActive) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("auto delete message", -1, Lang.getText("D48", "Auto Delete Message")));
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("auto delete file", -1, Lang.getText("D307", "Auto Delete File")));
                }
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("clear chat", -1, Lang.getText("D47", "Clear chat")));
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("wallpaper", -1, Lang.getText("D44", "Wallpaper")));
            }
        }

        // The popup marks itself as the current dialog as 1011; choosing manage group changes this
        // to 1001.
        mCrntDialogId = 1011;
        FragmentActivity activity = getActivity();
        mChatViewPopupMenu = new CustomPopupMenu(activity, -1, null, null);

        mChatViewPopupMenu.setItems(mChatViewPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean isClicked, CustomPopupMenu.CustomPopupMenuItem customPopupMenuItem) {
                if (isClicked) {
                    switch (customPopupMenuItem.id) {
                        case "video call":
                            startCallOrConf(true);
                            break;

                        case "manage group":
                            mCrntDialogId = 1001;
                            GroupOptionPopupMenu.show(getActivity(), true, false, mContact.gid);
                            break;

                        case "search":
                            // mMenu can still be null here, in which case a toast replaces the
                            // search.
                            if (mMenu != null) {
                                MenuItem searchItem = mMenu.findItem(R.id.action_search);
                                searchItem.expandActionView();
                            } else {
                                ToastMgr.add(Lang.getText("W119", "Unable to search"), -1);
                            }
                            break;

                        case "clear chat":
                            // With no messages there is nothing to clear; this returns without
                            // closing the menu.
                            if (mMsgList.isEmpty()) {
                                return;
                            }

                            // Pending search results are dropped before the clear confirmation
                            // opens.
                            if (mContactChatHistory.searchMsgs.size() > 0) {
                                mContactChatHistory.searchMsgs.clear();
                            }

                            showClearChatDialog(hasStarMsg(true));
                            break;

                        case "share location":
                            // A blocked contact gets the blocked dialog instead of any sharing.
                            if (mContact.isBlocked) {
                                showBlockedDialog();
                                return;
                            }
                            shareLocation();

                            break;

                        case "add shortcut":

                            List<AppCommon.MyContact> contact = new ArrayList<>();
                            contact.add(mContact);
                            String memberId = mContact.isGroup ? mContact.gid : mContact.phoneNumber;
                            SharedPref.saveWidgetContact(MainActivity.getThis(), 0, memberId, contact);

                            Intent shortcutIntent = new Intent(getActivity(), WidgetDialogActivity.class);
                            shortcutIntent.setAction(Intent.ACTION_MAIN);
                            shortcutIntent.putExtra("CONTACT_ID", memberId);
                            shortcutIntent.putExtra("IS_GROUP", mContact.isGroup);
                            Intent addIntent = new Intent();
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContact.displayName);

                            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.no_buddy_icon);
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            addIntent.putExtra("duplicate", false);  // just create, don't duplicate
                            getActivity().sendBroadcast(addIntent);
                            break;
                        case "auto delete file":
                            showAutoDeleteDialog(true, true);
                            break;

                        case "call":
                            startCallOrConf(false);
                            break;

                        case "wallpaper":
                            showPopupMenuWallpaper();
                            break;

                        case "info":
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, mContact);
                            // The id of the first visible message is saved when leaving for the
                            // profile; it is "" when nothing is visible.
                            saveChatViewSwitchId(getFirstVisibleItemId());
                            break;

                        case "block":
                            // Mode 2 is passed for a blocked contact and 3 otherwise, matching the
                            // Unblock/Block label set when the menu was built.
                            ManageGroupDialog.showDialogBlockConfirm(MainActivity.getThis(), null, mContact.isBlocked ? 2 : 3, mContact.uiDisplayName, mContact.phoneNumber);
                            break;

                        case "whiteboard":
                            if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                                if (mContact.isBlocked) {
                                    showBlockedDialog();
                                    return;
                                }

                                // Empty ids are turned into null before startWB, and this changes
                                // mContact itself, not a copy.
                                if (TextUtils.isEmpty(mContact.gid)) {
                                    mContact.gid = null;
                                }

                                if (TextUtils.isEmpty(mContact.phoneNumber)) {
                                    mContact.phoneNumber = null;
                                }

                                final String sessionId = WhiteboardFragment.startWB(mContact.phoneNumber, mContact.gid, mContact.isGroup);

                                // A null session id means the whiteboard did not start, so nothing
                                // is registered.
                                if (sessionId == null) {
                                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                                } else {
                                    final AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(sessionId);
                                    // With no history for the session, a new WB call object is
                                    // registered, using the session id as its call id too.
                                    // Otherwise the existing session reopens, its pending invite
                                    // is removed and the badge shows the invites left.
                                    if (wbHistory == null) {
                                        AppCommon.CallObj callObj = AppDataManager.getInstance().createCallObj(mContact.phoneNumber, mContact.displayName, false);
                                        callObj.sessionId = sessionId;
                                        callObj.callId = sessionId;
                                        callObj.gid = mContact.gid;
                                        callObj.displayName = mContact.displayName;
                                        callObj.isGroup = mContact.isGroup;
                                        callObj.type = AppCommon.CallType.WB;
                                        AppDataManager.getInstance().addCallObj(callObj);
                                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, mContact);
                                    } else {
                                        WhiteboardFragment.mWbInviteSessionIds.remove(wbHistory.sessionId);
                                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, wbHistory);
                                        MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
                                    }
                                }
                            } else {
                                AppUtils.showSubscribeDialog();
                            }
                            break;

                        case "auto delete message":
                            showAutoDeleteDialog(true, false);
                            break;

                        case "show on map":
                            if (mContact.isBlocked) {
                                showBlockedDialog();
                                return;
                            }

                            // The map opens only when a location is known for this number;
                            // otherwise a toast is shown.
                            if (ContactMapFragment.getMapInfoByContactNo(mContact.phoneNumber) != null) {
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactMap, mContact);
                            } else {
                                ToastMgr.add(Lang.getText("W70", "Contact location is not available."), mFragmentType.ordinal());
                            }
                            break;

                        case "share contact":
                            if (mIsBlastMsg) {
                                List<String> contactNos = new ArrayList<>();
                                // Blast contacts are passed as one comma-joined string, e.g.
                                // numbers 98 and 99 give "98,99".
                                for (AppCommon.MyContact c : mBlastContacts) {
                                    contactNos.add(c.phoneNumber);
                                }
                                String phNos = TextUtils.join(",", contactNos);
                                ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.ShareContact, null, "", ContactsPickerRecyclerviewFragment.Type.BlastMessage + "", phNos);
                            } else {
                                if (mContact.isBlocked) {
                                    showBlockedDialog();
                                    return;
                                }
                                shareContact();
                            }

                            break;

                        case "add to contacts":
                            AppUtils.addToExistingContactViaIntent(MainActivity.getPresentActivity(), 1001, "", mContact.phoneNumber);
                            break;
                        case "email chat":
                            String sessionId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
                            showDialogEmailChatConfirm(sessionId);
                            break;
                    }
                }
                // Only cases that end with break get here; the early returns above (empty chat,
                // blocked contact) skip this call and leave the menu open. The call with false
                // dismisses the menu and clears the field.
                showChatViewPopupMenu(false);
            }
        });

        // The menu is 240 dp wide on NORMAL screens and 275 dp otherwise, converted to pixels by
        // getDPIvalue.
        mChatViewPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 240 : 275));
        mChatViewPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mChatViewPopupMenu.setOutsideTouchable(true);
        mChatViewPopupMenu.setGravity(Gravity.END | Gravity.TOP);
        mChatViewPopupMenu.setAppBgColor(false);
        mChatViewPopupMenu.showAsDialog();
    }

    /**
     * Returns the id of the top visible message, or "" when the list shows no item.
     */
    private String getFirstVisibleItemId() {
        String firstItemId = "";
        int pos = mLayoutManager.findFirstVisibleItemPosition();
        if (pos != RecyclerView.NO_POSITION) {
            firstItemId = mAdapter.getItem(pos).id;
        }
        return firstItemId;
    }

    // <editor-fold defaultstate="collapsed" desc="Call related">
    public void startCallOrConf(boolean videoCall) {
        // An ongoing phone call blocks starting a call here.
        if (GsmPhoneStateListener.isActive(true)) {
            return;
        }

        if (videoCall) {
            // Video needs camera and microphone, a voice call only the microphone. When one is
            // missing, the number is kept in mAppPermissionCallInfo, a request goes out and no
            // call starts now.
            if (!AppPermission.has(AppPermissionType.CAMERA, false) || !AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                AppPermission.mAppPermissionCallInfo = mContact.phoneNumber;
                AppPermission.requestPermission(2030, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
                return;
            }
        } else {
            if (!AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                AppPermission.mAppPermissionCallInfo = mContact.phoneNumber;
                AppPermission.requestPermission(2029, AppPermissionType.RECORD_AUDIO);
                return;
            }
        }

        // Groups skip callStart and go straight to the confirm dialog; for one contact a false
        // result from callStart ends here with no dialog.
        if (!mContact.isGroup) {
            if (!MocaBridge.callStart(mContact.phoneNumber, videoCall, true)) {
                return;
            }
        }

        showConfirmCallDialog(videoCall);

        // The number kept by an earlier permission request is cleared once the call has gone
        // ahead.
        if (!TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo)) {
            AppPermission.mAppPermissionCallInfo = "";
        }
    }

    /**
     * Blast mode passes all blast numbers to the picker; a single chat opens the picker for
     * mContact.
     */
    private void shareContact() {
        if (mIsBlastMsg) {
            List<String> contactNos = new ArrayList<>();
            for (AppCommon.MyContact c : mBlastContacts) {
                contactNos.add(c.phoneNumber);
            }
            String phNos = TextUtils.join(",", contactNos);
            ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.ShareContact, null, "", ContactsPickerRecyclerviewFragment.Type.BlastMessage + "", phNos);
        } else {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, mContact);
        }
    }

    /**
     * Blast mode hands the whole contact list to the map view, a single chat hands only mContact.
     */
    private void shareLocation() {
        if (mIsBlastMsg) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.GeoMapView, mBlastContacts);
        } else {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.GeoMapView, mContact);
        }
    }

    // </editor-fold>
    private boolean isMsgThere() {
        for (int i = 0; i < mMsgList.size(); i++) {
            AppCommon.ChatMsg msg = mMsgList.get(i);
            if (!msg.isInfoErrType()) {
                return true;
            }
        }
        return false;
    }
}
