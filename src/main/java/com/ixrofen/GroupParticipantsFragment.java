/*
 * Shows a list of people or groups tied to one chosen contact: the members of a group, the
 * recipients of a blast group, or the groups a single contact shares with the self user. onStart
 * picks one of three loaders based on the MyContact given to setInitValues. Each loader refills
 * the shared mContacts list, and updateListView hands that list to the inner adapter, which adds a
 * role label, status text and picture info to each row. A static mThis, set in onAttach, lets
 * other code refresh the list through update() or ask isActive() what is being shown. Tapping a
 * row opens a popup menu whose management entries depend on whether the self user owns or
 * moderates the group.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon.FragmentType;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.MyGroup;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess.BitmapInfo;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class GroupParticipantsFragment extends SuperFragment{
    private static final String TAG = "GroupParticipantsFragment";
    /**
     * Points to the most recently attached instance and is not cleared in onStop, so static
     * callers also read mIsActiveView to know whether the screen is visible.
     */
    private static GroupParticipantsFragment mThis = null;

    /**
     * Set only through setInitValues; its isBlast and isGroup flags decide which loader onStart
     * runs.
     */
    private MyContact mContact;
    private ListView mLvGroupParticipants;
    private TextView mTvTitle;
    /**
     * Rows for the list; the loaders clear and refill it in place, and updateListView copies it
     * into the adapter.
     */
    private final List<MyContact> mContacts = new ArrayList<>();
    /**
     * Phone numbers of members whose role is anything but participant; it drives the [Moderator]
     * label, the menu entries and the direction of the admin toggle.
     */
    private final List<String> mSelectedModerators = new ArrayList<>();
    /**
     * Set only by updateGroupInfo, so it stays empty for blast groups and common-group lists and
     * no row there gets the [Admin] label.
     */
    private String mGroupOwnerNo = "";
    /**
     * Holds member phone numbers (without self) for groups but display names for blast groups;
     * isActive searches it for a number.
     */
    private final List<String> mGroupContactNos = new ArrayList<>();
    private GroupContactsAdapter mAdapter = null;
    /**
     * True between onStart and onStop; static refreshes are skipped while it is false.
     */
    private boolean mIsActiveView = false;

    /**
     * At most one popup is kept; showUserPopupMenu dismisses the old one before it builds a new
     * one.
     */
    private CustomPopupMenu mUserPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mUserPopupMenuItems = new ArrayList<>();

    public GroupParticipantsFragment() {
        this.mFragmentType = FragmentType.GroupParticipants;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_participants_fragment, container, false);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.gpfRlRoot);

        mTvTitle = (TextView) view.findViewById(R.id.gpfTvPartyTitle);
        mLvGroupParticipants = (ListView) view.findViewById(R.id.gpfLvGroupParticipants);

        // The root and the list both take the light app background, so empty space and rows match.
        root.setBackgroundColor(MainActivity.getColorAppBgLite());
        mLvGroupParticipants.setBackgroundColor(MainActivity.getColorAppBgLite());

        return view;
    }

    /**
     * Any value that is not a MyContact leaves mContact unchanged, and onStart then closes the
     * screen if it is still null.
     */
    public void setInitValues(Object value) {
        if (value instanceof MyContact)
            mContact = (MyContact) value;
    }

    @Override
    public void onAttach(Context context) {
        // mThis is set before super.onAttach, so static callers can reach this fragment as soon as
        // it is attached.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsActiveView = true;
        String []arr;

        // With no contact there is nothing to list, so the fragment leaves through the activity's
        // back handling.
        if (mContact == null) {
            MainActivity.getThis().onBackPressed();
            return;
        } else {
            // The blast path returns early because updateBlastGroupInfo refreshes the list itself,
            // so the search check below does not run for it.
            if (mContact.isBlast) {
                updateBlastGroupInfo(true);
                return;
            } else if (mContact.isGroup) {
                updateGroupInfo();
            } else {
                // For a single contact, getContactInfo gives the title (element 0) and the
                // subtitle (element 1). A null result leaves the screen untouched.
                arr = AppDataManager.getInstance().getContactInfo(mContact);
                if (arr == null)
                    return;
                setActionBarTitle(arr[0], arr[1]);
                commonGroupInfo();
            }
        }

        // Only the exact value "search" opens the search view, and only after the data above has
        // loaded.
        if (!TextUtils.isEmpty(mContact.searchQryStr) && mContact.searchQryStr.equals("search"))
            MainActivity.getThis().openSearchView();

        updateListView();
    }

    @Override
    public void onStop() {
        mIsActiveView = false;
        super.onStop();
    }

    private void setActionBarTitle(String title, String subTitle) {
        MainActivity.getThis().setActionBarTitle(title, subTitle);
    }

    /**
     * A missing blast group sends the user to the chats list. Otherwise the members come from the
     * blast group's contacts, and the list is hidden when there are none.
     */
    private void updateBlastGroupInfo(boolean force) {
        if (AppDataManager.getInstance().getBlastGroup(mContact.gid) == null) {
            MainActivity.getThis().switchFragment(FragmentType.Chats);
            return;
        } else
            mContact.displayName = mContact.uiDisplayName;

        mContacts.clear();
        mGroupContactNos.clear();
        List<MyContact> contacts = AppDataManager.getInstance().getBlastGroupContact(mContact.gid);
        if (contacts != null) {
            for (MyContact c : contacts) {
                mContacts.add(c);
                mGroupContactNos.add(c.displayName);
            }
        }

        // The subtitle is List.toString of the collected names, so two members read as "[Ann,
        // Bob]".
        setActionBarTitle(mContact.displayName, mGroupContactNos.toString());
        if (mContacts.size() > 0) {
            mLvGroupParticipants.setVisibility(View.VISIBLE);
            this.updateListView();
        } else {
            mLvGroupParticipants.setVisibility(View.GONE);
        }
    }

    /**
     * A group that cannot be found sends the user to the contacts screen. Otherwise the group name
     * becomes both display names of mContact.
     */
    private void updateGroupInfo() {
        MyGroup grp = AppDataManager.getInstance().getGroup(mContact.gid);
        if (grp == null) {
            MainActivity.getThis().switchFragment(FragmentType.Contacts);
            return;
        } else
            mContact.displayName = mContact.uiDisplayName = grp.name;

        // Starts as participant. It becomes owner when the owner number is self, or else takes the
        // role of the first member entry whose number is self.
        MOCA_GROUP_ROLE myRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        if (MainActivity.isSelf(grp.ownerNumber)) {
            myRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
        } else {
            List<MOCA_GROUP_CONTACT> mcontacts = Moca.instance().getContactsByGroupId(mContact.gid);
            if (mcontacts != null) {
                for (MOCA_GROUP_CONTACT c : mcontacts) {
                    if (MainActivity.isSelf(c.mobileNo)) {
                        myRole = c.role;
                        break;
                    }
                }
            }
        }
        // The owner number must be stored before updateListView, because setData compares each row
        // with it to assign [Admin].
        mGroupOwnerNo = grp.ownerNumber;
        prepareGroupData();
        String []arr = AppDataManager.getInstance().getContactInfo(mContact);
        if (arr == null)
            return;
        setActionBarTitle(arr[0], arr[1]);
        updateListView();
    }

    // lists the groups that both this contact and the self user belong to
    private void commonGroupInfo() {
        mContacts.clear();

        String cno;
        boolean isBuddy, isSelf;
        ArrayList<MyGroup> grps = AppDataManager.getInstance().getGroupList();
        MyContact myContact;
        // Scans each non-deleted group. A group counts once both the contact's number and a self
        // number have appeared among its members. For members A, self, B with contact A, the match
        // happens at the second entry and the scan of that group stops there.
        for (int i=0; i<grps.size(); i++) {
            MyGroup grp = grps.get(i);

            if (grp.isDeleted)
                continue;

            List<MOCA_GROUP_CONTACT> mcontacts = Moca.instance().getContactsByGroupId(grp.id);
            if (mcontacts != null) {
                isSelf = isBuddy = false;
                for (MOCA_GROUP_CONTACT c : mcontacts) {
                    if (c.mobileNo.equals(mContact.phoneNumber)) {
                        isBuddy = true;
                    } else if (MainActivity.isSelf(c.mobileNo)) {
                        isSelf = true;
                    }
                    if (isBuddy && isSelf) {
                        // The group's own contact entry is found through its special phone number.
                        // If no entry exists, the group is left out but its scan still ends.
                        cno = AppDataManager.getSpGroupPhoneNo(grp.id);
                        myContact = AppDataManager.getInstance().getMyContact(cno);
                        if (myContact != null)
                            mContacts.add(myContact);
                        break;
                    }
                }
            }
        }
        if (mContacts.size() > 0) {
            // The count is put into the header text, e.g. 2 shared groups gives "Groups in
            // common(2)".
            mTvTitle.setText(Lang.getText("", "Groups in common(%s)", "" +mContacts.size()));
            mLvGroupParticipants.setVisibility(View.VISIBLE);
            this.updateListView();
        } else {
            mLvGroupParticipants.setVisibility(View.GONE);
        }
    }

    /**
     * Member entries come from MocaBridge and are collected into rows, with group and self
     * handling below.
     */
    private void prepareGroupData() {
        mContacts.clear();
        mGroupContactNos.clear();
        List<MyContact> contacts;

        contacts = MocaBridge.getContactsByGroupId(mContact.gid);
        mSelectedModerators.clear();
        // Moderators are gathered from every entry, including self, so the self number can be
        // found here when the menu checks moderator rights.
        if (contacts.size() != 0) {
            for (MyContact c : contacts)
                if (c.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)
                    mSelectedModerators.add(c.phoneNumber);
        }

        MyContact myContact;
        for (int i=0; i<contacts.size(); i++) {
            MyContact c = contacts.get(i);
            // Self is skipped here and added once at the end, so self always appears as the last
            // row. Entries flagged isGroup are not skipped even when the number matches self.
            if (!c.isGroup && MainActivity.isSelf(c.phoneNumber))
                continue;
            myContact = AppDataManager.getInstance().getMyContact(c.phoneNumber);
            if (myContact == null) // group member contact is not there in our contacts list
                myContact = AppDataManager.getInstance().addContact(c.phoneNumber, null, null);
            mGroupContactNos.add(myContact.phoneNumber);
            mContacts.add(myContact);
        }
        // Self is listed only if MocaBridge reports the self user is still in the group.
        if (MocaBridge.amIInGroup(mContact.gid)) { // add my (self) contact into group members list
            mContacts.add(MyContact.getSelf(false));
        }
        // Writes a bare count; updateListView later replaces it with the labelled participant
        // count.
        mTvTitle.setText("" + mContacts.size());
    }

    /**
     * Refreshes from mContacts as it stands, without reloading group data, and only when an
     * instance exists and is visible; the arguments do not change what is shown.
     */
    public static void update(String groupNo, String msg, String htmlBody) {
        if (mThis != null && mThis.mIsActiveView) {
            mThis.updateListView();
        }
    }

    /**
     * The adapter is created once and reused. setData copies the entries into its own list, so
     * later clears of mContacts do not change the rows until the next call.
     */
    public void updateListView() {
        if (mAdapter == null) {
            mAdapter = new GroupContactsAdapter(MainActivity.getThis());
            mLvGroupParticipants.setAdapter(mAdapter);
        }
        mAdapter.setData(mContacts, false);
        mTvTitle.setText(Lang.getText("", "Participants (%s)", ""+mContacts.size()));
        // The click listener is set again on each call and only forwards the position to the
        // adapter.
        mLvGroupParticipants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.onItemClick(position);
            }
        });
    }

    public static void setThis(GroupParticipantsFragment frg) {
        mThis = frg;
    }

    public static GroupParticipantsFragment getThis() {
        return mThis;
    }

    /**
     * If both arguments are empty, the answer is just visibility. For a group contact, a non-null
     * gid is compared with the group id, else num is looked up in mGroupContactNos. These group
     * answers do not depend on visibility. For a single contact, the answer is true only when num
     * matches and the view is visible.
     */
    public static boolean isActive(String gid, String num) {
        if (mThis != null && mThis.mContact != null) {
            if (TextUtils.isEmpty(gid) && TextUtils.isEmpty(num))
                return mThis.mIsActiveView;
            else if (mThis.mContact.isGroup) {
                if (gid != null)
                    return mThis.mContact.gid.equals(gid);
                return mThis.mGroupContactNos.contains(num);
            } else
                return mThis.mContact.phoneNumber.equals(num) ? mThis.mIsActiveView : false;
        }
        return false;
    }

    /**
     * Keeps a copy of the contacts and one BitmapInfo per row at the same index; getView reads
     * both by position, so they must stay aligned.
     */
    private class GroupContactsAdapter extends BaseAdapter {
        private boolean _isCommonGroup = false;
        private final List<MyContact> _contacts = new ArrayList<>();
        private final List<BitmapInfo> _bitmapInfos = new ArrayList<>();
        private final LayoutInflater _inflater;
        private final float PIC_SIZE;

        private GroupContactsAdapter(Context context) {
            _inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Changes the given MyContact objects in place: it normalizes them, copies displayName to
         * uiDisplayName, and fills statusMsg and groupRole. Empty or null input clears the rows
         * and still notifies the list.
         */
        public void setData(List<MyContact> contacts, boolean isCommonGroup) {
            _isCommonGroup = isCommonGroup;
            _contacts.clear();
            _bitmapInfos.clear();
            if (contacts == null || contacts.size() == 0) {
                notifyDataSetChanged();
                return;
            }

            MyContact contact;
            for (int i = 0; i<contacts.size(); i++) {
                contact = contacts.get(i);
                contact.normalize();
                // This overwrites uiDisplayName with displayName for every row, including self and
                // group rows.
                contact.uiDisplayName = contact.displayName;
                if (contact.isGroup) {
                    String []arr = AppDataManager.getInstance().getContactInfo(contact);
                    if (arr != null)
                        contact.statusMsg = arr[1];
                } else {
                    if (MainActivity.isSelf(contact.phoneNumber))
                        contact.statusMsg = MainActivity.mLoginInfo.statusMsg;
                    // The owner is checked before moderators, so an owner who is also in
                    // mSelectedModerators gets [Admin].
                    if (contact.phoneNumber.equals(mGroupOwnerNo)) {
                        contact.groupRole = "[Admin]";
                    } else if (mSelectedModerators.contains(contact.phoneNumber)) {
                        contact.groupRole = "[Moderator]";
                    } else
                        contact.groupRole = "";
                }

                _contacts.add(contact);
                // The key joins phone number and group id with an underscore, e.g. "123" and "g1"
                // give "123_g1". The row index goes with it.
                BitmapInfo bi = new BitmapInfo(contact.phoneNumber+ "_"+contact.gid, i, -1);
                bi.setSize(PIC_SIZE, PIC_SIZE);
                if (contact.isGroup) {
                    bi.setDefaultResId(R.drawable.group);
                    bi.setDownloadPathOrUri(contact.downloadedPath, null);
                } else {
                    if (MainActivity.isSelf(contact.phoneNumber)) {
                        // The self picture path is fetched once and cached in the login info, so
                        // later rows and later calls reuse it.
                        if (TextUtils.isEmpty(MainActivity.mLoginInfo.selfPicPath))
                            MainActivity.mLoginInfo.selfPicPath = Moca.instance().getProfilePicture(true);
                        bi.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
                    } else
                        bi.setDownloadPathOrUri(contact.downloadedPath, contact.photoUri);
                    // Only person rows get a fallback character from the display name; group rows
                    // use the default group drawable.
                    bi.setDisplayChar(AppCommon.getCharForCustomPic(contact.uiDisplayName));
                }
                _bitmapInfos.add(bi);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _contacts.size();
        }

        @Override
        public MyContact getItem(int position) {
            return _contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Tapping the self row does nothing; any other row opens the user menu.
         */
        public void onItemClick(int position) {
            final MyContact contact = getItem(position);
            if (!MainActivity.isSelf(contact.phoneNumber))
                showUserPopupMenu(true, contact);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated and their views cached in a ViewHolder tag; recycled rows
            // reuse the tag, so each field below must be reset on every bind.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.buddy_profile_group_contact_item, parent, false);
                holder = new ViewHolder();

                holder.vBuddyPresence = convertView.findViewById(R.id.bpgciVBuddyPresence);
                holder.ivBlocked = (ImageView) convertView.findViewById(R.id.bpgciIvBlocked);
                holder.ivContactPhoto = (ImageView) convertView.findViewById(R.id.bpgciIvPhoto);

                holder.tvContactPhotoChar = (TextView) convertView.findViewById(R.id.bpgciTvChar);
                holder.tvDisplayName = (TextView) convertView.findViewById(R.id.bpgciTvDisplayName);
                holder.tvNumber = (TextView) convertView.findViewById(R.id.bpgciTvMobileNumber);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.bpgciTvStatus);
                holder.tvGroupRole = (TextView) convertView.findViewById(R.id.bpgciTvGroupRole);
                holder.tvBuddyLoginName = (TextView) convertView.findViewById(R.id.bpgciTvBuddyLoginName);

                holder.ivContactPhoto.setClipToOutline(true);
                holder.tvContactPhotoChar.setClipToOutline(true);
                holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
                holder.tvStatus.setTextColor(MainActivity.getColorAppDisplaySubText());
                holder.tvGroupRole.setTextColor(MainActivity.getColorAppDisplaySubText());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final MyContact contact = getItem(position);
            holder.tvDisplayName.setText(contact.uiDisplayName);
            // The number line is always hidden in this list.
            holder.tvNumber.setVisibility(View.GONE);


            if (contact.isBlocked)
                holder.ivBlocked.setVisibility(View.VISIBLE);
            else
                holder.ivBlocked.setVisibility(View.GONE);

            if (TextUtils.isEmpty(contact.statusMsg))
                holder.tvStatus.setVisibility(View.GONE);
            else {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(contact.statusMsg);
            }

            // In common-group mode the role line is hidden. Otherwise it shows groupRole, which is
            // empty for plain participants.
            if (_isCommonGroup) {
                holder.tvGroupRole.setVisibility(View.GONE);
                holder.tvStatus.setText(contact.statusMsg);
                holder.tvBuddyLoginName.setVisibility(View.GONE);
            } else {
                holder.tvGroupRole.setVisibility(View.VISIBLE);
                holder.tvGroupRole.setText(contact.groupRole);
                holder.tvBuddyLoginName.setVisibility(View.GONE);
            }

            // The listeners are attached again on each bind so they capture this row's contact;
            // tapping the picture of self does nothing.
            holder.ivContactPhoto.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainActivity.isSelf(contact.phoneNumber))
                        MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                }
            });
            holder.tvContactPhotoChar.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainActivity.isSelf(contact.phoneNumber))
                        MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), contact, contact.gid);
                }
            });

            // The presence dot takes the contact's presence and whether it is a known contact.
            AppUtils.updateBuddyPresence(true, contact.isKnownContact(), holder.vBuddyPresence, contact.presence);
            // Any extraOptResId other than -1 replaces the loaded picture with that resource.
            if (contact.extraOptResId != -1) {
                holder.ivContactPhoto.setImageResource(contact.extraOptResId);
            } else {
                final BitmapInfo bi = _bitmapInfos.get(position);
                MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, bi);
            }

            return convertView;
        }

        private class ViewHolder {
            private View vBuddyPresence;
            private ImageView ivBlocked, ivContactPhoto;
            private TextView tvContactPhotoChar, tvDisplayName, tvNumber, tvStatus, tvGroupRole, tvBuddyLoginName;
        }
    }

    /**
     * Any open menu is closed first, and show=false stops there. Message and View are always
     * offered. Group management entries appear only while the group exists and is not deleted. The
     * owner gets the admin toggle, remove and history on. A moderator, found by the self number
     * being in mSelectedModerators, gets remove and history on for anyone except the owner.
     */
    public void showUserPopupMenu(final boolean show, final MyContact contact) {
        if (mUserPopupMenu != null) {
            mUserPopupMenu.dismiss();
            mUserPopupMenu = null;
        }
        if (!show)
            return;

        mUserPopupMenuItems.clear();
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("message", -1, "Message " + contact.displayName));
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("view", -1, "View " + contact.displayName));
        final MyGroup grp = AppDataManager.getInstance().getGroup(mContact.gid);
        if (grp != null && !grp.isDeleted) {
            if (MainActivity.isSelf(mGroupOwnerNo)) {
                if (mSelectedModerators.contains(contact.phoneNumber))
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove group admin", -1, "Remove group admin"));
                else
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("make group admin", -1, "Make group admin"));
                mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("", "Remove %s", contact.displayName)));
                // The history entry is offered only while the contact's history flag is off.
                if (!contact.historyOn)
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("group history", -1, "Group history on"));
            } else if (mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo) && !mGroupOwnerNo.equals(contact.phoneNumber)) {
                mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("", "Remove %s", contact.displayName)));
                if (!contact.historyOn)
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("group history", -1, "Group history on"));
            }
        }

        mUserPopupMenu = new CustomPopupMenu(MainActivity.getThis(), -1, null, null);
        mUserPopupMenu.setItems(mUserPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int index, boolean isItemSelected, CustomPopupMenu.CustomPopupMenuItem item) {
                if (isItemSelected) {
                    // The status starts as OK, so message, view and actions skipped by a
                    // permission check never show the failure toast.
                    MOCA_STATUS_CODE statusCode = MOCA_STATUS_CODE.MOCA_STATUS_OK;

                    switch (item.id) {
                        case "message":
                            MainActivity.getThis().switchFragment(FragmentType.ChatView, contact);
                            break;
                        case "view":
                            MainActivity.getThis().switchFragment(FragmentType.BuddyProfile, contact);
                            break;
                        case "remove group admin":
                        case "make group admin":
                            // toggles the role depending on the current moderator state
                            if (MainActivity.isSelf(mGroupOwnerNo)) {
                                if (mSelectedModerators.contains(contact.phoneNumber))
                                    statusCode = Moca.instance().changeGroupRole(mContact.gid, contact.phoneNumber, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
                                else
                                    statusCode = Moca.instance().changeGroupRole(mContact.gid, contact.phoneNumber, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
                            }
                            break;
                        case "remove":
                            // Removal needs the self user to be owner or moderator at click time.
                            if (MainActivity.isSelf(mGroupOwnerNo) || mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo)) {
                                statusCode = Moca.instance().deleteContactFromGroup(mContact.gid, contact.phoneNumber);
                            }
                            break;
                        case "group history":
                            // The local historyOn flag flips only when the call returns OK, so a
                            // failure leaves the menu choice unchanged.
                            statusCode = Moca.instance().groupHistory(mContact.gid, contact.phoneNumber, !contact.historyOn);
                            if (statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                contact.historyOn = !contact.historyOn;
                            break;
                        default:
                            break;
                    }
                    // A failure adds a localized toast tagged with this fragment's type ordinal.
                    if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                }
                // The menu closes after every callback, whether or not an item was selected.
                showUserPopupMenu(false, null);
            }
        });

        // Uses 275 on NORMAL screens and 320 otherwise, both passed through
        // ScreenInfo.getDPIvalue.
        int width = ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 275 : 320);
        mUserPopupMenu.setWidth(width);
        mUserPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));

        mUserPopupMenu.setOutsideTouchable(true);
        mUserPopupMenu.showAsDialog();
    }

    /**
     * Returns false, so the caller keeps its own back handling.
     */
    public boolean onBackPressed() {
        return false;
    }
}
