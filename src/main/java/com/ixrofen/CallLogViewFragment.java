/*
 * Shows the call history for one phone number. The number comes from the call log passed to
 * setInitValues, which must be called before onStart. onStart hands the contact and title to
 * MainActivity, attaches listeners and rebuilds the list through updateListView. The tab filter
 * lives in the static CallsFragment.mFilter, so it is shared with that class. prepareData copies
 * the matching entries from AppDataManager into mCallLogs, and that same list backs the adapter
 * and the row-click handler. A static mThis, set on attach, lets isActive report whether this view
 * is showing a given channel or number.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.List;

public class CallLogViewFragment extends SuperFragment implements View.OnClickListener {

    private static final String TAG = "CallLogViewFragment";

    /**
     * Call log whose phoneNumber selects the rows. updateTitle, onPrepareOptionsMenu and
     * onOptionsItemSelected read it without a null check, so it must be set through setInitValues
     * first.
     */
    private AppCommon.CallLog mCallLog = null;
    /**
     * Contact for mCallLog's number, or the self contact for the user's own number. A "presence"
     * refresh reloads it. isActive falls back to mCallLog's number when it is null.
     */
    private AppCommon.MyContact mContact = null;
    private CallsAdapter mAdapter = null;

    /**
     * Instance last passed to setThis; onAttach sets it. The static isActive and getThis read it.
     */
    private static CallLogViewFragment mThis;

    /**
     * Filtered rows shown by the adapter. The click listener indexes it by list position, so it
     * must stay in the same order as the adapter's data.
     */
    private List<AppCommon.CallLog> mCallLogs = new ArrayList<>();

    /**
     * Kept so closeActionMode can end the contextual bar from outside the listener.
     */
    private ActionMode mActionMode;

    private TextView mTvEmptyListMsg;
    private TextView mTvTabAll, mTvTabMissed, mTvTabIncoming, mTvTabOutgoing;
    private ListView mLvCallLogs;

    public CallLogViewFragment() {
        mFragmentType = AppCommon.FragmentType.CallLogView;
    }

    // ==========================================================================
    // Event callbacks
    // ==========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View fragmentView = inflater.inflate(R.layout.call_log_view, parent, false);

        RelativeLayout clvRlRoot = fragmentView.findViewById(R.id.clvRlRoot);
        LinearLayout llFilters = fragmentView.findViewById(R.id.calllvLlTabs);

        mTvTabAll = fragmentView.findViewById(R.id.calllvTvTabAll);
        mTvTabMissed = fragmentView.findViewById(R.id.calllvTvTabMissed);
        mTvTabIncoming = fragmentView.findViewById(R.id.calllvTvTabIncoming);
        mTvTabOutgoing = fragmentView.findViewById(R.id.calllvTvTabOutgoing);
        mLvCallLogs = fragmentView.findViewById(R.id.clvLvCalls);

        mTvEmptyListMsg = fragmentView.findViewById(R.id.clvTvEmptyListMsg);

        clvRlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        llFilters.setBackgroundColor(MainActivity.getColorPrimary());
        // Long-press starts the contextual action mode handled by the listener below, with rows
        // checked as they are tapped.
        mLvCallLogs.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        mLvCallLogs.setBackgroundColor(MainActivity.getColorAppBgLite());

        mLvCallLogs.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,
                // such as update the title in the CAB
                mode.setTitle(mLvCallLogs.getCheckedItemCount() + " Selected");
                // Keeps the adapter's selection ids in step with the ListView's checked state,
                // which onActionItemClicked reads back through getSelectedIds.
                mAdapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                if (item.getItemId() == R.id.action_delete) {
                    SparseBooleanArray selectedItems = mAdapter.getSelectedIds();
                    // Runs from the highest key down because each removal shrinks the adapter
                    // data. With rows 1 and 3 selected, row 3 goes first, so position 1 still
                    // names the same entry.
                    for (int i = (selectedItems.size() - 1); i >= 0; i--) {
                        if (selectedItems.valueAt(i)) {
                            AppCommon.CallLog callLog = mAdapter.getItem(selectedItems.keyAt(i));

                            // Removes by object from the local list; the adapter gets the
                            // shortened list just below.
                            mCallLogs.remove(callLog);

                            // Also deletes the entry from stored data, by its id, so the next
                            // prepareData does not bring it back.
                            AppDataManager.getInstance().removeCallLogById(callLog.id);

                            // Resets the adapter after each removal, so the next getItem reads the
                            // shrunk list.
                            mAdapter.setData(mCallLogs, false, null);
                        }
                    }
                    // Finishing calls onDestroyActionMode, which clears the adapter's selection.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.contextual_menu, menu);

                // The shared contextual menu is cut down to its delete action for this screen.
                menu.findItem(R.id.action_copy).setVisible(false);
                menu.findItem(R.id.action_forward).setVisible(false);
                menu.findItem(R.id.action_review).setVisible(false);
                menu.findItem(R.id.action_ft_share).setVisible(false);
                menu.findItem(R.id.action_star).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(false);
                menu.findItem(R.id.action_reply).setVisible(false);

                MenuItem item = menu.findItem(R.id.action_delete);
                // Lang.getText takes a text key and the fallback text.
                item.setTitle(Lang.getText("D203", "Delete"));
                item.setIcon(BitmapUtils.getColorFilter(R.drawable.ic_delete, Color.WHITE, Color.parseColor("#A6A6A6")));

                // Stored so closeActionMode and onStop can close the bar later.
                mActionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
                mAdapter.removeSelection();
            }

            // Returning false tells the framework the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
        });

        return fragmentView;
    }

    /**
     * Clears the selection before finishing. Nulling mActionMode makes a second call do nothing.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            if (mAdapter != null) {
                mAdapter.removeSelection();
            }
            mActionMode.finish();
            mActionMode = null;
        }
    }

    public void setInitValues(Object obj) {
        // Any other object type is ignored and leaves the earlier values in place.
        if (obj instanceof AppCommon.CallLog) {
            mCallLog = (AppCommon.CallLog) obj;

            // Normalizes the passed object itself, before its phoneNumber is used for the lookups
            // below.
            mCallLog.normalize();

            // The user's own number maps to the self contact instead of a stored contact.
            if (MainActivity.isSelf(mCallLog.phoneNumber)) {
                mContact = AppCommon.MyContact.getSelf(false);
            } else {
                mContact = AppDataManager.getInstance().getMyContact(mCallLog.phoneNumber);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registers the instance before the superclass attach runs, so isActive can see it.
        setThis(this);

        super.onAttach(context);
    }

    private void setListeners() {
        mLvCallLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                AppCommon.CallLog aCallLog = mCallLogs.get(position);
                // Group rows do nothing on tap. Other rows start a call to that number, as video
                // only when the logged call was video.
                if (!aCallLog.isGroup) {
                    boolean makeVideoCall = (aCallLog.type == AppCommon.CallType.Video ? true : false);
                    MocaBridge.callStart(aCallLog.phoneNumber, makeVideoCall);
                }
            }
        });

        // All four tabs go through onClick, which passes each tab's filter value to
        // updateListView.
        mTvTabAll.setOnClickListener(this);
        mTvTabMissed.setOnClickListener(this);
        mTvTabOutgoing.setOnClickListener(this);
        mTvTabIncoming.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // ActionBar/ActionInfo callback
        MainActivity activity = MainActivity.getThis();

        // Change ActionBar title, icon & call-types, etc...
        activity.setCurrentContact(mContact);
        // updateTitle reads mCallLog, so setInitValues must have run before the fragment starts.
        updateTitle();

        // Listeners are set again on every start, replacing the earlier ones.
        setListeners();
        // Reuses the shared filter, so the tab picked last, here or in CallsFragment, stays
        // selected.
        updateListView(CallsFragment.mFilter);
    }

    private void updateTitle() {
        // Group logs get the group icon. The user's own number shows the "You" text instead of the
        // display name.
        int iconRes = (mCallLog.isGroup ? R.drawable.group : R.drawable.profile_icon);
        String displayName = (MainActivity.isSelf(mCallLog.phoneNumber) ? Lang.getText("V394", "You") : mCallLog.uiDisplayName);

        MainActivity activity = MainActivity.getThis();

        activity.setActionBarTitle(true, displayName, null);
        activity.setActionBarSessionIcon(iconRes, mCallLog.downloadedPath, mCallLog.photoUri, mCallLog.isGroup,
                mCallLog.uiDisplayName, mCallLog.presence);
    }

    /**
     * Stores a tab filter in the shared static, restyles the tabs and rebuilds the list. The adapter
     * is created on first use.
     */
    public void updateListView(String filter) {
        if (mAdapter == null) {
            mAdapter = new CallsAdapter(getActivity());
        }
        // The adapter is attached only when the list is not already using it.
        if (mLvCallLogs.getAdapter() != mAdapter) {
            mLvCallLogs.setAdapter(mAdapter);
        }

        // Only the four tab values change the shared filter. Null, "presence" or any other string
        // keeps it, so updateListView("presence") with "missed" set still reloads the missed rows.
        if (filter != null && filter.matches("all|missed|outgoing|incoming")) {
            CallsFragment.mFilter = filter;
        }

        // setFilter and prepareData both read CallsFragment.mFilter, so they run after it is
        // updated.
        setFilter();

        prepareData();

        mAdapter.setData(mCallLogs, false, null);

        // The empty message is shown only when no row matched the number and filter.
        if (mCallLogs.size() != 0) {
            mTvEmptyListMsg.setVisibility(View.GONE);
        } else {
            mTvEmptyListMsg.setVisibility(View.VISIBLE);
        }

        // "presence" is not a tab value. It only refreshes the contact and the title bar. It
        // leaves the shared filter, and so the selected tab, as it was.
        if (filter != null && filter.equals("presence") && mContact != null && !mContact.isGroup) {
            // Get data from database instance
            AppCommon.MyContact contactObj = AppDataManager.getInstance().getMyContact(mCallLog.phoneNumber);
            // Replaces mContact with the stored entry for the call log's number.
            mContact = contactObj;

            // Passed to mCallLog before updateTitle, which reads only mCallLog fields.
            mCallLog.setReqContactInfo(mContact);

            updateTitle();
        }
    }

    /**
     * Rebuilds mCallLogs from scratch. With no mCallLog set, the list stays empty.
     */
    private void prepareData() {
        mCallLogs.clear();

        List<AppCommon.CallLog> callLogsT = AppDataManager.getInstance().getCallLogs();

        if (mCallLog != null) {
            for (AppCommon.CallLog aCallLog : callLogsT) {
                // Rows must match the viewed number exactly, by String equals.
                if (aCallLog.phoneNumber.equals(mCallLog.phoneNumber)) {
                    // "all" takes every row for the number. Any other filter keeps only rows of
                    // the matching direction.
                    if (CallsFragment.mFilter.equals("all")) {
                        mCallLogs.add(aCallLog);
                    } else {
                        switch (aCallLog.direction) {
                            case Missed:
                                if (CallsFragment.mFilter.equals("missed")) {
                                    mCallLogs.add(aCallLog);
                                }
                                break;
                            case Outgoing:
                                if (CallsFragment.mFilter.equals("outgoing")) {
                                    mCallLogs.add(aCallLog);
                                }
                                break;
                            case Incoming:
                                if (CallsFragment.mFilter.equals("incoming")) {
                                    mCallLogs.add(aCallLog);
                                }
                                break;
                            // A direction other than the three listed is kept under every filter.
                            // Under "missed", such a row still appears.
                            default:
                                mCallLogs.add(aCallLog);
                                break;
                        }
                    }
                }
            }
        }
	}

    private void setFilter() {
        try {
            // Returns when the views are not inflated yet, since the tab fields are set only in
            // onCreateView.
            if (mTvTabAll == null) return;

            // The selected tab gets the title color and a bold face, and the other three get light
            // gray and the normal face.
            mTvTabAll.setTextColor((CallsFragment.mFilter.equals("all")) ? MainActivity.getColorAppTitle()
                    : Color.LTGRAY);
            mTvTabMissed.setTextColor((CallsFragment.mFilter.equals("missed")) ? MainActivity.getColorAppTitle()
                    : Color.LTGRAY);
            mTvTabOutgoing.setTextColor((CallsFragment.mFilter.equals("outgoing")) ? MainActivity.getColorAppTitle()
                    : Color.LTGRAY);
            mTvTabIncoming.setTextColor((CallsFragment.mFilter.equals("incoming")) ? MainActivity.getColorAppTitle()
                    : Color.LTGRAY);

            mTvTabAll.setTypeface((CallsFragment.mFilter.equals("all")) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            mTvTabMissed.setTypeface((CallsFragment.mFilter.equals("missed")) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            mTvTabOutgoing.setTypeface((CallsFragment.mFilter.equals("outgoing")) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            mTvTabIncoming.setTypeface((CallsFragment.mFilter.equals("incoming")) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Closes the contextual bar so it does not stay open after the fragment stops.
        closeActionMode();
        super.onStop();
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Check is it self info
        if (MainActivity.isSelf(mCallLog.phoneNumber)) return;

        // A null contact passes this check, so the call items are still shown for numbers with no
        // stored contact.
        if (mContact != null && (mContact.isDeleted || mContact.isBlocked)) return;

        // The call items are shown only for another person's number; on the early returns above
        // they keep the menu's own visibility.
        menu.findItem(R.id.action_call).setTitle(Lang.getText("D83", "Call"));
        menu.findItem(R.id.action_call).setVisible(true);

        menu.findItem(R.id.action_video_call).setTitle(Lang.getText("D82", "Video call"));
        menu.findItem(R.id.action_video_call).setVisible(true);

        menu.findItem(R.id.action_call).setIcon(BitmapUtils.getColorFilter(R.drawable.audio_call_icon, Color.WHITE, MainActivity.getColorAppIcon(true)));
        menu.findItem(R.id.action_video_call).setIcon(BitmapUtils.getColorFilter(R.drawable.video_call_icon, Color.WHITE, MainActivity.getColorAppIcon(true)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_call:
                MocaBridge.callStart(mCallLog.phoneNumber, false);
                break;
            case R.id.action_video_call:
                MocaBridge.callStart(mCallLog.phoneNumber, true);
                break;
            case R.id.action_delete_all:
                // Passes the current filter along with the number to the removal. The list is then
                // rebuilt from the stored data.
                AppDataManager.getInstance().removeCallLogsByPhone(mCallLog.phoneNumber, null, CallsFragment.mFilter);
                updateListView(CallsFragment.mFilter);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tab passes one of the four values accepted by updateListView's pattern.
            case R.id.calllvTvTabAll:
                updateListView("all");
                break;
            case R.id.calllvTvTabIncoming:
                updateListView("incoming");
                break;
            case R.id.calllvTvTabMissed:
                updateListView("missed");
                break;
            case R.id.calllvTvTabOutgoing:
                updateListView("outgoing");
                break;
        }
    }

    // ==========================================================================
    // Static method
    // ==========================================================================

	public static boolean isActive(String channelId, String phoneNumber) {
		// Stays false unless an instance is attached and its view is active. Two empty arguments
		// match any shown log. A group contact matches only on gid against channelId. Otherwise
		// the phone number is compared, against the contact's number or, with no contact, against
		// the log's number.
		boolean isActive = false;

		if (mThis != null && mThis.isActiveView()) {
			if (TextUtils.isEmpty(channelId) && TextUtils.isEmpty(phoneNumber)) {
				isActive = true;
            } else if (mThis.mContact == null) {
                isActive = mThis.mCallLog.phoneNumber.equals(phoneNumber);
            } else if (mThis.mContact.isGroup) {
                if (mThis.mContact.gid.equals(channelId)) {
                    isActive = true;
                }
            } else if (mThis.mContact.phoneNumber.equals(phoneNumber)) {
                isActive = true;
            }
        }

		return isActive;
	}

    public static void setThis(CallLogViewFragment pThis) {
        mThis = pThis;
    }

    public static CallLogViewFragment getThis() {
        return mThis;
    }
}
