/*
 * Schedules meetings on one screen that shows either a list of stored meetings or a form with a
 * subject, start and end date and time, and a participant grid. On confirm, the form builds a
 * MOCA_SCHEDULE_MEETING and passes it to Moca.instance().createScheduleMeeting. On success it
 * stores the meeting, sends the chat template and adds the calendar reminder. onStart and
 * updateMeetingsList choose which view to show: a non-null mMeeting fills the form, a null one
 * rebuilds the list, and an empty list falls back to a fresh form through resetValues. Date and
 * time picks return through mDateTimePickerListener, which edits mStartCalendar and mEndCalendar
 * and checks end against start, while selected participants sit in a static list that
 * ParticipantAdapter copies for display.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_SCHEDULE_MEETING;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.CalendarEventUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.DateTimePickerDialog;
import com.ixrofen.dialogs.MeetingListDialog;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives its own view clicks through onClick, and receives the meeting a user taps in
 * MeetingListDialog through onViewMeetingInfo, which re-renders the form with that meeting.
 */
public class CreateMeetingFragment extends SuperFragment implements View.OnClickListener, MeetingListDialog.OnMeetingRespondListener {
    private final static String TAG = "CreateMeetingFragment";
    private LinearLayout mLlListHolder;
    private TextView mTvNoMeetings;

    /**
     * Holds only a default; onAttach replaces it by screen size before onCreateView builds the
     * grid with it.
     */
    private int mNumberOfColumns = 6;
    //D. contact list
    private ParticipantAdapter mAdapter;
    /**
     * Static, so every instance shares the same selection and it outlives a single fragment;
     * setInitValues, onStart (when the meeting has participants) and onBackPressed clear it.
     */
    private static List<AppCommon.MyContact> mSelectedContacts = new ArrayList<>();
    private RecyclerView mRvParticipant;
    private TextView mTvNoMeetingParticipants;
    //D. create meeting
    private EditText mEtSubject;
    private LinearLayout mLlStartDate;
    private LinearLayout mLlEndDate;
    private LinearLayout mLlStartTime;
    private LinearLayout mLlEndTime;
    private LinearLayout mLlAddParticipant;
    private TextView mTvStartDate;
    private TextView mTvStartTime;
    private TextView mTvEndDate;
    private TextView mTvEndTime;
    private TextView mTvCreate;
    private TextView mTvCancel;
    /**
     * Stays -1 until resetValues, updateEndTime or a start pick sets it; end picks are compared
     * against mStartTime, not against mStartCalendar.
     */
    private long mStartTime = -1;
    private long mEndTime = -1;

    /**
     * 5 * 60 * 1000 = 300000 ms, the gap between now and the default start that resetValues
     * proposes.
     */
    private static final int START_INTERVAL_FROM_NOW = 5 * 60 * 1000;//1. five minutes
    /**
     * 15 * 60 * 1000 = 900000 ms; only the end-time pick enforces it, so an end-date pick alone
     * can leave a shorter meeting.
     */
    private static final int MINIMUM_MEETING_INTERVAL = 15 * 60 * 1000;//2. minimum meetings interval
    /**
     * Each picker is opened with one of these codes, and mDateTimePickerListener switches on the
     * code it gets back to know which field was edited.
     */
    private static final int REQUEST_CODE_START_DATE = 101;
    private static final int REQUEST_CODE_START_TIME = 102;
    private static final int REQUEST_CODE_END_DATE = 103;
    private static final int REQUEST_CODE_END_TIME = 104;

    private AlertDialog mSmartJoinDialog = null;
    /**
     * Last instance that went through onAttach, used by the static isActive and getThis so other
     * classes can reach the live screen.
     */
    private static CreateMeetingFragment mThis = null;
    /**
     * True while the remove cross is shown on every participant; a long press on a photo sets it,
     * and the first back press clears it.
     */
    private boolean mRemovePartyMode = false;
    /**
     * Null means list mode: onStart then rebuilds the meeting list instead of filling the form,
     * and createMeeting does nothing.
     */
    private AppCommon.MeetingInfo mMeeting = null;
    private DateTimePickerDialog mDateTimePicker = null;
    private ScrollView mSvRoot;

    private final Calendar mStartCalendar;
    private final Calendar mEndCalendar;

    /**
     * Captured once in the constructor, so start picks are checked against when the fragment was
     * built, not the moment of the pick; a fragment built at 10:00 still accepts a 10:20 start at
     * 10:40.
     */
    private final long NOW_TIME_AT;

    public CreateMeetingFragment() {
        mFragmentType = AppCommon.FragmentType.CreateMeeting;
        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();
        NOW_TIME_AT = System.currentTimeMillis();
    }

    /**
     * Called before the fragment is shown; it always empties the shared selection and keeps the
     * argument only when it is a MeetingInfo, so any other value leaves mMeeting as it was.
     */
    public void setInitValues(Object initValues) {
        mSelectedContacts.clear();
        if (initValues instanceof AppCommon.MeetingInfo) {
            mMeeting = (AppCommon.MeetingInfo) initValues;
        }
    }

