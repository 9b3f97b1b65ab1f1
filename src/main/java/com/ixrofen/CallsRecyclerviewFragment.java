/*
 * Shows the stored call log in a RecyclerView, with filter tabs, search and a clear-all
 * confirmation dialog. onCreateView binds and styles the views; onStart attaches the tab listeners
 * and calls updateListView, which also runs on tab clicks, update() and doSearch. updateListView
 * stores the filter in the static mFilter, restyles the tabs, rebuilds mCallLogs from
 * AppDataManager through prepareData, passes it to the adapter and picks the empty or no-results
 * message. onPause saves the first visible row under mFragmentType, and the next updateListView
 * scrolls back to it. The static mThis, set in onAttach, lets other code reach the current
 * instance through getThis and isActive.
 */
package com.ixrofen;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallsRecyclerviewFragment extends SuperFragment implements View.OnClickListener {
	private static final String TAG = CallsRecyclerviewFragment.class.getSimpleName();
	/**
	 * Set in onAttach and read by getThis and isActive; it stays null until the first attach.
	 */
	private static CallsRecyclerviewFragment mThis = null;

	/**
	 * The rows being shown, cleared and refilled by prepareData on every update; in "freq" mode it
	 * is replaced by a new list.
	 */
	private List<AppCommon.CallLog> mCallLogs = new ArrayList<>();

	private RecyclerView mRvCallLogs = null;
	private CallsRecyclerviewAdapter mAdapter = null;
	private LinearLayoutManager mLayoutManager = null;
	/**
	 * Holds one of "all", "freq", "missed", "incoming" or "outgoing", compared as strings in
	 * prepareData, setFilter and onClick; being static, the selected tab carries over to a new
	 * instance of the fragment.
	 */
	public static String mFilter = "all";
	private TextView mTvTabAll = null;
	private TextView mTvTabFrequent = null;
	private TextView mTvTabMissed = null;
	private TextView mTvTabIncoming = null;
	private TextView mTvTabOutgoing = null;
	private TextView mTvNoResultsFound = null;
	private TextView mTvEmptyListMsg = null;
	private AlertDialog mConfirmClearAllDialog = null;
	/**
	 * Search state written by doSearch and handed to the adapter on each update.
	 */
	private boolean mIsSearchOn = false;
	private String mSearchSqrStr = "";

	public CallsRecyclerviewFragment() {
		// mFragmentType is the key for the saved scroll position and the toast channel.
		mFragmentType = AppCommon.FragmentType.Calls;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.calls_recyclerview_fragment, container, false);

		final RelativeLayout rlRoot = view.findViewById(R.id.callsrfRlRoot);
		final LinearLayout llTabs = view.findViewById(R.id.callsrfLlTabs);
		this.mTvTabAll = view.findViewById(R.id.callsrfTvTabAll);
		this.mTvTabFrequent = view.findViewById(R.id.callsrfTvTabFrequent);
		this.mTvTabMissed = view.findViewById(R.id.callsrfTvTabMissed);
		this.mTvTabIncoming = view.findViewById(R.id.callsrfTvTabIncoming);
		this.mTvTabOutgoing = view.findViewById(R.id.callsrfTvTabOutgoing);
		this.mRvCallLogs = view.findViewById(R.id.callsrfRvCalls);
		this.mTvNoResultsFound = view.findViewById(R.id.callsrfTvNoResultsFound);
		this.mTvEmptyListMsg = view.findViewById(R.id.callsrfTvEmptyListMsg);
		// The Frequent tab is hidden with GONE and takes no space, so the four visible tabs each
		// get weight 1 out of 4.
		llTabs.setWeightSum(4);
		mTvTabFrequent.setVisibility(View.GONE);
		// One LayoutParams object is shared by all five tabs; width 0 lets the weight split the
		// row's width.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.weight = 1f;
		llp.setMargins(0, 0, 3, 0);
		llp.setMarginEnd(3);
		mTvTabAll.setLayoutParams(llp);
		mTvTabFrequent.setLayoutParams(llp);
		mTvTabMissed.setLayoutParams(llp);
		mTvTabIncoming.setLayoutParams(llp);
		mTvTabOutgoing.setLayoutParams(llp);
		mTvTabAll.setPaddingRelative(5, 5, 5, 5);
		mTvTabFrequent.setPaddingRelative(5, 5, 5, 5);
		mTvTabMissed.setPaddingRelative(5, 5, 5, 5);
		mTvTabIncoming.setPaddingRelative(5, 5, 5, 5);
		mTvTabOutgoing.setPaddingRelative(5, 5, 5, 5);

		//Colors
		rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
		mTvNoResultsFound.setTextColor(MainActivity.getColorAppDisplayText());
		mTvEmptyListMsg.setTextColor(MainActivity.getColorAppDisplayText());
		llTabs.setBackgroundColor(MainActivity.getColorPrimary());
		mRvCallLogs.setBackgroundColor(MainActivity.getColorAppBgLite());
		return view;
	}

	@Override
	public void onAttach(final Context context) {
		// Registers the instance before the base class handles the attach.
		setThis(this);
		super.onAttach(context);
	}

	private void setListeners() {
		mTvTabAll.setOnClickListener(this);
		mTvTabFrequent.setOnClickListener(this);
		mTvTabMissed.setOnClickListener(this);
		mTvTabOutgoing.setOnClickListener(this);
		mTvTabIncoming.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start; setting a listener again replaces the old one, so clicks are not
		// doubled.
		setListeners();
		updateListView(mFilter);
	}

	public void update() {
		updateListView(mFilter);
	}

	private void updateListView(final String filter) {
		// The filter is stored and the tabs restyled even when the view is not created yet, so the
		// choice applies once it is.
		mFilter = filter;
		setFilter();
		// Before onCreateView the RecyclerView is null and nothing else is done.
		if (mRvCallLogs == null)
			return;

		// The adapter and layout manager are created once per view and reused. Later calls only
		// replace the data.
		if (mAdapter == null || mRvCallLogs.getAdapter() == null) {
			mAdapter = new CallsRecyclerviewAdapter(MainActivity.getThis());
			mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
			mRvCallLogs.setLayoutManager(mLayoutManager);
			mRvCallLogs.addItemDecoration(new DividerItemDecoration(mRvCallLogs.getContext(),
					DividerItemDecoration.VERTICAL));
			mRvCallLogs.setAdapter(mAdapter);
		}
		prepareData();
		// setData returns the number of search matches, e.g. with search on and text "abc"
		// matching nothing it returns 0 and the no-results message names 'abc'.
		final int matchesCount = mAdapter.setData(mCallLogs, mIsSearchOn, mSearchSqrStr);
		// With search on but empty text, the else branch runs, so only the empty-list message can
		// appear.
		if (mIsSearchOn && matchesCount == 0 && !mSearchSqrStr.isEmpty()) {
			mTvNoResultsFound.setVisibility(View.VISIBLE);
			mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
			mTvEmptyListMsg.setVisibility(View.GONE);
		}
		else {
			mTvNoResultsFound.setVisibility(View.GONE);
			if (mCallLogs.size() != 0)
				mTvEmptyListMsg.setVisibility(View.GONE);
			else
				mTvEmptyListMsg.setVisibility(View.VISIBLE);
		}

		// -1 means no saved position; after scrolling once it is reset to -1 so later refreshes,
		// such as tab clicks, don't jump back.
		int scrollPos = AppDataManager.getInstance().getRecyclerviewState(mFragmentType);
		if (scrollPos != -1) {
			mRvCallLogs.scrollToPosition(scrollPos);
			AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, -1);
		}
	}

	private void prepareData() {
		mCallLogs.clear();
		final List<AppCommon.CallLog> callLogs = AppDataManager.getInstance().getCallLogs();
		// In "freq" mode the first pass swaps in the grouped list and breaks; with no call logs
		// the loop never runs and the list stays empty.
		for (int ii = 0; ii < callLogs.size(); ii++) {
			final AppCommon.CallLog call = callLogs.get(ii);
			if (mFilter.equals("all"))
				mCallLogs.add(call);
			else if (mFilter.equals("freq")) {
				mCallLogs = getFrequentCalls(callLogs);
				break;
			}
			else {
				// Declined calls count as incoming; directions that reach the default case appear
				// only under "all".
				switch (call.direction) {
					case Incoming:
					case Declined:
						if (mFilter.equals("incoming"))
							mCallLogs.add(call);
						break;
					case Outgoing:
						if (mFilter.equals("outgoing"))
							mCallLogs.add(call);
						break;
					case Missed:
						if (mFilter.equals("missed"))
							mCallLogs.add(call);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Counts calls per phone number, sorts the counts high to low and builds one synthetic row per
	 * number, skipping the user's own number. Example: A called 3 times and B once gives "3 Calls"
	 * for A, then "1 Call" for B. Numbers with equal counts keep HashMap iteration order, which is
	 * unspecified. A number with no stored contact gets one added through addContact, so this view
	 * can add contacts.
	 */
	private List<AppCommon.CallLog> getFrequentCalls(final List<AppCommon.CallLog> callLogs) {
		final HashMap<String, Integer> usersMap = new HashMap<>();
		final HashMap<String, String> usernamesMap = new HashMap<>();
		final List<AppCommon.CallLog> freqCalls = new ArrayList<>();
		Integer count = 0;

		if (callLogs.size() > 0) {
			for (final AppCommon.CallLog l : callLogs) {
				count = usersMap.get(l.phoneNumber);
				count = (count != null) ? count : 0;
				usersMap.put(l.phoneNumber, count + 1);
			}
		}
		if (usersMap.size() > 0) {
			final List<Map.Entry<String, Integer>> list = new ArrayList<>(usersMap.entrySet());
			Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
				@Override
				public int compare(final Map.Entry<String, Integer> lhs, final Map.Entry<String, Integer> rhs) {
					return rhs.getValue().compareTo(lhs.getValue());
				}
			});

			for (int ii = 0; ii < list.size(); ii++) {
				final String phoneNumber = list.get(ii).getKey();
				final Integer callCount = list.get(ii).getValue();
				if (MainActivity.isSelf(phoneNumber))
					continue;

				AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
				if (contact == null)
					contact = AppDataManager.getInstance().addContact(phoneNumber, null, "");

				final AppCommon.CallLog callLog = new AppCommon.CallLog();
				callLog.phoneNumber = contact.phoneNumber;
				callLog.displayName = contact.displayName;
				callLog.presence = contact.presence;
				// The row carries the call count in uiDuration in place of a real duration.
				callLog.duration = -1;
				callLog.uiDuration = "" + callCount + " " + (callCount > 1 ? "Calls" : "Call");
				freqCalls.add(callLog);
			}
		}
		return freqCalls;
	}

	private void showConfirmClearAllDialog() {
		// Keeps a second tap on the menu item from stacking another dialog.
		if (mConfirmClearAllDialog != null && mConfirmClearAllDialog.isShowing())
			return;

		final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.getThis(),
				CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
						: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		final String message = Lang.getText("", "Do you want to clear your entire call log?");

		mBuilder.setMessage(message);
		mBuilder.setNegativeButton(Lang.getText("D22", "CANCEL"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.dismiss();
			}
		});
		mBuilder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Clears only when the current list has rows, passing the current filter to
				// removeAllCallLogs, then toasts and reloads the list.
				if (mCallLogs.size() != 0) {
					AppDataManager.getInstance().removeAllCallLogs(mFilter);
					ToastMgr.add(Lang.getText("W110", "Cleared"), mFragmentType.ordinal());
					updateListView(mFilter);
					dialog.dismiss();
				}
			}
		});

		mConfirmClearAllDialog = mBuilder.create();
		mConfirmClearAllDialog.setCancelable(true);
		mConfirmClearAllDialog.show();
		CustomTheme.getInstance().setDialogBackground(mConfirmClearAllDialog.getWindow());
	}

	private void dismissConfirmClearAllDialog() {
		if (mConfirmClearAllDialog != null) {
			if (mConfirmClearAllDialog.isShowing())
				mConfirmClearAllDialog.dismiss();
			// Dropping the reference lets the next show build a fresh dialog.
			mConfirmClearAllDialog = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Popups are closed when the fragment pauses.
		MainActivity.getThis().dismissContactPopupDialog();
		dismissConfirmClearAllDialog();

		// The first visible row is saved here and restored by the next updateListView.
		int mScrollMemory = mLayoutManager.findFirstVisibleItemPosition();
		AppDataManager.getInstance().saveRecyclerviewState(mFragmentType, mScrollMemory);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_clear_callLogs) {
			showConfirmClearAllDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setFilter() {
		try {
			// Returns before onCreateView has bound the tabs; any exception in the styling is
			// ignored.
			if (mTvTabAll == null)
				return;

			// The active tab gets the app title color in bold; the others get light gray in the
			// default typeface.
			mTvTabAll.setTextColor(mFilter.equals("all") ? MainActivity.getColorAppTitle() : Color.LTGRAY);
			mTvTabFrequent.setTextColor(mFilter.equals("freq") ? MainActivity.getColorAppTitle() : Color.LTGRAY);
			mTvTabMissed.setTextColor(mFilter.equals("missed") ? MainActivity.getColorAppTitle() : Color.LTGRAY);
			mTvTabOutgoing.setTextColor(mFilter.equals("outgoing") ? MainActivity.getColorAppTitle() : Color.LTGRAY);
			mTvTabIncoming.setTextColor(mFilter.equals("incoming") ? MainActivity.getColorAppTitle() : Color.LTGRAY);

			mTvTabAll.setTypeface(mFilter.equals("all") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mTvTabFrequent.setTypeface(mFilter.equals("freq") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mTvTabMissed.setTypeface(mFilter.equals("missed") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mTvTabOutgoing.setTypeface(mFilter.equals("outgoing") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mTvTabIncoming.setTypeface(mFilter.equals("incoming") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onClick(final View v) {
		// Each tab id maps to its filter string; other views are ignored.
		switch (v.getId()) {
			case R.id.callsrfTvTabAll:
				updateListView("all");
				break;
			case R.id.callsrfTvTabFrequent:
				updateListView("freq");
				break;
			case R.id.callsrfTvTabMissed:
				updateListView("missed");
				break;
			case R.id.callsrfTvTabIncoming:
				updateListView("incoming");
				break;
			case R.id.callsrfTvTabOutgoing:
				updateListView("outgoing");
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the search state, then reloads with the current filter.
	 */
	public void doSearch(final boolean isSearchOn, final String sqrStr) {
		mIsSearchOn = isSearchOn;
		mSearchSqrStr = sqrStr;
		updateListView(mFilter);
	}

	/**
	 * Checks whether this fragment is active or not.
	 * @return T when active, F otherwise
	 */
	public static boolean isActive() {
		// Returns false before any instance has been attached.
		if (mThis == null)
			return false;
		return mThis.isActiveView();
	}

	public static CallsRecyclerviewFragment getThis() {
		return mThis;
	}

	private static void setThis(final CallsRecyclerviewFragment mCallsRecyclerviewFragment) {
		CallsRecyclerviewFragment.mThis = mCallsRecyclerviewFragment;
	}

}
