/*
 * Shows a list screen for one contact: a regular group lists its participants with role tags, a
 * blast group lists its members, and a single contact lists the groups that both it and the
 * current user belong to. onStart picks one of three builders based on the contact given to
 * setInitValues. Each builder refills mContacts, and the helper lists, then updateListView hands
 * the rows to the inner adapter, which filters them by the search query and prepares one picture
 * request per row. Tapping a row opens a popup whose items depend on whether the current user owns
 * or moderates the group, and whose choices call Moca role, removal and history operations. A
 * static reference set in onAttach lets other code reach the attached instance.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class GroupParticipantsRecyclerviewFragment extends SuperFragment {
    private static final String TAG = "GroupParticipantsRecyclerviewFragment";
    /**
     * Final and false, so every branch of isActive that returns this field yields false.
     */
    private final boolean mIsActiveView = false;

    private TextView mTvTitle;

    private RecyclerView mRvGroupParticipants;
    private RecyclerTouchListener mRvTouchListener;
    private LinearLayoutManager mLayoutManager;
    /**
     * Rows produced by whichever builder ran last; each builder clears it first, and the adapter
     * copies it on every refresh.
     */
    private final List<AppCommon.MyContact> mContacts = new ArrayList<>();
    private AppCommon.MyContact mContact;
    /**
     * Phone numbers of group members whose role is anything other than participant, filled by
     * prepareGroupData and read by the popup menu and the adapter's role labels.
     */
    private final List<String> mSelectedModerators = new ArrayList<>();
    /**
     * Stays empty until updateGroupInfo reads the owner; it must be set before updateListView so
     * the adapter can tag the owner's row "[Admin]".
     */
    private String mGroupOwnerNo = "";
    /**
     * prepareGroupData stores phone numbers here, while updateBlastGroupInfo stores display names;
     * isActive searches this list when it is given no gid.
     */
    private final List<String> mGroupUserDisplayNames = new ArrayList<>();
    /**
     * Kept so that every refresh, not only the one from doSearch, reapplies the current filter.
     */
    private boolean mIsSearchOn = false;
    private String mSearchQryStr = "";

    /**
     * Only onAttach assigns this, so it refers to the most recently attached instance.
     */
    private static GroupParticipantsRecyclerviewFragment mThis;

    /**
     * Null means the next updateListView builds the adapter, layout manager and divider and
     * attaches them to the current RecyclerView.
     */
    private GroupContactsAdapter mAdapter = null;
    public GroupParticipantsRecyclerviewFragment() {
        // The fragment type is also used as the toast channel, through its ordinal, when a popup
        // action fails.
        mFragmentType = AppCommon.FragmentType.GroupParticipants;
    }

    public static void setThis(GroupParticipantsRecyclerviewFragment groupParticipantsFragment) {
        mThis = groupParticipantsFragment;
    }

    public static GroupParticipantsRecyclerviewFragment getThis() {
        return mThis;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_participants_recyclerview_fragment, container, false);

        RelativeLayout rlRoot = (RelativeLayout) view.findViewById(R.id.gprfRlRoot);
        mTvTitle = (TextView) view.findViewById(R.id.gprfTvPartyTitle);
        mRvGroupParticipants = (RecyclerView) view.findViewById(R.id.gprfRvGroupParticipants);
        // A screen shown again gets a new list view, which needs its own adapter.
        mAdapter = null;

        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mRvGroupParticipants.setBackgroundColor(MainActivity.getColorAppBgLite());

        return view;
    }

    /**
     * Must be called before onStart; an argument of any other type leaves the previous contact in
     * place, and a null contact makes onStart leave the screen.
     */
    public void setInitValues(Object obj) {
        if (obj instanceof AppCommon.MyContact) {
            mContact = (AppCommon.MyContact) obj;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registers the static instance before the superclass attach runs, so lookups through
        // getThis already see this fragment.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        String[] contactInfo;
        if (mContact == null) {
            // With no contact there is nothing to list, so the screen is popped instead.
            MainActivity.getThis().onBackPressed();
        } else if ((contactInfo = AppDataManager.getInstance().getContactInfo(mContact)) != null) {
            // Sets a provisional title; the blast and group builders replace it with freshly read
            // names.
            setActionBarTitle(contactInfo[0], contactInfo[1]);
            if (mContact.isBlast) {
                // The blast path refreshes the list itself, and only when there are members, so it
                // has no trailing updateListView call.
                updateBlastGroupInfo();
            } else {
                if (mContact.isGroup) {
                    updateGroupInfo();
                } else {
                    commonGroupInfo();
                }
                // The search view opens only when the contact carries exactly the string "search"
                // as its query.
                if (!TextUtils.isEmpty(mContact.searchQryStr) && mContact.searchQryStr.equals("search")) {
                    MainActivity.getThis().openSearchView();
                }
                // Runs after the builder, so the list also refreshes when the builder returned
                // early or found no rows, as with updateGroupInfo's null contact info or
                // commonGroupInfo with no match.
                updateListView("onStart");
            }
        }
    }

    private void setActionBarTitle(String title, String subTitle) {
        MainActivity.getThis().setActionBarTitle(title, subTitle);
    }

    private void updateBlastGroupInfo() {
        // If the blast group no longer exists, the user is sent to the Chats screen instead of
        // seeing an empty list.
        if (AppDataManager.getInstance().getBlastGroup(mContact.gid) == null) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Chats);
        } else {
            mContact.displayName = mContact.uiDisplayName;
            List<AppCommon.MyContact> blastGroupContacts = AppDataManager.getInstance().getBlastGroupContact(mContact.gid);
            mContacts.clear();
            mGroupUserDisplayNames.clear();
            if (blastGroupContacts != null) {
                for (AppCommon.MyContact c : blastGroupContacts) {
                    mContacts.add(c);
                    mGroupUserDisplayNames.add(c.displayName);
                }
            }

            // The subtitle is the list's toString, so two members named Ann and Bob give "[Ann,
            // Bob]".
            setActionBarTitle(mContact.displayName, mGroupUserDisplayNames.toString());

            // With no members the list is hidden and the adapter is not refreshed, so any rows
            // from an earlier pass stay in it behind the hidden view.
            if (mContacts.size() > 0) {
                mRvGroupParticipants.setVisibility(View.VISIBLE);
                updateListView("updateBlastGroupInfo");
            } else {
                mRvGroupParticipants.setVisibility(View.GONE);
            }
        }
    }

    private void updateGroupInfo() {
        AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);

        if (group == null) {
            // A group that is missing locally sends the user to the Contacts screen.
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Contacts);
        } else {
            // Both names take the stored group name, so the title reflects a rename made since the
            // contact object was built.
            mContact.displayName = mContact.uiDisplayName = group.name;

            mGroupOwnerNo = group.ownerNumber;

            prepareGroupData();

            String[] contactInfo = AppDataManager.getInstance().getContactInfo(mContact);
            // Without contact info the title and list are left as they are here, though onStart
            // still refreshes the list afterwards.
            if (contactInfo == null) {
                return;
            }

            setActionBarTitle(contactInfo[0], contactInfo[1]);

            updateListView("updateGroupInfo");
        }
    }

    /**
     * Lists every non-deleted group that contains both the viewed contact and the current user,
     * using each group's own contact entry as the row.
     */
    private void commonGroupInfo() {
        mContacts.clear();
        ArrayList<AppCommon.MyGroup> groupList = AppDataManager.getInstance().getGroupList();
        for (int i = 0; i < groupList.size(); i++) {
            AppCommon.MyGroup group = groupList.get(i);
            if (!group.isDeleted) {
                List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(group.id);
                if (contacts != null) {
                    boolean isContactFound = false, isSelfFound = false;
                    for (MOCA_GROUP_CONTACT gc : contacts) {
                        // Because of the else-if, a member whose number matches the contact is
                        // never also tested as self.
                        if (gc.mobileNo.equals(mContact.phoneNumber)) {
                            isContactFound = true;
                        } else if (MainActivity.isSelf(gc.mobileNo)) {
                            isSelfFound = true;
                        }
                        // Example: with members [self, X], where X is the viewed contact, the
                        // first pass sets isSelfFound and the second sets isContactFound, so the
                        // group is added and the scan of that group stops.
                        if (isContactFound && isSelfFound) /* Both the contact and self are members of this group */ {
                            AppCommon.MyContact groupContact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(group.id));
                            // A matching group without a stored contact entry for its group number
                            // is skipped.
                            if (groupContact != null) {
                                mContacts.add(groupContact);
                            }
                            break;
                        }
                    }
                }
            }
        }
        if (mContacts.size() > 0) {
            // With two shared groups the title reads "Groups in common(2)".
            mTvTitle.setText(Lang.getText("", "Groups in common(%s)", "" + mContacts.size()));
            mRvGroupParticipants.setVisibility(View.VISIBLE);
            updateListView("commonGroupInfo");
        } else {
            mRvGroupParticipants.setVisibility(View.GONE);
        }
    }

    private void prepareGroupData() {
        mContacts.clear();
        mGroupUserDisplayNames.clear();

        // The result is used without a null check, so this call must return a list.
        List<AppCommon.MyContact> contacts = MocaBridge.getContactsByGroupId(mContact.gid);
        mSelectedModerators.clear();

        // Any role other than participant counts as a moderator here, and this includes the
        // current user.
        if (contacts.size() != 0) {
            for (AppCommon.MyContact c : contacts) {
                if (c.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
                    mSelectedModerators.add(c.phoneNumber);
                }
            }
        }
        for (int i = 0; i < contacts.size(); i++) {
            AppCommon.MyContact c = contacts.get(i);
            // Skips the current user here so that, when still in the group, the user is appended
            // once after the loop as the last row.
            if (!c.isGroup && MainActivity.isSelf(c.phoneNumber)) {
                continue;
            }
            // Uses the stored contact for each number; an unknown number is added to the store
            // with null name fields so it still gets a row.
            if ((c = AppDataManager.getInstance().getMyContact(c.phoneNumber)) == null) {
                c = AppDataManager.getInstance().addContact(contacts.get(i).phoneNumber, null, null);
            }
            mGroupUserDisplayNames.add(c.phoneNumber);
            mContacts.add(c);
        }
        if (MocaBridge.amIInGroup(mContact.gid)) {
            mContacts.add(AppCommon.MyContact.getSelf(false));
        }
        // Gives an interim bare count; updateListView later replaces it with the "Participants
        // (n)" text.
        mTvTitle.setText("" + mContacts.size());
    }

    public static void update(String uid, String achState, String gid) {
        // Intentionally no-op
    }

    public void updateListView(String source) {
        // After onCreateView resets the adapter, the first refresh wires up the new view; the
        // divider is added only here, so repeated refreshes do not add one divider per call.
        if (mAdapter == null) {
            mAdapter = new GroupContactsAdapter();

            mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), RecyclerView.VERTICAL, false);
            mRvGroupParticipants.addItemDecoration(new DividerItemDecoration(mRvGroupParticipants.getContext(), DividerItemDecoration.VERTICAL));
            mRvGroupParticipants.setLayoutManager(mLayoutManager);
            mRvGroupParticipants.setAdapter(mAdapter);
        }

        mAdapter.setData(mContacts,false, mIsSearchOn, mSearchQryStr);

        // A plain contact means the common-groups view; groups and blast groups get the
        // participant count title.
        if (mContact != null && !mContact.isGroup && !mContact.isBlast) {
            mTvTitle.setText(Lang.getText("", "Groups in common(%s)", "" + mContacts.size()));
        } else {
            mTvTitle.setText(Lang.getText("", "Participants (%s)", "" + mContacts.size()));
        }

        // The old touch listener is removed before a new one is added; otherwise each refresh,
        // such as every search change, would add a listener, and one tap would call onItemClick
        // once for each.
        if (mRvTouchListener != null) mRvGroupParticipants.removeOnItemTouchListener(mRvTouchListener);
        mRvTouchListener = new RecyclerTouchListener(MainActivity.getThis(), mRvGroupParticipants, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, int position) {
                mAdapter.onItemClick(position);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });
        mRvGroupParticipants.addOnItemTouchListener(mRvTouchListener);
    }

    /**
     * Reports whether the attached instance currently shows the given group or participant; it is
     * false when nothing is attached or no contact has been set.
     */
    public static boolean isActive(String gid, String displayName) {
        GroupParticipantsRecyclerviewFragment f = getThis();
        if (f == null || f.mContact == null) {
            return false;
        }
        if (TextUtils.isEmpty(gid) && TextUtils.isEmpty(displayName)) {
            return f.mIsActiveView;
        }
        if (f.mContact.isGroup) {
            // With a gid the group id is compared; with a null gid the name is looked up in
            // mGroupUserDisplayNames, which holds phone numbers for regular groups.
            return (gid != null) ? f.mContact.gid.equals(gid) : f.mGroupUserDisplayNames.contains(displayName);
        } else {
            if (f.mContact.phoneNumber.equals(displayName)) {
                return f.mIsActiveView;
            }
            return f.mIsActiveView;
        }
    }

    private CustomPopupMenu mUserPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mUserPopupMenuItems = new ArrayList<>();

    /**
     * The filter itself runs in the adapter's setData through each contact's contains check.
     */
    public void doSearch(boolean on, String qryStr) {
        mIsSearchOn = on;
        mSearchQryStr = qryStr;

        updateListView("search");
    }

    public void showUserPopupMenu(boolean shouldShow, final AppCommon.MyContact contact) {
        // Any open menu is closed first, so at most one stays on screen; calling with shouldShow
        // false only closes it.
        if (mUserPopupMenu != null) {
            mUserPopupMenu.dismiss();
            mUserPopupMenu = null;
        }
        if (!shouldShow) {
            return;
        }

        mUserPopupMenuItems.clear();
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("message", -1, "Message " + contact.displayName));
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("view", -1, "View " + contact.displayName));

        // Admin actions appear only for a group that exists and is not deleted; everyone else gets
        // only Message and View.
        AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
        if (group != null && !group.isDeleted) {
            // The owner gets toggle admin, remove, and history-on when history is off for that
            // member.
            if (MainActivity.isSelf(mGroupOwnerNo)) {
                if (mSelectedModerators.contains(contact.phoneNumber)) {
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove group admin", -1, "Remove group admin"));
                } else {
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("make group admin", -1, "Make group admin"));
                }
                mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("", "Remove %s", contact.displayName)));
                if (!contact.historyOn) {
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("group history", -1, "Group history on"));
                }
            } else if (mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo) && !mGroupOwnerNo.equals(contact.phoneNumber)) {
                mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("", "Remove %s", contact.displayName)));
                if (!contact.historyOn) {
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("group history", -1, "Group history on"));
                }
            }
        }

        mUserPopupMenu = new CustomPopupMenu(MainActivity.getThis(), -1, null, null);
        mUserPopupMenu.setItems(mUserPopupMenuItems, (itemId, clicked, popupMenuItem) -> {
            if (clicked) {
                // Starts as OK, so view and message, and any case whose permission check fails at
                // click time, never show the failure toast.
                MOCA_STATUS_CODE ret = MOCA_STATUS_CODE.MOCA_STATUS_OK;
                switch (popupMenuItem.id) {
                    case "view":
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, contact);
                        break;
                    case "message":
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, contact);
                        break;
                    case "remove group admin":
                    case "make group admin":
                        // Ownership is checked again when the item is clicked, and the member's
                        // current role decides whether it is demoted or promoted.
                        if (MainActivity.isSelf(mGroupOwnerNo)) {
                            if (mSelectedModerators.contains(contact.phoneNumber)) {
                                ret = Moca.instance().changeGroupRole(mContact.gid, contact.phoneNumber, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
                            } else {
                                ret = Moca.instance().changeGroupRole(mContact.gid, contact.phoneNumber, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
                            }
                        }
                        break;
                    case "remove":
                        if (MainActivity.isSelf(mGroupOwnerNo) || mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo)) {
                            ret = Moca.instance().deleteContactFromGroup(mContact.gid, contact.phoneNumber);
                        }
                        break;
                    case "group history":
                        // Sends the flipped flag and updates the local copy only when the call
                        // returns OK, so a failure leaves the row's state unchanged.
                        ret = Moca.instance().groupHistory(mContact.gid, contact.phoneNumber, !contact.historyOn);
                        if (ret == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            if (contact.historyOn) {
                                contact.historyOn = false;
                            } else {
                                contact.historyOn = true;
                            }
                        }
                        break;
                }
                if (ret != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                }
            }
            // Closes the menu after every callback, whether or not an item was actually clicked.
            showUserPopupMenu(false, null);
        });

        // Uses a width of 275 on normal-size screens and 320 on others, passed through
        // ScreenInfo.getDPIvalue.
        mUserPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 275 : 320));
        mUserPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mUserPopupMenu.setOutsideTouchable(true);
        mUserPopupMenu.showAsDialog();
    }

    public boolean onBackPressed() {
        return false;
    }

    private class GroupContactsAdapter extends RecyclerView.Adapter<GroupContactsAdapter.ViewHolder> {
        /**
         * Read when the adapter is created, so MainActivity must already exist by then.
         */
        private final float PIC_SIZE = MainActivity.getThis().getResources().getDimension(R.dimen.buddy_profile_icon_size);
        private boolean _isCommonGroup = false;
        private final List<AppCommon.MyContact> _contacts = new ArrayList<>();
        private final List<BitmapLoadingProcess.BitmapInfo> _bitmapInfos = new ArrayList<>();

        /**
         * Rebuilds the displayed rows from the given list, skipping those that fail the search,
         * and writes display fields onto the passed contact objects themselves.
         */
        public void setData(List<AppCommon.MyContact> contacts, boolean isCommonGroup, boolean doSearch, String qryStr) {
            _isCommonGroup = isCommonGroup;

            _contacts.clear();
            _bitmapInfos.clear();
            if (contacts != null && contacts.size() != 0) {
                for (int i = 0; i < contacts.size(); ++i) {
                    AppCommon.MyContact contact = contacts.get(i);
                    contact.normalize();

                    // The visible name is reset to the plain display name before filtering, so
                    // text from an earlier pass does not carry over.
                    contact.uiDisplayName = contact.displayName;

                    if (doSearch && !contact.contains(qryStr, true)) {
                        continue;
                    }
                    if (contact.isGroup) {
                        String[] contactInfo = AppDataManager.getInstance().getContactInfo(contact);
                        // Group rows use the second element of the contact info as their status
                        // line.
                        contact.statusMsg = contactInfo[1];
                    } else {
                        if (MainActivity.isSelf(contact.phoneNumber)) {
                            contact.statusMsg = MainActivity.mLoginInfo.statusMsg;
                        }
                        // The owner check comes first, so an owner who is also in the moderator
                        // list is labeled "[Admin]".
                        if (contact.phoneNumber.equals(mGroupOwnerNo)) {
                            contact.groupRole = "[Admin]";
                        } else if (mSelectedModerators.contains(contact.phoneNumber)) {
                            contact.groupRole = "[Moderator]";
                        } else {
                            contact.groupRole = "";
                        }
                    }
                    // Add the contact MyContact to _contacts list
                    _contacts.add(contact);

                    // Setup Bitmapinfo for the contact and add to _bitmapInfos list
                    BitmapLoadingProcess.BitmapInfo bmi = new BitmapLoadingProcess.BitmapInfo(contact.phoneNumber + "_" + contact.gid, i, -1);
                    bmi.setSize(PIC_SIZE, PIC_SIZE);
                    if (contact.isGroup) {
                        bmi.setDefaultResId(R.drawable.group);
                        bmi.setDownloadPathOrUri(contact.downloadedPath, null);
                    } else {
                        if (MainActivity.isSelf(contact.phoneNumber)) {
                            if (TextUtils.isEmpty(MainActivity.mLoginInfo.selfPicPath)) {
                                // The user's own picture path is fetched once when it is empty and
                                // then kept in the login info for later rows.
                                MainActivity.mLoginInfo.selfPicPath = Moca.instance().getProfilePicture(true);
                            }
                            bmi.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
                        } else {
                            bmi.setDownloadPathOrUri(contact.downloadedPath, contact.photoUri);
                        }
                        // Supplies the fallback character shown when no picture is available.
                        bmi.setDisplayChar(AppCommon.getCharForCustomPic(contact.uiDisplayName));
                    }
                    _bitmapInfos.add(bmi);
                }
            }
            // The whole list is replaced, so a full change notification is used rather than
            // item-level updates.
            notifyDataSetChanged();
        }

        @Override
        public GroupContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.buddy_profile_group_contact_item, parent, false);
            return new GroupContactsAdapter.ViewHolder(v);

        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(GroupContactsAdapter.ViewHolder holder, int pos) {
            // Rows come from the adapter's filtered copy, so pos matches setData's output rather
            // than mContacts.
            final AppCommon.MyContact contact = _contacts.get(pos);
            // Populate displayName
            holder.tvDisplayName.setText(Html.fromHtml(contact.uiDisplayName));
            // Hide phone number
            holder.tvNumber.setVisibility(View.GONE);
            holder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
            // Populate status msg
            if (TextUtils.isEmpty(contact.statusMsg)) {
                holder.tvStatus.setVisibility(View.GONE);
            } else {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(contact.statusMsg);
            }
            if (_isCommonGroup) {
                holder.tvGroupRole.setVisibility(View.GONE);
                holder.tvStatus.setText(contact.statusMsg);
                holder.tvBuddyLoginName.setVisibility(View.GONE);
            } else {
                holder.tvGroupRole.setVisibility(View.VISIBLE);
                holder.tvGroupRole.setText(contact.groupRole);
                holder.tvBuddyLoginName.setVisibility(View.GONE);
            }
            // Show contact popup when the contact pic is clicked
            holder.ivContactPhoto.setOnClickListener((View v) -> {
                if (!MainActivity.isSelf(contact.phoneNumber)) {
                    MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                }
            });
            holder.tvContactPhotoChar.setOnClickListener((View v) -> {
                if (!MainActivity.isSelf(contact.phoneNumber)) {
                    MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                }

            });
            // Init buddy presence indicator
            AppUtils.updateBuddyPresence(true, contact.isKnownContact(), holder.vBuddyPresence, contact.presence);
            // Populate the reused holder instance with contact pic provided from bitmaploadingprocess
            if (contact.extraOptResId != -1) {
                holder.ivContactPhoto.setImageResource(contact.extraOptResId);
            } else {
                // _bitmapInfos is appended together with _contacts in setData, so both lists share
                // the same row index.
                BitmapLoadingProcess.BitmapInfo bitmapInfo = _bitmapInfos.get(pos);
                MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, bitmapInfo);
            }
        }

        // Return the number of items in the data set (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return _contacts.size();
        }

        /**
         * The position comes from the touch listener; tapping the user's own row opens no menu.
         */
        public void onItemClick(int position) {
            AppCommon.MyContact contact = _contacts.get(position);
            if (!MainActivity.isSelf(contact.phoneNumber)) {
                GroupParticipantsRecyclerviewFragment.this.showUserPopupMenu(true, contact);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Looks up the row's views once per inflated row, and sets the text colors here rather
         * than on every bind.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private View vBuddyPresence;
            private ImageView ivBlocked;
            private ImageView ivContactPhoto;
            private TextView tvContactPhotoChar;
            private TextView tvDisplayName;
            private TextView tvNumber;
            private TextView tvStatus;
            private TextView tvGroupRole;
            private TextView tvBuddyLoginName;

            public ViewHolder(View v) {
                super(v);
                vBuddyPresence = v.findViewById(R.id.bpgciVBuddyPresence);
                ivBlocked = (ImageView) v.findViewById(R.id.bpgciIvBlocked);
                ivContactPhoto = (ImageView) v.findViewById(R.id.bpgciIvPhoto);
                tvContactPhotoChar = (TextView) v.findViewById(R.id.bpgciTvChar);
                tvDisplayName = (TextView) v.findViewById(R.id.bpgciTvDisplayName);
                tvNumber = (TextView) v.findViewById(R.id.bpgciTvMobileNumber);
                tvStatus = (TextView) v.findViewById(R.id.bpgciTvStatus);
                tvGroupRole = (TextView) v.findViewById(R.id.bpgciTvGroupRole);
                tvBuddyLoginName = (TextView) v.findViewById(R.id.bpgciTvBuddyLoginName);
                // Clip contact pic views to their outline
                ivContactPhoto.setClipToOutline(true);
                tvContactPhotoChar.setClipToOutline(true);

                // Init the contact display value for tvDisplayName
                tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
                // Init the contact display value for tvStatus
                tvStatus.setTextColor(MainActivity.getColorAppDisplaySubText());
                // Init the contact display value for tvGroupRole
                tvGroupRole.setTextColor(MainActivity.getColorAppDisplaySubText());
            }
        }
    }
}
