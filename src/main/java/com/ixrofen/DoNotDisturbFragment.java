/*
 * Shows and edits the Do Not Disturb settings: two switches, plus rows for days, start and end
 * time, allowed exceptions and hiding visual notifications. onCreateView inflates the layout and
 * wires the listeners; onStart then swaps in the stored settings object and fills the views from
 * it through setStoredValues. After onStart, edits write straight into mDoNotDisturb, which is
 * then the same object held by SettingsDataManager, and onBackPressed saves the settings. The time
 * rows open a DateTimePickerDialog whose result comes back through mOnTimeSetListener, keyed by a
 * request code; the picker is dismissed on pause, on configuration change and before each click is
 * handled.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.dialogs.DateTimePickerDialog;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Calendar;

public class DoNotDisturbFragment extends SuperFragment implements View.OnClickListener{

    /**
     * Request codes given to the picker so mOnTimeSetListener can tell whether the chosen time is
     * the start or the end.
     */
    private static final int REQUEST_CODE_START_TIME = 101;
    private static final int REQUEST_CODE_END_TIME   = 102;

    private final String TAG = DoNotDisturbFragment.class.getSimpleName();

    /**
     * Last instance whose view was created; read by the static isActive and getThis.
     */
    private static DoNotDisturbFragment mThis       = null;

    private Switch mSwTurnOnNow;
    private Switch mSwTurnOnScheduled;

    private TextView mTvLabelDays;
    private TextView mTvDays;
    private TextView mTvLabelEndTime;
    private TextView mTvEndTime;
    private TextView mTvLabelStartTime;
    private TextView mTvStartTime;
    private TextView mTvLabelAllowExceptions;
    private TextView mTvAllowExceptions;
    private TextView mTvLabelHideNotify;
    private TextView mTvHideNotify;

    private LinearLayout mLlDays;
    private LinearLayout mLlStartTime;
    private LinearLayout mLlEndTime;
    private LinearLayout mLlAllowExceptions;
    private LinearLayout mLlHideNotify;

    /**
     * Day labels in Sunday-first order; index i matches mWeekSelectedStatus[i] and the stored
     * weeks array, so all three must keep seven entries in this order.
     */
    private String[] mWeekItems = {Lang.getText("D216", "Sun"),
            Lang.getText("D217", "Mon"), Lang.getText("D218", "Tue"),
            Lang.getText("D219", "Wed"), Lang.getText("D220", "Thu"),
            Lang.getText("D221", "Fri"), Lang.getText("D222", "Sat")};

    private String[] mAllowExceptionItems = {Lang.getText("D223", "Calls"),
            Lang.getText("D61", "Messages"), Lang.getText("", "Events & Reminders")};

    /**
     * Checked state behind the two multi-choice dialogs; the dialogs write into these arrays as
     * boxes are tapped, and after setStoredValues they are the very arrays held in mDoNotDisturb.
     */
    private boolean[] mWeekSelectedStatus         = {false, false, false, false, false, false, false};
    private boolean[] mAllowExceptSelectedStatus  = {false, false, false};
    /**
     * True when hiding visual notifications is on, the inverse of mDoNotDisturb.showNotify;
     * flipped by each tap on the hide row.
     */
    private boolean mIsHideNotify = false;

    /**
     * Working settings; replaced by the stored object in onStart when one exists, otherwise edits
     * land in this fresh instance.
     */
    private AppCommon.DoNotDisturb mDoNotDisturb = new AppCommon.DoNotDisturb();
    /**
     * Open time picker or null; at most one exists, because every click first dismisses the
     * previous one.
     */
    private DateTimePickerDialog mDateTimePicker = null;

    public DoNotDisturbFragment() {
        mFragmentType = AppCommon.FragmentType.DoNotDisturb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.do_not_disturb_fragment,
                container, false);
        // Registers this instance for isActive and getThis before the views are bound.
        setThis(this);
        setHasOptionsMenu(false);
        findViewById(rootView);
        return rootView;
    }

    private void findViewById(View rootView) {

        ScrollView svRoot = (ScrollView)rootView.findViewById(R.id.dndfSvRoot);
        TextView tvLabelDndText = (TextView)rootView.findViewById(R.id.dndfTvLabelDNDText);

        mSwTurnOnNow = (Switch)rootView.findViewById(R.id.dndfSwTurnOnNow);
        mSwTurnOnScheduled = (Switch)rootView.findViewById(R.id.dndfSwTurnOnScheduled);

        TextView tvLabelTurnOnScheduled = (TextView)rootView.findViewById(R.id.dndfTvLabelTurnOnAsScheduled);
        TextView tvTurnOnScheduled = (TextView)rootView.findViewById(R.id.dndfTvTurnOnAsScheduled);

        mTvLabelDays = (TextView)rootView.findViewById(R.id.dndfTvLabelDays);
        mTvDays = (TextView)rootView.findViewById(R.id.dndfTvDays);

        mTvLabelEndTime = (TextView)rootView.findViewById(R.id.dndfTvLabelEndTime);
        mTvEndTime = (TextView)rootView.findViewById(R.id.dndfTvEndTime);

        mTvLabelStartTime = (TextView)rootView.findViewById(R.id.dndfTvLabelStartTime);
        mTvStartTime = (TextView)rootView.findViewById(R.id.dndfTvStartTime);

        mTvLabelAllowExceptions = (TextView)rootView.findViewById(R.id.dndfTvLabelAllowExceptions);
        mTvAllowExceptions = (TextView)rootView.findViewById(R.id.dndfTvAllowExceptions);

        mTvLabelHideNotify = (TextView)rootView.findViewById(R.id.dndfTvLabelHideNotify);
        mTvHideNotify = (TextView)rootView.findViewById(R.id.dndfTvHideNotify);

        mLlDays = (LinearLayout)rootView.findViewById(R.id.dndfLlDays);
        mLlStartTime = (LinearLayout)rootView.findViewById(R.id.dndfLlStarTime);
        mLlEndTime = (LinearLayout)rootView.findViewById(R.id.dndfLlEndTime);
        mLlAllowExceptions = (LinearLayout)rootView.findViewById(R.id.dndfLlAllowExceptions);
        mLlHideNotify = (LinearLayout)rootView.findViewById(R.id.dndfLlHideNotify);

        tvLabelDndText.setText(Lang.getText("", "Silence all calls, alerts and media sound. " +
                "You can allow exceptions."));

        mTvLabelDays.setText(Lang.getText("", "Days"));
        mTvLabelStartTime.setText(Lang.getText("V237", "Start time"));
        mTvLabelEndTime.setText(Lang.getText("V238", "End time"));
        mTvLabelAllowExceptions.setText(Lang.getText("", "Allow exceptions"));
        mTvLabelHideNotify.setText(Lang.getText("", "Hide visual notifications"));

        mTvDays.setText(Lang.getText("D241", "None"));

        mSwTurnOnNow.setText(Lang.getText("V234", "Turn on now"));
        tvLabelTurnOnScheduled.setText(Lang.getText("V235", "Turn on as scheduled"));
        tvTurnOnScheduled.setText(Lang.getText("", "Turn Do not disturb on and off automatically " +
                "at scheduled times."));

        mSwTurnOnNow.setTextColor(MainActivity.getColorAppDisplayText());
        tvLabelTurnOnScheduled.setTextColor(MainActivity.getColorAppDisplayText());

        mLlDays.setOnClickListener(this);
        mLlStartTime.setOnClickListener(this);
        mLlEndTime.setOnClickListener(this);
        mLlAllowExceptions.setOnClickListener(this);
        mLlHideNotify.setOnClickListener(this);

        svRoot.setBackgroundColor(MainActivity.getColorAppBgLite());

        // Turning this on enables the scheduled switch; turning it off also unchecks scheduled,
        // which fires the listener below and greys out the schedule rows. setChecked only notifies
        // listeners when the state actually changes.
        mSwTurnOnNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                mDoNotDisturb.isOn = status;
                mSwTurnOnScheduled.setEnabled(mDoNotDisturb.isOn);
                if(!status){
                    mSwTurnOnScheduled.setChecked(false);
                }
            }
        });

        // Mirrors the scheduled switch into the settings and enables or disables the five schedule
        // rows to match.
        mSwTurnOnScheduled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                mDoNotDisturb.isScheduledOn = status;
                enableScheduledView(status);
            }
        });
    }

    @Override
    public void onStart() {

        // The stored object is used by reference, so every later change on this screen edits the
        // settings that onBackPressed saves; if none is stored, the default object and the layout
        // defaults stay.
        AppCommon.DoNotDisturb storedDoNotDisturb =
                SettingsDataManager.getInstance().getSettings().notifications.doNotDisturb;
        if(storedDoNotDisturb != null){
            mDoNotDisturb = storedDoNotDisturb;
            // The setChecked calls inside also fire both switch listeners, which write the same
            // values back into mDoNotDisturb.
            setStoredValues();
        }

        MainActivity.getThis().setActionBarTitle(true, Lang.getText("", "Do Not Disturb"), null);
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the picker dismissed here, no time can be chosen while the screen is paused.
        dismissDateTimePicker();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        dismissDateTimePicker();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        // Dismissing first drops any earlier picker; a fresh one is then built only for the two
        // time rows, and those cases rely on it being non-null.
        dismissDateTimePicker();

        int id = view.getId();

        if(id == R.id.dndfLlEndTime || id == R.id.dndfLlStarTime){
            mDateTimePicker = new DateTimePickerDialog();
        }

        switch (view.getId()) {
            case R.id.dndfLlDays:
                weekDialog(true, mWeekSelectedStatus, mWeekItems);
                break;
            case R.id.dndfLlStarTime:
                mDateTimePicker.setListener(REQUEST_CODE_START_TIME, mOnTimeSetListener, true, -1);
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "TimePicker");
                break;
            case R.id.dndfLlEndTime:
                mDateTimePicker.setListener(REQUEST_CODE_END_TIME, mOnTimeSetListener, true, -1);
                mDateTimePicker.show(MainActivity.getThis().getSupportFragmentManager(), "TimePicker");
                break;
            case R.id.dndfLlAllowExceptions:
                weekDialog(false, mAllowExceptSelectedStatus, mAllowExceptionItems);
                break;
            // Toggle trace: with mIsHideNotify false, a tap shows On, sets showNotify to false and
            // flips the flag to true; the next tap shows Off and sets showNotify to true. The
            // label and showNotify both use the value from before the flip.
            case R.id.dndfLlHideNotify:
                mTvHideNotify.setText(Lang.getText(mIsHideNotify ? "D31" : "", mIsHideNotify ? "Off" : "On"));
                mDoNotDisturb.showNotify = mIsHideNotify;
                mIsHideNotify = !mIsHideNotify;
                break;
        }
    }

    /**
     * Dismisses the picker only if it is showing, but always clears the reference so the next
     * click starts from null.
     */
    private void dismissDateTimePicker() {
        if(mDateTimePicker != null){
            if(mDateTimePicker.isShowing()){
                mDateTimePicker.dismiss();
            }
            mDateTimePicker = null;
        }
    }

    /**
     * Receives the picked time. Year, month and day are ignored: hour and minute are set on
     * today's date with seconds and milliseconds zeroed, and the epoch milliseconds are stored as
     * activateAt or dismissAt.
     */
    private DateTimePickerDialog.Listener mOnTimeSetListener = new DateTimePickerDialog.Listener() {

        @Override
        public void dateTime(int requestCode, int year, int month, int day,
                             int hour, int minute) {

            Calendar cal = Calendar.getInstance();
            switch (requestCode){
                case REQUEST_CODE_START_TIME:
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    mDoNotDisturb.activateAt = cal.getTimeInMillis();

                    // Hour and minute are joined without padding, for example 9 and 5 give "9:5",
                    // before conversion to 12-hour text.
                    String startTime = hour + ":" + minute;
                    mTvStartTime.setText(DateTimePickerDialog.convertTime12HrsFormat(startTime));
                    break;
                case REQUEST_CODE_END_TIME:
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    mDoNotDisturb.dismissAt = cal.getTimeInMillis();

                    String endTime = hour + ":" + minute;
                    // When both times were picked on the same day, this compares times of day. A
                    // start of 22:00 and an end of 06:00 make dismissAt earlier than activateAt,
                    // so the label gains Next day; equal times also count as the next day.
                    if(mDoNotDisturb.dismissAt <= mDoNotDisturb.activateAt){
                        mTvEndTime.setText(DateTimePickerDialog.convertTime12HrsFormat(endTime) +
                                Lang.getText("", " Next day"));
                    }else{
                        mTvEndTime.setText(DateTimePickerDialog.convertTime12HrsFormat(endTime));
                    }
                    break;
            }
        }
    };

    /**
     * Persists the edits made on this screen, since the fragment itself changes the shared
     * settings object only in memory.
     */
    public boolean onBackPressed() {
        SettingsDataManager.getInstance().save();
        return false;
    }

    /**
     * Shows a multi-choice dialog for either the days (isWeek true) or the exceptions. items
     * serves as the dialog's checked array, and each tap is written at once into the matching
     * field array, so taps stay in those arrays even if the dialog closes without OK.
     */
    private void weekDialog(final boolean isWeek, final boolean[] items, final String[] weekItems) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        builder.setMultiChoiceItems(weekItems, items,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt,
                                        boolean paramBoolean) {
                        if(isWeek){
                            mWeekSelectedStatus[paramInt] = paramBoolean;
                        }else{
                            mAllowExceptSelectedStatus[paramInt] = paramBoolean;
                        }
                    }
        });

        // OK is set as the negative button; it hands the field array itself to mDoNotDisturb by
        // reference and rebuilds the summary text.
        builder.setNegativeButton(Lang.getText("D27", "OK"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int paramInt) {
                        dialogInterface.dismiss();
                        if(isWeek){
                            mDoNotDisturb.weeks = mWeekSelectedStatus;
                            mTvDays.setText(getDataFromArray(true, mWeekSelectedStatus));
                        }else{
                            mDoNotDisturb.allowExcept = mAllowExceptSelectedStatus;
                            mTvAllowExceptions.setText(getDataFromArray(false, mAllowExceptSelectedStatus));
                        }
                    }
                });

        String title = isWeek ? Lang.getText("D215","Pick up days") :
                Lang.getText("", "Allow Exceptions");
        builder.setTitle(title);
        builder.show();
    }

    /**
     * Builds the summary from the checked labels. For days with Mon and Wed checked, the list
     * prints as "[Mon, Wed]", and the regex strips brackets, parentheses and braces to leave "Mon,
     * Wed". items must be no longer than the label array chosen by isWeek.
     */
    private String getDataFromArray(boolean isWeek, boolean[] items) {
        ArrayList<String> selectedObjects = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if(items[i]){
                String data = isWeek ? mWeekItems[i] : mAllowExceptionItems[i];
                selectedObjects.add(data);
            }
        }
        String selectedData = selectedObjects.toString().replaceAll("[\\[\\](){}]", "");

        // With nothing checked the list prints "[]", which strips to an empty string, so None is
        // shown.
        if(TextUtils.isEmpty(selectedData)){
            selectedData = "None";
        }
        return selectedData;
    }

    /**
     * Marks the schedule rows as enabled or disabled: labels get the theme's normal or dimmed text
     * color, and the rows' enabled state decides whether their taps reach onClick.
     */
    private void enableScheduledView(boolean status){
        int enableColor = 0;
        int disableColor = 0;

        if(CustomTheme.isDarkTheme()){
            disableColor = AppUtils.getResourceColor(R.color.darkThemeDisplaySubTextColor);
            enableColor  = AppUtils.getResourceColor(R.color.darkThemeDisplayTextColor);
        }else{
            enableColor = AppUtils.getResourceColor(R.color.colorFontDisplayName);
            disableColor = AppUtils.getResourceColor(R.color.colorFontLastMsg);
        }

        mTvLabelDays.setTextColor(status ? enableColor : disableColor);
        mTvLabelHideNotify.setTextColor(status ? enableColor : disableColor);
        mTvLabelStartTime.setTextColor(status ? enableColor : disableColor);
        mTvLabelEndTime.setTextColor(status ? enableColor : disableColor);
        mTvLabelAllowExceptions.setTextColor(status ? enableColor : disableColor);

        mLlDays.setEnabled(status);
        mLlStartTime.setEnabled(status);
        mLlEndTime.setEnabled(status);
        mLlHideNotify.setEnabled(status);
        mLlAllowExceptions.setEnabled(status);
    }

    private void setStoredValues(){
        // The scheduled switch is enabled only when Do Not Disturb is on, matching the now-switch
        // listener.
        mSwTurnOnNow.setChecked(mDoNotDisturb.isOn);
        mSwTurnOnScheduled.setChecked(mDoNotDisturb.isScheduledOn);
        mSwTurnOnScheduled.setEnabled(mDoNotDisturb.isOn);
        enableScheduledView(mDoNotDisturb.isScheduledOn);

        mTvDays.setText(getDataFromArray(true ,mDoNotDisturb.weeks));
        mTvAllowExceptions.setText(getDataFromArray(false ,mDoNotDisturb.allowExcept));

        // Stored times are formatted as 12-hour text from their epoch milliseconds; the Next day
        // suffix is added only when an end time is picked.
        mTvStartTime.setText(AppUtils.formatTime("hh:mm a", mDoNotDisturb.activateAt));
        mTvEndTime.setText(AppUtils.formatTime("hh:mm a", mDoNotDisturb.dismissAt));
        mTvHideNotify.setText(Lang.getText("", mDoNotDisturb.showNotify ? "Off" : "On"));

        // Keeps the toggle flag consistent with the stored showNotify, so the next tap on the hide
        // row flips it correctly.
        mIsHideNotify = !mDoNotDisturb.showNotify;

        // From here on, the dialogs edit the stored arrays directly, since these are the same
        // array objects.
        mWeekSelectedStatus = mDoNotDisturb.weeks;
        mAllowExceptSelectedStatus = mDoNotDisturb.allowExcept;
    }

    /**
     * False until a view has been created; after that, defers to isActiveView on the registered
     * instance.
     */
    public static boolean isActive(){
        if(mThis == null){
            return false;
        }
        return mThis.isActiveView();
    }

    private static void setThis(DoNotDisturbFragment object) {
        mThis = object;
    }

    public static DoNotDisturbFragment getThis() {
        return mThis;
    }
}
