/*
 * Lists a fixed set of five conference actions as pseudo call-log entries, reusing the calls
 * layout with its tab strip hidden. onStart wires the item click and rebuilds the list. Each
 * rebuild regenerates the entries from scratch and hands them to CallsAdapter along with the
 * search state. The count it returns decides whether the list, a "no results" text or the empty
 * message is shown. doSearch stores the query and runs the same rebuild, and a static reference
 * set on attach exposes the current instance.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.List;

public class ConferencesFragment extends SuperFragment {
    private static final String TAG = "ConferencesFragment";
    private static ConferencesFragment mThis = null;

    private ListView mLvCallLogs = null;
    private TextView mTvNoResultsFound = null;
    private TextView mTvEmptyListMsg = null;

    private CallsAdapter mAdapter = null;
    /**
     * The list is final, and prepareData clears and refills it on every update; getCustomLog reads
     * its size to number the entries.
     */
    private final List<AppCommon.CallLog> mCallLogs = new ArrayList<>();
    private boolean mIsSearchOn = false;
    private String mSearchSqrStr = "";

    public ConferencesFragment() {
        mFragmentType = AppCommon.FragmentType.Conferences;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calls_fragment, container, false);
        mLvCallLogs = (ListView)view.findViewById(R.id.callsfLvCalls);
        mTvNoResultsFound = (TextView)view.findViewById(R.id.callsfTvNoResultsFound);
        mTvEmptyListMsg = (TextView)view.findViewById(R.id.callsfTvEmptyListMsg);

        mLvCallLogs.setBackgroundColor(MainActivity.getColorAppBg());
        // The adapter outlives the view, so a recreated view gets the existing adapter back
        // instead of a new one.
        if (mAdapter != null) {
            mLvCallLogs.setAdapter(mAdapter);
        }

        LinearLayout llTabs = (LinearLayout)view.findViewById(R.id.callsfLlTabs);
        llTabs.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    private void setListeners() {
        // The click is passed to the adapter, which picks the action for the tapped entry; the
        // position indexes the adapter's own items.
        mLvCallLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppCommon.CallLog callLog = mAdapter.getItem(position);
                mAdapter.doItemClickAction(callLog);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // mLvCallLogs comes from onCreateView, which runs before onStart, so the listener can be
        // attached here.
        setListeners();
        updateListView("onStart");
    }

    public void updateListView(String source) {
        // Before the view exists this does nothing, but doSearch has already stored the query, so
        // the next update applies it.
        if (mLvCallLogs == null) {
            return;
        }
        // The adapter is created on the first update that finds a list view.
        if (mAdapter == null) {
            mAdapter = new CallsAdapter(getActivity());
            mLvCallLogs.setAdapter(mAdapter);
        }
        prepareData();
        int filterCnt = mAdapter.setData(mCallLogs, mIsSearchOn, mSearchSqrStr);

        // "No results" appears only when search is on, the query is not empty and nothing matched;
        // an empty query with zero matches goes to the else branch.
        if (mIsSearchOn && (filterCnt == 0) && !mSearchSqrStr.isEmpty()) {
            mTvNoResultsFound.setVisibility(View.VISIBLE);
            mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
            mTvEmptyListMsg.setVisibility(View.GONE);
        } else {
            mTvNoResultsFound.setVisibility(View.GONE);
            // prepareData always adds five entries, so the empty message stays hidden after any
            // rebuild here.
            if (mCallLogs.size() != 0) {
                mTvEmptyListMsg.setVisibility(View.GONE);
            } else {
                mTvEmptyListMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    private void prepareData() {
        // Clearing first matters because getCustomLog numbers each entry by the current size, so
        // the five entries get the prefixes cl0 through cl4 in order.
        mCallLogs.clear();
        AppCommon.CallLog callLog = getCustomLog("Blast message");
        mCallLogs.add(callLog);
        callLog = getCustomLog("Start a group chat");
        mCallLogs.add(callLog);
        callLog = getCustomLog("Start audio conference");
        mCallLogs.add(callLog);
        callLog = getCustomLog("Start video conference");
        mCallLogs.add(callLog);
        callLog = getCustomLog("Schedule a meeting");
        mCallLogs.add(callLog);
    }

    private AppCommon.CallLog getCustomLog(final String displayName) {
        AppCommon.CallLog callLog = new AppCommon.CallLog();
        // For example, "Start audio conference" is built when the list holds two entries, so its
        // number is "cl2_" followed by the logged-in mobile number; mLoginInfo must be set.
        callLog.phoneNumber = "cl" + mCallLogs.size() + "_" + MainActivity.mLoginInfo.mobileNo;
        callLog.displayName = displayName;
        callLog.isTemp = true;
        callLog.isGroup = true;
        callLog.duration = 0;
        callLog.direction = AppCommon.CallDirection.None;
        callLog.type = AppCommon.CallType.None;
        // normalize is called only after every field has been set.
        callLog.normalize();
        return callLog;
    }

    /**
     * Turning search off clears the filter but keeps the last query string.
     */
    public void doSearch(boolean isSearch, String sqrStr) {
        mIsSearchOn = isSearch;
        mSearchSqrStr = sqrStr;
        updateListView("search");
    }

    /**
     * Returns false until an instance has attached; after that it asks the last attached instance.
     */
    public static boolean isActive() {
        if (mThis == null) {
            return false;
        }
        return mThis.isActiveView();
    }

    private static void setThis(ConferencesFragment pThis) {
        mThis = pThis;
    }

    public static ConferencesFragment getThis() {
        return mThis;
    }
}
