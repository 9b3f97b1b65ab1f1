/*
 * Shows the chats whose session ids are in the shared archived-chats map as a list, opens a chat
 * on tap, and on long press enters a selection mode with a contextual action bar of bulk actions.
 * Rebuilds go through updateListView, which throttles posts of one shared DelayUpdate runnable on
 * a Handler. When that runnable runs it builds the adapter if needed, restores the saved scroll
 * position and calls prepareData, which matches archived ids against the stored histories, sorts
 * them newest first and hands them to the adapter. Selection lives in two parallel lists, one of
 * session ids and one of ChatHistory objects, and itemCheckedChange recomputes every menu item
 * from them through showAction. When the archived list comes out empty, the fragment asks the
 * activity to go back.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon.ChatHistory;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.MyGroup;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.dialogs.ManageGroupDialog;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchivedChatsFragment extends SuperFragment {

	private static final String TAG = ArchivedChatsFragment.class.getSimpleName();
	/**
	 * Set in onAttach and never cleared in this class, so getThis can return an instance whose
	 * view is gone; isActive therefore also asks isActiveView.
	 */
	private static ArchivedChatsFragment mThis = null;

	private RecyclerView mRvChatHistories;
	private TextView mTvNoResultsFound, mTvMoreOptInfo;
	private LinearLayoutManager mLayoutManager;
	private ActionMode mActionMode;
	private Dialog mEmailChatConfirmDialog;
	/**
	 * While true, a tap toggles a row's selection instead of opening the chat. It is reset when
	 * the selection empties or the action mode closes.
	 */
	private boolean mIsSelectionMode = false;

	/**
	 * Holds the same chats as mSelectedHistories, in the same order, as session ids. The adapter
	 * and the bulk actions work from the ids, and showAction works from the history objects.
	 */
	private final List<String> mSelectedItems = new ArrayList<>();
	private final List<ChatHistory> mSelectedHistories = new ArrayList<>();

	public ArchivedChatsFragment() {
		// The type is the key for the saved scroll position, and its ordinal is the channel for
		// this fragment's toasts.
		mFragmentType = AppCommon.FragmentType.ArchivedChats;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.archived_chats_fragment, container, false);

		RelativeLayout rlRoot = view.findViewById(R.id.chatsfRlRoot);
		mRvChatHistories = view.findViewById(R.id.chatsfLvChatHistories);
		mTvNoResultsFound = view.findViewById(R.id.chatsfTvNoResultsFound);
		mTvMoreOptInfo = view.findViewById(R.id.chatsfTvMoreOptInfo);
		mTvMoreOptInfo.setText(Lang.getText("V247", "Tap and hold on a chat for more options"));

		rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
		// Both texts start hidden; updateList shows one of them once the row count is known.
		mTvNoResultsFound.setVisibility(View.GONE);
		mTvMoreOptInfo.setVisibility(View.GONE);
		setListeners();

		return view;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		// Publishes the static handle before the base class attach runs.
		setThis(this);
		super.onAttach(context);
	}

	/**
	 * A saved value of -1 means nothing is stored. After scrolling, the value is reset to -1
	 * because every rebuild calls this method, and a stored position would otherwise pull the list
	 * back each time.
	 */
	private void onRestoreInstanceState() {
		int firstVisibleItem = AppDataManager.getInstance().getRecyclerviewState(mFragmentType);
		if (firstVisibleItem != -1) {
			mRvChatHistories.scrollToPosition(firstVisibleItem);
			AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, -1);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MainActivity.getThis().setActionBarTitle(Lang.getText("", "Archived chats"), "");
		// prepare is true, so the run reloads the archived data and does not only restore the
		// scroll position.
		updateListView("onStart", true, false);
	}

	private void setListeners() {
		mRvChatHistories.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// Saves the position only when scrolling stops, so the position restored later is
				// where the user came to rest.
				if (newState == RecyclerView.SCROLL_STATE_IDLE)	saveListViewState();
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		mRvChatHistories.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvChatHistories, new RecyclerTouchListener.OnClickListener() {
			@Override
			public void onClick(View view, int position) {
				ChatHistory chatHistory = mAdapter.get(position);
				if (mIsSelectionMode) {
					// A blast row whose session id is "archive" is ignored here. Other blast rows
					// reach setSelected, which refuses them with a toast.
					if(chatHistory.sessionId.equals("archive") && chatHistory.isBlast) return;
					setSelected(chatHistory);
				} else {
					// Saves the scroll position before leaving, so the list comes back at the same
					// place.
					saveListViewState();
					// A group is addressed by a tag derived from its gid, and a one-to-one chat by
					// its phone number.
					String peerTag = chatHistory.isGroup ? AppDataManager.getSpGroupPhoneNo(chatHistory.gid): chatHistory.phoneNumber;
					// During a search, the chat opens directly in ChatView after the search view
					// and keyboard are closed.
					if (mIsSearchOn) {
						MyContact myContact = AppDataManager.getInstance().getMyContact(peerTag);
						MainActivity.getThis().closeSearchView();
						AppUtils.hideKeyboard();
						MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, myContact);
					} else {
						// A blast opens ChatView with a one-entry map from its display name to its
						// member contacts. Nothing opens if no contacts are found.
						if (chatHistory.isBlast) {
							Map<String, List<MyContact>> blasts = new HashMap<>();
							List<AppCommon.MyContact> contacts = AppDataManager.getInstance().getBlastGroupContact(chatHistory.lastChatMsg.gid);
							if(contacts != null) {
								blasts.put(chatHistory.displayName, contacts);
								MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, blasts);
							}
						} else {
							MainActivity.getThis().doMcChat(peerTag);
						}
					}
				}
			}
			@Override
			public void onLongClick(View view, int position) {
				ChatHistory chatHistory = mAdapter.get(position);
				// A long press on the "archive" row does nothing, and it never starts selection.
				if(chatHistory.sessionId.equals("archive")) return;
				// Blast rows get their own popup menu instead of selection mode.
				if (chatHistory.isBlast) {
					MyContact blastGroupContact = AppCommon.MyContact.getBlastGroupMsgContact(chatHistory.displayName);
					GroupOptionPopupMenu.showBlast(MainActivity.getThis(), false, false, blastGroupContact.gid);
				} else {
					mIsSelectionMode = true;
					setSelected(chatHistory);
					// setSelected already starts the action mode through itemCheckedChange, so
					// this start runs only if that attempt left mActionMode null.
					if (mActionMode == null) mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback); // start the CAB
				}
			}
		}));
	}

	/**
	 * Toggles one row in both selection lists and then refreshes the menu and the row's checked
	 * state. Blast chats are refused and never enter the lists. Example: tapping A, then B, then A
	 * again leaves only B selected.
	 */
	private void setSelected(ChatHistory chatHistory) {
		if (chatHistory.isBlast) {
			ToastMgr.add(Lang.getText("", "This is blast group, unable to do action"), mFragmentType.ordinal());
			return;
		}
		boolean selected;
		if (mSelectedItems.contains(chatHistory.sessionId)) {
			mSelectedItems.remove(chatHistory.sessionId);
			mSelectedHistories.remove(chatHistory);
			selected = false;
		} else {
			mSelectedItems.add(chatHistory.sessionId);
			mSelectedHistories.add(chatHistory);
			selected = true;
		}
		// The menu is refreshed before the adapter. If this toggle emptied the selection,
		// itemCheckedChange closes the action mode, which also clears the adapter's checks.
		itemCheckedChange();
		if (mAdapter != null) {
			mAdapter.setSelection(chatHistory.sessionId, selected, true);
		}
	}

	/**
	 * Starts the action mode if none is running, then rebuilds each item's visibility, icon and
	 * title from the current selection. An empty selection ends selection mode.
	 */
	private void itemCheckedChange() {
		if (mActionMode == null) {
			mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
		}
		int tintColor = Color.parseColor("#A6A6A6");
		if(mActionMode != null) {
			// The pin item is always hidden. Its icon and title still follow whether any selected
			// chat is unpinned.
			String actionPin = showAction("pin");
			mActionMode.getMenu().findItem(R.id.action_chats_pin)
					.setVisible(false)
					.setIcon(getDrawable((actionPin.equals("pin")) ? R.drawable.ic_menu_push_pin_24px : R.drawable.ic_menu_push_unpin_24px, tintColor))
					.setTitle(Lang.getText("", (actionPin.equals("pin")) ? "Pin chat" : "Unpin chat" ));

			// Delete is visible only when no selected chat is a group.
			mActionMode.getMenu().findItem(R.id.action_chats_delete)
					.setVisible((!TextUtils.isEmpty(showAction("delete")) && showAction("delete").equals("delete")))
					.setIcon(getDrawable(R.drawable.ic_delete, tintColor));

			// The title switches to "Unmute chat" only when every selected chat is muted. Example:
			// one muted and one unmuted chat give "mute", so the title reads "Mute chat".
			String actionMute = showAction("mute");
			int iconMuteId = R.drawable.ic_mute;
			String textMute = Lang.getText("", "Mute chat");
			if(!TextUtils.isEmpty(showAction("mute"))) {
				if(!actionMute.equals("mute")) {
					iconMuteId = R.drawable.ic_unmute;
					textMute = Lang.getText("", "Unmute chat");
				}
			}
			mActionMode.getMenu().findItem(R.id.action_chats_mute)
					.setVisible(true)
					.setIcon(getDrawable(iconMuteId, tintColor))
					.setTitle(textMute);

			// showAction("archive") always returns "unarchive", so this item is always visible and
			// labelled "Unarchive chat" with the unarchive icon.
			String actionArchive = showAction("archive");
			boolean isArchived = actionArchive.equals("archive");
			mActionMode.getMenu().findItem(R.id.action_chats_archive)
					.setVisible(!TextUtils.isEmpty(actionArchive))
					.setIcon(getDrawable(isArchived ? R.drawable.ic_archive_black_24dp : R.drawable.ic_unarchive_black_24dp, tintColor))
					.setTitle(Lang.getText("", (isArchived) ? "Archive chat" : "Unarchive chat" ));
			// The group items show only when exactly one group is selected and the user's role in
			// it allows the action, as worked out in showAction.
			mActionMode.getMenu().findItem(R.id.action_chats_delete_group)
					.setVisible(!TextUtils.isEmpty(showAction("deletegroup")));
			mActionMode.getMenu().findItem(R.id.action_chats_exit_group)
					.setVisible(!TextUtils.isEmpty(showAction("exitgroup")));
			mActionMode.getMenu().findItem(R.id.action_chats_leave_group)
					.setVisible(!TextUtils.isEmpty(showAction("leavegroup")));
			String actionDisableGroup = showAction("disablegroup");
			boolean isDisabled = TextUtils.isEmpty(actionDisableGroup);
			// The disable item is always hidden; only its title is computed.
			mActionMode.getMenu().findItem(R.id.action_chats_disable_group)
					.setVisible(false)
					.setTitle(Lang.getText("", (actionDisableGroup.equals("disableGroup")) ? "Disable group" : "Enable group"));

			// Visible only for a single selection: "Group info" for a group, "View contact" for
			// anything else.
			String actionViewContact = showAction("view");
			mActionMode.getMenu().findItem(R.id.action_chats_view_contact)
					.setVisible(!TextUtils.isEmpty(actionViewContact))
					.setTitle(Lang.getText("", actionViewContact.equals("groupinfo") ? "Group info" : "View contact" ));

			// "markasread" comes back when any selected chat has unread messages or is marked
			// unread, and the title then reads "Mark as read".
			String actionMarkUnread = showAction("markasunread");
			mActionMode.getMenu().findItem(R.id.action_chats_mark_as_unread)
					.setVisible(!TextUtils.isEmpty(actionMarkUnread))
					.setTitle(Lang.getText("", (!TextUtils.isEmpty(actionMarkUnread) && actionMarkUnread.equals("markasunread") ? "Mark as unread" : "Mark as read") ));

			// Stays visible while fewer rows are selected than the archived list holds.
			mActionMode.getMenu().findItem(R.id.action_chats_select_all)
					.setVisible(!TextUtils.isEmpty(showAction("selectall")));

			String strSelected = "" + mSelectedItems.size();
			mActionMode.setTitle(Lang.getText("", "%s ", strSelected));
		}
		// Unselecting the last row leaves selection mode and clears everything through
		// closeActionMode.
		if (mSelectedItems.size() == 0) {
			mIsSelectionMode = false;
			closeActionMode();
		}
	}

	/**
	 * Maps a menu action key to the value the menu needs. It returns the key or a variant of it
	 * when the action applies to the current selection, and "" when it does not. Callers test for
	 * an empty result or compare it with the key.
	 */
	private String showAction(String action) {
		switch (action) {
			case "pin":
				// Returns "pin" if any selected chat is unpinned, otherwise "unpin", which is also
				// the result for an empty selection.
				for (int i = 0; i < mSelectedHistories.size(); i++) {
					if (!mSelectedHistories.get(i).isPinned) return action;
				}
				return "unpin";
			case "delete":
				// One group in the selection is enough to rule out delete.
				for (int i = 0; i < mSelectedHistories.size(); i++) {
					if (mSelectedHistories.get(i).isGroup) return "";
				}
				return action;
			case "mute":
				String mute = "unmute";
				// With nothing selected, mute gives "", and the result is otherwise "unmute"
				// unless some chat is unmuted.
				if (mSelectedHistories.size() == 0) return "";
				for (int i = 0; i < mSelectedHistories.size(); i++) {
					if(!mSelectedHistories.get(i).isMuted) {
						mute = "mute";
					}
				}
				return mute;
			case "archive":
				return "unarchive";
			case "deletegroup":
			case "exitgroup":
			case "leavegroup":
			case "disablegroup":
				// The group actions need exactly one selected chat, and it must be a group.
				if(mSelectedHistories.size() == 1) {
					ChatHistory chatHistory = mSelectedHistories.get(0);
					if (chatHistory.isGroup) {
						MyGroup myGroup = AppDataManager.getInstance().getGroup(chatHistory.gid);
						boolean isDeleteGroup = false;
						boolean isDisableGroup = false;
						boolean isExitGroup = false;
						boolean isLeaveGroup = false;
						MOCA_GROUP_ROLE metaRole = null;
						// The role is owner when the group's owner number is the user. Otherwise
						// it is the user's role in Moca's contact list for the group, and
						// participant if the user is not in that list. A null list leaves the role
						// null, and then every group action gives "".
						if (MainActivity.isSelf(myGroup.ownerNumber)) {
							metaRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
						}
						boolean found = false;
						if (metaRole == null) {
							List<MOCA_GROUP_CONTACT> contactList = Moca.instance().getContactsByGroupId(myGroup.id);
							if (contactList != null) {
								for (MOCA_GROUP_CONTACT contact : contactList) {
									if (MainActivity.isSelf(contact.mobileNo)) {
										metaRole = contact.role;
										found = true;
										break;
									}
								}
								if (!found) {
									metaRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
								}
							}
						}
						if (action.equals("deletegroup")) {
							isDeleteGroup = (metaRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER);
							if(isDeleteGroup) return action;
						} else if (action.equals("disablegroup")) {
							isDisableGroup = (metaRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER);
							if(isDisableGroup) {
								// For an owner, a group that is currently disabled yields
								// "enablegroup" instead.
								action = (myGroup.isEnabled) ? "disablegroup" : "enablegroup";
								return action;
							}
						} else if(action.equals("exitgroup")) {
							isExitGroup = (metaRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
							if(isExitGroup) return action;
						} else if(action.equals("leavegroup")) {
							isLeaveGroup = (metaRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
							if(isLeaveGroup) {
								// Leave also needs MocaBridge to confirm membership, while exit
								// needs only the participant role.
								if (MocaBridge.amIInGroup(myGroup.id)) return action;
							}
						}
						return "";
					}
				}
				return "";
			case "view":
				if (mSelectedHistories.size() == 1) {
					if(mSelectedHistories.get(0).isGroup) {
						return "groupinfo";
					} else {
						return "viewcontact";
					}
				}
				// Breaking out reaches the final return "", so an empty or multiple selection
				// hides the view item.
				break;
			case "markasunread":
				for(int i = 0; i < mSelectedHistories.size(); i ++) {
					ChatHistory chatHistory = mSelectedHistories.get(i);
					if(chatHistory.unreadCount > 0 || chatHistory.markedAsUnread) {
						return "markasread";
					}
				}
				return action;
			case "selectall":
				// compareCount always equals the archived list size. Select all is offered
				// whenever the selected count differs from it.
				int compareCount = (mArchivedHistories.size() != 0) ? mArchivedHistories.size() : 0;
				if (compareCount != mSelectedHistories.size()) {
					return action;
				}
				break;
			default:
				return "";
		}
		return "";
	}

	/**
	 * Returns the icon resource tinted with tintColor through BitmapUtils.
	 */
	private Drawable getDrawable(int iconId, int tintColor) {
		return BitmapUtils.getColorFilter(iconId, -1, tintColor);
	}

	/**
	 * Creation inflates the menu and sets default titles and icons. itemCheckedChange later edits
	 * the same menu directly, so onPrepareActionMode reports no change.
	 */
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.chats_selection_menu, menu);
			MenuItem miPin = menu.findItem(R.id.action_chats_pin);
			MenuItem miDelete = menu.findItem(R.id.action_chats_delete);
			MenuItem miMute = menu.findItem(R.id.action_chats_mute);
			MenuItem miAchive = menu.findItem(R.id.action_chats_archive);
			MenuItem miViewContact = menu.findItem(R.id.action_chats_view_contact);
			MenuItem miUnread = menu.findItem(R.id.action_chats_mark_as_unread);
			MenuItem miSelectAll = menu.findItem(R.id.action_chats_select_all);
			miPin.setTitle(Lang.getText("", "Pin chat"));
			miDelete.setTitle(Lang.getText("", "Delete chat"));
			miMute.setTitle(Lang.getText("", "Mute chat"));
			miAchive.setTitle(Lang.getText("", "Archive chat"));
			miViewContact.setTitle(Lang.getText("", "View chat"));
			miUnread.setTitle(Lang.getText("", "Mark as unread"));
			miSelectAll.setTitle(Lang.getText("", "Select all"));

			int tintColor = Color.parseColor("#A6A6A6");
			miPin.setIcon(getDrawable(R.drawable.ic_menu_push_pin_24px, tintColor));
			miDelete.setIcon(getDrawable(R.drawable.ic_delete, tintColor));
			miMute.setIcon(getDrawable(R.drawable.speaker, tintColor));
			miAchive.setIcon(getDrawable(R.drawable.ic_archive_black_24dp, tintColor));

			// Stored here so itemCheckedChange can reach the menu even when the system created the
			// mode.
			mActionMode = mode;
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every action except select all ends selection once its work has been started.
			boolean closeActionMode = true;
			switch (item.getItemId()) {
				case R.id.action_chats_delete:
					// The ids are copied because closeActionMode clears mSelectedItems right after
					// this switch, while the dialog's OK button runs later.
					List<String> listDeleteChat = new ArrayList<>(mSelectedItems);
					showDeleteDialog(listDeleteChat);
					break;
				case R.id.action_chats_delete_group:
					if(mSelectedHistories.size() == 0) break;
					ChatHistory chatHistory = mSelectedHistories.get(0);
					// The third argument is 0 for delete, 1 for exit and 2 for leave, as these
					// three cases pass it.
					GroupOptionPopupMenu.showDialogExitRemoveConfirm(MainActivity.getThis(), chatHistory.gid, 0);
					break;
				case R.id.action_chats_exit_group:
					if(mSelectedHistories.size() == 0) break;
					ChatHistory exitChatHistory = mSelectedHistories.get(0);
					GroupOptionPopupMenu.showDialogExitRemoveConfirm(MainActivity.getThis(), exitChatHistory.gid, 1);
					break;
				case R.id.action_chats_leave_group:
					if(mSelectedHistories.size() == 0) break;
					ChatHistory chatLeaveGroup = mSelectedHistories.get(0);
					GroupOptionPopupMenu.showDialogExitRemoveConfirm(MainActivity.getThis(), chatLeaveGroup.gid, 2);
					break;
				case R.id.action_chats_disable_group:
					if(mSelectedHistories.size() == 0) break;
					ChatHistory disableChatHistory = mSelectedHistories.get(0);
					MyGroup myGroup = AppDataManager.getInstance().getGroup(disableChatHistory.gid);
					// disable is true when the group is currently disabled, and it is sent as 1,
					// otherwise 0.
					boolean disable = (!myGroup.isEnabled) ? true : false;
					ManageGroupDialog.showDialogBlockConfirm(MainActivity.getThis(), myGroup.id, (disable) ? 1: 0, myGroup.name, null);
					break;
				case R.id.action_chats_archive:
					List<Pair<String, Boolean>> listArchiveChats1 = new ArrayList<>();
					for (int i = 0; i < mSelectedItems.size(); i++) {
						String peerTag = mSelectedItems.get(i);
						ChatHistory chatHistory1 = AppDataManager.getInstance().getChatHistory(peerTag);
						// Each pair carries a session id and its current archived flag, read again
						// from AppDataManager, and all pairs are saved in one call.
						listArchiveChats1.add(new Pair<>(chatHistory1.sessionId, chatHistory1.isArchived));
					}
					AppDataManager.getInstance().saveArchivedChats(listArchiveChats1);
					break;
				case R.id.action_chats_pin:
					boolean newPin = false;
					List<Pair<String, Boolean>> listPinChats = new ArrayList<>();
					for (int i = 0; i < mSelectedItems.size(); i++) {
						String peerTag = mSelectedItems.get(i);
						ChatHistory chatHistory1 = AppDataManager.getInstance().getChatHistory(peerTag);
						listPinChats.add(new Pair<>(chatHistory1.sessionId, chatHistory1.isPinned));
					}
					// newPin is never changed, so the second argument is always true.
					AppDataManager.getInstance().savePinnedChats(listPinChats, !newPin);
					break;
				case R.id.action_chats_mute:
					if(mSelectedHistories.size() == 0) break;
					AppDataManager.getInstance().showMuteOptions(mSelectedHistories);
					break;
				case R.id.action_chats_view_contact:
					if(mSelectedHistories.size() == 0) break;
					ChatHistory chatHistoryViewContact = mSelectedHistories.get(0);
					// The contact is looked up by session id and opened in the profile screen.
					MyContact myContact = AppDataManager.getInstance().getMyContact(chatHistoryViewContact.sessionId);
					MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, myContact);
					break;
				case R.id.action_chats_mark_as_unread:
					// Worked out once before the loop, so every chat is moved in the same
					// direction even as marking changes their state.
					String unreadAction = showAction("markasunread");
					for(int i = 0; i < mSelectedItems.size(); i ++) {
						String peerTag = mSelectedItems.get(i);
						ChatHistory chatHistoryMarkUnread = AppDataManager.getInstance().getChatHistory(peerTag);
						if(unreadAction.equals("markasunread")) {
							AppDataManager.getInstance().markAsUnread(chatHistoryMarkUnread, true);
						} else {
							AppDataManager.getInstance().markAsRead(chatHistoryMarkUnread);
						}
					}
					// Reloads the list and the chat counts so the unread badges match.
					updateListView("markasunread", true, false);
					MainActivity.getThis().updateChatsCount();
					break;
				case R.id.action_chats_select_all:
					// Select all keeps the mode open. It adds each row that is not already
					// selected and is not the "archive" row, then refreshes the menu and redraws
					// the rows with the new selection.
					closeActionMode = false;
					if (mIsSelectionMode) {
						for (int i = 0; i < mArchivedHistories.size(); i++) {
							ChatHistory chatHistorySelectAll = mArchivedHistories.get(i);
							if(!chatHistorySelectAll.sessionId.equals("archive") && !mSelectedItems.contains(chatHistorySelectAll.sessionId)) {
								mSelectedItems.add(chatHistorySelectAll.sessionId);
                                mSelectedHistories.add(chatHistorySelectAll);
							}
						}
						itemCheckedChange();
						updateList(mArchivedHistories);
					}
					break;
			}
			if (closeActionMode) closeActionMode();
			return true;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// When the bar is dismissed, the fragment's selection state is also reset.
			closeActionMode();
		}
	};

	private AlertDialog mDeleteDialog = null;

	/**
	 * Confirms deletion of the given session ids, in a dialog themed to match dark or light mode.
	 * Example: three ids make the message read "delete this 3 chats".
	 */
	private void showDeleteDialog(List<String> listDeleteChat) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity(), CustomTheme.isDarkTheme()
						? android.R.style.Theme_DeviceDefault_Dialog_Alert
						: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

		String str = (listDeleteChat.size() > 1) ? "delete this " + listDeleteChat.size() + " chats" : "delete this chat";
		builder.setTitle("Delete chat");
		builder.setMessage(Lang.getText("W256", "Are you sure want to %s?", str));
		builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for(int i = 0; i < listDeleteChat.size(); i ++) {
					String peerTag = listDeleteChat.get(i);
					ChatHistory chatHistoryDeleteChat = AppDataManager.getInstance().getChatHistory(peerTag);
					if(chatHistoryDeleteChat != null) {
						// Deletes by the history's phone number. Ids that no longer have a history
						// are skipped.
						deleteChat(chatHistoryDeleteChat.phoneNumber);
					}
				}
			}
		});
		builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogConfirmDelete();
			}
		});
		mDeleteDialog = builder.create();
		mDeleteDialog.show();
		CustomTheme.getInstance().setDialogBackground(mDeleteDialog.getWindow());
	}

	/**
	 * Closes the dialog if it is showing and drops the reference so a later dialog starts fresh.
	 */
	private void dismissDialogConfirmDelete() {
		if(mDeleteDialog != null) {
			if(mDeleteDialog.isShowing()) mDeleteDialog.dismiss();
			mDeleteDialog = null;
		}
	}

	/**
	 * The single exit from selection: it finishes the bar, clears both selection lists and the
	 * adapter's checks, and resets the flag. It does nothing when no action mode exists, so the
	 * lists are cleared only together with the bar.
	 */
	public void closeActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
			removeSelection();
			mIsSelectionMode = false;
		}
	}
	private void removeSelection() {
		mSelectedItems.clear();
		mSelectedHistories.clear();
		if (mAdapter != null) {
			mAdapter.removeSelection();
		}
	}

	/**
	 * Does nothing until _updateListView has created the layout manager.
	 */
	private void saveListViewState() {
		if(mLayoutManager == null) return;
		int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
		AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, firstVisibleItem);
	}

	/**
	 * update looks up keys of the form "g" plus gid and "c" plus peer tag here. prepareData clears
	 * it on every reload.
	 */
	private final List<String> mListViewAvailableContacts = new ArrayList<>();

	/**
	 * New history and new message events always rebuild the list. Other events matter only for
	 * chats in mListViewAvailableContacts: picture, info and typing events refresh a single row,
	 * and any other event rebuilds the list.
	 */
	public void update(String gid, String peerTag, String fromWhere) {
		if(fromWhere.equals("newhistory") || fromWhere.equals("newmsg")) {
			updateListView("updateByContact", true, false);
		} else if(mListViewAvailableContacts.contains("g" + gid) || mListViewAvailableContacts.contains("c" + peerTag)) {
			switch (fromWhere) {
				case "picreceive":
				case "info":
				case "grouppicchange":
					mAdapter.updateSingleItem(gid, peerTag, fromWhere);
					break;
				case "typingnotify":
					mAdapter.updateSingleItem(gid, peerTag, fromWhere);
					break;
				default:
					updateListView("updateByContact", true, false);
					break;
			}
		}
	}

	private final Handler mHandler = new Handler();
	private ChatsRecyclerviewAdapter mAdapter = null;
	private final List<ChatHistory> mArchivedHistories = new ArrayList<>();

	/**
	 * One shared instance holds the latest request and the throttle state. Reposting it after
	 * removeCallbacks replaces any pending run, and run uses only fromWhere and prepare.
	 */
	private class DelayUpdate implements Runnable {

		private boolean prepare, isSelfRead;
		private boolean isFirst = true;
		private boolean isSearch = false;
		private String fromWhere = "";
		/**
		 * Starting at -1 makes the first delta huge, so the first request always takes the
		 * immediate-post branch.
		 */
		private long lastPostAt = -1;

		@Override
		public void run() {
			_updateListView(fromWhere, prepare);
		}
	}
	private final DelayUpdate mDelayUpdate = new DelayUpdate();

	public void update() {
		updateListView("update", true, false);
	}

	/**
	 * Throttles list rebuilds. The first call posts after 1 ms. A call right after a search
	 * cancels any pending run and posts at once. A call whose prepare or isSelfRead flag differs
	 * from the stored one posts after 1 ms. Any other call waits 500 ms. Outside search, a call
	 * within 1000 ms of the last post runs when that second is up. For example, calls at 0, 400
	 * and 1200 ms post at 0 (lastPostAt starts at -1), 1000 and 1200 (running near 1700).
	 */
	public void updateListView(String fromWhere, boolean prepare, boolean isSelfRead) {
		// Requests that arrive before onCreateView has bound the list are dropped.
		if(mRvChatHistories == null) return;

		long postDelayDelta = 1;
		boolean postNow = false;
		if(mDelayUpdate.isFirst) {
			mDelayUpdate.isFirst = false;
			mDelayUpdate.prepare = prepare;
			mDelayUpdate.isSelfRead = isSelfRead;
		} else if(mDelayUpdate.isSearch) {
			mHandler.removeCallbacks(mDelayUpdate);
			mDelayUpdate.isSearch = false;
			mDelayUpdate.prepare = prepare;
			mDelayUpdate.isSelfRead = isSelfRead;
			postNow = true;
		} else if(mDelayUpdate.prepare != prepare || mDelayUpdate.isSelfRead != isSelfRead) {
			mDelayUpdate.prepare = prepare;
			mDelayUpdate.isSelfRead = isSelfRead;
		} else {
			postDelayDelta = 500;
		}

		long delta = (System.currentTimeMillis() - mDelayUpdate.lastPostAt);
		if(postNow || delta > 1000) {
			mDelayUpdate.lastPostAt = System.currentTimeMillis();

			mDelayUpdate.fromWhere = fromWhere;
			mHandler.removeCallbacks(mDelayUpdate);
			mHandler.postDelayed(mDelayUpdate, postDelayDelta);
		} else {
			mHandler.removeCallbacks(mDelayUpdate);
			mHandler.postDelayed(mDelayUpdate, 1000 - delta + 1);
		}
	}

	/**
	 * Builds the adapter, layout manager and divider once per view. Until then mLayoutManager is
	 * null and saveListViewState does nothing.
	 */
	private void _updateListView(String fromWhere, boolean prepare) {
		// Also creates the adapter when the RecyclerView has lost its adapter. Each pass through
		// that branch adds another divider decoration.
		if(mRvChatHistories == null) return;

		if(mAdapter == null || mRvChatHistories.getAdapter() == null) {
			mAdapter = new ChatsRecyclerviewAdapter(MainActivity.getThis(), mRvChatHistories);
			mLayoutManager = new LinearLayoutManager(MainActivity.getThis(),
					LinearLayoutManager.VERTICAL, false);

			mRvChatHistories.addItemDecoration(new DividerItemDecoration(mRvChatHistories.getContext(), DividerItemDecoration.VERTICAL));
			mRvChatHistories.setLayoutManager(mLayoutManager);
			mRvChatHistories.setAdapter(mAdapter);
		}

		// The saved position is restored before the data reload.
		onRestoreInstanceState();

		// With prepare false, only the scroll position is restored, and the emptiness check below
		// uses the list's previous contents.
		if (prepare) {
			prepareData();
		}

		// An empty archive leaves this screen through the activity's back handling.
		if (mArchivedHistories.size() == 0) MainActivity.getThis().onBackPressed();
	}

	/**
	 * setData returns the number of rows shown. A search with text and no hits shows a no-results
	 * message naming the query and hides the hint. Otherwise zero rows show "There are no chats",
	 * and the hint shows only when rows exist.
	 */
	private void updateList(List<ChatHistory> chatHistories ) {
		int size = mAdapter.setData(chatHistories, mIsSearchOn, mSearchSqrStr, mSelectedItems);
		if(mIsSearchOn && size == 0 && !mSearchSqrStr.isEmpty()) {
			mTvNoResultsFound.setVisibility(View.VISIBLE);
			mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
			mTvMoreOptInfo.setVisibility(View.GONE);
		} else {
			if (size == 0) {
				mTvNoResultsFound.setVisibility(View.VISIBLE);
				mTvNoResultsFound.setText(Lang.getText("V396", "There are no chats"));
			} else {
				mTvNoResultsFound.setVisibility(View.GONE);
			}
			mTvMoreOptInfo.setVisibility((size == 0) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Loads the static archived map from storage only when it is empty, so an empty archive is
	 * read again on every reload. For each archived id, the matching history is used, or else an
	 * empty history is created; null results are skipped. Example: archived ids A and B with only
	 * A in the histories give A plus an empty history for B.
	 */
	private void prepareData() {
		List<ChatHistory> histories = AppDataManager.getInstance().getHistories(true);
		boolean found;
		mListViewAvailableContacts.clear();
		mArchivedHistories.clear();
		MainActivity.getThis().updateChatsCount();
		if(ChatsRecyclerviewFragment.mArchivedChats.size() == 0) {
			ChatsRecyclerviewFragment.mArchivedChats = AppDataManager.getInstance().readArchivedChats();
		}
		for (Map.Entry<String, Long> entry : ChatsRecyclerviewFragment.mArchivedChats.entrySet()) {
			found = false;
			for (int i = histories.size() - 1; i >= 0; i--) {
				ChatHistory chatHistory = histories.get(i);
				if (entry.getKey().equals(chatHistory.sessionId)) {
					// Marks the shared history object itself as archived, so other holders of it
					// see the flag.
					chatHistory.isArchived = true;
					mArchivedHistories.add(chatHistory);
					found = true;
					break;
				}
			}
			if (!found) {
				ChatHistory chatHistory = AppDataManager.getInstance().createEmptyHistory(entry.getKey());
				if (chatHistory != null) {
					chatHistory.isArchived = true;
					mArchivedHistories.add(chatHistory);
				}
			}
		}
		if (mArchivedHistories.size() != 0) {
			Collections.sort(mArchivedHistories, new ChatHistorySortComparator());
		}
		updateList(mArchivedHistories);
	}

	/**
	 * Orders by msgAt, descending. Example: msgAt 9 comes before msgAt 5, and Collections.sort
	 * keeps ties in their original order.
	 */
	public static class ChatHistorySortComparator implements Comparator<AppCommon.ChatHistory> {
		public int compare(AppCommon.ChatHistory o1, AppCommon.ChatHistory o2) {
			return Long.compare(o2.msgAt, o1.msgAt);
		}
	}

	/**
	 * Consumes the back press only to close an open selection bar, and returns false otherwise so
	 * the caller handles it.
	 */
	public boolean onBackPressed() {
		if (mActionMode != null) {
			closeActionMode();
			return true;
		}
		return false;
	}

	/**
	 * A failed delete shows a toast. The chat counts are refreshed only when Moca reports success.
	 */
	private void deleteChat(String peerTag) {
		MOCA_STATUS_CODE retCode = Moca.instance().deleteMessageByContactNo(peerTag, false);
		if (retCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
		}
		if (retCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) MainActivity.getThis().updateChatsCount();
	}

	/**
	 * Writes the chat as text to a temporary file named after the app and the peer's display name.
	 * Media files go first and the text file last in the attachments. The email client opens only
	 * if the file was written.
	 */
	private void doEmailChat(String sessionId, boolean includedMedia) {
		ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);

		// File name
		String fileName = MainActivity.getAppName() + " Chat with " + chatHistory.displayName;
		String emailAttachmentFile = FileUtils.getTempDir() + fileName + ".txt";
		List<String> emailAttachmentFiles = new ArrayList<>();
		if (includedMedia) emailAttachmentFiles.addAll(chatHistory.toEmailChatFiles());
		emailAttachmentFiles.add(emailAttachmentFile);

		if (FileUtils.writeFile(emailAttachmentFile, chatHistory.toEmailChat())) {
			AppUtils.gotoAndroidEmailClient(MainActivity.getThis(), null, fileName, emailAttachmentFiles);
		}
	}

	/**
	 * Both buttons email the chat; they differ only in whether media is attached.
	 */
	private void showDialogEmailChatConfirm(String sessionId) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity(), CustomTheme.isDarkTheme()
						? android.R.style.Theme_DeviceDefault_Dialog_Alert
						: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setTitle(Lang.getText("D40", "Email Chat"));
		builder.setMessage(Lang.getText("W71", "Attaching media will generate a large email message."));
		builder.setPositiveButton(Lang.getText("D239", "Attach Media"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doEmailChat(sessionId, true);
			}
		});
		builder.setNegativeButton(Lang.getText("D238", "Without Media"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doEmailChat(sessionId, false);
			}
		});
		mEmailChatConfirmDialog = builder.create();
		mEmailChatConfirmDialog.show();
		CustomTheme.getInstance().setDialogBackground(mEmailChatConfirmDialog.getWindow());
	}

	/**
	 * Closes the dialog if it is showing and drops the reference so a later dialog starts fresh.
	 */
	private void dismissDialogEmailChatConfirm() {
		if(mEmailChatConfirmDialog != null) {
			if(mEmailChatConfirmDialog.isShowing()) mEmailChatConfirmDialog.dismiss();
			mEmailChatConfirmDialog = null;
		}
	}

	/**
	 * Cancels any pending rebuild, clears typing indicators, closes popups and dialogs, saves the
	 * scroll position and ends selection, so nothing outlives the visible screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mDelayUpdate);
		if(mAdapter != null) mAdapter.removeTypingNotify(true, null, null);
		GroupOptionPopupMenu.dismissDialogExitRemoveConfirm();
		GroupOptionPopupMenu.dismiss();
		saveListViewState();
		ManageGroupDialog.dismissDialog();
		MainActivity.getThis().dismissContactPopupDialog();
		closeActionMode();
		dismissDialogEmailChatConfirm();
	}

	// Global Search start

	private boolean mIsSearchOn = false;
	/**
	 * The query that the adapter highlights and that updateList quotes in the no-results message.
	 */
	private String mSearchSqrStr = "";

	/**
	 * Setting isSearch makes the next updateListView cancel any pending run and post at once.
	 * Queries longer than one character also start a Moca search, with an id made unique by the
	 * current time.
	 */
	public void doSearch(boolean isSearchOn, String searchSrq) {
		mIsSearchOn = isSearchOn;
		mSearchSqrStr = searchSrq;
		mDelayUpdate.isSearch = true;
		updateListView("doSearch", true, false);

		if(mIsSearchOn && searchSrq.length() > 1) {
			// Search all
			String searchId = "csearch" + System.currentTimeMillis();
			Moca.instance().searchPaginationData(
					searchId,
					-1,
					-1,
					"all",
					"all",
					searchSrq);
		}
	}

	// Global Search end

	private static void setThis(ArchivedChatsFragment th) {
		// Called from onAttach, so the handle points at the most recently attached instance.
		mThis = th;
	}

	public static ArchivedChatsFragment getThis() {
		return mThis;
	}

	/**
	 * Returns false when no instance has attached.
	 */
	public static boolean isActive() {
		if(mThis != null) {
			return mThis.isActiveView();
		}
		return false;
	}

}
