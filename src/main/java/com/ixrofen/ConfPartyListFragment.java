/*
 * Shows the participants of one conference call and the actions a user can take on the conference
 * or on a single participant. The session id given through setInitValues is resolved in onStart to
 * a call object, whose party list prepareData copies and sorts and the inner adapter filters and
 * renders. Refreshes arrive through updateListView, while two popup menus are rebuilt from the
 * call's current state each time they open and send their choices to the Moca conference API. A
 * static reference set on attach lets other code ask through isActive whether this screen is
 * showing a given call.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class ConfPartyListFragment extends SuperFragment {

    private static final String TAG = "ConfPartyListFragment";

    /**
     * Static reference to the most recently attached instance, read by isActive and getThis;
     * setThis in onAttach replaces it.
     */
    private static ConfPartyListFragment mThis = null;
    /**
     * Key used to look up the call object in onStart and again on every prepareData refresh; it
     * stays null until setInitValues is called.
     */
    private String mSessionId = null;
    /**
     * Static, so every instance shares it; onStart resolves it and updateTitle reads its display
     * name for incoming calls.
     */
    private static AppCommon.MyContact mContact = null;
    private AppCommon.CallObj mCallObj = null;
    /**
     * Created lazily by the first updateListView that finds at least one party, so it stays null
     * until then.
     */
    private ConfPartyListAdapter mAdapter = null;

    private ListView mListView = null;
    private TextView mTvContacts = null;
    /**
     * Set by the adapter's setData to the number of listed rows, which leaves out the local user,
     * and shown in the title's subtitle.
     */
    private int mPartyCount = 0;

    /**
     * Parallel to the adapter's rows: setData clears both together and adds one entry per row it
     * keeps, so getView can index this list by row position.
     */
    private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();

    private CustomPopupMenu mConfOptionPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mConfOptionPopupMenuItems = new ArrayList<>();
    private CustomPopupMenu mConfPartyPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mConfPartyPopupMenuItems = new ArrayList<>();

    public ConfPartyListFragment() {
        mFragmentType = AppCommon.FragmentType.ConfPartyList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout_create = inflater.inflate(R.layout.conf_party_list_fragment, container, false);

        mTvContacts = (TextView) layout_create.findViewById(R.id.cplfTvContacts);
        mListView = (ListView) layout_create.findViewById(R.id.cplfListView);
        RelativeLayout rootLayout = (RelativeLayout) layout_create.findViewById(R.id.cplfRlRoot);

        mTvContacts.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        mTvContacts.setTextColor(MainActivity.getColorAppDisplayText());
        rootLayout.setBackgroundColor(MainActivity.getColorAppBgLite());
        mListView.setBackgroundColor(MainActivity.getColorAppBgLite());

        return layout_create;
    }

    /**
     * Expects a String session id; any other type fails the cast. It has to be called before
     * onStart, which looks up the call with it.
     */
    public void setInitValues(Object data) {
        mSessionId = (String) data;
    }

    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a matching call object nothing can be shown, so the screen is left at once and
        // none of the later setup runs.
        if((mCallObj = AppDataManager.getInstance().getCallObj(mSessionId, null)) == null) {
            MainActivity.getThis().onBackPressed();
            return;
        }

        // A group call whose number is the user's own uses the self contact; otherwise the contact
        // is looked up and, if absent, created from the call's number so that mContact is not null
        // afterwards.
        if(mCallObj.isGroup && MainActivity.isSelf(mCallObj.phoneNumber)) {
            mContact = AppCommon.MyContact.getSelf(false);
        } else if ((mContact = AppDataManager.getInstance().getMyContact(mCallObj.phoneNumber)) == null) {
            mContact = AppDataManager.getInstance().addContact(mCallObj.phoneNumber, null, null);
        }

        mTvContacts.setVisibility(View.GONE);

        // The click goes to the adapter, which checks the call's state and the row's status before
        // opening the participant menu.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mAdapter.onItemClick(position);
            }
        });

        // updateTitle runs after the list fill, which may already have set mPartyCount and called
        // updateTitle through setData.
        updateListView("onStart", null);

        updateTitle();
    }

    /**
     * Builds the action bar title and subtitle. A scheduled call uses the stored meeting's title,
     * or an empty title if no meeting is stored for its call id. Otherwise the conference is named
     * after the other party's contact for incoming calls and after the logged in user for any
     * other direction. The subtitle shows mPartyCount, so three listed rows give "Participants
     * (3)".
     */
    private void updateTitle() {

        String title = "";
        if (mCallObj.isScheduled) {
            AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(mCallObj.callId);
            if (meetingInfo != null) {
                title = meetingInfo.title;
            }
        } else {
            title = Lang.getText("", "%s's Conference", mCallObj.direction == AppCommon.CallDirection.Incoming ? mContact.displayName : MainActivity.mLoginInfo.displayName);
        }

        String subTitle = Lang.getText("", "Participants (%s)", "" + mPartyCount);
        MainActivity.getThis().setActionBarTitle(true, title, subTitle);
    }

    /**
     * When prepareData returns null or an empty list the method returns at once, leaving the
     * adapter, its rows and the title exactly as they were.
     */
    public void updateListView(String reason, String data) {
        List<AppCommon.ConfPartyInfo> partyList;
        if ((partyList = prepareData(reason, data)) == null || partyList.size() == 0) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new ConfPartyListAdapter(getActivity());
            mListView.setAdapter(mAdapter);
        }

        mAdapter.setData(partyList);
    }

    /**
     * Returns an empty list when the call object is gone or has no parties, and null when a
     * presence update names a number that is not in this conference. Otherwise it returns a sorted
     * copy, so later sorting never reorders the call object's own list.
     */
    private List<AppCommon.ConfPartyInfo> prepareData(String reason, String data) {
        List<AppCommon.ConfPartyInfo> partyList = new ArrayList<>();
        AppCommon.CallObj callObj;
        if ((callObj = AppDataManager.getInstance().getCallObj(mSessionId, null)) != null && callObj.confParties != null && callObj.confParties.size() != 0) {

            // On a presence update, skip the refresh unless the number belongs to this conference
            if (reason.equals("presence") && !TextUtils.isEmpty(data)) {
                boolean found = false;
                for (AppCommon.ConfPartyInfo info : callObj.confParties) {
                    if (info.phoneNumber.equals(data)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return null;
            }

            partyList.addAll(callObj.confParties);
            // A single party needs no sorting, so the sort is skipped for it.
            if (callObj.confParties.size() > 1) AppCommon.ConfPartyInfo.sort(partyList);
        }

        return partyList;
    }

    /**
     * Finds the row's view by subtracting the first visible position; a row scrolled off screen
     * has no child view and is skipped. It repaints only the presence indicator, using the
     * contact's current presence.
     */
    private void updateView(int index, String phoneNumber) {
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(index - firstVisiblePosition);
        if(v == null) return;

        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);

        View vBuddyPresence = v.findViewById(R.id.cpliVBuddyPresence);
        AppUtils.updateBuddyPresence(true, contact.isKnownContact(), vBuddyPresence, contact.presence);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The overflow icon is tinted with the app's icon colour before it is set on the menu
        // item.
        Drawable icon = BitmapUtils.getColorFilter(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getColorAppIcon(true));
        menu.findItem(R.id.action_chat_more_menu).setTitle(Lang.getText("D45", "More"));
        menu.findItem(R.id.action_chat_more_menu).setIcon(icon).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The overflow item opens the conference options popup; every other item goes to the
        // superclass.
        if (item.getItemId() == R.id.action_chat_more_menu) {
            showConfOptionPopupMenu(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any open options popup is dismissed first, so passing false just closes it and true rebuilds
     * it from the call's current state.
     */
    private void showConfOptionPopupMenu(boolean show) {

        if(mConfOptionPopupMenu != null) {
            mConfOptionPopupMenu.dismiss();
            mConfOptionPopupMenu = null;
        }

        if(!show) return;

        mConfOptionPopupMenuItems.clear();

        // The add, mute and lecture actions need an active call; the leave, end, notify and info
        // items do not check this.
        boolean active = mCallObj.isActive();

        // Example: for an active scheduled call hosted by the user, with add and party rights and
        // a waiting join state, the menu lists add participant, mute all, unmute all, lecture
        // mode, notify host, leave, end all and view meeting info in that order.
        if (active && mCallObj.canMake("addparty")) {
            mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add participant", -1, Lang.getText("D176", "Add Participant")));
        }

        if (mCallObj.isScheduled) {
            if (active && mCallObj.canMake("party")) {
                mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("mute all", -1, Lang.getText("D192", "Mute all")));
                mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("unmute all", -1, Lang.getText("D193", "Unmute all")));
                // The label shows what the toggle will do next, so with lecture mode on it offers
                // Lecture Mode Off.
                mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("lecture mode", -1, Lang.getText(mCallObj.isLectureModeOn ? "D195" : "D194", mCallObj.isLectureModeOn ? "Lecture Mode Off" : "Lecture Mode On")));
            }

            if (mCallObj.joiningState.equals("waiting")) {
                mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("notify host", -1, Lang.getText("", "Notify Host")));
            }
        }

        // Leave is added for every call, so it is the only item a non scheduled call without add
        // rights shows.
        mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("leave", -1, Lang.getText("D326", "Leave")));

        if (mCallObj.isScheduled && MainActivity.isSelf(mCallObj.phoneNumber)) {
            mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("end all", -1, Lang.getText("D197", "End all")));
        }

        if (mCallObj.isScheduled) {
            mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("view meeting info", -1, Lang.getText("", "View meeting info")));
        }

        if(mConfOptionPopupMenuItems.size() == 0) return;

        mConfOptionPopupMenu = new CustomPopupMenu(getActivity(), -1, null, "");
        mConfOptionPopupMenu.setItems(mConfOptionPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int index, boolean isChecked, CustomPopupMenu.CustomPopupMenuItem item) {

                // The id of each item, not its translated label, picks the action, so labels can
                // change without changing behaviour.
                if(isChecked) {

                    MOCA_STATUS_CODE statusCode = null;

                    switch (item.id) {

                        case "add participant":
                            // Opens the contact picker in group video or group audio mode to match
                            // the call, passing its group and session ids.
                            ContactsPickerRecyclerviewFragment.move(mCallObj.isVideo() ? ContactsPickerRecyclerviewFragment.Type.GroupVideoCall : ContactsPickerRecyclerviewFragment.Type.GroupAudioCall, mCallObj.gid, mCallObj.sessionId, "add participant", "");
                            break;

                        case "mute all":
                            statusCode = Moca.instance().conferenceMuteAll(mCallObj.callId);
                            if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                ToastMgr.add(Lang.getText("D192", "Mute All"), mFragmentType.ordinal());
                            }
                            break;

                        case "unmute all":
                            statusCode = Moca.instance().conferenceUnmuteAll(mCallObj.callId);
                            if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                ToastMgr.add(Lang.getText("D193", "Unmute All"), mFragmentType.ordinal());
                            }
                            break;

                        case "lecture mode":
                            // The local flag is flipped only after the server accepts the change,
                            // and the speaker is then set to the user's own mobile number.
                            statusCode = Moca.instance().conferenceLectureMode(mCallObj.callId, !mCallObj.isLectureModeOn);
                            if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                mCallObj.isLectureModeOn = !mCallObj.isLectureModeOn;
                                mCallObj.setConfPartySpeaker(MainActivity.mLoginInfo.mobileNo);
                            }
                            break;

                        case "notify host":
                            statusCode = Moca.instance().notifyScheduledMeetingJoined(mCallObj.callId, mCallObj.phoneNumber);
                            break;

                        case "leave":
                            statusCode = Moca.instance().conferenceLeave(mCallObj.callId);
                            break;

                        case "end all":
                            statusCode = Moca.instance().conferenceEnd(mCallObj.callId);
                            break;

                        // The info case leaves statusCode null, just as add participant does, so
                        // neither can show the error toast.
                        case "view meeting info":
                            AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(mCallObj.callId);
                            if (meetingInfo != null) {
                                meetingInfo.isFromNotification = true;
                                showMeeting(meetingInfo);
                            }
                            break;
                    }

                    // A null status means no Moca call was made, so only a real non OK result
                    // shows the retry toast.
                    if(statusCode != null && statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                    }
                }

                // The popup closes after every click, whether or not an item was checked.
                showConfOptionPopupMenu(false);
            }
        });

        mConfOptionPopupMenu.setWidth(ScreenInfo.getDPIvalue(240));
        mConfOptionPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mConfOptionPopupMenu.setOutsideTouchable(true);
        // Anchored at the top end of the screen, next to the overflow button that opened it.
        mConfOptionPopupMenu.setGravity(Gravity.TOP | Gravity.END);
        mConfOptionPopupMenu.setAppBgColor(false);
        mConfOptionPopupMenu.showAsDialog();
    }

    /**
     * Copies the meeting's fields into a new MeetingInfo, adding all participants to the new
     * object's list, and opens the create meeting screen with that copy. The caller sets
     * isFromNotification to true on the stored meeting before calling, and the copy keeps that
     * value. Any exception while copying or switching is caught, so the click ends without opening
     * a screen.
     */
    private void showMeeting(final AppCommon.MeetingInfo meetingInfo) {
        try {
            AppCommon.MeetingInfo createMeetingInfo = new AppCommon.MeetingInfo();
            createMeetingInfo.id = meetingInfo.id;
            createMeetingInfo.title = meetingInfo.title;
            createMeetingInfo.host = meetingInfo.host;
            createMeetingInfo.participants.addAll(meetingInfo.participants);
            createMeetingInfo.startTime = meetingInfo.startTime;
            createMeetingInfo.endTime = meetingInfo.endTime;
            createMeetingInfo.isFromNotification = meetingInfo.isFromNotification;

            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, createMeetingInfo);
        } catch (Exception e) {
        }
    }

    /**
     * Both popups are closed when the screen pauses, so neither stays open over another screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        showConfOptionPopupMenu(false);
        showConfPartyPopupMenu(false, null);
    }

    /**
     * Like the options popup, this always dismisses first; it returns without showing anything
     * when show is false, when info is null or when no item applies.
     */
    private void showConfPartyPopupMenu(boolean show, AppCommon.ConfPartyInfo info) {

        if(mConfPartyPopupMenu != null) {
            mConfPartyPopupMenu.dismiss();
            mConfPartyPopupMenu = null;
        }

        if(!show || info == null) return;

        mConfPartyPopupMenuItems.clear();

        // With invite rights on a scheduled call the host gets a mute toggle plus an invite or
        // remove item; without them only a participant who has left can be re-invited.
        if (mCallObj.isScheduled && mCallObj.canMake("invite")) {
            // The label follows the host mute flag, showing Unmute while the participant is host
            // muted.
            mConfPartyPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("mute", -1, Lang.getText(info.hostMuted ? "" : "D76", info.hostMuted ? "Unmute" : "Mute")));

            if (info.status.equals("left")) {
                mConfPartyPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("invite", -1, Lang.getText("W40", "Invite")));
            } else {
                // The remove item keeps the id "invite"; the click handler tells invite from
                // remove by the participant's status.
                mConfPartyPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("invite", -1, Lang.getText("D199", Lang.getText("D199", "Remove"))));
            }

        } else if (info.status.equals("left")) {
            mConfPartyPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("invite", -1, Lang.getText("W40", "Invite")));
        }

        if(mConfPartyPopupMenuItems.size() == 0) return;

        // The participant's display name is passed to the popup along with the activity.
        mConfPartyPopupMenu = new CustomPopupMenu(getActivity(), -1, null, info.displayName);
        mConfPartyPopupMenu.setItems(mConfPartyPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int index, boolean isChecked, CustomPopupMenu.CustomPopupMenuItem item) {

                if(isChecked) {

                    MOCA_STATUS_CODE statusCode = null;

                    switch (item.id) {
                        case "mute":
                            // The host mute flag picks the call: unmute when it is set, mute when
                            // it is not.
                            if(info.hostMuted) statusCode = Moca.instance().conferenceUnmuteParticipant(mCallObj.callId, info.phoneNumber);
                            else statusCode = Moca.instance().conferenceMuteParticipant(mCallObj.callId, info.phoneNumber);
                            break;

                        case "invite":
                            // The add and remove calls take a list, so the single number is
                            // wrapped in one.
                            List<String> list = new ArrayList<>();
                            list.add(info.phoneNumber);

                            if(info.status.equals("left")) {
                                statusCode = Moca.instance().conferenceAddParticipants(mCallObj.callId, list);
                                if (statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    // After a successful re-invite the row is marked waiting right
                                    // away and redrawn, before any later update arrives from the
                                    // server.
                                    info.status = "waiting";
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                statusCode = Moca.instance().conferenceRemoveParticipants(mCallObj.callId, list);
                            }
                            break;
                    }

                    if(statusCode != null && statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                    }
                }

                showConfPartyPopupMenu(false, null);
            }
        });

        mConfPartyPopupMenu.setWidth(ScreenInfo.getDPIvalue(200));
        mConfPartyPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mConfPartyPopupMenu.setOutsideTouchable(true);
        mConfPartyPopupMenu.showAsDialog();
    }

    /**
     * Holds the rows shown in the list and binds each one to a recycled row view. Row state comes
     * from the ConfPartyInfo objects themselves, while photos come from the fragment's
     * mBitmapInfos, which setData keeps aligned with the rows.
     */
    private class ConfPartyListAdapter extends BaseAdapter {

        private final float PIC_SIZE;
        private final LayoutInflater _inflater;
        private final List<AppCommon.ConfPartyInfo> mItems = new ArrayList<>();

        private ConfPartyListAdapter(Context context) {
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The profile icon size is read once in pixels and used for both the width and height
            // of each bitmap request.
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Replaces all rows. The local user's own entry is dropped and each remaining party takes
         * the presence of its stored contact when one exists. An empty or null list clears the
         * rows without updating the count or the title. Example: four parties with the user among
         * them give three rows, mPartyCount 3 and a subtitle of "Participants (3)".
         */
        public void setData(List<AppCommon.ConfPartyInfo> list) {
            mItems.clear();
            mBitmapInfos.clear();

            if(list != null && list.size() != 0) {

                for(int i=0; i<list.size(); ++i) {
                    AppCommon.ConfPartyInfo info = list.get(i);

                    if(MainActivity.isSelf(info.phoneNumber)) continue;

                    AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(info.phoneNumber);
                    if(contact != null)
                        info.presence = contact.presence;

                    mItems.add(info);
                    // The position passed in is the row count right after the add, so the first
                    // row kept is given 1.
                    setBitmapPic(mItems.size(), info);
                }

                mPartyCount = mItems.size();
                updateTitle();
            }

            notifyDataSetChanged();
        }

        /**
         * Valid only for positions in the current rows, since both lists are filled together in
         * setData.
         */
        public BitmapLoadingProcess.BitmapInfo getBitmapInfo(int position) {
            return mBitmapInfos.get(position);
        }

        private void setBitmapPic(int pos, AppCommon.ConfPartyInfo info) {
            // The bitmap key is the phone number with an underscore appended, and the letter for
            // the placeholder comes from the display name.
            BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(info.phoneNumber + "_", pos, -1);
            bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
            bitmapInfo.setDownloadPathOrUri(info.downloadedPath, null);
            bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(info.displayName));
            mBitmapInfos.add(bitmapInfo);
        }

        private class ViewHolder {

            private ImageView ivContactPhoto;
            private View vBuddyPresence;
            private ImageView ivBlocked;
            private TextView tvDisplayName, tvContactPhotoChar, tvNumber;
            private ImageView ivSelection;
            private ImageView ivAudioSession;
            private ImageView ivVideoSession;
            private ImageView ivWhiteBoardSession;
            private ImageView ivScreenShareSession;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public AppCommon.ConfPartyInfo getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only joined and left rows are enabled; a row with a null or any other status is shown
         * but takes no clicks from the ListView.
         */
        @Override
        public boolean isEnabled(int position) {
            AppCommon.ConfPartyInfo info = getItem(position);
            if(info.status != null) {
                switch (info.status) {
                    case "joined":
                    case "left": return true;
                }
            }
            return false;
        }

        /**
         * The participant menu opens only on an active call, and only when the user has invite or
         * spotlight rights or the participant has left.
         */
        public void onItemClick(int position) {
            AppCommon.ConfPartyInfo info = getItem(position);
            if(mCallObj.isActive() && (mCallObj.canMake("invite") || mCallObj.canMake("spotlight") || info.status.equals("left"))) {
                showConfPartyPopupMenu(true, info);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New row views look up their children once and keep them in a holder tag; recycled
            // views reuse that holder.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.conf_party_list_item, parent, false);

                holder = new ViewHolder();
                holder.ivContactPhoto = (ImageView) convertView.findViewById(R.id.cpliIvPhoto);
                holder.vBuddyPresence = (View) convertView.findViewById(R.id.cpliVBuddyPresence);
                holder.ivBlocked = (ImageView) convertView.findViewById(R.id.cpliIvBlocked);
                holder.tvDisplayName = (TextView) convertView.findViewById(R.id.cpliTvDisplayName);
                holder.tvContactPhotoChar = (TextView) convertView.findViewById(R.id.cpliTvChar);
                holder.tvNumber = (TextView) convertView.findViewById(R.id.cpliTvMobileNumber);
                holder.ivSelection = (ImageView) convertView.findViewById(R.id.cpliIvSelection);
                holder.ivAudioSession = (ImageView) convertView.findViewById(R.id.cpliIvAudio);
                holder.ivVideoSession = (ImageView) convertView.findViewById(R.id.cpliIvVideo);

                // The video icon is decoded and resized to 32 dp each time a new row view is
                // created, not each time a row is bound.
                Bitmap bm = BitmapFactory.decodeResource(MainActivity.getThis().getResources(), R.drawable.video_call_icon);
                bm = BitmapUtils.resizeBitmap(bm, ScreenInfo.getDPIvalue(32), ScreenInfo.getDPIvalue(32));

                holder.ivVideoSession.setImageBitmap(bm);
                holder.ivVideoSession.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.ivWhiteBoardSession = (ImageView) convertView.findViewById(R.id.cpliIvWhiteBoard);
                holder.ivScreenShareSession = (ImageView) convertView.findViewById(R.id.cpliIvScreenShare);

                holder.ivContactPhoto.setClipToOutline(true);
                holder.tvContactPhotoChar.setClipToOutline(true);
                holder.ivSelection.setVisibility(View.GONE);
                holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppCommon.ConfPartyInfo info = getItem(position);

            holder.tvDisplayName.setText(info.displayName);
            // The number field shows the party's status text rather than a phone number.
            holder.tvNumber.setText(info.status);

            // A host mute takes priority and shows the remote mute icon; only when it is absent
            // does the party's own mute flag choose between the muted and normal audio icons.
            if (info.hostMuted) {
                holder.ivAudioSession.setImageResource(R.drawable.remote_mute);
            } else {
                holder.ivAudioSession.setImageResource(info.isMuted ? R.drawable.audio_call_muted_icon : R.drawable.audio_call_icon);
            }

            // A video session shows both the audio and video icons; without video, the audio icon
            // follows the presence of an audio session.
            if (info.sessions.contains("video")) {
                holder.ivAudioSession.setVisibility(View.VISIBLE);
                holder.ivVideoSession.setVisibility(View.VISIBLE);
            } else {
                holder.ivVideoSession.setVisibility(View.GONE);

                if (info.sessions.contains("audio")) {
                    holder.ivAudioSession.setVisibility(View.VISIBLE);
                } else {
                    holder.ivAudioSession.setVisibility(View.GONE);
                }
            }

            if (info.sessions.contains("wb")) {
                holder.ivWhiteBoardSession.setVisibility(View.VISIBLE);
            } else {
                holder.ivWhiteBoardSession.setVisibility(View.GONE);
            }

            // Sharing and viewing an app share both show the same screen share icon.
            if (info.sessions.contains("appshare:sharer")) {
                holder.ivScreenShareSession.setVisibility(View.VISIBLE);
            } else if (info.sessions.contains("appshare")) {
                holder.ivScreenShareSession.setVisibility(View.VISIBLE);
            } else {
                holder.ivScreenShareSession.setVisibility(View.GONE);
            }

            AppCommon.MyContact contact;

            // Presence and the blocked mark are set only when a contact exists for the number, so
            // a recycled view can keep the previous row's indicators if none is found.
            if((contact = AppDataManager.getInstance().getMyContact(info.phoneNumber)) != null) {
                AppUtils.updateBuddyPresence(true, contact.isKnownContact(), holder.vBuddyPresence, info.presence);
                holder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
            }

            // The loader gets the photo view, the letter view and this row's bitmap info, all
            // taken from the same position.
            MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));

            return convertView;
        }
    }

    /**
     * True only when an instance is attached and its view is active. An empty session id matches
     * any call; otherwise the id must equal the current call's callId.
     */
    public static boolean isActive(String sessionId) {
        if (mThis != null && mThis.isActiveView()) {
            if (TextUtils.isEmpty(sessionId)) return true;
            return mThis.mCallObj != null && mThis.mCallObj.callId.equals(sessionId);
        }
        return false;
    }

    private static void setThis(ConfPartyListFragment cls) {
        mThis = cls;
    }

    public static ConfPartyListFragment getThis() {
        return mThis;
    }
}
