/*
 * Shows the participants of one conference call in a list and offers call-wide and per-participant
 * actions through popup menus. The caller must pass a session id to setInitValues before onStart,
 * because onStart uses it to look up the call object and its contact and then builds the list
 * through updateListView. That method takes a sorted copy of the call's parties from prepareData
 * and hands it to the inner adapter, which drops the local user and recomputes the participant
 * count shown in the action bar title. Menu selections call the conference API with the call id
 * and show a toast when the returned status is not OK. A static reference set in onAttach lets
 * other code check whether this screen is showing a given call.
 */
package com.ixrofen;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class ConfPartyRecyclerviewFragment extends SuperFragment {
	private static final String TAG = "ConfPartyRecyclerviewFragment";
	private TextView mTvContacts;
	private RecyclerView mRvConfParties;
	private RecyclerTouchListener mRvTouchListener;
	/**
	 * Static handle to the most recently attached instance, set in onAttach and read by isActive
	 * and getThis; it keeps pointing at that instance after it is detached.
	 */
	private static ConfPartyRecyclerviewFragment mThis;
	/**
	 * Avatar load descriptors kept in the same order as the adapter's rows, so row n's picture is
	 * entry n. The adapter clears and refills this list on each setData.
	 */
	private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();


	/**
	 * Tags the fragment as the conference party list; that type's ordinal also keys every toast
	 * shown from here.
	 */
	public ConfPartyRecyclerviewFragment() {
		super();
		mFragmentType = AppCommon.FragmentType.ConfPartyList;
	}

	/**
	 * Call object fetched again on each onStart. Title and menu code reads it without null checks,
	 * because onStart leaves early when it is missing.
	 */
	private AppCommon.CallObj mCallObj;
	/**
	 * Set only by setInitValues, and onStart needs it. A null here makes the call lookup fail, and
	 * the fragment backs out.
	 */
	private String mSessionId = null;
	private ConfPartyRecyclerviewAdapter mAdapter = null;
	/**
	 * Contact for the call's phone number, used for the host name in the title of an incoming,
	 * unscheduled call.
	 */
	private static AppCommon.MyContact mContact;
	/**
	 * Number of listed participants other than the local user, shown as "Participants (n)" in the
	 * title.
	 */
	private int mPartyCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The inflated view is not attached to the container; the fragment manager attaches it.
		View view = inflater.inflate(R.layout.conf_party_recyclerview_fragment, container, false);

		mTvContacts = (TextView)view.findViewById(R.id.cprfTvContacts);
		mRvConfParties = (RecyclerView)view.findViewById(R.id.cprfRvConfParties);

		final RelativeLayout rlRoot = (RelativeLayout)view.findViewById(R.id.cprfRlRoot);
		mTvContacts.setBackgroundColor(MainActivity.getColorPrimaryMedium());
		mTvContacts.setTextColor(MainActivity.getColorAppDisplayText());
		rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
		mRvConfParties.setBackgroundColor(MainActivity.getColorAppBgLite());

		return view;
	}
	
	/**
	 * Expects a String session id; any other object type throws ClassCastException at the cast.
	 */
	public void setInitValues(Object object) {
		mSessionId = (String)object;
	}

	@Override
	public void onAttach(Context context) {
		// Registered before super.onAttach, so the static reference is in place once the attach
		// lifecycle runs.
		setThis(this);
		super.onAttach(context);
	}

	@Override
	public void onStart() {
		super.onStart();

			// The second lookup argument is null, so only the session id picks the call.
			mCallObj = AppDataManager.getInstance().getCallObj(mSessionId, null);
			// With no matching call the screen has nothing to show, so it backs out before any
			// field that depends on the call is touched.
			if (mCallObj == null) {
				MainActivity.getThis().onBackPressed();
				return;
			}

			// For a group call hosted by the local user, the contact is the user's own profile
			// rather than a stored contact entry.
			if (mCallObj.isGroup && MainActivity.isSelf(mCallObj.phoneNumber)) {
				mContact = AppCommon.MyContact.getSelf(false);
			}
			else {
				mContact = AppDataManager.getInstance().getMyContact(mCallObj.phoneNumber);
				if (mContact == null) {
					// Unknown numbers get a new contact entry, so mContact is not left null for
					// the title code.
					mContact = AppDataManager.getInstance().addContact(mCallObj.phoneNumber, null, null);
				}
			}

		mTvContacts.setVisibility(View.GONE);
		// onStart can run several times on the same view. Removing the old listener first stops
		// the listeners from piling up, which would make one tap call onItemClick more than once.
		if (mRvTouchListener != null) mRvConfParties.removeOnItemTouchListener(mRvTouchListener);
		mRvTouchListener = new RecyclerTouchListener(
				MainActivity.getThis(), mRvConfParties, new RecyclerTouchListener.OnClickListener() {
			@Override
			public void onClick(View view, int position) {
				// Positions map directly onto the adapter's filtered list, which leaves out the
				// local user.
				mAdapter.onItemClick(position);
			}

			@Override
			public void onLongClick(View view, int position) {

			}
		});
		mRvConfParties.addOnItemTouchListener(mRvTouchListener);
		// The reason "onStart" skips the presence filter in prepareData, so the list is always
		// rebuilt here.
		updateListView("onStart", null);
		updateTitle();
	}

	/**
	 * Scheduled calls take the meeting's stored title, or an empty string if the meeting is gone.
	 * Other calls name the host: the remote contact for incoming calls, the logged-in user
	 * otherwise.
	 */
	private void updateTitle() {
		String titletop;
		if (mCallObj.isScheduled) {
			AppCommon.MeetingInfo meeting = AppDataManager.getInstance().getMeeting(mCallObj.callId);
			titletop = meeting != null ? meeting.title : "";
		}
		else {
			final String name = mCallObj.direction == AppCommon.CallDirection.Incoming ? mContact.displayName : MainActivity.mLoginInfo.displayName;
			titletop = Lang.getText("", "%s's Conference", name);
		}
		// For example, with four parties where one is the local user, setData leaves mPartyCount
		// at 3 and this reads "Participants (3)".
		final String titlebottom = Lang.getText("", "Participants (%s)", "" + mPartyCount);
		MainActivity.getThis().setActionBarTitle(true, titletop, titlebottom);
	}

	/**
	 * Can be called from outside with a reason and a phone number. A null result from prepareData
	 * (an unrelated presence change) or an empty result leaves the list exactly as it was.
	 */
	public void updateListView(final String reason, final String mobileNo) {
		final List<AppCommon.ConfPartyInfo> dataList = prepareData(reason, mobileNo);
		if (dataList == null) {
			return;
		}

		if (dataList.size() == 0) {
			return;
		}

		// The adapter, layout manager and divider are attached once per view. Later calls only swap
		// the data.
		if (mAdapter == null || mRvConfParties.getAdapter() == null) {
			mAdapter = new ConfPartyRecyclerviewAdapter(MainActivity.getThis());
			final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
			mRvConfParties.setLayoutManager(layoutManager);
			mRvConfParties.addItemDecoration(new DividerItemDecoration(mRvConfParties.getContext(),
					DividerItemDecoration.VERTICAL));
			mRvConfParties.setAdapter(mAdapter);
		}

		mAdapter.setData(dataList);
	}

	/**
	 * Reads the call afresh by session id rather than using mCallObj, so it sees the latest party
	 * list. It returns an empty list when there is no call or no parties, null to signal "skip
	 * update", or a sorted copy of the parties.
	 */
	private List<AppCommon.ConfPartyInfo> prepareData(final String reason, final String mobileNo) {
		final List<AppCommon.ConfPartyInfo> list = new ArrayList<>();
		final AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(mSessionId, null);
		if (callObj == null || callObj.confParties == null || callObj.confParties.size() == 0) {
			return list;
		}

		// Presence updates only matter if the number belongs to someone in this conference;
		// otherwise returning null tells updateListView to do nothing.
		if (reason.equals("presence") && !TextUtils.isEmpty(mobileNo)) {
			boolean found = false;
			for (AppCommon.ConfPartyInfo party : callObj.confParties) {
				if (party.phoneNumber.equals(mobileNo)) {
					found = true;
					break;
				}
			}

			if (!found) {
				return null;
			}
		}

		// The parties are copied so sorting does not reorder the call object's own list.
		list.addAll(callObj.confParties);
		if (callObj.confParties.size() > 1) {
			AppCommon.ConfPartyInfo.sort(list);
		}
		return list;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Tints the overflow icon with the app's icon color and reuses the chat screen's "more"
		// action id for the conference menu.
		final Drawable drawable = BitmapUtils.getColorFilter(
				R.drawable.ic_more_vertical, Color.WHITE, (MainActivity.getColorAppIcon(true)));
		menu.findItem(R.id.action_chat_more_menu).setTitle(Lang.getText("D45", "More"));
		menu.findItem(R.id.action_chat_more_menu).setIcon(drawable).setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_chat_more_menu) {
			// Passing true rebuilds the menu from the call's current state each time it opens.
			showConfOptionPopupMenu(true);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Holds the open call options popup so it can be dismissed before a new one opens or when the
	 * fragment pauses.
	 */
	private CustomPopupMenu mConfOptionPopupMenu = null;
	private final List<CustomPopupMenu.CustomPopupMenuItem> mConfOptionPopupMenuItems = new ArrayList<>();
	private void showConfOptionPopupMenu(boolean show) {

		// Any existing popup is dismissed first, so calling with false just closes it.
		if (mConfOptionPopupMenu != null) {
			mConfOptionPopupMenu.dismiss();
			mConfOptionPopupMenu = null;
		}

		if (!show) {
			return;
		}

		final String kD326 = "D326"; // Leave
		final String kD176 = "D176"; // Add Participant

		mConfOptionPopupMenuItems.clear();
		// Add Participant needs the call to be active and the addparty permission.
		final boolean active = mCallObj.isActive();
		if (active) {
			if (mCallObj.canMake("addparty")) {
				mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add participant", -1, Lang.getText(kD176, "Add Participant")));
			}
		}

		// The moderator actions (mute all, unmute all, lecture mode) appear only for an active,
		// scheduled call with the party permission. Notify Host appears while the user is still in
		// the waiting state.
		if (mCallObj.isScheduled) {
			if (active) {
				if (mCallObj.canMake("party")) {
					final String kD192 = "D192"; // Mute All
					mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("mute all", -1, Lang.getText(kD192, "Mute all")));
					final String kD193 = "D193"; // UnMute All
					mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("unmute all", -1, Lang.getText(kD193, "Unmute all")));
					final String kD194 = "D194"; // Lecture mode on
					final String kD195 = "D195"; // Lecture mode off
					// The label shows the action a tap would take: when lecture mode is on, it
					// offers to turn it off.
					mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("lecture mode", -1, Lang.getText(mCallObj.isLectureModeOn ? kD195 : kD194, mCallObj.isLectureModeOn ? "Lecture Mode Off":"Lecture Mode On")));
				}
			}
			if (mCallObj.joiningState.equals("waiting")) {
				final String kNotifyHost = "";
				mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("notify host", -1, Lang.getText(kNotifyHost, "Notify Host")));
			}
		}

		// Leave is added for every call state.
		mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("leave", -1, Lang.getText(kD326, "Leave")));

		// End All is offered only when the local user is the owner of the scheduled call.
		if (mCallObj.isScheduled && MainActivity.isSelf(mCallObj.phoneNumber)) {
			final String kD197 = "D197"; // End All
			mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("end all", -1, Lang.getText(kD197, "End all")));
		}

		if (mCallObj.isScheduled) {
			final String kMeetingInfo = "";
			mConfOptionPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("view meeting info", -1, Lang.getText(kMeetingInfo, "View meeting info")));
		}


		if (mConfOptionPopupMenuItems.size() == 0) {
			return;
		}

		FragmentActivity context = getActivity();
		mConfOptionPopupMenu = new CustomPopupMenu(context, -1, null, "");
		mConfOptionPopupMenu.setItems(mConfOptionPopupMenuItems,
				new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
					@Override
					public void onCustomPopupMenuItemClick(int position, boolean selected,
					                                       CustomPopupMenu.CustomPopupMenuItem menuItem) {
						if (selected) {
							// Stays null for actions that make no conference API call (add
							// participant, view meeting info), so the failure toast below is
							// skipped for them.
							MOCA_STATUS_CODE code = null;
							switch (menuItem.id) {
								case "leave":
									code = Moca.instance().conferenceLeave(mCallObj.callId);
									break;

								case "mute all":
									code = Moca.instance().conferenceMuteAll(mCallObj.callId);
									if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
										final String kD192 = "D192"; // Mute All
										ToastMgr.add(Lang.getText(kD192, "Mute All"), mFragmentType.ordinal());
									}
									break;
								case "unmute all":
									code = Moca.instance().conferenceUnmuteAll(mCallObj.callId);
									if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
										final String kD193 = "D193"; // Unmute All
										ToastMgr.add(Lang.getText(kD193, "Unmute All"), mFragmentType.ordinal());
									}
									break;
								case "lecture mode":
									// Asks for the opposite of the current lecture mode. The local
									// flag is flipped only after an OK status, so a failed request
									// leaves the label unchanged.
									code = Moca.instance().conferenceLectureMode(mCallObj.callId, !mCallObj.isLectureModeOn);
									if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
										mCallObj.isLectureModeOn = !mCallObj.isLectureModeOn;
										// With lecture mode changed, the local user is set as the
										// call's party speaker.
										mCallObj.setConfPartySpeaker(MainActivity.mLoginInfo.mobileNo);
									}
									break;
								case "add participant":
									// Opens the contact picker in group video or audio mode to
									// match the call, passing the group id and session id so the
									// picker can add people to this call.
									ContactsPickerRecyclerviewFragment.move(mCallObj.isVideo() ? ContactsPickerRecyclerviewFragment.Type.GroupVideoCall : ContactsPickerRecyclerviewFragment.Type.GroupAudioCall, mCallObj.gid, mCallObj.sessionId, "add participant", "");
									break;
								case "notify host":
									code = Moca.instance().notifyScheduledMeetingJoined(mCallObj.callId, mCallObj.phoneNumber);
									break;
								case "end all":
									code = Moca.instance().conferenceEnd(mCallObj.callId);
									break;
								case "view meeting info": {
									AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(mCallObj.callId);
									if (meetingInfo != null) {
										// Marked as opened from a notification before it is copied
										// into the meeting screen's input.
										meetingInfo.isFromNotification = true;
										showMeeting(meetingInfo);
									}
								}
									break;
							}

							if (code != null && code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
								ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
							}
						}

						// Every tap closes the popup, whether or not it made a selection.
						showConfOptionPopupMenu(false);
					}
				});

		// Widths and margins are given in dp and turned into pixels for the current screen
		// density.
		mConfOptionPopupMenu.setWidth(ScreenInfo.getDPIvalue(240));
		mConfOptionPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
		mConfOptionPopupMenu.setOutsideTouchable(true);
		mConfOptionPopupMenu.setGravity(Gravity.END | Gravity.TOP);
		mConfOptionPopupMenu.setAppBgColor(false);
		mConfOptionPopupMenu.showAsDialog();
	}

	/**
	 * Builds a new MeetingInfo from the stored one, adding its participants to the new object's
	 * participant list, and opens the meeting screen with it. Exceptions thrown during the copy or
	 * the screen switch are dropped, so the user stays on this screen.
	 */
	private void showMeeting(final AppCommon.MeetingInfo meeting) {
		try {
			AppCommon.MeetingInfo info = new AppCommon.MeetingInfo();
			info.id = meeting.id;
			info.title = meeting.title;
			info.host = meeting.host;
			info.participants.addAll(meeting.participants);
			info.startTime = meeting.startTime;
			info.endTime = meeting.endTime;
			info.isFromNotification = meeting.isFromNotification;
			MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting, info);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both popups are closed so neither stays on screen after the fragment leaves the
		// foreground.
		showConfOptionPopupMenu(false);
		showConfPartyPopupMenu(false, null);
	}

	private CustomPopupMenu mConfPartyPopupMenu = null;
	private final List<CustomPopupMenu.CustomPopupMenuItem> mConfPartyPopupMenuItems = new ArrayList<>();
	/**
	 * Builds the per-participant menu. A scheduled call with invite permission offers mute or
	 * unmute plus invite or remove. Otherwise only a participant who has left can be re-invited,
	 * and in any other case nothing opens.
	 */
	private void showConfPartyPopupMenu(boolean show, final AppCommon.ConfPartyInfo party) {

		if (mConfPartyPopupMenu != null) {
			mConfPartyPopupMenu.dismiss();
			mConfPartyPopupMenu = null;
		}

		if (!show || party == null) {
			return;
		}

		mConfPartyPopupMenuItems.clear();
		if (mCallObj.isScheduled && mCallObj.canMake("invite")) {
			final String kD76 = "D76"; // Mute
			final String kValue = "";
			// The label follows the host-mute flag: a host-muted participant is offered Unmute.
			mConfPartyPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("mute", -1, Lang.getText(party.hostMuted ? kValue : kD76, party.hostMuted ? "Unmute" : "Mute")));

			final String kRemove = "D199";
			final String kInvite = "W40";
			// One item id, "invite", covers both actions: participants with status "left" are
			// offered Invite and everyone else Remove. The click handler checks the status again.
			mConfPartyPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("invite", -1,
					party.status.equals("left") ? Lang.getText(kInvite, "Invite") : Lang.getText(kRemove, Lang.getText(kRemove, "Remove"))));
		}
		else if (party.status.equals("left")) {
			final String kInvite = "W40";
			mConfPartyPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("invite", -1, Lang.getText(kInvite, "Invite")));
		}

		if (mConfPartyPopupMenuItems.size() == 0) {
			return;
		}

		FragmentActivity context = getActivity();
		// The participant's display name is passed to the popup as its last constructor argument.
		mConfPartyPopupMenu = new CustomPopupMenu(context, -1, null, party.displayName);
		mConfPartyPopupMenu.setItems(mConfPartyPopupMenuItems,
				new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
					@Override
					public void onCustomPopupMenuItemClick(int position, boolean selected,
					                                       CustomPopupMenu.CustomPopupMenuItem menuItem) {

						if (selected) {
							MOCA_STATUS_CODE code = null;
							switch (menuItem.id) {
								case "mute": {
									// Mute state is read from the party object captured when the
									// menu opened, not re-read at tap time.
									if (party.hostMuted) {
										code = Moca.instance().conferenceUnmuteParticipant(mCallObj.callId, party.phoneNumber);
									} else {
										code = Moca.instance().conferenceMuteParticipant(mCallObj.callId, party.phoneNumber);
									}
								}
								break;
								case "invite":
									List<String> mobileNoList = new ArrayList<>();
									mobileNoList.add(party.phoneNumber);

									// A successful re-invite sets the row to "waiting" locally and
									// redraws the list at once, without waiting for a server
									// update.
									if (party.status.equals("left")) {
										code = Moca.instance().conferenceAddParticipants(mCallObj.callId, mobileNoList);
										if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
											party.status = "waiting";
											mAdapter.notifyDataSetChanged();
										}
									}
									else {
										// Removal does not change local state; the list changes
										// only when an updated party list arrives.
										code = Moca.instance().conferenceRemoveParticipants(mCallObj.callId, mobileNoList);
									}
									break;
							}

							if (code != null && code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
								ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
							}
						}

						showConfPartyPopupMenu(false, null);
					}
				});

		// The participant menu is narrower than the call options menu and uses no explicit
		// gravity.
		mConfPartyPopupMenu.setWidth(ScreenInfo.getDPIvalue(200));
		mConfPartyPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
		mConfPartyPopupMenu.setOutsideTouchable(true);
		mConfPartyPopupMenu.showAsDialog();
	}


	/**
	 * Keeps its own filtered copy of the parties while filling the fragment's shared avatar list
	 * in the same order, so a row position indexes both lists.
	 */
	private class ConfPartyRecyclerviewAdapter extends RecyclerView.Adapter<ConfPartyRecyclerviewAdapter.ViewHolder> {
		private final List<AppCommon.ConfPartyInfo> mParties = new ArrayList<>();
		/**
		 * Avatar size in pixels from a dimension resource, used as both width and height of each
		 * picture request.
		 */
		private final float PIC_SIZE;

		private ConfPartyRecyclerviewAdapter(Context context) {
			PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
		}

		/**
		 * Rebuilds rows and avatar descriptors together. The local user is skipped, and each
		 * party's presence is refreshed from the contact store. Count and title are updated only
		 * when the input is non-empty, but the adapter is always notified.
		 */
		public void setData(List<AppCommon.ConfPartyInfo> dataList) {
			mParties.clear();
			mBitmapInfos.clear();

			if (dataList != null && dataList.size() != 0) {
				for (int i = 0; i < dataList.size(); ++i) {
					AppCommon.ConfPartyInfo party = dataList.get(i);
					if (MainActivity.isSelf(party.phoneNumber)) {
						continue;
					}

					AppCommon.MyContact buddy = AppDataManager.getInstance().getMyContact(party.phoneNumber);
					if (buddy != null) {
						party.presence = buddy.presence;
					}

					mParties.add(party);
					// The id is the list size after adding, so it is 1-based: the first kept party
					// gets id 1, the second id 2.
					setBitmapPic(mParties.size(), party);
				}

				// The count excludes the local user. Parties A, self, B give a count of 2.
				mPartyCount = mParties.size();
				updateTitle();
			}

			notifyDataSetChanged();
		}

		/**
		 * Relies on mBitmapInfos and mParties being filled in step, so position n in both refers
		 * to the same party.
		 */
		public BitmapLoadingProcess.BitmapInfo getBitmapInfo(final int position) {
			return mBitmapInfos.get(position);
		}

		private void setBitmapPic(final int partyId, final AppCommon.ConfPartyInfo party) {
			// The picture key is the phone number followed by an underscore, with the 1-based row
			// id and -1 as the remaining argument.
			BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(party.phoneNumber + "_", partyId, -1);

			bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
			bitmapInfo.setDownloadPathOrUri(party.downloadedPath, null);
			// When no downloaded picture exists, the display character comes from the party's
			// display name.
			bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(party.displayName));

			mBitmapInfos.add(bitmapInfo);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View rowItem = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.conf_party_list_item, parent, false);
			return new ViewHolder(rowItem);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			final AppCommon.ConfPartyInfo party = mParties.get(position);

			holder.tvDisplayName.setText(party.displayName);
			holder.tvNumber.setText(party.status);

			// The host-mute icon takes priority over the participant's own mute; the plain audio
			// icon shows only when neither flag is set.
			if (party.hostMuted) {
				holder.ivAudioSession.setImageResource(R.drawable.remote_mute);
			}
			else if (party.isMuted) {
				holder.ivAudioSession.setImageResource(R.drawable.audio_call_muted_icon);
			}
			else {
				holder.ivAudioSession.setImageResource(R.drawable.audio_call_icon);
			}

			// A video session shows both the audio and video icons. Without video, the audio icon
			// follows whether an "audio" session is present.
			if (party.sessions.contains("video")) {
				holder.ivAudioSession.setVisibility(View.VISIBLE);
				holder.ivVideoSession.setVisibility(View.VISIBLE);
			}
			else {
				holder.ivVideoSession.setVisibility(View.GONE);
				if (party.sessions.contains("audio")) {
					holder.ivAudioSession.setVisibility(View.VISIBLE);
				}
				else {
					holder.ivAudioSession.setVisibility(View.GONE);
				}
			}

			if (party.sessions.contains("wb")) {
				holder.ivWhiteBoardSession.setVisibility(View.VISIBLE);
			}
			else {
				holder.ivWhiteBoardSession.setVisibility(View.GONE);
			}

			// Both the sharer tag and plain appshare show the same screen-share icon.
			if (party.sessions.contains("appshare:sharer")) {
				holder.ivScreenShareSession.setVisibility(View.VISIBLE);
			}
			else if (party.sessions.contains("appshare")) {
				holder.ivScreenShareSession.setVisibility(View.VISIBLE);
			}
			else {
				holder.ivScreenShareSession.setVisibility(View.GONE);
			}

			// Presence dot and blocked badge are set only when the number is in the contact store;
			// without a contact these views keep whatever state they already had.
			AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(party.phoneNumber);
			if (contact != null) {
				AppUtils.updateBuddyPresence(true, contact.isKnownContact(), holder.vBuddyPresence, party.presence);
				holder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
			}

			// Loads the avatar through the shared loader, passing both the image view and the text
			// view for the display character.
			MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));
		}

		@Override
		public int getItemCount() {
			return mParties.size();
		}

		/**
		 * The popup is offered only during an active call, and only if the user can invite or
		 * spotlight or the party has left. showConfPartyPopupMenu may still find no items and show
		 * nothing.
		 */
		public void onItemClick(int position) {
			AppCommon.ConfPartyInfo party = mParties.get(position);
			if (mCallObj.isActive() && (mCallObj.canMake("invite") || mCallObj.canMake("spotlight") || party.status.equals("left"))) {
				showConfPartyPopupMenu(true, party);
			}
		}

		@Override
		public long getItemId(int position) {
			// The row position is returned as the item id.
			return position;
		}

		private class ViewHolder extends RecyclerView.ViewHolder {
			private ImageView ivContactPhoto;
			private View vBuddyPresence;
			private ImageView ivBlocked;
			private TextView tvDisplayName;
			private TextView tvContactPhotoChar;
			private TextView tvNumber;
			private ImageView ivSelection;
			private ImageView ivAudioSession;
			private ImageView ivVideoSession;
			private ImageView ivWhiteBoardSession;
			private ImageView ivScreenShareSession;

			public ViewHolder(View itemView) {
				super(itemView);

				ivContactPhoto = itemView.findViewById(R.id.cpliIvPhoto);
				vBuddyPresence = itemView.findViewById(R.id.cpliVBuddyPresence);
				ivBlocked = itemView.findViewById(R.id.cpliIvBlocked);

				tvDisplayName = itemView.findViewById(R.id.cpliTvDisplayName);
				tvContactPhotoChar = itemView.findViewById(R.id.cpliTvChar);
				tvNumber = itemView.findViewById(R.id.cpliTvMobileNumber);
				ivSelection = itemView.findViewById(R.id.cpliIvSelection);

				ivAudioSession = itemView.findViewById(R.id.cpliIvAudio);
				ivVideoSession = itemView.findViewById(R.id.cpliIvVideo);
				// Each holder decodes the video icon and scales it to 32 dp square in pixels,
				// replacing the layout's image.
				ivVideoSession.setImageBitmap(BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(MainActivity.getThis().getResources(), R.drawable.video_call_icon),
						ScreenInfo.getDPIvalue(32), ScreenInfo.getDPIvalue(32)));
				ivVideoSession.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				ivWhiteBoardSession = itemView.findViewById(R.id.cpliIvWhiteBoard);
				ivScreenShareSession = itemView.findViewById(R.id.cpliIvScreenShare);

				ivContactPhoto.setClipToOutline(true);
				tvContactPhotoChar.setClipToOutline(true);
				// The selection mark is always hidden here, since this list has no selection mode.
				ivSelection.setVisibility(View.GONE);

				tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
			}
		}
	}

	/**
	 * True only while the attached instance is the active view. An empty call id matches any call;
	 * otherwise the id must equal the shown call's id.
	 */
	public static boolean isActive(final String callId) {
		boolean ret = false;
		if (mThis != null && mThis.isActiveView()) {
			if (TextUtils.isEmpty(callId)) {
				ret = true;
			}
			else {
				AppCommon.CallObj callObj = mThis.mCallObj;
				if (callObj != null) {
					ret = callObj.callId.equals(callId);
				}
			}
		}
		return ret;
	}

	/**
	 * The parameter shadows the static field, so the class-qualified name is needed to assign it.
	 */
	private static void setThis(ConfPartyRecyclerviewFragment mThis) {
		ConfPartyRecyclerviewFragment.mThis = mThis;
	}

	/**
	 * May return a detached instance or null; callers use isActive to check that the screen is
	 * actually showing.
	 */
	public static ConfPartyRecyclerviewFragment getThis() {
		return mThis;
	}
}
