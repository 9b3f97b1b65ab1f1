/*
 * Builds and shows a popup menu of group actions, either for a regular group or for a blast group,
 * along with the confirmation dialogs those actions open. The static show and showBlast entry
 * points first dismiss any open menu, then create a fresh instance in mThis and build the item
 * list from the group record, its chat history and the user's role in the group. Tapping an item
 * routes by its string id to a fragment switch or a confirm dialog, and then dismisses the menu,
 * which clears mThis. The confirm dialogs are held in static fields so the dismiss helpers can
 * close them from elsewhere.
 */
package com.ixrofen.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;

import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.BuddyProfileActivity;
import com.ixrofen.ChatViewRecyclerViewFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.UserInputFragment;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one live menu through mThis; the instance fields are filled by _show or _showBlast
 * for that one menu only.
 */
public class GroupOptionPopupMenu {
    private static final String TAG = "GroupOptionPopupMenu";

    /**
     * Current menu instance: set by show or showBlast and cleared by dismiss, so after any item
     * tap it is null again.
     */
    private static GroupOptionPopupMenu mThis = null;

    /**
     * Created at class load and bound to the looper of the thread that loads the class; used only
     * to delay the group removal after an exit.
     */
    private static final Handler mRemoveHandler = new Handler();
    /**
     * Last scheduled removal task, kept so dismissDialogExitRemoveConfirm can cancel it.
     */
    private static Runnable mRemoveRunnable = null;
    /**
     * Result of the last bridge call; the delayed removal treats null as success, and any
     * non-empty value is shown as a toast.
     */
    private static String mErr = "";

    private AppCommon.MyGroup   mGroup = null;
    private AppCommon.BlastMsgGroup mBlastGroup = null;
    private CustomPopupMenu mPopupMenu = null;

    /**
     * Pin and archive flags are the values at the moment the menu was built; the click handler
     * reads them back, together with sessionId, the chat key for the group.
     */
    private boolean isPinned = false;
    private boolean isArchived = false;
    private String sessionId = null;

    /**
     * Always replaces any open menu: dismiss nulls mThis, so each call creates a new instance.
     */
    public static void show(Context context, boolean isFromChatPage, boolean isGroupMsg , String gid) {
        dismiss();
        if (mThis == null) {
            mThis = new GroupOptionPopupMenu();
        }

        mThis._show(context, isFromChatPage, isGroupMsg, gid);
    }

    public static void showBlast(Context context, boolean isFromChatPage, boolean isGroupMsg, String gid) {
        dismiss();
        if (mThis == null) {
            mThis = new GroupOptionPopupMenu();
        }

        mThis._showBlast(context, isFromChatPage, isGroupMsg, gid);
    }

    /**
     * Closes the popup if it is showing and drops the instance; does nothing when no menu exists.
     */
    public static void dismiss() {
        if (mThis == null)
            return;

        if (mThis.mPopupMenu != null) {
            if (mThis.mPopupMenu.isShowing())
                mThis.mPopupMenu.dismiss();

            if (mThis != null)
                mThis.mPopupMenu = null;
        }
        mThis = null;
    }

