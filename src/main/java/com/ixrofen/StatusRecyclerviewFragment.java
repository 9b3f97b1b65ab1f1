/*
 * Shows the user's current status message above a list of saved status messages and lets the user
 * pick, edit or delete them. The list is stored with SharedPref under a hidden file name.
 * onCreateView loads the list, from storage or a built-in default set, and marks the entry that
 * matches the login info's status. onStart then binds the list to the RecyclerView through
 * updateListView. A tap sends the chosen title to Moca.setProfileInfo and, if that succeeds, marks
 * the entry and saves the list; a long tap or the delete-all menu item may open a confirm dialog
 * that removes entries. The static mThis, set in onAttach, lets other code reach the live instance
 * and ask isActive.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// This class is dependent on StatusRecyclerviewAdapter.java
public class StatusRecyclerviewFragment extends SuperFragment {
    private final static String TAG = "StatusRecyclerviewFragment";
    /**
     * Every change to mStatusItems rewrites the whole list to SharedPref under this name, and
     * prepareData reads it back from the same name.
     */
    private final static String SAVE_STATUS_MSG_FILENAME = ".ssmfn.dat";    // hidden file

    private TextView mTvCrntStatusMsg;
    private RecyclerView mRvStatusMsg;
    private LinearLayoutManager mLayoutManager;
    private RecyclerTouchListener mTouchListener = null;

    /**
     * Title of the status now in effect, set by prepareStatusMsg, by a successful tap or by
     * update; it also seeds the input screen opened from the edit icon.
     */
    private String mStatusMsg;

    private StatusRecyclerviewAdapter mAdapter = null;
    /**
     * Kept across view rebuilds, because prepareData reads storage only while this is null;
     * updateListView hands it to the adapter.
     */
    private List<AppCommon.StatusMessage> mStatusItems = null;

    private AlertDialog mDeleteDialog = null;

    /**
     * Holds the instance most recently attached, shared through the static getThis and isActive.
     */
    private static StatusRecyclerviewFragment mThis;

    public StatusRecyclerviewFragment() {
        // SuperFragment reports this type to the activity in onCreate and compares it when
        // deciding the current tab.
        mFragmentType = AppCommon.FragmentType.Status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.status_recyclerview_fragment, container, false);
        LinearLayout llRoot = (LinearLayout) rootView.findViewById(R.id.statusrfRlRoot);
        LinearLayout llTitleHolder = (LinearLayout) rootView.findViewById(R.id.statusrfLlTitleHolder);
        TextView tvCrntStatusTitle = (TextView) rootView.findViewById(R.id.statusrfTvCrntStatusTitle);
        mTvCrntStatusMsg = (TextView) rootView.findViewById(R.id.statusrfTvCrntStatusMsg);
        ImageView ivCrntStatusEdit = (ImageView) rootView.findViewById(R.id.statusrfIvCrntStatusEdit);
        LinearLayout llNewStatusHolder = (LinearLayout) rootView.findViewById(R.id.statusrfLlNewStatusHolder);
        TextView tvNewStatusTitle = (TextView) rootView.findViewById(R.id.statusrfTvNewStatusTitle);
        mRvStatusMsg = (RecyclerView) rootView.findViewById(R.id.statusrfLlNewStatusMsg);
        // Coming back to this screen builds a new view: its list needs an adapter of its own.
        mAdapter = null;

        tvCrntStatusTitle.setText(Lang.getText("V16", "Your current status"));
        mTvCrntStatusMsg.setText(Lang.getText("V416", "*** no status ***"));
        tvNewStatusTitle.setText(Lang.getText("V17", "Select your new status"));

        // Must run before prepareStatusMsg, which walks mStatusItems.
        prepareData();

        // A login status found nowhere in the list is added at its top, so the current status
        // always has an entry.
        prepareStatusMsg(MainActivity.mLoginInfo.getStatusMsg());

        ivCrntStatusEdit.setColorFilter(MainActivity.getColorAppText());
        ivCrntStatusEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the input screen seeded with the status text now in effect.
                UserInputFragment.setInputInfo(AppCommon.UserInputType.CustomMsg, "Add new status", mStatusMsg, -1);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
            }
        });

        llRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        llTitleHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
        llNewStatusHolder.setBackgroundColor(MainActivity.getColorAppBgLite());

        tvCrntStatusTitle.setTextColor(MainActivity.getColorAppText());
        mTvCrntStatusMsg.setTypeface(Typeface.DEFAULT_BOLD);
        mTvCrntStatusMsg.setTextColor(MainActivity.getColorAppText());
        tvNewStatusTitle.setTextColor(MainActivity.getColorAppText());

        if (CustomTheme.isWhiteTheme()) {
            tvCrntStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvNewStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return rootView;
    }

    /**
     * Marks each item whose title equals statusMsg as selected and clears the mark on every other
     * item. If several titles match, all of them are marked. Example: with titles "At work" and
     * "Sleeping", statusMsg "Sleeping" marks only the second. With statusMsg "Busy" nothing
     * matches, so a non-default item built from "Busy" is inserted at index 0, marked selected,
     * and the list is saved.
     */
    private void prepareStatusMsg(final String statusMsg) {
        boolean found = false;
        AppCommon.StatusMessage item;
        for (int i = 0; i < mStatusItems.size(); i++) {
            item = mStatusItems.get(i);
            if (item.title.equals(statusMsg)) {
                item.isSelected = true;
                found = true;
            } else {
                item.isSelected = false;
            }
        }

        // IFF statusMsg is not part of our predefined status msg, then do the following:
        if (!found) {
            item = generate("", statusMsg, false);
            item.isSelected = true;
            mStatusItems.add(0, item);
            SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);
        }

        mStatusMsg = statusMsg;
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach so getThis returns this instance from the start of
        // attachment.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view rebuilt in onCreateView shows a placeholder; this replaces it with the status
        // kept in mStatusMsg.
        mTvCrntStatusMsg.setText(mStatusMsg);
        updateListView();
    }


    /**
     * Called when we get new presence update
     */
    public void update() {
        String text = MainActivity.mLoginInfo.statusMsg;
        // A null or empty status leaves both the list and the shown text unchanged.
        if (!TextUtils.isEmpty(text)) {
            prepareStatusMsg(text);
            updateListView();
            mStatusMsg = MainActivity.mLoginInfo.statusMsg;
            mTvCrntStatusMsg.setText(mStatusMsg);
        }
    }

    /**
     * The adapter and layout manager are built only when mAdapter is null, which onCreateView
     * forces once for each new view. Every call swaps in a new touch listener and pushes the full
     * list with notifyDataSetChanged, so it is called again after each tap or delete to redraw the
     * selection marks.
     */
    private void updateListView() {
        if (mAdapter == null) {
            mAdapter = new StatusRecyclerviewAdapter(MainActivity.getThis());
            mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvStatusMsg.setLayoutManager(mLayoutManager);
            mRvStatusMsg.setAdapter(mAdapter);
        }

        // replace the previous touch listener so clicks are not handled more than once
        if (mTouchListener != null) {
            mRvStatusMsg.removeOnItemTouchListener(mTouchListener);
        }
        mTouchListener = new RecyclerTouchListener(MainActivity.getThis(), mRvStatusMsg,
                        new RecyclerTouchListener.OnClickListener() {
                            @Override
                            public void onClick(View view, int position) {
                                // A negative position is ignored, so no item is read for it.
                                if (position < 0) return;

                                AppCommon.StatusMessage item = mStatusItems.get(position);
                                // Local state changes only when Moca reports MOCA_STATUS_OK; on
                                // any other code a toast is shown and the previous selection
                                // stays.
                                if (Moca.instance().setProfileInfo(MainActivity.mLoginInfo.presence, item.title) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    ToastMgr.add(Lang.getText("", "Unable to set custom message."), mFragmentType.ordinal());
                                } else {

                                    mStatusMsg = item.title;
                                    mTvCrntStatusMsg.setText(mStatusMsg);

                                    for (AppCommon.StatusMessage statusItem : mStatusItems) {
                                        // Selection is matched by id rather than title, so only
                                        // the tapped entry is marked even when another entry has
                                        // the same title.
                                        statusItem.isSelected = statusItem.id.equals(item.id);
                                    }

                                    SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);

                                    // Rebinds the list so the new marks show, which also replaces
                                    // the listener that is handling this tap.
                                    updateListView();
                                }
                            }

                            @Override
                            public void onLongClick(View view, int position) {
                                showDeleteDialog(false, mStatusItems.get(position));
                            }
                        }
                );
        mRvStatusMsg.addOnItemTouchListener(mTouchListener);

        mAdapter.setData(mStatusItems);
        mAdapter.notifyDataSetChanged();

        MainActivity.getThis().setActionBarTitle(Lang.getText("V15", "Status"), null);
    }

    /**
     * Storage is read only the first time; a null result seeds the nine default entries. These
     * defaults are not written here and reach storage only on the next save.
     */
    private void prepareData() {
        if (mStatusItems == null) {
            Object readObject = SharedPref.readObject(SAVE_STATUS_MSG_FILENAME);
            if (readObject != null) {
                mStatusItems = (List<AppCommon.StatusMessage>) readObject;
            }
            if (mStatusItems == null) {
                mStatusItems = new ArrayList<>();
                mStatusItems.add(generate("V19", "At school"));
                mStatusItems.add(generate("V20", "At the movie"));
                mStatusItems.add(generate("V21", "At work"));
                mStatusItems.add(generate("V22", "Battery about to die"));
                mStatusItems.add(generate("V23", "Can't talk"));
                mStatusItems.add(generate("V24", "In a meeting"));
                mStatusItems.add(generate("V25", "At the gym"));
                mStatusItems.add(generate("V26", "Sleeping"));
                mStatusItems.add(generate("V27", "Urgent calls only"));
            }
        }
    }

    /**
     * Shorthand that marks the new item as a default one.
     */
    private static AppCommon.StatusMessage generate(final String localeKey, String text) {
        return generate(localeKey, text, true);
    }

    /**
     * Builds an id of prefix, a random number from 1 to 1000, and the current time in
     * milliseconds, for example "user_417_" plus the millis. Two ids collide only when both the
     * same millisecond and the same random number come up. isDefault picks the "default_" or "user_"
     * prefix and is also passed to the item.
     */
    private static AppCommon.StatusMessage generate(final String localeKey, String text, boolean isDefault) {
        // random number plus timestamp so that more than one status msg can coexist
        int rNo = new Random().nextInt(1000) + 1;
        String prefix = isDefault ? "default_" : "user_";
        String id = prefix + rNo + "_" + System.currentTimeMillis();
        // The title is whatever Lang.getText returns for localeKey and text, so the title
        // comparisons elsewhere work on that result.
        return new AppCommon.StatusMessage(id, localeKey,
                Lang.getText(localeKey, text),
                isDefault);
    }

    /**
     * Removes only the first item carrying targetId and writes to storage only when the size
     * changed, so an unknown id causes no write.
     */
    private void removeStatusMsg(final String targetId) {
        int count = mStatusItems.size();
        AppCommon.StatusMessage item;
        for (int i = 0; i < count; i ++) {
            item = mStatusItems.get(i);
            if (item.id.equals(targetId)) {
                // The loop must stop here because count no longer matches the list size once an
                // item is removed.
                mStatusItems.remove(item);
                break;
            }
        }

        if (count != mStatusItems.size()) {
            SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);
        }
    }

    /**
     * With bAll the list is cleared down to one default entry built from the shown status, which
     * prepareStatusMsg then marks or supplements. Otherwise only item is removed, found by its id.
     */
    private void showDeleteDialog(boolean bAll, AppCommon.StatusMessage item) {
        // The comparison uses the text on screen, not mStatusMsg.
        if ((item != null) && item.title.equals(mTvCrntStatusMsg.getText().toString())) {
            // trying to delete current selected- we don't allow this
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // Add the buttons
        final String text = bAll ? "delete all status message" : "delete this message";
        builder.setTitle(null);
        builder.setMessage(Lang.getText("W256", "Are you sure want to %s?", text));
        builder.setPositiveButton(Lang.getText("D27", "OK"), (dialog, id1) -> {
            if (bAll) {
                mStatusItems.clear();
                mStatusItems.add(StatusRecyclerviewFragment.generate("", mTvCrntStatusMsg.getText().toString()));

                prepareStatusMsg(mTvCrntStatusMsg.getText().toString());
                SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);
            } else {
                if (item != null) {
                    removeStatusMsg(item.id);
                }
            }
            // Runs after either branch so the list reflects the deletion.
            updateListView();
        });
        builder.setNegativeButton(Lang.getText("V50", "Cancel"), (dialog, id1) -> {
            dismissDialogConfirmDelete();
        });
        // Create the AlertDialog
        mDeleteDialog = builder.create();
        mDeleteDialog.show();
        // Applied to the dialog's window after show().
        CustomTheme.getInstance().setDialogBackground(mDeleteDialog.getWindow());
    }

    private void dismissDialogConfirmDelete() {
        if(mDeleteDialog != null) {
            if (mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            mDeleteDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                // Opens the confirm dialog only when isStatusListAvail allows it; otherwise a
                // toast is shown and the event falls through to super.
                if (isStatusListAvail()) {
                    showDeleteDialog(true, null);
                    return true;
                }
                ToastMgr.add("Unable to delete current status", mFragmentType.ordinal());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when the list holds more than one item. Example: with three items it
     * returns true. With one item the result is false, whether or not that item's title matches
     * the shown status.
     */
    private boolean isStatusListAvail() {
        // make sure we have more than one away msg in the list,
        // as we do not want to delete currently used away msg.
        boolean bRet = false;
        if (mStatusItems.size() > 1) {
            bRet = true;
        } else {
            final String text = mTvCrntStatusMsg.getText().toString();
            if (text.equals(mStatusItems.get(0).title)) {
                // our status msg list's only item is already used
                bRet = false;
            }
        }
        return bRet;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open delete dialog when the screen is paused.
        dismissDialogConfirmDelete();
    }

    /**
     * @return true if this fragment is active and on-focus
     */
    public static boolean isActive() {
        // Returns false while no instance has been attached.
        return (mThis == null) ? false : mThis.isActiveView();
    }

    private static void setThis(StatusRecyclerviewFragment obj) {
        mThis = obj;
    }

    public static StatusRecyclerviewFragment getThis() {
        return mThis;
    }

    /**
     * Returns false, so this screen does not claim the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
