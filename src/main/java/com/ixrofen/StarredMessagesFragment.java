/*
 * Shows the user's starred chat messages in a RecyclerView, loaded from AppDataManager,
 * normalized, sorted and handed to ChatViewRecyclerViewAdapter together with the current search
 * state. A tap opens the chat at that message, while a long press enters a selection mode backed
 * by a contextual ActionMode. Its unstar, delete and forward actions act on the messages whose ids
 * the adapter reports as selected. Unstar and delete go through Moca and then redraw the list,
 * with delete first asking for confirmation in a dialog. A static reference set in onAttach lets
 * other code call update(), getThis() or isActive() on the attached instance, and the adapter and
 * layout manager are built lazily in updateListView, which onStart calls.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

public class StarredMessagesFragment extends SuperFragment {
    private final static String TAG = "StarredMessagesFragment";

    /**
     * Used only to post the delayed adapter refresh in updateListView; it binds to the looper of
     * the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler();

    private RecyclerView                      mRvStarMsgs;
    private ChatViewRecyclerViewAdapter       mAdapter = null;
    /**
     * In-memory list shown by the adapter: prepareData refills it, doDeleteConfirmed removes
     * deleted entries, and getSelectMsgList maps selected ids back to entries here.
     */
    private List<AppCommon.ChatMsg>           mChatMsgs = new ArrayList<>();
    private LinearLayoutManager               mLayoutManager;

    private TextView mTvNoResultsFound;
    private TextView mTvEmptyListMsg;

    private ActionMode mActionMode;
    /**
     * True while the user is picking messages after a long press; it turns a tap from opening a
     * chat into toggling selection, and closeActionMode resets it.
     */
    private boolean mSelectionMode = false;
    /**
     * Callback given to startActionMode by both the long-press path and onItemCheckedChange.
     */
    ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {        // Called when the action mode is created; startActionMode() was called

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The shared contextual menu is inflated and then trimmed: three items are relabelled
            // and tinted, and the items that do not apply to starred messages are hidden.
            mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);

            MenuItem unstarItem = menu.findItem(R.id.action_unstar);
            MenuItem forwardItem = menu.findItem(R.id.action_forward);
            MenuItem deleteItem = menu.findItem(R.id.action_delete);

            unstarItem.setTitle(Lang.getText("", "Unstar"));
            forwardItem.setTitle(Lang.getText("D161", "Forward"));
            deleteItem.setTitle(Lang.getText("D203", "Delete"));

            // The same grey goes on all three kept icons with SRC_ATOP, which keeps each icon's
            // shape and replaces only its colour.
            int iconTintColor = Color.parseColor("#A6A6A6");

            unstarItem.getIcon().setColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP);
            forwardItem.getIcon().setColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP);
            deleteItem.getIcon().setColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP);

            menu.findItem(R.id.action_copy).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_review).setVisible(false);
            menu.findItem(R.id.action_ft_share).setVisible(false);
            menu.findItem(R.id.action_reply).setVisible(false);
            menu.findItem(R.id.action_info).setVisible(false);

            // Kept so that closeActionMode can finish this mode later.
            mActionMode = mode;
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ArrayList<AppCommon.ChatMsg> selectedItems;

            // The selection is resolved again on each click from the adapter's selected ids; with
            // nothing selected, the mode closes and no action runs.
            selectedItems = getSelectMsgList();
            if (selectedItems.size() == 0) {
                closeActionMode();
                return true;
            }

            final int action = item.getItemId();
            switch (action) {
                case R.id.action_star: {
                    break;
                }
                case R.id.action_unstar: {
                    // Each starred selection is unstarred through Moca; each OK status reloads the
                    // list, and each non-OK status adds to failCount, which gives a single toast
                    // after the loop. Example: three starred messages with one failed call give
                    // two reloads and one toast.
                    int failCount = 0;
                    MOCA_STATUS_CODE statusCode = null;
                    for (int i = 0; i < selectedItems.size(); i++) {
                        AppCommon.ChatMsg chatMsg = selectedItems.get(i);
                        if (chatMsg.isStarred) {
                            statusCode = Moca.instance().removeStarMessage(chatMsg.id);
                        }
                        if (statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            updateListView(true);
                        }
                        if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            failCount++;
                        }
                    }
                    if (failCount != 0) {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                    }
                    closeActionMode();
                    break;
                }
                case R.id.action_delete: {
                    // The dialog copies the selection into mSelectedItems before closeActionMode
                    // clears the adapter's selection, so its OK handler still has the messages
                    // once the bar is gone; the dialog is shown only when a selected message is
                    // starred.
                    if (hasStarMsg()) {
                        showDialogConfirmDelete();
                    }
                    closeActionMode();
                    break;
                }
                case R.id.action_copy: {
                    break;
                }
                case R.id.action_forward: {
                    // The mode closes first, but selectedItems was captured above, so each message
                    // still gets the extra before the list goes to the contacts picker fragment.
                    closeActionMode();
                    for (int i = 0; i < selectedItems.size(); i++) {
                        AppCommon.ChatMsg chatMsg = selectedItems.get(i);
                        chatMsg.setExtra("CEFORWARDEDMSG");
                    }
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, selectedItems);
                    break;
                }
                default:
                    break;
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both when the user dismisses the bar and after finish(), so the adapter's
            // selection is cleared on either path.
            mAdapter.removeSelection();
            closeActionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here; item visibility is set
            // in onItemCheckedChange instead.
            return false;
        }
    };

    /**
     * Clears the adapter's selection, finishes the bar and resets both mode fields; it does
     * nothing when no mode is active.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            if (mAdapter != null) {
                mAdapter.removeSelection();
            }
            mActionMode.finish();
            mActionMode = null;
            mSelectionMode = false;
        }
    }
    private Dialog mDialog = null;
    private ArrayList<AppCommon.ChatMsg> mSelectedItems = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only views and touch handling are bound here; the adapter and layout manager are created
        // later in updateListView.
        View  v = inflater.inflate(R.layout.starred_messages_fragment, container, false);

        RelativeLayout rlRoot         = (RelativeLayout) v.findViewById(R.id.smfRlRoot);
        mRvStarMsgs     = (RecyclerView) v.findViewById(R.id.smfRvStarMsgs);
        // Reset so that after the view is recreated, updateListView builds a new adapter bound to
        // this new RecyclerView rather than reusing one tied to the old view.
        mAdapter = null;
        mTvNoResultsFound = (TextView) v.findViewById(R.id.smfTvNoResultsFound);
        mTvEmptyListMsg = (TextView) v.findViewById(R.id.smfTvEmptyListMsg);

        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());


        mRvStarMsgs.setBackgroundColor(MainActivity.getColorAppBgLite());
        mRvStarMsgs.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvStarMsgs, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A negative position means the touch hit no row, so it is ignored.
                if (position < 0) {
                    return;
                }
                final AppCommon.ChatMsg chatMsg = mAdapter.getItem(position);
                // In selection mode, a tap flips the row by checking whether the adapter already
                // holds this message's id.
                if (mSelectionMode) {
                    if (mAdapter.getSelectedIds().contains(chatMsg.id)) {
                        onItemCheckedChange(false, position);
                    } else {
                        onItemCheckedChange(true, position);
                    }
                } else {
                    // Taps are ignored while the user popup menu is showing.
                    if (mUserPopupMenu != null && mUserPopupMenu.isShowing()) {
                        return;
                    }
                    // Group messages open the chat through the phone number looked up from the
                    // group id, and others use the message's own number; both pass the message id.
                    if (chatMsg.isGroup) {
                        String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(chatMsg.gid);
                        MainActivity.getThis().doMcChat(groupPhoneNo, chatMsg.id);
                    } else {
                        MainActivity.getThis().doMcChat(chatMsg.phoneNumber, chatMsg.id);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                final AppCommon.ChatMsg chatMsg = mAdapter.getItem(position);
                // A long press is ignored for a missing row, for an info or error type message and
                // while selection is already active; otherwise it starts a new selection with this
                // row checked.
                if (chatMsg == null) return;
                if (chatMsg.isInfoErrType() == true) return;
                if (mSelectionMode == true) return;
                mSelectedItems = new ArrayList<>();
                MainActivity.getThis().closeSearchView();
                mSelectionMode = true;
                if (mActionMode == null) {
                    mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
                }
                onItemCheckedChange(true, position);
            }
        }));
        return v;
    }

    private void onItemCheckedChange(boolean checked, int position) {
        boolean ret = true;
        ArrayList<AppCommon.ChatMsg> selectedItems;
        AppCommon.ChatMsg chatMsg = mAdapter.getItem(position);
        // Info, Error and None messages, and any message still in Sending state, cannot be
        // selected.
        switch (chatMsg.type) {
            case Info:
            case Error:
            case None:
                ret = false;
                break;
            default:
                break;
        }

        if (chatMsg.status == AppCommon.ChatStatus.Sending) {
            ret = false;
        }

        // Non-selectable messages skip selection, but the action mode is still refreshed
        if (ret == true) {
            // A clubbed file-transfer row marks its own id and the id of each entry in
            // clubbedChats, all under the same row position.
            if (chatMsg.type == AppCommon.ChatType.ClubbedFt) {
                mAdapter.setSelection(position, chatMsg.id, checked, true, false);
                for (AppCommon.ChatMsg chatMsgClubbed : chatMsg.clubbedChats) {
                    mAdapter.setSelection(position, chatMsgClubbed.id, checked, true, false);
                }
            } else {
                mAdapter.setSelection(position, chatMsg.id, checked, true, false);
            }

            // The toggled row is scrolled toward view: a row above the first visible one is
            // scrolled to directly, and one at or past the last visible row uses position + 1 -
            // span. Example: with rows 10 to 15 visible and position 15, the target is 15 + 1 - 5
            // = 11.
            int visibleItemStart = mLayoutManager.findFirstVisibleItemPosition();
            int visibleItemEnd = mLayoutManager.findLastVisibleItemPosition();

            if (position < visibleItemStart) {
                mRvStarMsgs.smoothScrollToPosition(position);
            }

            if (position >= visibleItemEnd) {
                mRvStarMsgs.smoothScrollToPosition(position + 1 - (visibleItemEnd - visibleItemStart));
            }
        }

        // An empty selection, for example after the last row is unchecked, ends the mode.
        selectedItems = getSelectMsgList();
        if (selectedItems == null || selectedItems.size() == 0) {
            closeActionMode();
            return;
        }
        // Starts the mode if none is running, then sets item visibility for the starred list and
        // puts the count of selected messages in the title.
        if (mActionMode == null) {
            mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
        }
        if (mActionMode != null) {
            Menu menuActionMode = mActionMode.getMenu();
            menuActionMode.findItem(R.id.action_delete).setVisible(true);
            menuActionMode.findItem(R.id.action_star).setVisible(false);
            menuActionMode.findItem(R.id.action_unstar).setVisible(true);
            menuActionMode.findItem(R.id.action_forward).setVisible(true);
            menuActionMode.findItem(R.id.action_copy).setVisible(false);
            menuActionMode.findItem(R.id.action_edit).setVisible(false);
            menuActionMode.findItem(R.id.action_review).setVisible(false);
            menuActionMode.findItem(R.id.action_ft_share).setVisible(false);
            menuActionMode.findItem(R.id.action_reply).setVisible(false);
            mActionMode.setTitle(Lang.getText("", "%s selected", "" + selectedItems.size()));
        }
    }

    @Override
    public void onAttach(Context context) {
        // The instance is recorded before the superclass attach so that the static update(),
        // getThis() and isActive() reach this fragment.
        setThis(this);
        super.onAttach(context);
    }

    /**
     * Snapshots the current selection because the caller closes the action mode, which clears the
     * adapter's selection, right after this returns; both buttons clear the snapshot.
     */
    private void showDialogConfirmDelete() {
        mSelectedItems.clear();
        ArrayList<AppCommon.ChatMsg> selectedItems = getSelectMsgList();
        if (selectedItems.size() != 0) {
            mSelectedItems.addAll(selectedItems);
        }
        // The dialog style follows whether the app theme is dark or light.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), CustomTheme.isDarkTheme() == true
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        dialogBuilder.setTitle(null);
        dialogBuilder.setMessage(Lang.getText("W72", "Are you sure want to delete star message also?"));
        dialogBuilder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog();
                doDeleteConfirmed(mSelectedItems);
                mSelectedItems.clear();
            }
        });
        dialogBuilder.setNegativeButton(Lang.getText("V50", "CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog();
                mSelectedItems.clear();
            }
        });
        mDialog = dialogBuilder.create();

        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();

        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Dismisses only a dialog that is still showing, and drops the reference in every case, so a
     * second call does nothing.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    /**
     * Deletes each message by id through Moca and removes each success from mChatMsgs. If anything
     * succeeded and the adapter still has rows, the list is redrawn from that in-memory list
     * without a reload; any failure gives one toast.
     */
    private void doDeleteConfirmed(ArrayList<AppCommon.ChatMsg> selectedItems) {
        if (selectedItems == null) return;
        if (selectedItems.size() == 0) return;

        int fail_count = 0;
        int success_count = 0;

        for (int index = 0; index < selectedItems.size(); index++) {
            AppCommon.ChatMsg chatMessage = selectedItems.get(index);

            String chatId = chatMessage.id;
            MOCA_STATUS_CODE statusCode = Moca.instance().deleteMessageByImId(chatId);
            if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                fail_count++;
            } else {
                success_count++;
                mChatMsgs.remove(chatMessage);
            }
        }
        if (success_count != 0) {
            if(mAdapter != null && mAdapter.getItemCount() >0) {
                updateListView(false);
            }
        }

        if (fail_count != 0) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }
    }

    /**
     * True when at least one selected message has isStarred set; this gates the delete
     * confirmation.
     */
    private boolean hasStarMsg() {
        boolean hasStarMsg = false;

        ArrayList<AppCommon.ChatMsg> selectedChatMessages = getSelectMsgList();
        if (selectedChatMessages.size() != 0) {
            for (int i = 0; i < selectedChatMessages.size(); i++) {
                AppCommon.ChatMsg chatMessage = selectedChatMessages.get(i);
                if (chatMessage.isStarred) {
                    hasStarMsg = true;
                    break;
                }
            }
        }

        return hasStarMsg;
    }

    /**
     * Maps the adapter's selected ids back to messages in mChatMsgs, in the adapter's id order,
     * taking the first match for each id and skipping ids with no match.
     */
    private ArrayList<AppCommon.ChatMsg> getSelectMsgList() {
        ArrayList<AppCommon.ChatMsg> selectMsgList = new ArrayList<>();
        for (String chatId : mAdapter.getSelectedIds()) {
            for (AppCommon.ChatMsg chatMsg : mChatMsgs) {
                if (chatMsg.id.equals(chatId)) {
                    selectMsgList.add(chatMsg);
                    break;
                }
            }
        }
        return selectMsgList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list reloads from the data manager each time the fragment starts, and this is also
        // where the adapter is first created.
        updateListView(true);
    }

    /**
     * true reloads mChatMsgs from AppDataManager through prepareData, while false reuses it as it
     * is, as search and delete do. setData returns the number of matching rows, which picks
     * between the no-results and empty-list messages.
     */
    public void updateListView(boolean updateListFromDataManager) {
        if (mAdapter == null) {
            mAdapter = new ChatViewRecyclerViewAdapter(getActivity(), mRvStarMsgs);
            mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvStarMsgs.setLayoutManager(mLayoutManager);
            mRvStarMsgs.setItemAnimator(new DefaultItemAnimator());
            mRvStarMsgs.setAdapter(mAdapter);
        }

        if(updateListFromDataManager == true) {
            prepareData();
        }
        int resultsFound = mAdapter.setData(mChatMsgs, null, mIsSearchOn, mSearchSqrStr, true, "starred");

        // The no-results text is shown only when search is on, the query is non-empty and nothing
        // matched; otherwise the empty-list message depends only on whether mChatMsgs has entries.
        if (mIsSearchOn == true && resultsFound == 0 && !mSearchSqrStr.isEmpty()) {
            mTvNoResultsFound.setVisibility(View.VISIBLE);
            mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
            mTvEmptyListMsg.setVisibility(View.GONE);
        } else {
            mTvNoResultsFound.setVisibility(View.GONE);
            if(mChatMsgs.size() != 0) {
                mTvEmptyListMsg.setVisibility(View.GONE);
            } else {
                mTvEmptyListMsg.setVisibility(View.VISIBLE);
            }
        }
        // A full adapter refresh is posted to run 250 ms later, after the visibility changes
        // above.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        }, 250);

        // With no messages, the options menu is rebuilt so that onPrepareOptionsMenu runs again;
        // that method shows search only when messages exist.
        if (mChatMsgs.size() == 0) {
            MainActivity.getThis().invalidateOptionsMenu();
        }
    }

    /**
     * Replaces the list with the data manager's starred page, normalizing and then sorting the
     * messages; when the page is empty, a toast is shown and the list stays empty.
     */
    private void prepareData() {
        List<AppCommon.ChatMsg> starChatMsgs = AppDataManager.getInstance().getPaginationStarMsgs();
        mChatMsgs.clear();
        if (starChatMsgs.size() != 0) {
            for (int i = 0; i < starChatMsgs.size(); i++) {
                AppCommon.ChatMsg chatMsg = starChatMsgs.get(i);
                chatMsg.constructorNormalize();
                mChatMsgs.add(chatMsg);
            }
            AppCommon.sortStarredChatMsgs(mChatMsgs);
        } else {
            ToastMgr.add(Lang.getText("", "There is no starred messages"), mFragmentType.ordinal());
        }
    }

    private void dismissDialog(int dialogId) {
        if (dialogId != DIALOG_ID_USER_POPUP_MENU) {
            GroupOptionPopupMenu.dismiss();
        } else {
            GroupOptionPopupMenu.dismiss();
        }
    }

    /**
     * Any open popup is closed first, and with show false that is all this does. Otherwise three
     * items are built and a popup is shown, headed by the message's display name and an icon that
     * prefers the downloaded path, then the photo Uri, and is otherwise null.
     */
    private void showUserPopupMenu(boolean show, final AppCommon.ChatMsg chatMessage) {
        if (mUserPopupMenu != null) {
            mUserPopupMenu.dismiss();
            mUserPopupMenu = null;
        }
        if (!show) return;

        mUserPopupMenuItems.clear();
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove star", -1, Lang.getText("", "Remove star"), false, false));
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("view contact", -1, Lang.getText("D37", "View contact")));
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("delete contact", -1, Lang.getText("D38", "Delete chat")));

        Object iconPath;
        if (!TextUtils.isEmpty(chatMessage.downloadedPath)) {
            iconPath = chatMessage.downloadedPath;
        } else {
            if (!TextUtils.isEmpty(chatMessage.photoUri)) {
                iconPath = Uri.parse(chatMessage.photoUri);
            } else {
                iconPath = null;
            }
        }
        mCrntDialogId = DIALOG_ID_USER_POPUP_MENU;
        mUserPopupMenu = new CustomPopupMenu(getActivity(), DIALOG_ID_USER_POPUP_MENU, iconPath, chatMessage.uiDisplayName);

        mUserPopupMenu.setItems(mUserPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean checked, CustomPopupMenu.CustomPopupMenuItem menuItem) {
                // The chosen action runs only when the click reports checked, and the popup is
                // closed afterwards in every case.
                if (checked) {
                    switch (menuItem.id) {
                        case "view contact": {
                            if (chatMessage.isGroup) {
                                String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(chatMessage.gid);
                                MainActivity.getThis().doMcChat(groupPhoneNo);
                            } else {
                                MainActivity.getThis().doMcChat(chatMessage.phoneNumber);
                            }
                            break;
                        }
                        case "delete contact": {
                            Moca.instance().deleteMessageByImId(chatMessage.id);
                            break;
                        }

                        case "remove star": {
                            Moca.instance().removeStarMessage(chatMessage.id);
                            break;
                        }

                        default:
                            break;
                    }
                }
                showUserPopupMenu(false, null);
            }
        });

        mUserPopupMenu.setWidth(ScreenInfo.getDPIvalue(250));
        mUserPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mUserPopupMenu.setOutsideTouchable(true);
        mUserPopupMenu.showAsDialog();
    }


    @Override
    public void onStop() {
        // The popup and the group option menu are closed when the fragment stops, so neither stays
        // open after it.
        showUserPopupMenu(false, null);
        dismissDialog(-1);
        super.onStop();
    }



    /**
     * The same id is passed to CustomPopupMenu and stored in mCrntDialogId when the user popup is
     * shown.
     */
    private final int DIALOG_ID_USER_POPUP_MENU = 1001;
    private int mCrntDialogId = -1;
    private CustomPopupMenu mUserPopupMenu = null;
    private List<CustomPopupMenu.CustomPopupMenuItem> mUserPopupMenuItems = new ArrayList<>();


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is made visible only when there are starred messages; nothing here hides it
        // again.
        if (mChatMsgs.size() > 0) {
            menu.findItem(R.id.action_search).setTitle(Lang.getText("D306", "Search"));
            menu.findItem(R.id.action_search).setVisible(true);
        }
    }

    private boolean mIsSearchOn = false;
    private String mSearchSqrStr = "";
    /**
     * Stores the search state and redraws from the current in-memory list without reloading it.
     */
    public void doSearch(boolean doSearchFlag, String searchStr) {
        mIsSearchOn = doSearchFlag;
        mSearchSqrStr = searchStr;
        updateListView(false);
    }

    //public methods
    public static void update() {
        // Reloads from the data manager only when the last attached instance reports that it is
        // active.
        if (StarredMessagesFragment.isActive()) {
            mThis.updateListView(true);
        }
    }

    /**
     * Set by the last instance passed to onAttach; nothing here clears it.
     */
    private static StarredMessagesFragment mThis;
    private static void setThis(StarredMessagesFragment fragment) {
        mThis = fragment;
    }

    public static StarredMessagesFragment getThis() {
        return mThis;
    }

    /**
     * False until an instance has attached; otherwise it defers to that instance's isActiveView().
     */
    public static boolean isActive() {
        if (mThis != null) {
            return mThis.isActiveView();
        } else {
            return false;
        }
    }

    public StarredMessagesFragment() {
        super();
        // Each toast from this fragment passes the ordinal of this type.
        mFragmentType = AppCommon.FragmentType.StarMessages;
    }

}
