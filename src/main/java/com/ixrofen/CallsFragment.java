/*
 * Shows the call history as a list filtered by tabs (all, missed, outgoing, incoming, and a hidden
 * frequent tab), with search, a long-press popup menu and a clear-all confirmation dialog. Every
 * refresh goes through updateListView: it stores the filter, restyles the tabs, rebuilds mCallLogs
 * from AppDataManager in prepareData, hands it to CallsAdapter with the search state, chooses
 * which empty-state message to show, and restores the saved scroll state. The filter is static, so
 * the chosen tab outlives the fragment instance. Listeners are attached in onStart before the
 * first refresh, and the list state is saved on item click and in onPause.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.AppCommon.CallLog;
import com.ixrofen.AppCommon.CallType;
import com.ixrofen.AppCommon.FragmentType;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.CustomPopupMenu.CustomPopupMenuItem;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallsFragment extends SuperFragment implements View.OnClickListener {
    private static final String TAG = "CallsFragment";

    // Static fields
    private static CallsFragment mThis = null;

    // User Menu
    private CustomPopupMenu mCustomUserMenu = null;
    /**
     * Rebuilt on each long press, so items never pile up across menus.
     */
    private List<CustomPopupMenuItem> mMenuItems = new ArrayList<>();


    // TextViews
    private TextView mTvTabAll, mTvTabFrequent, mTvTabMissed, mTvTabIncoming, mTvTabOutgoing;
    private TextView mTvNoResultsFound, mTvEmptyListMsg;

    // ListView
    private ListView mLvCallLogs;
    private CallsAdapter mAdapter = null;

    // Data list
    private List<CallLog> mCallLogs = new ArrayList<>();

    /**
     * Holds one of "all", "freq", "missed", "outgoing" or "incoming"; any other value makes
     * prepareData yield an empty list, because only those strings match.
     */
    public static String mFilter = "all";
    private AlertDialog mConfirmClearAllDialog = null;
    /**
     * Search state passed to the adapter on every refresh; it is set only through doSearch.
     */
    private boolean mIsSearchOn = false;
    private String mSearchSqrStr = "";

    public CallsFragment() {
        mFragmentType = FragmentType.Calls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.calls_fragment, container, false);
        RelativeLayout rlRoot = (RelativeLayout) v.findViewById(R.id.callsfRlRoot);

        LinearLayout llTabLayout = (LinearLayout) v.findViewById(R.id.callsfLlTabs);
        mTvTabAll = (TextView) v.findViewById(R.id.callsfTvTabAll);
        mTvTabFrequent = (TextView) v.findViewById(R.id.callsfTvTabFrequent);
        mTvTabMissed = (TextView) v.findViewById(R.id.callsfTvTabMissed);
        mTvTabIncoming = (TextView) v.findViewById(R.id.callsfTvTabIncoming);
        mTvTabOutgoing = (TextView) v.findViewById(R.id.callsfTvTabOutgoing);

        mLvCallLogs = (ListView) v.findViewById(R.id.callsfLvCalls);

        mTvNoResultsFound = (TextView) v.findViewById(R.id.callsfTvNoResultsFound);
        mTvEmptyListMsg = (TextView) v.findViewById(R.id.callsfTvEmptyListMsg);

        // Frequent tab is hidden; the remaining four tabs share the row
        llTabLayout.setWeightSum(4f);
        mTvTabFrequent.setVisibility(View.GONE);

        // A zero width with weight 1 splits the row equally; the same params object is shared by
        // all five tabs.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        params.setMargins(0, 0, 3, 0);
        params.setMarginEnd(3);
        mTvTabAll.setLayoutParams(params);
        mTvTabFrequent.setLayoutParams(params);
        mTvTabMissed.setLayoutParams(params);
        mTvTabIncoming.setLayoutParams(params);
        mTvTabOutgoing.setLayoutParams(params);

        mTvTabAll.setPaddingRelative(5, 5, 5, 5);
        mTvTabFrequent.setPaddingRelative(5, 5, 5, 5);
        mTvTabMissed.setPaddingRelative(5, 5, 5, 5);
        mTvTabIncoming.setPaddingRelative(5, 5, 5, 5);
        mTvTabOutgoing.setPaddingRelative(5, 5, 5, 5);

        // Theme
        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvNoResultsFound.setTextColor(MainActivity.getColorAppDisplayText());
        mTvEmptyListMsg.setTextColor(MainActivity.getColorAppDisplayText());
        llTabLayout.setBackgroundColor(MainActivity.getColorPrimary());
        mLvCallLogs.setBackgroundColor(MainActivity.getColorAppBgLite());


        return v;
    }

    @Override
    public void onAttach(Context context) {
        // Registered before super.onAttach, so the static accessors see this instance as soon as
        // it is attached.
        setThis(this);
        super.onAttach(context);
    }

    private void setListeners() {
        mLvCallLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CallLog callLog = mAdapter.getItem(position);

                // Saves the scroll position before leaving, so the restore at the end of
                // updateListView returns the user to the same row.
                AppDataManager.getInstance().saveListViewState(mFragmentType, mLvCallLogs.onSaveInstanceState());

                // Grouped entries open the detail view; a single entry starts a call directly, as
                // video when the logged call type was Video.
                if (callLog.isGroup) {
                    MainActivity.getThis().switchFragment(FragmentType.CallLogView, callLog);
                } else {
                    boolean video = callLog.type == CallType.Video;
                    MocaBridge.callStart(callLog.phoneNumber, video);
                }
            }
        });

        mLvCallLogs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CallLog callLog = mAdapter.getItem(position);
                showCustomUserMenu(callLog);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        mTvTabAll.setOnClickListener(this);
        mTvTabFrequent.setOnClickListener(this);
        mTvTabMissed.setOnClickListener(this);
        mTvTabOutgoing.setOnClickListener(this);
        mTvTabIncoming.setOnClickListener(this);
    }


    private void showCustomUserMenu(final CallLog callLog) {
        mMenuItems.clear();
        mMenuItems.add(new CustomPopupMenuItem("delete", -1, "Delete", true, false));
        mMenuItems.add(new CustomPopupMenuItem("chat", -1, "Chat"));
        mMenuItems.add(new CustomPopupMenuItem("view", -1, "View"));

        // Prefers the downloaded file path (passed as a String) over the contact photo Uri; with
        // neither, the menu gets a null image.
        Object image = null;
        if (!TextUtils.isEmpty(callLog.downloadedPath)) {
            image = callLog.downloadedPath;

        } else if (!TextUtils.isEmpty(callLog.photoUri)) {
            image = Uri.parse((callLog.photoUri));
        }

        mCustomUserMenu = new CustomPopupMenu(getActivity(), 1001, image, callLog.uiDisplayName);
        mCustomUserMenu.setItems(mMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean selected, CustomPopupMenuItem menuItem) {
                // Only a selected item triggers an action, but the menu is dismissed on every
                // callback.
                if (selected) {
                    switch (menuItem.id) {
                        case "chat":
                            MainActivity.getThis().doMcChat(callLog.phoneNumber);
                            break;

                        case "view":
                            MainActivity.getThis().switchFragment(FragmentType.CallLogView, callLog);
                            break;

                        case "delete":
                            // After deleting, the list is rebuilt with the current filter and the
                            // main activity's counts are refreshed.
                            AppDataManager.getInstance().removeCallLogById(callLog.id);
                            updateListView(mFilter);
                            MainActivity.getThis().updateChatsCount();
                            break;

                        default:
                            break;
                    }
                }

                dismissCustomUserMenu();
            }
        });
        mCustomUserMenu.setWidth(ScreenInfo.getDPIvalue(250));
        mCustomUserMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mCustomUserMenu.setOutsideTouchable(true);
        mCustomUserMenu.showAsDialog();
    }


    private void dismissCustomUserMenu() {
        if (mCustomUserMenu != null) {
            mCustomUserMenu.dismiss();
            mCustomUserMenu = null;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Listeners are reattached on each start; each setter replaces the previous listener, so
        // they do not stack.
        setListeners();
        updateListView(mFilter);
    }


    /*
    ** Refreshes the list with the current filter.
     */
    public void update() {
        updateListView(mFilter);
    }


    private void updateListView(String filter) {
        // The filter is stored before the null check, so a tab chosen before the view exists still
        // applies on the next refresh.
        mFilter = filter;
        setFilter();

        // The view has not been created yet; onStart will refresh once it has.
        if (mLvCallLogs == null) {
            return;
        }

        if (mAdapter == null) {
            mAdapter = new CallsAdapter(getActivity());
        }
        // Resets the adapter only when it differs, because setAdapter would otherwise discard the
        // list's scroll position.
        if (mLvCallLogs.getAdapter() != mAdapter) {
            mLvCallLogs.setAdapter(mAdapter);
        }

        prepareData();
        // count is the number of rows the adapter shows after applying the search, while
        // mCallLogs.size() counts rows before the search.
        int count = mAdapter.setData(mCallLogs, mIsSearchOn, mSearchSqrStr);

        // "No results" appears only for an active, non-empty search with zero matches; otherwise
        // the empty-log message depends on whether the filter itself produced rows.
        if (mIsSearchOn && count == 0 && !mSearchSqrStr.isEmpty()) {
            mTvNoResultsFound.setVisibility(View.VISIBLE);
            mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
            mTvEmptyListMsg.setVisibility(View.GONE);

        } else {
            mTvNoResultsFound.setVisibility(View.GONE);
            mTvEmptyListMsg.setVisibility(mCallLogs.size() == 0 ? View.VISIBLE : View.GONE);
        }

        // Restored after the new data is set, so the saved position applies to the rebuilt list.
        Parcelable listViewState = AppDataManager.getInstance().getListViewState(mFragmentType);
        if (listViewState != null) {
            mLvCallLogs.onRestoreInstanceState(listViewState);
        }
    }

    private void prepareData() {
        mCallLogs.clear();

        List<CallLog> calls = AppDataManager.getInstance().getCallLogs();

        for (int index = 0; index < calls.size(); index++) {
            CallLog callLog = calls.get(index);
            // With "freq", the first iteration replaces mCallLogs with the frequency list and
            // breaks; with no call logs the loop never runs and the cleared list stays empty.
            if (mFilter.equals("all")) {
                mCallLogs.add(callLog);

            } else if (mFilter.equals("freq")) {
                mCallLogs = getFrequentCalls(calls);
                break;

            } else {
                // Declined calls are listed under the incoming tab; directions not named here show
                // only under "all".
                switch (callLog.direction) {
                    case Missed:
                        if (mFilter.equals("missed")) {
                            mCallLogs.add(callLog);
                        }
                        break;

                    case Outgoing:
                        if (mFilter.equals("outgoing")) {
                            mCallLogs.add(callLog);
                        }
                        break;

                    case Incoming:
                    case Declined:
                        if (mFilter.equals("incoming")) {
                            mCallLogs.add(callLog);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Get frequent calls from call logs
     */
    private List<CallLog> getFrequentCalls(List<CallLog> calls) {
        // map counts calls per phone number; timeMap is filled nowhere in this method.
        HashMap<String, Integer> map = new HashMap<>();
        HashMap<String, Long> timeMap = new HashMap<>();
        List<CallLog> frequentCalls = new ArrayList<>();

        // Example: numbers A, B, A give counts A=2 and B=1.
        if (calls.size() > 0) {
            // Calculate the frequency of each call made
            for (CallLog call : calls) {
                int value = 0;
                if (map.get(call.phoneNumber) != null) {
                    value = map.get(call.phoneNumber);
                }
                value++;
                map.put(call.phoneNumber, value);
            }
        }

        if (map.size() > 0) {
            // Sort by call count in descending order
            List<Map.Entry<String, Integer>> list = new ArrayList<>(map.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    // Compares o2 with o1, so counts sort in descending order; ties keep the
                    // HashMap iteration order, which is arbitrary.
                    return (o2.getValue()).compareTo(o1.getValue());
                }
            });

            for (int index = 0; index < list.size(); index++) {
                String phone = list.get(index).getKey();
                Integer count = list.get(index).getValue();

                // The user's own number is left out of the frequent list.
                if (MainActivity.isSelf(phone)) {
                    continue;
                }

                MyContact contact = AppDataManager.getInstance().getMyContact(phone);

                if (contact == null) {
                    // Numbers with no stored contact are added as contacts here, so listing
                    // frequent calls can create contacts as a side effect.
                    contact = AppDataManager.getInstance().addContact(phone, null, "");
                }

                CallLog call = new CallLog();
                call.phoneNumber = contact.phoneNumber;
                call.displayName = contact.displayName;
                call.presence = contact.presence;
                // Frequent rows are synthetic: duration is set to -1 and uiDuration carries the
                // count text instead, e.g. A gives "2 Calls" and B gives "1 Call".
                call.duration = -1;
                call.uiDuration = (count > 1) ? count + " Calls" : count + " Call";
                frequentCalls.add(call);
            }
        }

        return frequentCalls;
    }

    private void showConfirmClearAllDialog() {
        // Returning early keeps repeated menu taps from stacking several confirmation dialogs.
        if (mConfirmClearAllDialog != null && mConfirmClearAllDialog.isShowing()) {
            return;
        }

        // Picks the platform's dark or light alert theme to match the app theme.
        int dialogTheme = (CustomTheme.isDarkTheme()) ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), dialogTheme);
        builder.setMessage(Lang.getText("", "Do you want to clear your entire call log?"));

        /*
        ** User pressed CANCEL, cancel the action.
         */
        builder.setNegativeButton(Lang.getText("D22", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        /*
        ** User pressed OK, clear the call logs.
         */
        builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Removal runs only when the current filtered list has rows, and it passes the
                // active filter to AppDataManager; afterwards the list is rebuilt.
                if (mCallLogs.size() != 0) {
                    AppDataManager.getInstance().removeAllCallLogs(mFilter);
                    // The toast is keyed by this fragment type's ordinal.
                    ToastMgr.add(Lang.getText("W110", "Cleared"), mFragmentType.ordinal());
                    updateListView(mFilter);
                    dialog.dismiss();
                }
            }
        });

        // Show the dialog and set the custom theme
        mConfirmClearAllDialog = builder.create();
        mConfirmClearAllDialog.setCancelable(true);
        mConfirmClearAllDialog.show();
        // The custom background is applied to the dialog's window after show().
        CustomTheme.getInstance().setDialogBackground(mConfirmClearAllDialog.getWindow());
    }

    /**
     * Clearing the reference lets the next request build a fresh dialog instead of hitting the
     * early return.
     */
    private void dismissConfirmClearAllDialog() {
        if (mConfirmClearAllDialog != null) {
            if (mConfirmClearAllDialog.isShowing()) {
                mConfirmClearAllDialog.dismiss();
            }
            mConfirmClearAllDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open popups so they do not outlive the paused screen, then saves the scroll
        // state for the next refresh.
        MainActivity.getThis().dismissContactPopupDialog();
        dismissConfirmClearAllDialog();
        AppDataManager.getInstance().saveListViewState(mFragmentType, mLvCallLogs.onSaveInstanceState());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear-call-logs action is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_clear_callLogs) {
            showConfirmClearAllDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setFilter() {
        // We may call this before the UI is started
        try {
            // Guards against being called before onCreateView has bound the tabs; any exception
            // thrown while styling is swallowed.
            if (mTvTabAll == null)
                return;

            // The active tab gets the app title color and a bold typeface, and every other tab
            // turns light gray with the normal typeface.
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

        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab id maps to its filter string; the refresh also restyles the tabs through
        // setFilter.
        switch (v.getId()) {
            case R.id.callsfTvTabAll:
                updateListView("all");
                break;

            case R.id.callsfTvTabFrequent:
                updateListView("freq");
                break;

            case R.id.callsfTvTabMissed:
                updateListView("missed");
                break;

            case R.id.callsfTvTabOutgoing:
                updateListView("outgoing");
                break;

            case R.id.callsfTvTabIncoming:
                updateListView("incoming");
                break;

            default:
                break;
        }
    }

    /**
     * Stores the search state and rebuilds the list with the current filter; the adapter applies
     * the text.
     */
    public void doSearch(boolean isOn, String text) {
        mIsSearchOn = isOn;
        mSearchSqrStr = text;
        updateListView(mFilter);
    }

    public static boolean isActive() {
        // Returns false when no instance has ever been attached.
        if (mThis == null) {
            return false;
        }

        return mThis.isActiveView();
    }

    private static void setThis(CallsFragment fragment) {
        CallsFragment.mThis = fragment;
    }

    public static CallsFragment getThis() {
        return mThis;
    }
}
