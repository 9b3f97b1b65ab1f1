/*
 * Shows the chat list in a RecyclerView and keeps it in step with chat data, pins, archives,
 * search and a multi-select action mode. Refresh requests from update(), doSearch() and onStart()
 * go through updateListView(), which debounces them onto a Handler. The queued DelayUpdate then
 * runs _updateListView(), which lazily builds the adapter, rebuilds mChatHistories in
 * prepareData() and hands the rows to updateList(). A long press enters selection mode, where
 * setSelected() and itemCheckedChange() keep two parallel selection lists and use showAction() to
 * choose which menu items are shown and how they are titled. Static fields hold the pinned and
 * archived caches, the pagination counter and the current instance.
 */
package com.ixrofen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.dialogs.ManageGroupDialog;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatsRecyclerviewFragment extends SuperFragment {

    private final static String TAG = "ChatsRecyclerviewFragment";
    /**
     * Static cache of archived chats keyed by session id. prepareData() reloads it from
     * AppDataManager only while it is empty, and uses its keys to pull archived chats out of the
     * main list and to count the archive row.
     */
    public static HashMap<String, Long> mArchivedChats = new HashMap<>();
    /**
     * Static list of pinned session ids, in the order they are placed at the top of the list. Like
     * the archive cache, it is read from AppDataManager only while empty.
     */
    public static List<String> mPinnedChats = new ArrayList<>();
    /**
     * When true, needSDKData() asks the SDK for a fresh page on every onStart() instead of only on
     * the first start after a reload.
     */
    public static boolean mSDKQueryEveryTime = false;
    /**
     * Set in onStart() when the activity reports a notification tap for a single user. While set,
     * _updateListView() stops after creating the adapter and restoring the scroll position, so no
     * rows are loaded.
     */
    private boolean mBlockInstanceLoading = false;
    private ActionMode mActionMode;
    private AlertDialog mDeleteDialog = null;
    /**
     * Keys of the chats currently listed: "g" plus the group id for groups, "c" plus the phone
     * number otherwise. update() checks them to decide whether an event concerns a listed row;
     * each prepareData() clears and rebuilds them.
     */
    private final List<String> mListViewAvailableContacts = new ArrayList<>();
    @SuppressWarnings("FieldCanBeLocal")
    private RecyclerView mRvChatHistories;
    private LinearLayoutManager mLayoutManager;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. DelayUpdate runs and the archive tab-count refresh are queued here.
     */
    private final Handler mHandler = new Handler();
    private ChatsRecyclerviewAdapter mAdapter = null;
    /**
     * Rows handed to the adapter, rebuilt by prepareData(): sorted chats without archived ones,
     * plus pinned chats moved to the top and a synthetic row whose session id is "archive".
     */
    private final List<AppCommon.ChatHistory> mChatHistories = new ArrayList<>();
    /**
     * A single reusable Runnable, so each removeCallbacks(mDelayUpdate) cancels any refresh still
     * pending before a new one is posted.
     */
    private final DelayUpdate mDelayUpdate = new DelayUpdate();
    private ImageView mIvCloseUpdateAvail, mIvClosePolicyHolder;
    private RelativeLayout mRlUpdateAvailHolder, mRlUpdatedPolicyHolder;
    private TextView mTvUpdateAvail, mTvNoResultsFound, mTvMoreOptInfo;
    private boolean mIsSearchOn = false;
    private String mSearchSqrStr = "";
    private boolean mIsSelectionMode = false;
    /**
     * Session ids of the selected rows, kept in step with mSelectedHistories by setSelected(),
     * select all and removeSelection(). They are passed to the adapter so it can draw the
     * selection.
     */
    private final List<String> mSelectedItems = new ArrayList<>();
    /**
     * Selected ChatHistory objects in the same order as mSelectedItems. showAction() inspects
     * their flags to choose menu items.
     */
    private final List<AppCommon.ChatHistory> mSelectedHistories = new ArrayList<>();
    /**
     * Copied from the keepArchivedTop setting on each prepareData(). True puts the archive row
     * first with pinned rows after it; false puts pinned rows first and the archive row last.
     */
    private boolean mIsArchivedOnTop = true;
    /**
     * Static count of SDK page requests. Zero means the next onStart() must query the SDK, and
     * setSDKDataReload() resets it to force that.
     */
    private static int mPageReqCounter = 0;
    /**
     * Id of the page request still awaiting a reply; setPaginationStatus() clears it when the
     * matching reply arrives.
     */
    private String mPageReqId = "";
    private Dialog mEmailChatConfirmDialog;

    public ChatsRecyclerviewFragment() {
        // The fragment type is the key under which the scroll position is saved and restored, and
        // it is passed to failure toasts as their owner.
        mFragmentType = AppCommon.FragmentType.Chats;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ogView = inflater.inflate(R.layout.chats_recyclerview_fragment, container, false);
        RelativeLayout rlRoot = ogView.findViewById(R.id.chatsfRlRoot);
        mRlUpdateAvailHolder = ogView.findViewById(R.id.chatsfRlUpdateAvailHolder);
        mTvUpdateAvail = ogView.findViewById(R.id.chatsfTvUpdateAvail);
        ImageView ivUpdateAvail = ogView.findViewById(R.id.chatsfIvUpdateAvail);
        mIvCloseUpdateAvail = ogView.findViewById(R.id.chatsfIvCloseUpdateAvail);
        ivUpdateAvail.setColorFilter(MainActivity.getColorAppDisplayText());
        mRlUpdatedPolicyHolder = ogView.findViewById(R.id.chatsfRlUpdatedPolicyHolder);
        TextView tvUpdatedPolicy = ogView.findViewById(R.id.chatsfTvUpdatedPolicy);
        ImageView ivUpdatedPolicy = ogView.findViewById(R.id.chatsfIvUpdatedPolicy);
        mIvClosePolicyHolder = ogView.findViewById(R.id.chatsfIvClosePolicyHolder);
        mRvChatHistories = ogView.findViewById(R.id.chatsfRvChatHistories);
        mTvNoResultsFound = ogView.findViewById(R.id.chatsfTvNoResultsFound);
        mTvMoreOptInfo = ogView.findViewById(R.id.chatsfTvMoreOptInfo);
        mTvMoreOptInfo.setText(Lang.getText("V247", "Tap and hold on a chat for more options"));
        mTvNoResultsFound.setTextColor(MainActivity.getColorAppDisplayText());
        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvNoResultsFound.setVisibility(View.GONE);
        mTvMoreOptInfo.setVisibility(View.GONE);
        // The policy banner is built and shown only when the stored "KPROC" flag is set; otherwise
        // its holder is hidden.
        if (SharedPref.read("KPROC", false)) {
            String msg = Lang.getText("",
                    "We're updating our terms and privacy policy. Tap to review",
                    AppUtils.getTodayDate(), MainActivity.getAppName());
            SpannableStringBuilder sb = new SpannableStringBuilder(msg);
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.UpdatedPolicy);
                }
            };
            // The clickable and bold spans cover a fixed character range of the message, so the
            // message must be at least 58 characters long. SpannableStringBuilder.setSpan throws
            // when an end index passes the text length.
            final int start = 45;
            final int end = 58;
            sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ivUpdatedPolicy.setColorFilter(MainActivity.getColorAppDisplayText());
            mIvClosePolicyHolder.setColorFilter(MainActivity.getColorAppDisplayText());
            tvUpdatedPolicy.setText(sb, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the span
            // would be drawn but its onClick would never fire.
            tvUpdatedPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            tvUpdatedPolicy.setTextColor(MainActivity.getColorAppDisplayText());
            tvUpdatedPolicy.setLinkTextColor(MainActivity.getColorAppDisplayText());
            mRlUpdatedPolicyHolder.setVisibility(View.VISIBLE);
            int color;
            // In dark theme the banner takes the primary color lightened with a factor of 0.90; in
            // light theme it uses the plain app background.
            if (CustomTheme.isDarkTheme()) {
                double brightness = 0.90;
                color = BitmapUtils.lighten(MainActivity.getColorPrimary(), brightness);
            } else {
                color = MainActivity.getColorAppBg();
            }
            mRlUpdatedPolicyHolder.setBackgroundColor(color);
        } else {
            mRlUpdatedPolicyHolder.setVisibility(View.GONE);
        }
        // Both calls dereference view fields assigned above, so they must come after every
        // findViewById.
        setUpdateAvailRow();
        setListeners();
        return ogView;
    }

    @Override
    public void onAttach(@NonNull Context activity) {
        // Registers this instance as the static one before the superclass attach, so getThis() and
        // isActive() see it from then on.
        setThis(this);
        super.onAttach(activity);
    }

    /**
     * Scrolls to the saved first-visible position, if there is one, then stores -1 so the position
     * is applied only once. -1 is also the "nothing saved" value tested here.
     */
    private void onRestoreInstanceState() {
        final int rvState = AppDataManager.getInstance().getRecyclerviewState(mFragmentType);
        if (rvState != -1) {
            mRvChatHistories.scrollToPosition(rvState);
            AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on each start so a block left by an earlier notification tap does not carry over.
        mBlockInstanceLoading = false;
        MyFcmInfo fcm = MainActivity.getThis().getFcmUserClick();
        // A notification tap that names a sender for exactly one user blocks list loading, and
        // skips both the SDK query and the cached refresh.
        if (fcm != null && !TextUtils.isEmpty(fcm.getFrom())) {
            if (fcm.getUserCount() == 1) {
                mBlockInstanceLoading = true;
                return;
            }
        }
        boolean queryNow = needSDKData();
        // Example: after setSDKDataReload() the counter is 0, so the next onStart() requests the
        // first page (offset 0, limit 10, sorted "recent") and raises the counter to 1. Later
        // starts show cached data unless mSDKQueryEveryTime is set.
        if (queryNow) {
            // query from sdk
            mPageReqCounter++;
            // The id joins a fixed prefix to the current time, so each request gets its own id for
            // setPaginationStatus() to match.
            mPageReqId = "ui2_" + System.currentTimeMillis();
            int offset = 0;
            int limit = 10;
            String sortBy = "recent";
            String sessionId = "";
            Moca.instance().requestPaginationData(mPageReqId, offset, limit, sortBy, sessionId);
        } else {
            /* show cached data */
            updateListView("onStart", true, false);
        }
    }

    public void setPaginationStatus(final String pageReqId, final String pageFrom, final String sessionId, final int offset) {
        // Only a reply whose id matches the outstanding request clears it; replies carrying other
        // ids leave it unchanged.
        if (mPageReqId.equals(pageReqId)) {
            mPageReqId = "";
        }
    }

    /**
     * The counter is static, so resetting it makes the next onStart() of any instance query the
     * SDK again.
     */
    public static void setSDKDataReload() {
        mPageReqCounter = 0;
    }

    private boolean needSDKData() {
        boolean result = false;
        if (mPageReqCounter == 0 || mSDKQueryEveryTime) {
            result = true;
        }
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        // One touch listener handles both taps and long presses. Positions are resolved through
        // the adapter, and a null entity means no row at that position, so the event is ignored.
        mRvChatHistories.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(),
                mRvChatHistories, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(final View view, final int position) {
                final AppCommon.ChatHistory entity = mAdapter.get(position);
                if (entity == null) {
                    return;
                }
                // In selection mode a tap toggles the row's selection. The archive row is skipped
                // because it is not a real chat.
                if (mIsSelectionMode) {
                    if (entity.sessionId.equals("archive")) {
                        return;
                    }
                    setSelected(entity);
                    return;
                }
                // Outside selection mode only the archive row reacts in this listener, by opening
                // the archived-chats screen.
                if (entity.sessionId.equals("archive")) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ArchivedChats);
                }
            }

            @Override
            public void onLongClick(final View view, final int position) {
                final AppCommon.ChatHistory entity = mAdapter.get(position);
                if (entity == null) {
                    return;
                }
                if (entity.sessionId.equals("archive")) {
                    return;
                }
                // Blast chats never enter selection. A long press on one shows the blast options
                // menu for the group found by the row's display name.
                if (entity.isBlast) {
                    AppCommon.MyContact blastContact = AppCommon.MyContact.getBlastGroupMsgContact(entity.displayName);
                    GroupOptionPopupMenu.showBlast(MainActivity.getThis(), false, false, blastContact.gid);
                    return;
                }
                // Any other chat starts selection mode with this row selected. A new action mode
                // is started only if none is open yet.
                mIsSelectionMode = true;
                setSelected(entity);
                if (mActionMode == null) {
                    mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
                }
            }
        }));
        // Closing hides the policy banner in this view only; the stored flag that shows it is not
        // changed here.
        mIvClosePolicyHolder.setOnClickListener(v -> {
            mRlUpdatedPolicyHolder.setVisibility(View.GONE);
        });
    }

    /**
     * Toggles one chat. A session id already in mSelectedItems is removed from both lists;
     * otherwise it is added to both. The adapter is then told the new state of that single row.
     * Blast chats are refused with a toast and left unchanged.
     */
    private void setSelected(final AppCommon.ChatHistory entity) {
        if (entity.isBlast) {
            ToastMgr.add(Lang.getText("", "This is blast group, unable to do action"));
            return;
        }
        boolean selected = false;
        if (mSelectedItems.contains(entity.sessionId)) {
            mSelectedItems.remove(entity.sessionId);
            mSelectedHistories.remove(entity);
        } else {
            mSelectedItems.add(entity.sessionId);
            mSelectedHistories.add(entity);
            selected = true;
        }
        // The menu is refreshed after the lists change, because showAction() reads
        // mSelectedHistories and an empty selection closes the mode there.
        itemCheckedChange();
        if (mAdapter != null) {
            mAdapter.setSelection(entity.sessionId, selected, true);
        }
    }

    /**
     * Rebuilds the action-mode menu from the current selection. Each item's visibility, icon and
     * title come from showAction(), where an empty string hides the item or picks its default
     * variant. The title shows the selection count, and the mode is closed once nothing is
     * selected.
     */
    private void itemCheckedChange() {
        if (mActionMode == null) {
            mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
        }
        String action;
        int color = Color.parseColor("#A6A6A6");
        int icon;
        if (mActionMode != null) {
            // pin //
            action = showAction("pin");
            // Example: with two selected chats, one pinned and one not, showAction("pin") returns
            // "pin", so the item reads "Pin chat" with the pin icon. It becomes "Unpin chat" only
            // when every selected chat is pinned.
            icon = action.equals("pin") ? R.drawable.ic_menu_push_pin_24px : R.drawable.ic_menu_push_unpin_24px;
            mActionMode.getMenu().findItem(R.id.action_chats_pin).setVisible(true).setIcon(getDrawable(icon, color))
                    .setTitle(Lang.getText("", action.equals("pin") ? "Pin chat" : "Unpin chat"));
            // delete //
            mActionMode.getMenu().findItem(R.id.action_chats_delete).setVisible(!TextUtils.isEmpty(showAction("delete")) && showAction("delete").equals("delete")).setIcon(getDrawable(R.drawable.ic_delete, color));
            // mute //
            action = showAction("mute");
            icon = R.drawable.ic_mute;
            String title = Lang.getText("", "Mute chat");
            // Unmute is offered only when showAction returns a non-empty value other than "mute",
            // which happens when every selected chat is muted.
            if (!TextUtils.isEmpty(showAction("mute")) && !action.equals("mute")) {
                icon = R.drawable.ic_unmute;
                title = Lang.getText("", "Unmute chat");
            }
            mActionMode.getMenu().findItem(R.id.action_chats_mute).setVisible(true).setIcon(getDrawable(icon, color)).setTitle(title);
            // archive //
            action = showAction("archive");
            icon = action.equals("archive") ? R.drawable.ic_archive_black_24dp : R.drawable.ic_unarchive_black_24dp;
            // showAction("archive") always returns "archive", so this item is always shown with
            // the archive icon and title.
            mActionMode.getMenu().findItem(R.id.action_chats_archive).setVisible(!TextUtils.isEmpty(action)).setIcon(getDrawable(icon, color))
                    .setTitle(Lang.getText("", action.equals("archive") ? "Archive chat" : "Unarchive chat"));
            // delete group //
            mActionMode.getMenu().findItem(R.id.action_chats_delete_group).setVisible(!TextUtils.isEmpty(showAction("deletegroup")));
            // exit group //
            mActionMode.getMenu().findItem(R.id.action_chats_exit_group).setVisible(!TextUtils.isEmpty(showAction("exitgroup")));
            // leave group //
            mActionMode.getMenu().findItem(R.id.action_chats_leave_group).setVisible(!TextUtils.isEmpty(showAction("leavegroup")));
            // enable/disable group //
            action = showAction("disablegroup");
            boolean isVisible = false;
            if (!TextUtils.isEmpty(action)) {
                isVisible = true;
            }
            mActionMode.getMenu().findItem(R.id.action_chats_disable_group).setVisible(false).setTitle(Lang.getText("", action.equals("disableGroup") ? "Disable group" : "Enable group"));
            // view contact //
            action = showAction("view");
            // One selected group yields "groupinfo" and one selected chat yields "viewcontact";
            // with more than one selection the item is hidden.
            mActionMode.getMenu().findItem(R.id.action_chats_view_contact).setVisible(!TextUtils.isEmpty(action))
                    .setTitle(Lang.getText("", action.equals("groupinfo") ? "Group info" : "View contact"));
            // mark as unread //
            action = showAction("markasunread");
            // The title flips to "Mark as read" when any selected chat has unread messages or is
            // marked unread.
            mActionMode.getMenu().findItem(R.id.action_chats_mark_as_unread).setVisible(!TextUtils.isEmpty(action))
                    .setTitle(Lang.getText("", !TextUtils.isEmpty(action) && action.equals("markasunread") ? "Mark as unread" : "Mark as read"));
            // select all //
            action = showAction("selectall");
            // Select all is hidden once the selection holds as many entries as mChatHistories.
            mActionMode.getMenu().findItem(R.id.action_chats_select_all).setVisible(!TextUtils.isEmpty(action));
            mActionMode.setTitle(Lang.getText("", "%s ", "" + mSelectedItems.size()));
        }
        // This is checked after the menu update, so deselecting the last row ends selection mode
        // and closes the action mode.
        if (mSelectedItems.size() == 0) {
            mIsSelectionMode = false;
            closeActionMode();
        }
    }

    /**
     * Decides one menu action for the current selection and returns the name of its variant, or an
     * empty string when the item should be hidden. Callers test the result with isEmpty and
     * equals.
     */
    private String showAction(String action) {
        boolean showAction = false;
        switch (action) {
            case "archive":
                action = "archive";
                showAction = true;
                break;
            case "pin":
                // Starts as "unpin" and switches to "pin" at the first unpinned chat, so an empty
                // selection yields "unpin".
                action = "unpin";
                for (int i = 0; i < mSelectedHistories.size(); ++i) {
                    AppCommon.ChatHistory ch = mSelectedHistories.get(i);
                    if (!ch.isPinned) {
                        action = "pin";
                        break;
                    }
                }
                showAction = true;
                break;
            case "delete":
                showAction = true;
                /*disallow delete if group is selected*/
                for (int i = 0; i < mSelectedHistories.size(); ++i) {
                    AppCommon.ChatHistory ch = mSelectedHistories.get(i);
                    if (ch.isGroup) {
                        showAction = false;
                        break;
                    }
                }
                break;
            case "deletegroup":
            case "exitgroup":
            case "leavegroup":
            case "disablegroup":
                // Group actions need exactly one selected chat, and it must be a group. Anything
                // else leaves showAction false, so the result is empty.
                if (mSelectedHistories.size() == 1) {
                    final AppCommon.ChatHistory ch = mSelectedHistories.get(0);
                    if (!ch.isGroup) {
                        break;
                    }
                    AppCommon.MyGroup myGroup = AppDataManager.getInstance().getGroup(ch.gid);
                    if (myGroup != null) {
                        MOCA_GROUP_ROLE myRole = null;
                        // The user is the owner when the group's owner number is the user's own.
                        // Otherwise the role comes from the user's entry in the SDK's contact list
                        // for the group, and defaults to participant when the user is not listed.
                        if (MainActivity.isSelf(myGroup.ownerNumber)) {
                            myRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
                        } else {
                            List<MOCA_GROUP_CONTACT> groupContacts = Moca.instance().getContactsByGroupId(myGroup.id);
                            if (groupContacts != null) {
                                boolean exitLoop = false;
                                for (MOCA_GROUP_CONTACT gc : groupContacts) {
                                    if (MainActivity.isSelf(gc.mobileNo)) {
                                        myRole = gc.role;
                                        exitLoop = true;
                                    }
                                    if (exitLoop) {
                                        break;
                                    }
                                }
                                // If the SDK returns no contact list, the role stays null and none
                                // of the group actions below is shown.
                                if (!exitLoop) {
                                    myRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
                                }
                            }
                        }
                        // Example: an owner gets "deletegroup" and "disablegroup", the latter
                        // turned into "enablegroup" when the group is disabled. A participant gets
                        // "exitgroup", and gets "leavegroup" only if MocaBridge reports the user
                        // still in the group.
                        showAction = false;
                        if (action.equals("deletegroup") && myRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER) {
                            showAction = true;
                        } else if (action.equals("disablegroup") && myRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER) {
                            if (myGroup.isEnabled) {
                                action = "disablegroup";
                            } else {
                                action = "enablegroup";
                            }
                            showAction = true;
                        } else if (action.equals("exitgroup") && myRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
                            showAction = true;
                        } else if (action.equals("leavegroup") && myRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
                            showAction = true;
                            if (!MocaBridge.amIInGroup(myGroup.id)) {
                                showAction = false;
                            }
                        }
                    }
                }
                if (!showAction) {
                    action = "";
                }
                break;
            case "mute":
                showAction = true;
                if (mSelectedHistories.size() != 0) {
                    // Starts as "unmute" and becomes "mute" if any selected chat is unmuted. An
                    // empty selection returns an empty string.
                    action = "unmute";
                    for (int i = 0; i < mSelectedHistories.size(); ++i) {
                        AppCommon.ChatHistory ch = mSelectedHistories.get(i);
                        if (!ch.isMuted) {
                            action = "mute";
                        }
                    }
                } else {
                    action = "";
                }
                break;
            case "view":
                showAction = true;
                if (mSelectedHistories.size() == 1) {
                    final AppCommon.ChatHistory ch = mSelectedHistories.get(0);
                    if (ch.isGroup) {
                        action = "groupinfo";
                    } else {
                        action = "viewcontact";
                    }
                } else {
                    action = "";
                }
                break;
            case "markasunread":
                for (int i = 0; i < mSelectedHistories.size(); ++i) {
                    AppCommon.ChatHistory ch = mSelectedHistories.get(i);
                    // The first chat with unread messages or the marked-unread flag switches the
                    // result to "markasread"; otherwise "markasunread" is returned.
                    if (ch.unreadCount > 0 || ch.markedAsUnread) {
                        action = "markasread";
                        break;
                    }
                }
                showAction = true;
                break;
            case "selectall":
                showAction = true;
                // Only the sizes are compared: when the selection holds as many entries as the row
                // list, the result is empty and select all is hidden.
                if (mChatHistories.size() == mSelectedHistories.size()) {
                    action = "";
                }
                break;
            default:
                action = "";
                break;
        }

        // Common exit that blanks the action for every case that left showAction false.
        if (!showAction) {
            action = "";
        }
        return action;
    }

    /**
     * Builds a tinted menu icon from a drawable resource through BitmapUtils.
     */
    private Drawable getDrawable(int res, @ColorInt int tintColor) {
        return BitmapUtils.getColorFilter(res, (int) 0xffffffff, tintColor);
    }

    /**
     * Asks for confirmation before deleting the chats with the given session ids, and shows
     * nothing without an attached activity. Example: three ids put "delete this 3 chats" into the
     * message.
     */
    private void showDeleteDialog(final List<String> tmpHistoryIds) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        boolean isBulk = tmpHistoryIds.size() > 1;
        String msg = isBulk ? "delete this " + tmpHistoryIds.size() + " chats" : "delete this chat";
        builder.setTitle("Delete chat");
        builder.setMessage(Lang.getText("W256", "Are you sure want to %s?", msg));
        builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Session ids no longer known to AppDataManager are skipped; each remaining chat
                // is deleted by its phone number.
                for (int i = 0; i < tmpHistoryIds.size(); i++) {
                    final String sessionId = tmpHistoryIds.get(i);
                    final AppCommon.ChatHistory history = AppDataManager.getInstance().getChatHistory(sessionId);
                    if (history != null) {
                        deleteChat(history.phoneNumber);
                    }
                }
            }
        });
        builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialogConfirmDelete();
            }
        });
        // The dialog is kept in a field so onPause() can dismiss it through
        // dismissDialogConfirmDelete().
        mDeleteDialog = builder.create();
        mDeleteDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDeleteDialog.getWindow());
    }

    /**
     * Dismisses the dialog only if it is showing, and drops the reference either way, so a
     * repeated call does nothing.
     */
    private void dismissDialogConfirmDelete() {
        if (mDeleteDialog != null) {
            if (mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            mDeleteDialog = null;
        }
    }

    /**
     * Finishes the mode, clears both selection lists and the adapter's marks, and leaves selection
     * mode. It does nothing when no action mode is open.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
            removeSelection();
            mIsSelectionMode = false;
        }
    }

    /**
     * Reports the selection-mode flag rather than whether an ActionMode object exists.
     */
    public boolean isActionModeShowing() {
        return mIsSelectionMode;
    }

    private void removeSelection() {
        mSelectedItems.clear();
        mSelectedHistories.clear();
        if (mAdapter != null) {
            mAdapter.removeSelection();
        }
    }

    /**
     * Stores the first visible row under this fragment type so onRestoreInstanceState() can scroll
     * back to it. Skipped before the layout manager exists.
     */
    private void saveRecyclerviewState() {
        if (mLayoutManager == null) {
            return;
        }
        int rvState = mLayoutManager.findFirstVisibleItemPosition();
        AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, rvState);
    }

    public void update(String g, String p, String type) {
        update(g, p, type, null);
    }

    /**
     * Routes a data event to the list. New histories or messages always rebuild the list; other
     * events matter only when the group key "g"+g or the contact key "c"+p is currently listed.
     */
    public void update(String g, String p, String type, AppCommon.ChatMsg cm) {
        if (type.equals("newhistory") || type.equals("newmsg")) {
            /* mListViewAvailableContacts is cleared on every prepareData() */
            updateListView("updateByContact", true, false);
        } else if (mListViewAvailableContacts.contains("g" + g) || mListViewAvailableContacts.contains("c" + p)) {
            // Display-only events refresh just the matching row through the adapter and return
            // without a full rebuild.
            switch (type) {
                case "info":
                case "grouppicchange":
                case "picreceive":
                case "typingnotify":
                    mAdapter.updateSingleItem(g, p, type);
                    return;
                case "ftstatus":
                    // A file-transfer status that carries a message id updates the row in place
                    // through the adapter; without an id a full rebuild is requested.
                    if (cm != null && !TextUtils.isEmpty(cm.id)) {
                        mAdapter.updateIfLastIm(g, p, cm, type);
                    } else {
                        updateListView("update=>" + type, true, false);
                    }
                    break;
                default:
                    break;
            }
            // Every other event for a listed chat, file-transfer status included, ends with a
            // debounced full rebuild. Repeated calls before the run collapse into one.
            updateListView("updateByContact", true, false);
        }
    }

    public void update() {
        updateListView("update", true, false);
    }

    /**
     * Shows the update banner only when three things hold: the stored outdated flag is set, the
     * login version type is "warning" or "notify", and the reminder interval has passed since the
     * banner was last closed.
     */
    public void setUpdateAvailRow() {
        boolean isAppOutdated = SharedPref.read("KUAOC", false);
        final String versionType = MainActivity.mLoginInfo.versionType;
        boolean show = false;
        if (isAppOutdated && ("warning".equals(versionType) || "notify".equals(versionType))) {
            long now = System.currentTimeMillis();
            long updateCheckedTime = SharedPref.readLong("KUACA", now - 2592000000L); /* default 30 days ago */
            long reminderInterval = 0;
            if ("notify".equals(versionType)) {
                reminderInterval = 172800000L; /* 48 hours */
            } else if ("warning".equals(versionType)) {
                reminderInterval = 86400000L; /* 24 hours */
            }
            // Example: with "notify" and the banner closed at time T, it stays hidden until now
            // exceeds T + 172800000 ms. With no stored time the default lies 30 days back, so the
            // test passes at once.
            if (now > updateCheckedTime + reminderInterval) {
                show = true;
            }
        }
        mRlUpdateAvailHolder.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mTvUpdateAvail.setTextColor(MainActivity.getColorAppDisplayText());
            if ("warning".equals(versionType)) {
                // The "warning" type shows the message upper-cased and bold; "notify" shows it as
                // given.
                mTvUpdateAvail.setText(MainActivity.mLoginInfo.versionMsg.toUpperCase());
                mTvUpdateAvail.setTypeface(null, Typeface.BOLD);
            } else {
                mTvUpdateAvail.setText(MainActivity.mLoginInfo.versionMsg);
            }
            if (MainActivity.mLoginInfo.versionStatusCode.equals("3004")) {
                mTvUpdateAvail.append(" Code:" + MainActivity.mLoginInfo.versionStatusCode);
            }
            int color;
            if (CustomTheme.isDarkTheme()) {
                double brightness = 0.90;
                color = BitmapUtils.lighten(MainActivity.getColorPrimary(), brightness);
            } else {
                color = MainActivity.getColorPrimaryMedium();
            }
            mRlUpdateAvailHolder.setBackgroundColor(color);
            mRlUpdateAvailHolder.setOnClickListener(v -> AppUtils.gotoPlayStore(MainActivity.getThis()));
            // Closing stores the current time and clears the outdated flag, then re-evaluates.
            // This hides the row, because the flag is now false.
            mIvCloseUpdateAvail.setOnClickListener(view -> {
                SharedPref.write("KUACA", System.currentTimeMillis());
                SharedPref.write("KUAOC", false);
                setUpdateAvailRow();
            });
        }
    }

    /**
     * Only changes visibility; the banner's text and colors are set in onCreateView.
     */
    public void showPolicyRow() {
        mRlUpdatedPolicyHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Debounces refresh requests. The shared DelayUpdate is cancelled and posted again, so only
     * the latest request before it runs takes effect. A request within 1000 ms of the last
     * recorded post waits 2000 ms and keeps the earlier caller name; any other request waits 250
     * ms and records itself.
     */
    public void updateListView(final String function, final boolean prepareData, final boolean wait) {
        if (mRvChatHistories == null) {
            return;
        }
        long delayMills = 250;
        boolean isSearch = false;
        // The very first call only clears isFirst, so a pending search flag is not consumed on
        // that call.
        if (mDelayUpdate.isFirst) {
            mDelayUpdate.isFirst = false;
        } else if (mDelayUpdate.isSearch) {
            mHandler.removeCallbacks(mDelayUpdate);
            mDelayUpdate.isSearch = false;
            isSearch = true;
        }
        // prepare is overwritten on each call, so a coalesced run uses the flag of the latest
        // request.
        mDelayUpdate.prepare = prepareData;
        final long deltaMills = System.currentTimeMillis() - mDelayUpdate.lastPostAt;
        // Example: lastPostAt starts at -1, so the first call waits 250 ms. A call made 600 ms
        // after a refresh ran finds a delta of 600 and is pushed to 2000 ms.
        if (!isSearch && deltaMills <= 1000) {
            delayMills = 2000;
        } else {
            mDelayUpdate.lastPostAt = System.currentTimeMillis();
            mDelayUpdate.fromWhere = function;
        }
        mHandler.removeCallbacks(mDelayUpdate);
        mHandler.postDelayed(mDelayUpdate, delayMills);
    }

    /**
     * Runs on the Handler. It builds the adapter, layout manager and divider on the first run
     * only, then restores any saved scroll position before checking the loading block.
     */
    private void _updateListView(final String function, final boolean prepareData) {
        if (mRvChatHistories == null) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new ChatsRecyclerviewAdapter(MainActivity.getThis(), mRvChatHistories);
            mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvChatHistories.addItemDecoration(new DividerItemDecoration(mRvChatHistories.getContext(), DividerItemDecoration.VERTICAL));
            mRvChatHistories.setLayoutManager(mLayoutManager);
            mRvChatHistories.setAdapter(mAdapter);
        }
        // restore ui state
        onRestoreInstanceState();
        if (mBlockInstanceLoading) {
            return;
        }
        // Recording the run time makes requests in the next second wait 2000 ms in
        // updateListView().
        mDelayUpdate.lastPostAt = System.currentTimeMillis();
        if (prepareData) {
            // When prepareData is false, the existing mChatHistories is shown again without
            // reloading.
            prepareData();
        }
        updateList(mChatHistories);
    }

    private void updateList(final List<AppCommon.ChatHistory> newList) {
        // The adapter filters the rows with the search state and returns how many it shows; that
        // count picks the empty-state text.
        int historySize = mAdapter.setData(newList, mIsSearchOn, mSearchSqrStr, mSelectedItems);
        // A search with a non-empty term and no hits names the term. An empty term falls through
        // to the generic "There are no chats" text.
        if (mIsSearchOn && historySize == 0 && !mSearchSqrStr.isEmpty()) {
            mTvNoResultsFound.setVisibility(View.VISIBLE);
            mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
            mTvMoreOptInfo.setVisibility(View.GONE);
        } else {
            if (historySize == 0) {
                mTvNoResultsFound.setVisibility(View.VISIBLE);
                mTvNoResultsFound.setText(Lang.getText("V396", "There are no chats"));
            } else {
                mTvNoResultsFound.setVisibility(View.GONE);
            }
            // The long-press hint is shown only when at least one row is listed.
            mTvMoreOptInfo.setVisibility(historySize==0?View.GONE:View.VISIBLE);
        }
    }

    /**
     * Rebuilds mChatHistories in this order: load histories, flag and count unread, drop archived
     * chats, sort newest first, then place pinned chats and the archive row. The order matters,
     * because pinned positions are counted after sorting and after the archive row is inserted.
     */
    private void prepareData() {
        mChatHistories.clear();
        mListViewAvailableContacts.clear();
        List<AppCommon.ChatHistory> temp = AppDataManager.getInstance().getHistories(true);
        if (temp.size() != 0) {
            mChatHistories.addAll(temp);
            HashMap<String, Long> archivedChats = AppDataManager.getInstance().readArchivedChats();
            int unreadCount = 0;
            for (AppCommon.ChatHistory ch : mChatHistories) {
                // The marked-unread flag is stored per session under "mau" plus the session id,
                // and copied onto each history here.
                ch.markedAsUnread = SharedPref.read("mau" + ch.sessionId, false);
                if (ch.unreadCount > 0 || ch.markedAsUnread) {
                    // An unread archived chat is skipped entirely, so it is neither counted nor
                    // added to the listed keys.
                    if (archivedChats.size() > 0 && archivedChats.containsKey(ch.sessionId)) {
                        continue;
                    }
                    unreadCount++;
                }
                if (ch.isGroup) {
                    mListViewAvailableContacts.add("g" + ch.gid);
                } else {
                    mListViewAvailableContacts.add("c" + ch.phoneNumber);
                }
            }
            // The stored count covers unread chats that are not archived. Example: three unread
            // chats, one of them archived, store 2.
            SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
        }
        MainActivity.getThis().updateChatsCount();
        if (mArchivedChats.size() == 0) {
            mArchivedChats = AppDataManager.getInstance().readArchivedChats();
        }
        // For each archived session id only the first matching row is removed and flagged
        // archived. The reverse scan keeps the indexes valid while removing.
        if (mArchivedChats.size() != 0) {
            for (Map.Entry<String, Long> ack : mArchivedChats.entrySet()) {
                for (int i = mChatHistories.size() - 1; i >= 0; --i) {
                    AppCommon.ChatHistory ch = mChatHistories.get(i);
                    if (ack.getKey().equals(ch.sessionId)) {
                        mChatHistories.remove(i);
                        ch.isArchived = true;
                        break;
                    }
                }
            }
        }
        if (mChatHistories.size() != 0) {
            // Sorting comes before pinned placement, so the unpinned chats stay newest first below
            // the pinned ones.
            Collections.sort(mChatHistories, new ChatHistorySortComparator());
        }
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if (settings != null && settings.chatsAndCalls != null && settings.chatsAndCalls.keepArchivedTop) {
            mIsArchivedOnTop = true;
        } else {
            mIsArchivedOnTop = false;
        }
        if (mPinnedChats.size() == 0) {
            mPinnedChats = AppDataManager.getInstance().readPinnedChats();
        }
        if (mIsArchivedOnTop) {
            // Example with the archive row on top and pinned ids [A, B]: the archive row goes to
            // index 0, A moves to index 1 and B to index 2. A position past the end appends
            // instead.
            int startFrom = 0;
            if (mArchivedChats.size() != 0) {
                AppCommon.ChatHistory entity = new AppCommon.ChatHistory();
                entity.sessionId = "archive";
                // The label is built by formatting the archived-chat count into it.
                entity.displayName = Lang.getText("", "Archive(%s)", "" + mArchivedChats.size());
                mChatHistories.add(0, entity);
                startFrom = 1;
            }
            /* pinned chats are placed right after the archive row */
            for (int i = 0; i < mPinnedChats.size(); ++i) {
                String phoneNo = mPinnedChats.get(i);
                int position = i + startFrom;
                boolean found = false;
                for (int j = mChatHistories.size() - 1; j >= 0; --j) {
                    AppCommon.ChatHistory pinnedHistory = mChatHistories.get(j);
                    if ((phoneNo).equals(pinnedHistory.sessionId)) {
                        mChatHistories.remove(j);
                        pinnedHistory.isPinned = true;
                        if (mChatHistories.size() != 0 && mChatHistories.size() > position) {
                            mChatHistories.add(position, pinnedHistory);
                        } else {
                            mChatHistories.add(pinnedHistory);
                        }
                        found = true;
                        break;
                    }
                }
                // A pinned session without a history gets an empty history from AppDataManager,
                // marked pinned, so it still appears. If none is created, that pin is skipped.
                if (found == false) {
                    AppCommon.ChatHistory ch = AppDataManager.getInstance().createEmptyHistory(phoneNo);
                    if (ch != null) {
                        ch.isPinned = true;
                        if (mChatHistories.size() != 0 && mChatHistories.size() > position) {
                            mChatHistories.add(position, ch);
                        } else {
                            mChatHistories.add(ch);
                        }
                    }
                }
            }
        } else { // normal
            // Without the archive-on-top setting, pinned chats start at index 0 in their stored
            // order, and the archive row, if any, is appended last.
            for (int i = 0; i < mPinnedChats.size(); ++i) {
                String phoneNo = mPinnedChats.get(i);
                boolean found = false;
                for (int j = mChatHistories.size() - 1; j >= 0; --j) {
                    AppCommon.ChatHistory pinnedHistory = mChatHistories.get(j);
                    if ((phoneNo).equals(pinnedHistory.sessionId)) {
                        mChatHistories.remove(j);
                        pinnedHistory.isPinned = true;
                        if (mChatHistories.size() != 0 && mChatHistories.size() > i) {
                            mChatHistories.add(i, pinnedHistory);
                        } else {
                            mChatHistories.add(pinnedHistory);
                        }
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    AppCommon.ChatHistory ch = AppDataManager.getInstance().createEmptyHistory(phoneNo);
                    if (ch != null) {
                        ch.isPinned = true;
                        if (mChatHistories.size() != 0 && mChatHistories.size() > i) {
                            mChatHistories.add(i, ch);
                        } else {
                            mChatHistories.add(ch);
                        }
                    }
                }
            }
            if (mArchivedChats.size() != 0) {
                AppCommon.ChatHistory ch = new AppCommon.ChatHistory();
                ch.sessionId = "archive";
                ch.displayName = Lang.getText("", "Archive(%s)", "" + mArchivedChats.size());
                mChatHistories.add(ch);
            }
        }
    }

    /**
     * Lets the activity close an open action mode on back; returns true only when it consumed the
     * press.
     */
    public boolean onBackPressed() {
        if (mActionMode != null) {
            closeActionMode();
            return true;
        }
        return false;
    }

    /**
     * Deletes every message for the contact through the SDK. On success a pinned entry is also
     * unpinned and the activity's chat count refreshed; otherwise a failure toast is shown under
     * this fragment type.
     */
    private void deleteChat(final String phoneNo) {
        final MOCA_STATUS_CODE status = Moca.instance().deleteMessageByContactNo(phoneNo, false);
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (mPinnedChats.contains(phoneNo)) {
                AppDataManager.getInstance().savePinnedChats(true, phoneNo); /* unpin*/
            }
            MainActivity.getThis().updateChatsCount();
        } else {
            ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
        }
    }

    /**
     * Writes the chat as text to a temp file named after the title, and opens the email client
     * with it. When includeMedia is set, the chat's media files are attached before the text file.
     * The client opens only if the text file was written.
     */
    private void doEmailChat(final String sessionId, final boolean includeMedia) {
        AppCommon.ChatHistory history = AppDataManager.getInstance().getChatHistory(sessionId);
        String title = MainActivity.getAppName() + " Chat with " + history.displayName;
        String txtFilePath = FileUtils.getTempDir() + title + ".txt";
        List<String> attachmentFilePaths = new ArrayList<>();
        if (includeMedia) {
            List<String> mediaFilePaths = history.toEmailChatFiles();
            attachmentFilePaths.addAll(mediaFilePaths);
        }
        attachmentFilePaths.add(txtFilePath);
        String txtContent = history.toEmailChat();
        if (FileUtils.writeFile(txtFilePath, txtContent)) {
            AppUtils.gotoAndroidEmailClient(MainActivity.getThis(), null, title, attachmentFilePaths);
        }
    }

    /**
     * Both buttons send the chat: the positive one includes media and the negative one does not.
     */
    private void showDialogEmailChatConfirm(final String sessionId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(Lang.getText("D40", "Email Chat"));
        builder.setMessage(Lang.getText("W71", "Attaching media will generate a large email message."));
        builder.setPositiveButton(Lang.getText("D239", "Attach Media"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doEmailChat(sessionId, true);
            }
        });
        builder.setNegativeButton(Lang.getText("D238", "Without Media"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doEmailChat(sessionId, false);
            }
        });
        mEmailChatConfirmDialog = builder.create();
        mEmailChatConfirmDialog.show();
        CustomTheme.getInstance().setDialogBackground(mEmailChatConfirmDialog.getWindow());
    }

    /**
     * Same pattern as the delete dialog: dismiss only if showing, then drop the reference.
     */
    private void dismissDialogEmailChatConfirm() {
        if (mEmailChatConfirmDialog != null) {
            if (mEmailChatConfirmDialog.isShowing()) {
                mEmailChatConfirmDialog.dismiss();
            }
            mEmailChatConfirmDialog = null;
        }
    }

    /**
     * Cancels any pending list refresh first, so it cannot run while paused. Then it saves the
     * scroll position, closes every dialog this screen may have opened and ends selection.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mDelayUpdate);
        GroupOptionPopupMenu.dismissDialogExitRemoveConfirm();
        GroupOptionPopupMenu.dismiss();
        saveRecyclerviewState();
        ManageGroupDialog.dismissDialog();
        MainActivity.getThis().dismissContactPopupDialog();
        closeActionMode();
        dismissDialogConfirmDelete();
        AppDataManager.getInstance().dismissMuteDialog();
        dismissDialogEmailChatConfirm();
    }

    /**
     * Stores the search state and flags the next refresh as a search, so updateListView() cancels
     * the pending run and uses the short delay. The list is rebuilt with prepareData.
     */
    public void doSearch(final boolean isSearchOn, final String searchSqrStr) {
        mIsSearchOn = isSearchOn;
        mSearchSqrStr = searchSqrStr;
        mDelayUpdate.isSearch = true;
        updateListView("doSearch", true, false);
    }

    /**
     * Static reference to the last attached instance, set in onAttach() and read by getThis() and
     * isActive().
     */
    private static ChatsRecyclerviewFragment mThis = null;

    private static void setThis(ChatsRecyclerviewFragment ct) {
        mThis = ct;
    }

    public static ChatsRecyclerviewFragment getThis() {
        return mThis;
    }

    /**
     * False when no instance has attached yet; otherwise it defers to the instance's
     * isActiveView().
     */
    public static boolean isActive() {
        if (mThis != null) {
            return mThis.isActiveView();
        }
        return false;
    }

    /**
     * Orders histories newest first by msgAt. Long.compare avoids the overflow that subtracting
     * two longs and casting to int could cause.
     */
    private static class ChatHistorySortComparator implements Comparator<AppCommon.ChatHistory> {
        @Override
        public int compare(AppCommon.ChatHistory o1, AppCommon.ChatHistory o2) {
            return Long.compare(o2.msgAt, o1.msgAt);
        }
    }

    /**
     * Pending refresh shared with updateListView(). prepare and fromWhere are the arguments for
     * the run; isFirst and isSearch steer the debounce; lastPostAt holds the last recorded post or
     * run time, -1 before any.
     */
    private class DelayUpdate implements Runnable {
        private boolean prepare;
        private boolean isFirst = true;
        private boolean isSearch = false;
        private String fromWhere = "";
        private long lastPostAt = -1;

        @Override
        public void run() {
            _updateListView(fromWhere, prepare);
        }
    }

    /**
     * Owns the selection menu. Creation inflates it and sets default titles and icons; each click
     * performs its action on the current selection and then closes the mode, except select all.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.chats_selection_menu, menu);
            int color = Color.parseColor("#A6A6A6");
            MenuItem pin = menu.findItem(R.id.action_chats_pin);
            MenuItem delete = menu.findItem(R.id.action_chats_delete);
            MenuItem mute = menu.findItem(R.id.action_chats_mute);
            MenuItem archive = menu.findItem(R.id.action_chats_archive);
            MenuItem viewContact = menu.findItem(R.id.action_chats_view_contact);
            MenuItem markAsUnread = menu.findItem(R.id.action_chats_mark_as_unread);
            MenuItem selectAll = menu.findItem(R.id.action_chats_select_all);
            pin.setTitle(Lang.getText("", "Pin chat"));
            delete.setTitle(Lang.getText("", "Delete chat"));
            mute.setTitle(Lang.getText("", "Mute chat"));
            archive.setTitle(Lang.getText("", "Archive chat"));
            viewContact.setTitle(Lang.getText("", "View chat"));
            markAsUnread.setTitle(Lang.getText("", "Mark as unread"));
            selectAll.setTitle(Lang.getText("", "Select all"));
            pin.setIcon(getDrawable(R.drawable.ic_menu_push_pin_24px, color));
            delete.setIcon(getDrawable(R.drawable.ic_delete, color));
            mute.setIcon(getDrawable(R.drawable.speaker, color));
            archive.setIcon(getDrawable(R.drawable.ic_archive_black_24dp, color));
            // Storing the mode here makes it available as soon as the framework creates it.
            mActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here;
            // itemCheckedChange() updates the items directly.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action closes the mode after handling unless it clears this flag, and only
            // select all does.
            boolean closeMode = true;
            switch (item.getItemId()) {
                case R.id.action_chats_pin: {
                    List<Pair<String, Boolean>> contacts = new ArrayList<>();
                    for (int i = 0; i < mSelectedItems.size(); ++i) {
                        final String sessionId = mSelectedItems.get(i);
                        AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
                        if (chatHistory == null) {
                            chatHistory = AppDataManager.getInstance().createEmptyHistory(sessionId);
                        }
                        if (chatHistory != null) {
                            // A chat counts as pinned if its history says so or its id is in the
                            // static pinned list. Each pair carries that current state to
                            // savePinnedChats.
                            boolean isPinned = chatHistory.isPinned;
                            if (!isPinned && mPinnedChats.contains(sessionId)) {
                                isPinned = true;
                            }
                            contacts.add(new Pair<>(chatHistory.sessionId, isPinned));
                        }
                    }
                    if (contacts.size() != 0) {
                        AppDataManager.getInstance().savePinnedChats(contacts, true);
                    }

                    break;
                }
                case R.id.action_chats_delete: {
                    // The ids are copied because closing the mode right after this case clears
                    // mSelectedItems, while the dialog reads its list again when OK is tapped.
                    List<String> tmpHistoryIds = new ArrayList<>(mSelectedItems);
                    showDeleteDialog(tmpHistoryIds);
                    break;
                }
                case R.id.action_chats_mute: {
                    if (mSelectedHistories.size() == 0) {
                        break;
                    }
                    AppDataManager.getInstance().showMuteOptions(mSelectedHistories);
                    break;
                }
                case R.id.action_chats_archive: {
                    List<Pair<String, Boolean>> contacts = new ArrayList<>();
                    for (int i = 0; i < mSelectedItems.size(); ++i) {
                        final String sessionId = mSelectedItems.get(i);
                        AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
                        if (chatHistory == null) {
                            chatHistory = AppDataManager.getInstance().createEmptyHistory(sessionId);
                        }
                        if (chatHistory != null) {
                            // Each pair carries the chat's current archived flag to
                            // saveArchivedChats, as the pin case does above.
                            contacts.add(new Pair<>(chatHistory.sessionId, chatHistory.isArchived));
                        }
                    }
                    if (contacts.size() != 0) {
                        AppDataManager.getInstance().saveArchivedChats(contacts);
                    }
                    // The tab count is refreshed 200 ms later on the Handler rather than at once.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.getThis().updateTabChatCount();
                        }
                    }, 200);
                    break;
                }
                case R.id.action_chats_delete_group: {
                    if (mSelectedHistories.size() == 0) {
                        break;
                    }
                    AppCommon.ChatHistory entity = mSelectedHistories.get(0);
                    // The three group cases open the same confirmation dialog for the single
                    // selected group, with mode 0, 1 or 2 for delete, exit or leave.
                    GroupOptionPopupMenu.showDialogExitRemoveConfirm(MainActivity.getThis(), entity.gid, 0);
                    closeMode = true;
                    break;
                }
                case R.id.action_chats_exit_group: {
                    if (mSelectedHistories.size() == 0) {
                        break;
                    }
                    AppCommon.ChatHistory entity = mSelectedHistories.get(0);
                    GroupOptionPopupMenu.showDialogExitRemoveConfirm(MainActivity.getThis(), entity.gid, 1);
                    closeMode = true;
                    break;
                }
                case R.id.action_chats_leave_group: {
                    if (mSelectedHistories.size() == 0) {
                        break;
                    }
                    AppCommon.ChatHistory entity = mSelectedHistories.get(0);
                    GroupOptionPopupMenu.showDialogExitRemoveConfirm(MainActivity.getThis(), entity.gid, 2);
                    closeMode = true;
                    break;
                }
                case R.id.action_chats_disable_group: {
                    if (mSelectedHistories.size() == 0) {
                        break;
                    }
                    AppCommon.ChatHistory entity = mSelectedHistories.get(0);
                    AppCommon.MyGroup myGroup = AppDataManager.getInstance().getGroup(entity.gid);
                    // The status passed is 1 when the group is currently disabled and 0 when it is
                    // enabled.
                    int groupStatus = !myGroup.isEnabled ? 1 : 0;
                    ManageGroupDialog.showDialogBlockConfirm(MainActivity.getThis(), myGroup.id, groupStatus, myGroup.name, null);
                    closeMode = true;
                    break;
                }
                case R.id.action_chats_view_contact: {
                    if (mSelectedHistories.size() == 0) {
                        break;
                    }
                    AppCommon.ChatHistory entity = mSelectedHistories.get(0);
                    AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(entity.sessionId);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, myContact);
                    break;
                }
                case R.id.action_chats_mark_as_unread: {
                    // Computed once for the whole selection, so every chat gets the same change:
                    // all are marked unread, or, if any was unread, all are marked read.
                    final String action = showAction("markasunread");
                    for (int i = 0; i < mSelectedItems.size(); ++i) {
                        final String sessionId = mSelectedItems.get(i);
                        AppCommon.ChatHistory history = AppDataManager.getInstance().getChatHistory(sessionId);
                        if (action.equals("markasunread")) {
                            AppDataManager.getInstance().markAsUnread(history, true);
                        } else {
                            AppDataManager.getInstance().markAsRead(history);
                        }
                    }
                    // Rebuilt with prepareData so the marked-unread flags stored in SharedPref are
                    // applied to the rows again.
                    updateListView("markasunread", true, false);
                    MainActivity.getThis().updateChatsCount();
                    break;
                }
                case R.id.action_chats_select_all: {
                    closeMode = false; /*keep action mode open*/
                    if (mIsSelectionMode == false) {
                        break;
                    }
                    // Adds every chat not yet selected, skipping the archive row and blast chats.
                    // It then refreshes the menu and redraws the current rows without reloading
                    // them.
                    for (int i = 0; i < mChatHistories.size(); ++i) {
                        AppCommon.ChatHistory entity = mChatHistories.get(i);
                        if (entity.sessionId.equals("archive")) {
                            continue;
                        }
                        if ((!mSelectedItems.contains(entity.sessionId)) && (!entity.isBlast)) {
                            mSelectedItems.add(entity.sessionId);
                            mSelectedHistories.add(entity);
                        }
                    }
                    itemCheckedChange();
                    updateList(mChatHistories);
                    break;
                }
            }
            if (closeMode) {
                closeActionMode();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing on destroy also clears the selection when the mode ends from the system
            // side, such as its close button.
            closeActionMode();
        }
    };

    private void showTimeTaken(String function, int timeTaken) {
    }

}
