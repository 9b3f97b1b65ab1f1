/*
 * Shows either a time picker or a date picker as a DialogFragment and forwards the chosen values
 * to a Listener, passing -1 for the fields that picker does not set. setListener must be called
 * before show, since onCreateDialog reads the mode and start time it stores; a start time of -1
 * means the current moment. Static helpers turn a month index into its name and a 24-hour time
 * into 12-hour form.
 */
package com.ixrofen.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixrofen.theme.CustomTheme;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    
    private static final String TAG = "DateTimePickerDialog";
    private Listener mListener;
    private int mRequestCode = -1;
    private boolean mIsTimePicker = false;
    /**
     * -1 means start from now; any other value is epoch milliseconds.
     */
    private long mTimeInMillis = -1;
    private boolean mIsShow = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        if (mTimeInMillis != -1) {
            cal.setTimeInMillis(mTimeInMillis);
        }
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        if (mIsTimePicker) {
            return new TimePickerDialog(getActivity(),
                    CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
                    this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
                this, year, month, day);
        // One second before now keeps today selectable while blocking earlier days.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mListener != null) {
            mListener.dateTime(mRequestCode, year, month, dayOfMonth, -1, -1);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mListener != null) {
            mListener.dateTime(mRequestCode, -1, -1, -1, hourOfDay, minute);
        }
    }

    /**
     * Stores everything onCreateDialog reads; the date picker uses only the date part of
     * timeInMillis.
     */
    public void setListener(int requestCode, Listener listener, boolean isTimePickerDialog, long timeInMillis) {
        mListener = listener;
        mRequestCode = requestCode;
        mIsTimePicker = isTimePickerDialog;
        mTimeInMillis = timeInMillis;
    }

    public abstract static class Listener {
        public abstract void dateTime(int requestCode, int year, int month, int dayOfMonth, int hour, int minute);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        mIsShow = true;
    }

    /**
     * Reports the flag set in show and cleared in dismiss of this class.
     */
    public boolean isShowing() {
        return mIsShow;
    }

    @Override
    public void dismiss() {
        mIsShow = false;
        super.dismiss();
    }

    /**
     * Zero-based index into the default locale's month names, so 0 gives January in English;
     * anything outside 0 to 11 returns "invalid".
     */
    public static String getMonthFromNumber(int num) {
        String month = "invalid";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return month;
    }

    /**
     * Reformats an HH:mm string, e.g. "14:05" becomes "02:05 PM" with the default locale's marker;
     * unparsable input or any exception returns null.
     */
    public static String convertTime12HrsFormat(String oldTime){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
            Date date = sdf.parse(oldTime);
            if(date != null){
                String newTime = timeFormatter.format(date);
                return newTime;
            }
        }catch (Exception e){
        }
        return null;
    }
}