    /**
     * Returns without showing anything if the group or its chat history cannot be found.
     */
    private void _show(final Context context, boolean isFromChatPage, boolean isGroupMsg , String gid) {

        mGroup = AppDataManager.getInstance().getGroup(gid);
        if (mGroup == null)
            return;

        // The session id is looked up by group id alone (the first argument is null), and the chat
        // history is required because pin and archive flags come from it.
        sessionId = AppDataManager.getInstance().getSessionId(null, gid);
        AppCommon.ChatHistory chatHist = AppDataManager.getInstance().getChatHistory(sessionId);
        if (chatHist == null)
            return;

        List<CustomPopupMenu.CustomPopupMenuItem> items = new ArrayList<>();

        // find out if I am a member of this group and what role do I have
        MOCA_GROUP_ROLE myRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        // Ownership is decided by the owner number; otherwise the member list is scanned for the
        // user's own number and that member's role is used. If the list is null or the user is not
        // found, the role stays participant.
        if (MainActivity.isSelf(mGroup.ownerNumber)) {
            myRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
        } else {
            List<MOCA_GROUP_CONTACT> members = Moca.instance().getContactsByGroupId(gid);
            if (members != null) {
                for (MOCA_GROUP_CONTACT member : members) {
                    if (MainActivity.isSelf(member.mobileNo)) {
                        myRole = member.role;
                        break;
                    }
                }
            }
        }

        // group info
        if (!ChatViewRecyclerViewFragment.isActive() && BuddyProfileActivity.isActive() && !BuddyProfileActivity.isMatch(mGroup.id, null)) {
            // Group info is offered only when no chat view is active and a profile screen is open
            // for some other contact or group.
            items.add(new CustomPopupMenu.CustomPopupMenuItem("group info", -1, Lang.getText("D60", "Group info")));
        }

        // Java switches match by value, so the default branch covers every role other than owner
        // and participant, even though it is written before the participant case.
        switch (myRole) {
            case MOCA_GROUP_ROLE_OWNER: {
                // Deleted groups get neither rename nor the enable toggle; rename also needs the
                // group enabled and no profile screen open. The toggle label names the action that
                // flips the current state.
                if (!mGroup.isDeleted) {
                    if (mGroup.isEnabled && !BuddyProfileActivity.isActive())
                        items.add(new CustomPopupMenu.CustomPopupMenuItem("rename group", -1, Lang.getText("D230", "Rename Group")));
                    items.add(new CustomPopupMenu.CustomPopupMenuItem("group enable", -1, mGroup.isEnabled ? Lang.getText("D310", "Disable Group") : Lang.getText("D327", "Enable Group")));
                }

                // Owners always get delete and never get leave or exit.
                items.add(new CustomPopupMenu.CustomPopupMenuItem("delete group", -1, Lang.getText("D171", "Delete group")));
                break;
            }
            default: {
                if (!mGroup.isDeleted) {
                    if (mGroup.isEnabled && !BuddyProfileActivity.isActive())
                        items.add(new CustomPopupMenu.CustomPopupMenuItem("rename group", -1, Lang.getText("D230", "Rename Group")));
                    items.add(new CustomPopupMenu.CustomPopupMenuItem("group enable", -1, mGroup.isEnabled ? Lang.getText("D310", "Disable Group") : Lang.getText("D327", "Enable Group")));
                }

                // Leave appears only while the bridge reports the user still in the group; exit is
                // offered either way.
                if (MocaBridge.amIInGroup(gid)) {
                    items.add(new CustomPopupMenu.CustomPopupMenuItem("leave group", -1, Lang.getText("D333", "Leave group")));
                }
                items.add(new CustomPopupMenu.CustomPopupMenuItem("exit group", -1, Lang.getText("D328", "Exit group")));
                break;
            }
            // Plain participants get no rename and no enable toggle.
            case MOCA_GROUP_ROLE_PARTICIPANT: {
                if (MocaBridge.amIInGroup(gid)) {
                    items.add(new CustomPopupMenu.CustomPopupMenuItem("leave group", -1, Lang.getText("D333", "Leave group")));
                }
                items.add(new CustomPopupMenu.CustomPopupMenuItem("exit group", -1, Lang.getText("D328", "Exit group")));
                break;
            }
        }
        // Pin is hidden for archived chats, and both chat items require isGroupMsg. The flags are
        // stored so the click handler sends the state as it was when the menu opened.
        if (!chatHist.isArchived && isGroupMsg) {
            isPinned = chatHist.isPinned;
            items.add(new CustomPopupMenu.CustomPopupMenuItem("pin chat", -1, Lang.getText("", chatHist.isPinned ? "Unpin chat" : "Pin chat")));
        }
        if (isGroupMsg) {
            isArchived = chatHist.isArchived;
            items.add(new CustomPopupMenu.CustomPopupMenuItem("archive chat", -1, Lang.getText("", chatHist.isArchived ? "Unarchive chat" : "Archive chat")));
        }

        mPopupMenu = new CustomPopupMenu(context, -1, null, null);
        mPopupMenu.setItems(items, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean selected, CustomPopupMenu.CustomPopupMenuItem item) {
                if (selected) {
                    // Dispatch uses the id strings given to the items above, not their translated
                    // titles, so the ids here and in the item list must match.
                    switch (item.id) {
                        case "group info":
                            // The profile is opened for the contact record mapped from the group
                            // id.
                            String spId = AppDataManager.getSpGroupPhoneNo(mGroup.id);
                            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(spId);
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, myContact);
                            break;

                        case "rename group":
                            // The input fragment is primed with the rename mode, the menu title as
                            // its heading and the current name before switching to it.
                            UserInputFragment.setInputInfo(AppCommon.UserInputType.RenameGroup, item.title, mGroup.name, -1);
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input, mGroup);
                            break;

                        case "exit group":
                            // Type codes for the confirm dialog: 0 delete, 1 exit, 2 leave.
                            showDialogExitRemoveConfirm(context, mGroup.id, 1);
                            break;

                        case "leave group":
                            showDialogExitRemoveConfirm(context, mGroup.id, 2);
                            break;

                        case "delete group":
                            showDialogExitRemoveConfirm(context, mGroup.id, 0);
                            break;

                        case "group enable":
                            // Passes 0 when the group is enabled and 1 when it is disabled,
                            // matching the Disable/Enable label chosen when the menu was built;
                            // the context must be an Activity, or the cast throws.
                            ManageGroupDialog.showDialogBlockConfirm((Activity) context, mGroup.id, mGroup.isEnabled ? 0 : 1, mGroup.name, null);
                            break;

                        case "pin chat":
                            // Nothing is saved when no session id was found.
                            if (!TextUtils.isEmpty(sessionId)) {
                                AppDataManager.getInstance().savePinnedChats(isPinned, sessionId);
                            }
                            break;
                        case "archive chat":
                            if (!TextUtils.isEmpty(sessionId)) {
                                AppDataManager.getInstance().saveArchivedChats(isArchived, sessionId);
                            }
                            break;
                    }
                }