    /**
     * Turns each stored participant number into a contact and appends it to mSelectedContacts; the
     * caller clears the list first, otherwise entries would pile up on each onStart.
     */
    private void setContacts() {
        if (mMeeting.participants.size() == 0) {
            return;
        }

        for (String phoneNumber : mMeeting.participants) {
            // Strips every "c" from the stored number before lookup, so "c123" and "123" resolve
            // to the same contact.
            if(phoneNumber.contains("c"))
            {
                phoneNumber=phoneNumber.replace("c","");
            }
            AppCommon.MyContact contact=null;
            // The signed-in user gets a self contact carrying the login picture path; others come
            // from AppDataManager, and an unknown number is added as a new contact with only its
            // number.
            if(MainActivity.isSelf(phoneNumber)){
                contact = AppCommon.MyContact.getSelf(false);
                contact.downloadedPath= MainActivity.mLoginInfo.selfPicPath;
            }
            else{
                contact = AppDataManager.getInstance().getMyContact(phoneNumber);
                if (contact == null) {
                    contact = AppDataManager.getInstance().addContact(phoneNumber, null, null);
                }
            }
            mSelectedContacts.add(contact);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds views only; listeners on the date, time and button views are attached later in
        // onStart through setListeners.
        View view = inflater.inflate(R.layout.create_meeting_fragment, container, false);
        mLlListHolder = view.findViewById(R.id.cmfLlListHolder);
        mTvNoMeetings = view.findViewById(R.id.cmfTvNoMeetings);

        mRvParticipant = view.findViewById(R.id.cmfRvParticipantList);             //D. contact list
        mTvNoMeetingParticipants = view.findViewById(R.id.cmfTvNoMeetingParticipants);
        mTvNoMeetingParticipants.setText("Add participants");
        mTvNoMeetingParticipants.setOnClickListener(this);

        mEtSubject = view.findViewById(R.id.cmfEtSubject);                         //D. create meeting
        RelativeLayout rlRoot = view.findViewById(R.id.cmfRlRoot);

        mSvRoot = view.findViewById(R.id.cmfSvRoot);
        mLlStartDate = view.findViewById(R.id.cmfLlStartDate);
        mLlEndDate = view.findViewById(R.id.cmfLlEndDate);
        mLlStartTime = view.findViewById(R.id.cmfLlStartTime);
        mLlEndTime = view.findViewById(R.id.cmfLlEndTime);
        mLlAddParticipant = view.findViewById(R.id.cmfLlAddParticipant);
        ImageView ivAddParticipantArrow = view.findViewById(R.id.cmfIvAddParticipantArrow);
        TextView tvMoveToToday = view.findViewById(R.id.cmfTvMoveToToday);
        TextView tvMoveToCrntTime = view.findViewById(R.id.cmfTvMoveToCrntTime);
        TextView tvTitleAddParticipant = view.findViewById(R.id.cmfTvTitleAddParticipant);
        tvTitleAddParticipant.setText(Lang.getText("D133", "Add Participants"));
        //D. update strings
        tvMoveToToday.setText(Lang.getText("V203", "Starts When"));
        tvMoveToCrntTime.setText(Lang.getText("V205", "Time"));
        // Clears any click listener, so these two labels do not open pickers from here even though
        // onClick has cases for their ids.
        tvMoveToToday.setOnClickListener(null);
        tvMoveToCrntTime.setOnClickListener(null);

        mTvStartDate = view.findViewById(R.id.cmfTvStartDate);
        mTvStartTime = view.findViewById(R.id.cmfTvStartTime);
        mTvEndDate = view.findViewById(R.id.cmfTvEndDate);
        mTvEndTime = view.findViewById(R.id.cmfTvEndTime);
        mTvCreate = view.findViewById(R.id.cmfTvCreate);
        mTvCancel = view.findViewById(R.id.cmfTvCancel);

        mRvParticipant.setHasFixedSize(true);
        // View.setOnScrollChangeListener exists only from API 23; on older devices scrolling the
        // form leaves the keyboard open.
        if (Build.VERSION.SDK_INT >= 23)
            mSvRoot.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    AppUtils.hideKeyboard();
                }
            });
        // The column count comes from onAttach, which the fragment lifecycle runs before
        // onCreateView.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), mNumberOfColumns);
        mRvParticipant.setLayoutManager(manager);
        // The grid sits inside mSvRoot, so its own nested scrolling is off and the outer
        // ScrollView moves it along with the form.
        mRvParticipant.setNestedScrollingEnabled(false);

        mLlListHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
        mEtSubject.setTextColor(MainActivity.getColorAppDisplayText());
        tvTitleAddParticipant.setTextColor(MainActivity.getColorAppDisplayOppText());
        mTvNoMeetingParticipants.setTextColor(MainActivity.getColorAppDisplayOppText());
        ivAddParticipantArrow.setColorFilter(MainActivity.getColorAppDisplayOppText());
        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // Publishes this instance before super.onAttach, so getThis already returns it during the
        // rest of attachment.
        CreateMeetingFragment.setThis(this);
        super.onAttach(context);
        // Picks 6 columns for normal screens, 9 for large and 12 for anything else.
        if (ScreenInfo.NORMAL) {
            mNumberOfColumns = 6;
        } else if (ScreenInfo.LARGE) {
            mNumberOfColumns = 9;
        } else {
            mNumberOfColumns = 12;
        }
    }

    private void setListeners() {
        mLlStartDate.setOnClickListener(this);
        mLlStartTime.setOnClickListener(this);
        mLlEndDate.setOnClickListener(this);
        mLlEndTime.setOnClickListener(this);
        mLlAddParticipant.setOnClickListener(this);
        mTvCreate.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setListeners();
        // Forces onPrepareOptionsMenu to run again so the create item is re-titled for the current
        // mMeeting.
        MainActivity.getThis().invalidateOptionsMenu();
        if (mMeeting != null) {
            mLlListHolder.setVisibility(View.GONE);
            mTvNoMeetings.setVisibility(View.GONE);
            mSvRoot.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mMeeting.title)) {
                mEtSubject.setText(mMeeting.title);
            }
            // A start time of 0 means the meeting carries no schedule, so the date and time labels
            // and participants keep whatever they showed before.
            if (mMeeting.startTime != 0) {
                if (mStartCalendar != null || mEndCalendar != null) {
                    mStartCalendar.setTimeInMillis(mMeeting.startTime);
                    mEndCalendar.setTimeInMillis(mMeeting.endTime);
                    // Writes the label as day, month name and year joined by " - "; the same
                    // format is built in resetValues, updateEndTime and the listener.
                    mTvStartDate.setText(mStartCalendar.get(Calendar.DAY_OF_MONTH) + " - " +
                            DateTimePickerDialog.getMonthFromNumber(mStartCalendar.get(Calendar.MONTH)) + " - " +
                            mStartCalendar.get(Calendar.YEAR));
                    // Hour and minute go in unpadded, for example 9 and 5 become "9:5", and
                    // convertTime12HrsFormat turns that into the shown text.
                    mTvStartTime.setText(DateTimePickerDialog.convertTime12HrsFormat(mStartCalendar.get(Calendar.HOUR_OF_DAY) +
                            ":" + mStartCalendar.get(Calendar.MINUTE)));
                    mTvEndDate.setText(mEndCalendar.get(Calendar.DAY_OF_MONTH) + " - " +
                            DateTimePickerDialog.getMonthFromNumber(mEndCalendar.get(Calendar.MONTH)) + " - " +
                            mEndCalendar.get(Calendar.YEAR));
                    mTvEndTime.setText(DateTimePickerDialog.convertTime12HrsFormat(mEndCalendar.get(Calendar.HOUR_OF_DAY) + ":" + mEndCalendar.get(Calendar.MINUTE)));

                    // Rebuilds the selection from the meeting's numbers and refreshes the grid;
                    // passing null to updateListView skips its number check.
                    if (mMeeting.participants.size() > 0) {
                        mSelectedContacts.clear();
                        setContacts();
                        updateListView(null);
                    } else {
                        mRvParticipant.setVisibility(View.GONE);
                        mTvNoMeetingParticipants.setVisibility(View.VISIBLE);
                    }
                }

                // A meeting opened from a notification is read-only: the inputs are disabled, and
                // only when no call for this id is active is the create button enabled for
                // joining, the add-participant row hidden, and smart join offered if the meeting
                // is running now.
                if (mMeeting.isFromNotification) {
                    disableViews();
                    //check if already in call
                    if (!AppDataManager.getInstance().isThereActiveCallId(mMeeting.id)) {
                        if (mMeeting.isNow()) {
                            showSmartJoin(mMeeting);
                        }
                        // disableViews does not touch mTvCreate, but these lines restore full
                        // opacity and enabled state so the button works as join.
                        mTvCreate.setAlpha(1.0f);
                        mTvCreate.setEnabled(true);
                        mLlAddParticipant.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // No meeting was handed in, so the screen shows the stored meetings, or an empty form
            // when there are none.
            updateMeetingsList(false);
        }
    }

    private void resetValues() {
        // A fresh MeetingInfo replaces the old one, so createMeeting's null check passes and the
        // form acts as a new meeting.
        mMeeting = new AppCommon.MeetingInfo();
        mRvParticipant.setVisibility(View.GONE);

        // The default start is five minutes ahead; at 10:00 the start becomes 10:05, and
        // updateEndTime then sets the end to 11:05.
        long now = System.currentTimeMillis() + START_INTERVAL_FROM_NOW;
        mStartCalendar.setTimeInMillis(now);
        mStartTime = now;
        //1. update ui
        mTvStartDate.setText(mStartCalendar.get(Calendar.DAY_OF_MONTH) + " - " +
                DateTimePickerDialog.getMonthFromNumber(mStartCalendar.get(Calendar.MONTH)) + " - " +
                mStartCalendar.get(Calendar.YEAR));
        mTvStartTime.setText(DateTimePickerDialog.convertTime12HrsFormat(mStartCalendar.get(Calendar.HOUR_OF_DAY) +
                ":" + mStartCalendar.get(Calendar.MINUTE)));
        mTvNoMeetingParticipants.setVisibility(View.VISIBLE);
        updateEndTime(now);
    }

    //set end time plus 1 hour from start time
    private void updateEndTime(long startTime) {
        // 60 * 60 * 1000 = 3600000 ms; it also overwrites mStartTime and mEndTime, so any end
        // picked earlier is lost whenever the start changes.
        long endTime = 60 * 60 * 1000 + startTime;
        mEndCalendar.setTimeInMillis(endTime);

        mStartTime = startTime;
        mEndTime = endTime;

        mTvEndDate.setText(mEndCalendar.get(Calendar.DAY_OF_MONTH) + " - " +
                DateTimePickerDialog.getMonthFromNumber(mEndCalendar.get(Calendar.MONTH)) + " - " +
                mEndCalendar.get(Calendar.YEAR));
        mTvEndTime.setText(DateTimePickerDialog.convertTime12HrsFormat(mEndCalendar.get(Calendar.HOUR_OF_DAY) + ":" + mEndCalendar.get(Calendar.MINUTE)));
    }

    /**
     * Locks the subject, the four date and time rows and add-participant; create and cancel stay
     * usable.
     */
    private void disableViews() {
        mEtSubject.setEnabled(false);
        mLlStartDate.setEnabled(false);
        mLlStartTime.setEnabled(false);
        mLlEndDate.setEnabled(false);
        mLlEndTime.setEnabled(false);
        mLlAddParticipant.setEnabled(false);
    }

    /**
     * With a number, the grid refreshes only if that number is already selected; with null or
     * empty, it always refreshes.
     */
    public void updateListView(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            boolean isFound = false;
            for (AppCommon.MyContact contact : mSelectedContacts) {
                if (contact.phoneNumber.equals(phoneNumber)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                return;
            }
        }
        // The adapter is created once and reused; re-setting it on the RecyclerView after setData
        // makes every row bind again from the new copy.
        if (mAdapter == null) {
            mAdapter = new ParticipantAdapter(MainActivity.getThis());
        }
        mAdapter.setData(mSelectedContacts);
        mRvParticipant.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        AppUtils.hideKeyboard();
        // dismissDateTimePicker sets mDateTimePicker to null, so the first switch must create a
        // new picker for the picker ids before the second switch calls setListener on it.
        dismissDateTimePicker();
        //1. if view need date time picker, than create only
        switch (v.getId()) {
            case R.id.cmfLlEndDate:
            case R.id.cmfLlEndTime:
            case R.id.cmfLlStartDate:
            case R.id.cmfLlStartTime:
            case R.id.cmfTvMoveToToday:
            case R.id.cmfTvMoveToCrntTime:
                mDateTimePicker = new DateTimePickerDialog();
                break;
        }

        switch (v.getId()) {
            //1. user has picker date time picker from set date and time option
            case R.id.cmfLlStartDate:
                // The boolean is true in the time cases and false in the date cases, and the last
                // argument seeds the picker with the calendar's current value.
                mDateTimePicker.setListener(REQUEST_CODE_START_DATE, mDateTimePickerListener, false, mStartCalendar.getTimeInMillis());
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "datePicker");
                break;
            case R.id.cmfLlStartTime:
                mDateTimePicker.setListener(REQUEST_CODE_START_TIME, mDateTimePickerListener, true, mStartCalendar.getTimeInMillis());
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "TimePicker");
                break;
            case R.id.cmfLlEndDate:
                mDateTimePicker.setListener(REQUEST_CODE_END_DATE, mDateTimePickerListener, false, mEndCalendar.getTimeInMillis());
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "datePicker");
                break;
            case R.id.cmfLlEndTime:
                mDateTimePicker.setListener(REQUEST_CODE_END_TIME, mDateTimePickerListener, true, mEndCalendar.getTimeInMillis());
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "TimePicker");
                break;
            //1. user pick party
            case R.id.cmfLlAddParticipant:
            case R.id.cmfTvNoMeetingParticipants:
                // Both the add row and the empty-list hint open the contacts picker.
                addParticipant();
                break;
            case R.id.cmfTvMoveToToday:
                // 101 is the value of REQUEST_CODE_START_DATE, so this pick is handled as a
                // start-date change; -1 is passed instead of a calendar value.
                mDateTimePicker.setListener(101, mDateTimePickerListener, false, -1);
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "datePicker");
                break;
            case R.id.cmfTvMoveToCrntTime:
                mDateTimePicker.setListener(REQUEST_CODE_START_TIME, mDateTimePickerListener, true, -1);
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "TimePicker");
                break;
            case R.id.cmfTvCancel:
                MainActivity.getThis().onBackPressed();
                break;
            case R.id.cmfTvCreate:
                createMeeting();
                break;
        }
    }

    private void addParticipant() {
        // Hands the contacts picker a new MeetingInfo holding the current subject, both calendar
        // times and the existing participant list by reference, so the typed form values travel
        // with the switch.
        AppCommon.MeetingInfo meeting = new AppCommon.MeetingInfo();
        meeting.title = mEtSubject.getText().toString();
        meeting.startTime = mStartCalendar.getTimeInMillis();
        meeting.endTime = mEndCalendar.getTimeInMillis();
        if (mMeeting != null && mMeeting.participants.size() > 0) {
            meeting.participants = mMeeting.participants;
        }

        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, meeting);
    }

    private void dismissDateTimePicker() {
        // Closes a picker still on screen and always drops the reference, so the next onClick
        // builds a fresh dialog.
        if (mDateTimePicker != null) {
            if (mDateTimePicker.isShowing()) {
                mDateTimePicker.dismiss();
            }
            mDateTimePicker = null;
        }
    }

    public void showSmartJoin(final AppCommon.MeetingInfo meetingInfo) {
        // Returns early while a smart-join dialog is already showing, so repeated calls never
        // stack prompts.
        if (mSmartJoinDialog != null && mSmartJoinDialog.isShowing()) {
            return;
        }
        // The alert style follows the app theme: the dark device dialog when CustomTheme reports a
        // dark theme, otherwise the light one.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        String message = Lang.getText("W63", "Time to join the meeting!!!");
        message = message.concat("\n" + Lang.getText("W64", "Would you like to join meeting now?"));
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(Lang.getText("D19", "Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dismissSmartJoin();
                // The dialog is closed before joining, so mSmartJoinDialog is already null when
                // the join starts.
                MocaBridge.joinScheduledMeeting(meetingInfo);
            }
        });

        alertDialogBuilder.setNegativeButton(Lang.getText("D18", "No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dismissSmartJoin();
            }
        });

        mSmartJoinDialog = alertDialogBuilder.create();
        mSmartJoinDialog.setCancelable(true);
        mSmartJoinDialog.show();
        // The custom background is applied to the window of the dialog after show has been called.
        CustomTheme.getInstance().setDialogBackground(mSmartJoinDialog.getWindow());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In list mode the top action reads Create; with a meeting it reads Open when a call for
        // its id is active, Join for a notification meeting, and Create otherwise.
        if (mMeeting == null) {
            menu.findItem(R.id.action_schedule_meeting_create).setTitle(Lang.getText("V200", "Create")).setVisible(true);
        } else {
            if (AppDataManager.getInstance().isThereActiveCallId(mMeeting.id)) {
                menu.findItem(R.id.action_schedule_meeting_create).setTitle(Lang.getText("D322", "Open")).setVisible(true);
            } else {
                menu.findItem(R.id.action_schedule_meeting_create).setTitle(mMeeting.isFromNotification ? Lang.getText("V201", "Join") : Lang.getText("V200", "Create")).setVisible(true);
            }

            // The second menu item is shown only when getMeetings(true) returns at least one
            // meeting, and the third only when getMeetings(false) does.
            List<AppCommon.MeetingInfo> meetings = AppDataManager.getInstance().getMeetings(true);
            String add_participt = Lang.getText("D323", "Pending request");
            menu.findItem(R.id.action_conf_add_party).setVisible(meetings.size() == 0 ? false : true).setTitle(add_participt);
        }

        List<AppCommon.MeetingInfo> meetings = AppDataManager.getInstance().getMeetings(false);
        String allMeetingString = Lang.getText("D183", "All Meetings");
        menu.findItem(R.id.action_conf_mute_all).setVisible(meetings.size() == 0 ? false : true).setTitle(allMeetingString);

        styleMenuButton();
    }

    private void styleMenuButton() {
        // Only an action view that is a TextView is recolored: black text on the white theme,
        // white text otherwise.
        View btnCreate = MainActivity.getThis().findViewById(R.id.action_schedule_meeting_create);
        if (btnCreate instanceof TextView) {
            ((TextView) btnCreate).setTextColor(CustomTheme.isWhiteTheme() ? Color.BLACK : Color.WHITE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_schedule_meeting_create:
                // The first tap on Create from the list opens an empty form through resetValues; a
                // tap while the form is visible submits it.
                if (mSvRoot.getVisibility() == View.VISIBLE) {
                    createMeeting();
                } else {
                    mLlListHolder.setVisibility(View.GONE);
                    mTvNoMeetings.setVisibility(View.GONE);
                    mSvRoot.setVisibility(View.VISIBLE);
                    resetValues();
                }
                break;
            case R.id.action_conf_add_party:
                AppDataManager.getInstance().showScheduledMeetings(true, this);
                break;
            case R.id.action_conf_mute_all:
                AppDataManager.getInstance().showScheduledMeetings(false, this);
                break;
            case R.id.action_conf_unmute_all:
                // Deletes all stored meetings and rebuilds the screen through the static instance;
                // with nothing left, updateMeetingsList shows an empty form.
                AppDataManager.getInstance().removeAllMeetings();
                getThis().updateMeetingsList(false);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void createMeeting() {
        // Does nothing while mMeeting is null; a notification meeting is opened in its call view
        // if one is active, otherwise it is joined.
        if (mMeeting != null) {
            if (mMeeting.isFromNotification) {
                if (AppDataManager.getInstance().isThereActiveCallId(mMeeting.id))//1. user already in call, than move to callview
                {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, mMeeting.id);
                } else//join from schedule join
                {
                    //1. join this meeting now
                    MocaBridge.joinScheduledMeeting(mMeeting);
                }
            } else {
                // Without the Conference subscription, a subscribe prompt is shown before any
                // field is checked.
                if (!Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                    AppUtils.showSubscribeDialog();
                    return;
                }

                String subject = mEtSubject.getText().toString();
                // A subject made only of spaces also fails, because its trimmed length is 0.
                if (TextUtils.isEmpty(subject) || subject.trim().length() == 0) {
                    mEtSubject.setError(Lang.getText("W55", "Required subject"));
                    ToastMgr.add(Lang.getText("W55", "Required subject"), mFragmentType.ordinal());
                    return;
                }

                // Rejects a zero start or a start later than the end; equal start and end pass
                // this check.
                if (mStartCalendar.getTimeInMillis() == 0 || mStartCalendar.getTimeInMillis() > mEndCalendar.getTimeInMillis()) {
                    ToastMgr.add(Lang.getText("W127", "Required valid time frame"), mFragmentType.ordinal());
                    return;
                }

                if (mSelectedContacts.size() == 0) {
                    ToastMgr.add(Lang.getText("W128", "Pick participants"), mFragmentType.ordinal());
                    return;
                }

                // The id is built from the current millis and the user's mobile number, so two
                // meetings created by one user in the same millisecond would share it.
                String uniqueId = AppUtils.base64Encode(System.currentTimeMillis() + "_" + MainActivity.mLoginInfo.mobileNo, true);
                MOCA_SCHEDULE_MEETING meetingInfo = new MOCA_SCHEDULE_MEETING();
                meetingInfo.id = uniqueId;
                meetingInfo.title = subject;
                meetingInfo.host = MainActivity.mLoginInfo.mobileNo; //1. host of new meeting
                // The schedule sends only phone numbers; the displayed contacts in the shared list
                // supply them.
                for (AppCommon.MyContact contact : mSelectedContacts) {
                    meetingInfo.participants.add(contact.phoneNumber);        //2. convert phone number to participants
                }

                meetingInfo.startTime = mStartCalendar.getTimeInMillis();
                meetingInfo.endTime = mEndCalendar.getTimeInMillis();

                // Local storage, the chat template and the calendar reminder happen only when the
                // SDK returns MOCA_STATUS_OK; any other status only shows a failure toast.
                MOCA_STATUS_CODE status = Moca.instance().createScheduleMeeting(meetingInfo);
                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("W57", "Meeting Created Successfully"), mFragmentType.ordinal());
                    //2. get new meeting then
                    AppCommon.MeetingInfo meeting = new AppCommon.MeetingInfo(meetingInfo);
                    // The times are copied again from the calendars onto the app-side meeting, and
                    // isPending false marks it as a confirmed meeting.
                    meeting.startTime = mStartCalendar.getTimeInMillis();
                    meeting.endTime = mEndCalendar.getTimeInMillis();
                    meeting.isPending = false;
                    AppDataManager.getInstance().addMeeting(meeting);
                    //1. send meeting templates
                    ChatUtils.sendMeetingTemplate(meeting);
                    //2. send calendar events
                    AppDataManager.getInstance().createRemainderCalendarEvent(meeting);

                    // The landing page is shown first, and smart join is offered on top only when
                    // isNow reports that the meeting is already running.
                    MainActivity.getThis().moveToLandingPage(TAG + "->createMeeting");
                    if (meeting.isNow()) {
                        showSmartJoin(meeting);
                    }
                } else {
                    ToastMgr.add(Lang.getText("W130", "Unable to create meeting"), mFragmentType.ordinal());
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // An open picker is closed before the configuration change.
        dismissDateTimePicker();
        super.onConfigurationChanged(newConfig);
    }

    public boolean onBackPressed() {
        // The first back press only leaves remove mode and is consumed; the next one clears the
        // shared selection and mMeeting and returns false so the caller carries on.
        if (mRemovePartyMode) {
            mRemovePartyMode = false;
            mAdapter.notifyDataSetChanged();
            return true;
        } else {
            AppUtils.hideKeyboard();
            mSelectedContacts.clear();
            mMeeting = null;
        }
        return false;
    }

    private void dismissSmartJoin() {
        if (mSmartJoinDialog != null) {
            if (mSmartJoinDialog.isShowing()) {
                mSmartJoinDialog.dismiss();
            }
            mSmartJoinDialog = null;
        }
    }

    @Override
    public void onPause() {
        // Both dialogs are closed when the fragment pauses.
        dismissSmartJoin();
        dismissDateTimePicker();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public static boolean isActive() {
        // Reports false when no instance has been attached yet, otherwise asks the last attached
        // instance.
        if (mThis != null) {
            return mThis.isActiveView();
        }
        return false;
    }

    private static void setThis(CreateMeetingFragment createMeetingFragment) {
        mThis = createMeetingFragment;
    }

    public static CreateMeetingFragment getThis() {
        return mThis;
    }

    private final DateTimePickerDialog.Listener mDateTimePickerListener = new DateTimePickerDialog.Listener() {
        @Override
        public void dateTime(int requestCode, int year, int month, int day, int hour, int mins) {
            switch (requestCode) {
                case REQUEST_CODE_START_DATE:
                    // The old start is kept so a date before NOW_TIME_AT can be rolled back,
                    // leaving the calendar and the label unchanged.
                    long previousStart = mStartCalendar.getTimeInMillis();
                    mStartCalendar.set(Calendar.YEAR, year);
                    mStartCalendar.set(Calendar.MONTH, month);
                    mStartCalendar.set(Calendar.DAY_OF_MONTH, day);

                    mStartTime = mStartCalendar.getTimeInMillis();
                    // With NOW_TIME_AT at 10:00 today, picking yesterday at the same clock time is
                    // rejected, while any date from today on passes and resets the end to one hour
                    // after the new start.
                    if (mStartTime < NOW_TIME_AT) {
                        ToastMgr.add(Lang.getText("W124", "Start time cannot be less than current time"), mFragmentType.ordinal());
                        mStartCalendar.setTimeInMillis(previousStart);
                        mStartTime = previousStart;
                        return;
                    } else {
                        mTvStartDate.setText(day + " - " + DateTimePickerDialog.getMonthFromNumber(month) + " - " + year);
                        updateEndTime(mStartCalendar.getTimeInMillis());
                    }
                    break;
                case REQUEST_CODE_START_TIME:
                    mStartCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    mStartCalendar.set(Calendar.MINUTE, mins);
                    // Seconds are zeroed so the stored start lands exactly on the picked minute.
                    mStartCalendar.set(Calendar.SECOND, 0);
                    mStartTime = mStartCalendar.getTimeInMillis();

                    // A rejected time sets the calendar to the current time instead of the
                    // previous value, and the time label keeps its old text.
                    if (mStartTime < NOW_TIME_AT) {
                        ToastMgr.add(Lang.getText("W124", "Start time cannot be less than current time"), mFragmentType.ordinal());
                        mStartTime = System.currentTimeMillis();
                        mStartCalendar.setTimeInMillis(mStartTime);
                        return;
                    } else {
                        mTvStartTime.setText(DateTimePickerDialog.convertTime12HrsFormat(hour + ":" + mins));
                        updateEndTime(mStartCalendar.getTimeInMillis());
                    }
                    break;
                case REQUEST_CODE_END_DATE:
                    mEndCalendar.set(Calendar.YEAR, year);
                    mEndCalendar.set(Calendar.MONTH, month);
                    mEndCalendar.set(Calendar.DAY_OF_MONTH, day);
                    mEndTime = mEndCalendar.getTimeInMillis();
                    // The end is compared with mStartTime; on rejection only the toast shows, and
                    // the end label keeps its previous text.
                    if (mEndTime < mStartTime) {
                        ToastMgr.add(Lang.getText("W56", "End time cannot be less than start time"), mFragmentType.ordinal());
                        return;
                    }
                    mTvEndDate.setText(day + " - " + DateTimePickerDialog.getMonthFromNumber(month) + " - " + year);
                    break;
                case REQUEST_CODE_END_TIME:
                    mEndCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    mEndCalendar.set(Calendar.MINUTE, mins);
                    mEndCalendar.set(Calendar.SECOND, 0);
                    mEndTime = mEndCalendar.getTimeInMillis();

                    if (mEndTime < mStartTime) {
                        ToastMgr.add(Lang.getText("W56", "End time cannot be less than start time"), mFragmentType.ordinal());
                        return;
                    }

                    // With a start of 10:00 and an end pick of 10:10, 10:10 is before 10:15, so
                    // the end calendar and label move to 10:15.
                    if (mEndCalendar.getTimeInMillis() < mStartCalendar.getTimeInMillis() + MINIMUM_MEETING_INTERVAL) {
                        ToastMgr.add(Lang.getText("T34", "Minimum meeting interval set to 15 mins"), mFragmentType.ordinal());
                        mEndCalendar.setTimeInMillis(mStartCalendar.getTimeInMillis() + MINIMUM_MEETING_INTERVAL);
                        mTvEndTime.setText(DateTimePickerDialog.convertTime12HrsFormat(mEndCalendar.get(Calendar.HOUR_OF_DAY) + ":" + mEndCalendar.get(Calendar.MINUTE)));
                        return;
                    }

                    mTvEndTime.setText(DateTimePickerDialog.convertTime12HrsFormat(hour + ":" + mins));
                    break;
            }
        }
    };

    //D. contact list
    private class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvDisplayName;
            private ImageView ivContactPhoto;
            private TextView tvContactPhotoChar;
            private View vBuddyPresence;
            private ImageView ivRemoveParty;
            private ImageView ivBlocked;
            private RelativeLayout rlPhoto;

            ViewHolder(View view) {
                super(view);
                rlPhoto = view.findViewById(R.id.cmpiRlPhoto);
                ivContactPhoto = view.findViewById(R.id.cmpiIvPhoto);
                tvDisplayName = view.findViewById(R.id.cmpiTvDisplayName);
                tvContactPhotoChar = view.findViewById(R.id.cmpiTvChar);
                vBuddyPresence = view.findViewById(R.id.cmpiVBuddyPresence);
                ivBlocked = view.findViewById(R.id.cmpiIvBlocked);
                ivRemoveParty = view.findViewById(R.id.cmpiIvRemoveParty);

                // Clipping to the outline lets the photo and the letter placeholder take the shape
                // of their background.
                ivContactPhoto.setClipToOutline(true);
                tvContactPhotoChar.setClipToOutline(true);
            }
        }

        /**
         * The adapter keeps its own copy of the selection, filled by setData, so edits to the
         * shared list show only after setData runs again.
         */
        private List<AppCommon.MyContact> _mSelectedContacts = new ArrayList<>();
        /**
         * One bitmap info per contact at the same index, so getBitmapInfo(position) depends on
         * both lists staying in step.
         */
        private final List<BitmapLoadingProcess.BitmapInfo> _mBitmapInfos = new ArrayList<>();
        private final float PIC_SIZE;

        ParticipantAdapter(Context context) {
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        void setData(final List<AppCommon.MyContact> selectedContacts) {
            _mSelectedContacts.clear();
            _mBitmapInfos.clear();
            // A null or empty selection leaves both lists empty, so the grid shows no items.
            if (selectedContacts == null || selectedContacts.size() == 0) {
                return;
            }

            _mSelectedContacts.addAll(selectedContacts);
            int length = selectedContacts.size();

            for (int index = 0; index < selectedContacts.size(); index++) {
                AppCommon.MyContact contact = selectedContacts.get(index);
                // Each info receives the total count of the selection together with its contact.
                setBitmapPic(length, contact);
            }
        }

        private void setBitmapPic(int size, AppCommon.MyContact contact) {
            // The key joins the phone number and gid with "_", so the same number with different
            // gids loads separately.
            BitmapLoadingProcess.BitmapInfo placeholder = new BitmapLoadingProcess.BitmapInfo(contact.phoneNumber + "_" + contact.gid, size, -1);
            placeholder.setSize(PIC_SIZE, PIC_SIZE);
            if (MainActivity.isSelf(contact.phoneNumber)) {
                placeholder.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
                placeholder.setDisplayChar(AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName));
            } else {
                // A contact with extraOptResId other than -1 shows that resource; otherwise its
                // downloaded path or photo URI is loaded, and the display name supplies the
                // fallback letter.
                if(contact.extraOptResId != -1)
                    placeholder.setDefaultResId(contact.extraOptResId);
                else
                    placeholder.setDownloadPathOrUri(contact.downloadedPath, contact.photoUri);

                placeholder.setDisplayChar(AppCommon.getCharForCustomPic(contact.displayName));
            }
            _mBitmapInfos.add(placeholder);
        }

        public void add(int index, AppCommon.MyContact contact) {
            _mSelectedContacts.add(index, contact);
            notifyItemInserted(index);
            // Rebinding from index to the end updates every position after the insert.
            notifyItemRangeChanged(index, _mSelectedContacts.size());
        }

        public void remove(int index) {
            _mSelectedContacts.remove(index);
            // The bitmap list is trimmed only when it has an entry at that index.
            if (index < _mBitmapInfos.size()) {
                _mBitmapInfos.remove(index);
            }
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, _mSelectedContacts.size());
        }

        @Override
        public ParticipantAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.create_meeting_participant_item, viewGroup, false);
            return new ParticipantAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ParticipantAdapter.ViewHolder holder, final int position) {
            final AppCommon.MyContact myContact = _mSelectedContacts.get(position);

            holder.tvDisplayName.setText(myContact.displayName);
            AppUtils.updateBuddyPresence(true, myContact.isKnownContact(), holder.vBuddyPresence, myContact.presence);
            // The remove cross follows the fragment's mode flag, so one notifyDataSetChanged
            // toggles it on every row.
            holder.ivRemoveParty.setVisibility(mRemovePartyMode ? View.VISIBLE : View.GONE);
            holder.ivBlocked.setVisibility(myContact.isBlocked ? View.VISIBLE : View.GONE);

            //1. load image here
            MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));

            holder.rlPhoto.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Meetings opened from a notification never enter remove mode, and the long
                    // press is not consumed.
                    if (mMeeting.isFromNotification) {
                        return false;
                    }
                    //1. show the remove party cross on every item
                    mRemovePartyMode = true;
                    notifyDataSetChanged();
                    return true;
                }
            });

            holder.ivRemoveParty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The number is removed from the meeting, the contact from the shared
                    // selection, and the row from the adapter, so the form, a later addParticipant
                    // call and createMeeting all see the removal.
                    mMeeting.participants.remove(myContact.phoneNumber);
                    mSelectedContacts.remove(myContact);
                    remove(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return _mSelectedContacts.size();
        }

        BitmapLoadingProcess.BitmapInfo getBitmapInfo(int position) {
            return _mBitmapInfos.get(position);
        }
    }

    /**
     * Adds a calendar entry when calendar write permission is held; the host's own meetings follow
     * isAddEventForOutgoing and others follow isAddEventForIncoming.
     */
    public static boolean createCalendarEvent(AppCommon.MeetingInfo meetingInfo) {
        if (AppPermission.has(AppPermissionType.WRITE_CALENDAR, false)) {
            CalendarEventUtils calEvent = new CalendarEventUtils(MainActivity.getThis());
            AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
            if (MainActivity.isSelf(meetingInfo.host)) {
                if (settings.isAddEventForOutgoing) {
                    calEvent.addScheduledMeeting(meetingInfo);
                    if (AppPermission.mAppPermissionMeetingInfo != null) {
                        AppPermission.mAppPermissionMeetingInfo = null;
                    }
                }
            } else {
                if (settings.isAddEventForIncoming) {
                    calEvent.addScheduledMeeting(meetingInfo);
                    if (AppPermission.mAppPermissionMeetingInfo != null) {
                        AppPermission.mAppPermissionMeetingInfo = null;
                    }
                }
            }
            // Returns true whenever the permission is held, even when the settings skip adding the
            // event.
            return true;
        } else {
            // Keeps the meeting in AppPermission and requests the permission, returning false so
            // the caller knows no entry was added.
            AppPermission.mAppPermissionMeetingInfo = meetingInfo;
            AppPermission.requestPermission(AppPermission.MEETING_CALENDAR_PERMISSION, AppPermissionType.WRITE_CALENDAR);
            return false;
        }
    }

    public void hideListView() {
        // Shows only the no-meetings text, hiding both the list and the form.
        mLlListHolder.setVisibility(View.GONE);
        mTvNoMeetings.setVisibility(View.VISIBLE);
        mSvRoot.setVisibility(View.GONE);
    }

    public void updateMeetingsList(boolean preventIfUserOnLandingPage) {
        List<AppCommon.MeetingInfo> schedules = AppDataManager.getInstance().getMeetings(false);
        List<AppCommon.MeetingInfo> pendingSchedulesAtTop = new ArrayList<>();
        // Walks the list backwards, removing from it as it goes: for [A pending, B, C pending] it
        // builds [C], then [C, B], then [A, C, B], so pending meetings lead in their stored order
        // and the others follow in reverse.
        for (int i = schedules.size() - 1; i >= 0; i--) {
            AppCommon.MeetingInfo schedule = schedules.remove(i);
            if (schedule.isPending) {
                pendingSchedulesAtTop.add(0, schedule);
            } else {
                pendingSchedulesAtTop.add(schedule);
            }
        }

        // With no meetings, an empty form is shown instead of a list, and calendar write
        // permission is requested if it is missing.
        if (pendingSchedulesAtTop.size() == 0) {
            mLlListHolder.setVisibility(View.GONE);
            mTvNoMeetings.setVisibility(View.GONE);
            mSvRoot.setVisibility(View.VISIBLE);
            resetValues();
            if (!AppPermission.has(AppPermissionType.WRITE_CALENDAR, false)) {
                AppPermission.requestPermission(AppPermission.MEETING_CALENDAR_PERMISSION, AppPermissionType.WRITE_CALENDAR);
            }
        } else {
            // When asked to, it leaves a visible form alone so a refresh does not replace what the
            // user is editing.
            if (preventIfUserOnLandingPage && mSvRoot.getVisibility() == View.VISIBLE) {
                return;
            }
            mSvRoot.setVisibility(View.GONE);
            mLlListHolder.setVisibility(View.VISIBLE);
            mTvNoMeetings.setVisibility(View.GONE);
            MeetingListDialog meetingListDialog = new MeetingListDialog(MainActivity.getThis(), this);
            meetingListDialog.init();
            RecyclerView recyclerView = meetingListDialog.setData(pendingSchedulesAtTop);
            // The RecyclerView built by MeetingListDialog is detached from any parent, because a
            // View can have only one parent and addView would throw otherwise.
            if (recyclerView.getParent() != null) {
                ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
            }
            if (mLlListHolder.getChildCount() > 0) {
                mLlListHolder.removeAllViews();
            }
            mLlListHolder.addView(recyclerView);
        }
    }

    @Override
    public void onViewMeetingInfo(AppCommon.MeetingInfo meetingInfo) {
        // A null choice is ignored; otherwise the chosen meeting becomes mMeeting and onStart is
        // run again to fill the form.
        if (meetingInfo == null) {
            return;
        }
        mMeeting = meetingInfo;
        onStart();
    }
}
