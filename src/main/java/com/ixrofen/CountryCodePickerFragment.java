/*
 * Shows a list of country codes that the user can search and pick from. setInitValues stores the
 * currently selected code. onStart sets the title and fills the list, and doSearch refills it with
 * the given search state. Tapping a row sends that row's item to MainActivity, which switches to
 * the Registration fragment. onAttach stores the instance in a static field so other code can
 * reach it through getThis and isActive.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrofen.apputils.Lang;

import java.util.ArrayList;

/**
 * Country codes picker.
 */
public class CountryCodePickerFragment extends SuperFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "CountryCodePickerFragment";
    private ListView mLvCountry;
    private TextView mTvNoResultsFound;
    /**
     * The value must be non-null, since the adapter calls equalsIgnoreCase on it for every row.
     */
    private String mSelectedCountry = "";
    private CountryCodePickerAdapter mAdapter = null;
    private boolean mIsSearchOn = false;
    private String mSearchSqrStr = "";

    public CountryCodePickerFragment() {
        mFragmentType = AppCommon.FragmentType.CountryCodePicker;
    }

    /**
     * Values that are not a String are ignored, and the earlier selection stays.
     */
    public void setInitValues(Object p_value) {
        if (p_value instanceof String) {
            mSelectedCountry = (String) p_value;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is set before super.onAttach runs, so getThis already returns this
        // instance during attachment.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_code_picker_fragment, container, false);
        mLvCountry = (ListView) view.findViewById(R.id.ccLvCountry);
        mTvNoResultsFound = (TextView) view.findViewById(R.id.ifTvNoResultsFound);
        mLvCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's live list, which is the list the list view
                // draws, so the tapped row and the item passed on are the same.
                ArrayList<CountryCodePickerAdapter.CountryCodeItem> list = mAdapter.getList();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, list.get(position));
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set on every start, because other screens can change it in between.
        MainActivity.getThis().setActionBarTitle(Lang.getText("", "Choose a country"), null);
        updateListView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This screen turns on the shared search action and sets its localized title.
        MenuItem fragmentMenu = menu.findItem(R.id.action_search).setVisible(true);
        fragmentMenu.setTitle(Lang.getText("D306", "Search"));
    }

    private void updateListView() {
        if (mAdapter == null) {
            // The adapter is created once and reused; later calls refill it through setData and
            // attach it to a newly created list view.
            mAdapter = new CountryCodePickerAdapter(MainActivity.getThis());
        }
        // After onCreateView runs again, mLvCountry is a new view with no adapter. This check
        // attaches the kept adapter to it, and does not reset the adapter on every search.
        if (mLvCountry.getAdapter() != mAdapter) {
            mLvCountry.setAdapter(mAdapter);
        }
        int listSize = mAdapter.setData(mIsSearchOn, mSearchSqrStr, mSelectedCountry);
        // The no-results message appears only for an active search with non-empty text and zero
        // matches. An empty list for any other reason hides it.
        if (mIsSearchOn && listSize == 0 && !mSearchSqrStr.isEmpty()) {
            mTvNoResultsFound.setVisibility(View.VISIBLE);
            mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
        } else {
            mTvNoResultsFound.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * mLvCountry is used here, so this must only be called after onCreateView has run.
     */
    public void doSearch(boolean p_isOn, String p_searchStr) {
        mIsSearchOn = p_isOn;
        mSearchSqrStr = p_searchStr;
        updateListView();
    }

    public boolean onBackPressed() {
        return false;
    }

    // ============================================================================================
    // Static members from here on
    // ============================================================================================

    private static CountryCodePickerFragment mThis = null;

    public static void setThis(CountryCodePickerFragment p_this) {
        mThis = p_this;
    }

    public static CountryCodePickerFragment getThis() {
        return mThis;
    }

    // Returns true if the current instance exists and its view is active
    public static boolean isActive() {
        // Returns false until some instance has attached.
        if(mThis == null) {
            return false;
        }
        return mThis.isActiveView();
    }
}