                // Runs for every tap, selected or not, so the menu never stays open after a tap
                // and mThis is cleared.
                dismiss();
            }
        });

        // From the chat page the menu is anchored top-end and is 200 dp wide on normal screens and
        // 320 dp otherwise; elsewhere it is a fixed 250 dp.
        if (isFromChatPage) {
            mPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 200 : 320));
            mPopupMenu.setGravity(Gravity.END | Gravity.TOP);
        } else {
            mPopupMenu.setWidth(ScreenInfo.getDPIvalue(250));
        }
        mPopupMenu.setAppBgColor(false);
        mPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.showAsDialog();
    }

    /**
     * Only the most recent confirm dialog is kept; opening a new one overwrites the reference
     * without closing the old one.
     */
    private static Dialog mExitRemoveDialog = null;
    public static void showDialogExitRemoveConfirm(Context context, final String gid, final int type) {
        // Dialog theme follows the app's dark or light setting.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // Message is chosen by type: 0 delete, 1 exit, any other value leave.
        alertDialogBuilder.setMessage(type == 0 ? Lang.getText("W89", "Do you want to delete group?") :
                type == 1 ? Lang.getText("W2", "Do you want to exit from group?") : Lang.getText("W245", "Do you want to leave from group?"));
        alertDialogBuilder.setPositiveButton(Lang.getText("D27", "OK"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (type) {
                            case 0: // delete
                                // Each branch stores the bridge result in mErr, so the toast below
                                // reports whichever call ran.
                                mErr = MocaBridge.deleteGroup(gid);
                                break;
                            case 1: // exit
                                // Exit first leaves without deleting, then removes the group
                                // record one second later, but only if mErr is still null at that
                                // time. An error from the exit, or a later call setting mErr to
                                // non-null, skips the removal.
                                mErr = MocaBridge.exitFromGroup(gid, false); // delgroup-false
                                mRemoveRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mErr == null) {
                                            mErr = MocaBridge.removeGroup(gid);
                                        }
                                    }
                                };
                                // Delayed 1000 ms on the static handler; the runnable is kept so
                                // it can be cancelled.
                                mRemoveHandler.postDelayed(mRemoveRunnable, 1000);
                                break;

                            case 2: // leave
                                // Leave passes true instead and schedules no removal.
                                mErr = MocaBridge.exitFromGroup(gid, true);
                                break;
                        }
                        // Null and empty both count as success here, so no toast is shown.
                        if (!TextUtils.isEmpty(mErr))
                            ToastMgr.add(mErr, -1);
                    }
                });

        alertDialogBuilder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the static field, which points to this dialog unless another
                // confirm has been opened since.
                mExitRemoveDialog.dismiss();
            }
        });

        mExitRemoveDialog = alertDialogBuilder.create();
        mExitRemoveDialog.show();
        // The themed background is set on the dialog window after it is shown.
        CustomTheme.getInstance().setDialogBackground(mExitRemoveDialog.getWindow());
    }

    /**
     * Closes and forgets the confirm dialog, then cancels a pending delayed removal, which happens
     * only while a menu instance exists in mThis.
     */
    public static void dismissDialogExitRemoveConfirm() {
        if (mExitRemoveDialog != null) {
            if (mExitRemoveDialog.isShowing())
                mExitRemoveDialog.dismiss();

            mExitRemoveDialog = null;
        }

        if (mThis != null && mRemoveRunnable != null) {
            mRemoveHandler.removeCallbacks(mRemoveRunnable);
        }
    }

    // blast group
    private void _showBlast(Context context, boolean isFromChatPage, boolean isGroupMsg, String gid) {
        // Returns without a menu if the blast group is unknown; otherwise it always offers delete
        // and rename, in that order.
        mBlastGroup = AppDataManager.getInstance().getBlastGroup(gid);
        if (mBlastGroup == null)
            return;

        List<CustomPopupMenu.CustomPopupMenuItem> items = new ArrayList<>();

        items.add(new CustomPopupMenu.CustomPopupMenuItem("delete group", -1, Lang.getText("D171", "Delete group")));
        items.add(new CustomPopupMenu.CustomPopupMenuItem("rename group", -1, Lang.getText("D230", "Rename group")));

        mPopupMenu = new CustomPopupMenu(context, -1,null, null);
        mPopupMenu.setItems(items, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean selected, CustomPopupMenu.CustomPopupMenuItem item) {

                if (selected) {
                    switch (item.id) {
                        case "delete group":
                            showDialogBlastConfirm(context, mBlastGroup.id);
                            break;

                        case "rename group":
                            // An open profile screen is finished before switching to the input
                            // fragment.
                            if (BuddyProfileActivity.isActive()) {
                                BuddyProfileActivity.getThis().finish();
                            }

                            // The rename heading is a fixed text here, not the item title, and the
                            // blast group's display name is the starting value.
                            UserInputFragment.setInputInfo(AppCommon.UserInputType.RenameBlastGroup, Lang.getText("D230", "Rename Group"), mBlastGroup.displayName, -1);
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input, mBlastGroup);
                            break;
                    }
                }
                // Dismissed on every tap, as in the regular menu.
                dismiss();
            }
        });

        if (isFromChatPage) {
            mPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 200 : 320));
            // Same sizing as the regular menu, but anchored top-right.
            mPopupMenu.setGravity(Gravity.RIGHT | Gravity.TOP);
        } else {
            mPopupMenu.setWidth(ScreenInfo.getDPIvalue(250));
        }
        mPopupMenu.setAppBgColor(false);
        mPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.showAsDialog();
    }

    private static Dialog mDeleteBlastDialog = null;
    /**
     * Deletes through the data manager, finishes any open profile screen and returns to the chats
     * list; unlike the regular delete, there is no bridge call and no error toast.
     */
    private void showDialogBlastConfirm(Context context, final String gid) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder.setMessage(Lang.getText("W89", "Do you want to delete this blast group?"));
        alertDialogBuilder.setPositiveButton(Lang.getText("D27", "OK"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        AppDataManager.getInstance().deleteBlastGroup(gid);
                        if (BuddyProfileActivity.isActive()) {
                            BuddyProfileActivity.getThis().finish();
                        }

                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.Chats);
                    }
                });

        alertDialogBuilder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDeleteBlastDialog.dismiss();
            }
        });

        // The reference is stored before show so the Cancel handler can dismiss it.
        mDeleteBlastDialog = alertDialogBuilder.create();
        mDeleteBlastDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDeleteBlastDialog.getWindow());
    }

    /**
     * Closes and forgets the blast confirm dialog; unlike the exit dialog, it has no pending task
     * to cancel.
     */
    public static void dismissDialogBlastConfirm() {
        if (mDeleteBlastDialog != null) {
            if (mDeleteBlastDialog.isShowing())
                mDeleteBlastDialog.dismiss();

            mDeleteBlastDialog = null;
        }
    }
}
