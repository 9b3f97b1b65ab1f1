/*
 * Shows the user's current status message above a list of preset and custom messages, and keeps
 * that list saved through SharedPref under one file name. onCreateView loads the list with
 * prepareData and marks the login's current message with prepareStatusMsg. onStart then fills the
 * header and builds the adapter through updateListView, and update() repeats this when the login
 * info carries a new message. Tapping a row sends its title to Moca.setProfileInfo and adopts it
 * only on MOCA_STATUS_OK; a long press or the delete-all menu action opens a confirmation dialog
 * that edits and re-saves the list. mStatusItems, mStatusMsg and the header view are shared by all
 * these paths, and the static mThis lets other code reach the attached instance.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StatusFragment extends SuperFragment {
    private static final String TAG = StatusFragment.class.getSimpleName();
    /**
     * Every change to mStatusItems is written back under this name, and prepareData reads it
     * first.
     */
    private static final String SAVE_STATUS_MSG_FILENAME        = ".ssmfn.dat";

    /**
     * Set in onAttach and read by isActive and getThis; it holds the most recently attached
     * instance and is not cleared anywhere in this class.
     */
    private static StatusFragment mThis;
    private TextView        mTvCrntStatusMsg;
    private ListView        mLvNewStatusMsg;
    private StatusAdapter   mAdapter     = null;
    /**
     * The click handlers index this list directly by row position, so it must stay in the same
     * order as the rows the adapter shows.
     */
    private List<AppCommon.StatusMessage> mStatusItems = null;
    /**
     * Text treated as the current status; it is shown in the header and passed as the starting
     * text when the input screen opens.
     */
    private String          mStatusMsg;
    private AlertDialog mDeleteDialog = null;

    public StatusFragment() {
        // The ordinal of this type identifies the fragment when the item click handler queues a
        // toast.
        mFragmentType = AppCommon.FragmentType.Status;
    }

    @Override public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_fragment , container, false);

        // Get the views
        LinearLayout    llRoot              = view.findViewById(R.id.statusfRlRoot);
        LinearLayout    llCrntStatusHolder  = view.findViewById(R.id.sfLlTitleHolder);
        TextView        tvCrntStatusTitle   = view.findViewById(R.id.statusfTvCrntStatusTitle);
        mTvCrntStatusMsg                    = view.findViewById(R.id.statusfTvCrntStatusMsg);
        ImageView       ivCrntStatusEdit    = view.findViewById(R.id.statusfIvCrntStatusEdit);
        LinearLayout    llNewStatusHolder   = view.findViewById(R.id.statusfLlNewStatusHolder);
        TextView        tvNewStatusTitle    = view.findViewById(R.id.statusfTvNewStatusTitle);
        mLvNewStatusMsg                     = view.findViewById(R.id.statusfLlNewStatusMsg);

        // Translate the text
        tvCrntStatusTitle.setText(Lang.getText("V16","Your current status"));
        // Placeholder only; onStart replaces it with mStatusMsg.
        mTvCrntStatusMsg.setText(Lang.getText("V416","*** no status ***"));
        tvNewStatusTitle.setText(Lang.getText("V17","Select your new status"));

        // prepareData must run first, because prepareStatusMsg walks mStatusItems and the list is
        // null until prepareData creates or loads it.
        prepareData();
        prepareStatusMsg(MainActivity.mLoginInfo.getStatusMsg());

        ivCrntStatusEdit.setColorFilter(MainActivity.getColorAppText());
        ivCrntStatusEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the input screen prefilled with the current message.
                UserInputFragment.setInputInfo(AppCommon.UserInputType.CustomMsg, "Add new status", mStatusMsg, -1);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
            }
        });

        // Set backgrounds and text colors
        llRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        llCrntStatusHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
        llNewStatusHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
        tvCrntStatusTitle.setTextColor(MainActivity.getColorAppText());
        mTvCrntStatusMsg.setTypeface(Typeface.DEFAULT_BOLD);
        mTvCrntStatusMsg.setTextColor(MainActivity.getColorAppText());
        tvNewStatusTitle.setTextColor(MainActivity.getColorAppText());
        if(CustomTheme.isWhiteTheme()) {
            tvCrntStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvNewStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return view;
    }

    @Override public void onStart() {
        super.onStart();
        mTvCrntStatusMsg.setText(mStatusMsg);
        updateListView();
    }

    /**
     * Acts only when the login info holds a non-empty message; a null or empty message leaves the
     * list and header unchanged.
     */
    public void update() {
        if (!TextUtils.isEmpty(MainActivity.mLoginInfo.statusMsg)) {
            prepareStatusMsg(MainActivity.mLoginInfo.statusMsg);
            updateListView();

            mStatusMsg = MainActivity.mLoginInfo.statusMsg;
            mTvCrntStatusMsg.setText( mStatusMsg );
        }
    }

    /**
     * Selects every item whose title equals statusMsg and clears the flag on the others. If no
     * title matches, it inserts a new selected user item at index 0 and saves the list. For
     * example, with only presets present and statusMsg "Lunch", "Lunch" becomes row 0 with a user_
     * id. When titles match, no entry is added and nothing is written, so callers that changed the
     * list save it themselves.
     */
    private void prepareStatusMsg(String statusMsg) {
        boolean found = false;

        // User may have entered his status message already then select it if available
        for(int i=0; i<mStatusItems.size(); i++) {
            AppCommon.StatusMessage sms = mStatusItems.get(i);
            if( sms.title.equals(statusMsg)) {
                sms.isSelected = true;
                found = true;
            }
            else {
                sms.isSelected = false;
            }
        }

        // User has custom status msg which we have not seen earlier.
        if(!found) {
            AppCommon.StatusMessage sms = generate("", statusMsg, false);
            sms.isSelected = true;

            mStatusItems.add(0, sms);
            SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);
        }

        mStatusMsg = statusMsg;
    }

    private void updateListView() {
        // The adapter and both listeners are created once; later calls only push the list again
        // and reset the title.
        if(mAdapter == null) {
            mAdapter = new StatusAdapter(getActivity());
            mLvNewStatusMsg.setAdapter(mAdapter);
            mLvNewStatusMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    AppCommon.StatusMessage sm = mStatusItems.get(i);
                    MOCA_STATUS_CODE status = Moca.instance().setProfileInfo(MainActivity.mLoginInfo.presence, sm.title);
                    // On failure the local selection and header stay as they were, and only a
                    // toast is queued.
                    if ( status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ToastMgr.add(Lang.getText("", "Unable to set custom message."), mFragmentType.ordinal());
                        return;
                    }
                    mStatusMsg = sm.title;

                    mTvCrntStatusMsg.setText(mStatusMsg);
                    for (AppCommon.StatusMessage statusMsg : mStatusItems) {
                        // Selection is matched by id, not title, so only the row with the tapped
                        // row's id ends up selected.
                        statusMsg.isSelected = statusMsg.id.equals(sm.id);
                    }
                    // Saved so the selected flag survives the next prepareData load.
                    SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);
                    updateListView();
                }
            });

            mLvNewStatusMsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    AppCommon.StatusMessage sm = mStatusItems.get(i);
                    showDeleteDialog(false, sm);
                    // Returning true consumes the long press, so the short-click handler does not
                    // also run for it.
                    return true;
                }
            });
        }

        mAdapter.setData(mStatusItems);
        mAdapter.notifyDataSetChanged();

        // Set title
        MainActivity.getThis().setActionBarTitle(Lang.getText("V15","Status"), null);
    }

    /**
     * Loads the list at most once per instance. A saved object is used as-is, even if it is an
     * empty list. Only when nothing is saved are the nine presets built, and they are not written
     * until some later change.
     */
    @SuppressWarnings("unchecked")
    private void prepareData() {
           if(mStatusItems == null) {
               Object obj = SharedPref.readObject(SAVE_STATUS_MSG_FILENAME);
               if(obj != null) {
                   mStatusItems = (List<AppCommon.StatusMessage>)obj;
               }

               if(mStatusItems == null) {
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

    private static AppCommon.StatusMessage generate(String defined, String msg) {
        return generate(defined, msg, true);
    }

    /**
     * Builds the id from a default_ or user_ prefix, a random number from 1 to 1000 and the
     * current milliseconds, for example user_42_ followed by the clock value. The title comes from
     * Lang.getText with defined as its key and msg as its fallback.
     */
    private static AppCommon.StatusMessage generate(String defined, String msg, boolean isDefault) {
        Random generator = new Random();
        // Presets created in the same millisecond differ only by this random part.
        int randomNo = generator.nextInt(1000) + 1;
        String id = (isDefault ? "default_" : "user_") + randomNo + "_" + System.currentTimeMillis();
        return new AppCommon.StatusMessage(id, defined, Lang.getText(defined, msg), isDefault);
    }

    /**
     * Removes only the first item with the given id, and writes the list only if its size changed,
     * so an unknown id causes no write.
     */
    private void removeStatusMsg(String id) {
        int previous = mStatusItems.size();

        for (int i = 0; i < mStatusItems.size(); i++) {
            AppCommon.StatusMessage sm = mStatusItems.get(i);
            if (sm.id.equals(id)) {
                mStatusItems.remove(sm);
                break;
            }
        }

        int current = mStatusItems.size();
        if(previous != current) {
            SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);
        }
    }

    /**
     * allDelete comes with a null status. A single item whose title equals the header text returns
     * before any dialog is built, so the current message cannot be deleted this way.
     */
    private void showDeleteDialog(final boolean allDelete, final AppCommon.StatusMessage status) {
        if(status != null) {
            String current = mTvCrntStatusMsg.getText().toString();
            if(status.title.equals(current)) {
                return;
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        String text = allDelete ?  Lang.getText("W256", "Are you sure want to %s?", "delete all status message")
                : Lang.getText("W256", "Are you sure want to %s?", "delete this message");
        dialog.setMessage(text);

        dialog.setPositiveButton(Lang.getText("D27","OK"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                if(allDelete) {
                    // Clears everything, then re-adds the current header text as a default item.
                    // prepareStatusMsg then finds that item by title and selects it rather than
                    // inserting a second copy, so the list ends with one entry.
                    mStatusItems.clear();
                    // Add the default current item
                    mStatusItems.add(generate("", mTvCrntStatusMsg.getText().toString()));
                    prepareStatusMsg(mTvCrntStatusMsg.getText().toString());

                    // Needed because prepareStatusMsg does not save when its title is found.
                    SharedPref.writeObject(SAVE_STATUS_MSG_FILENAME, mStatusItems);
                }
                else {
                    if(status != null) {
                        removeStatusMsg(status.id);
                    }
                }

                // Runs for both branches so the list view reflects the edited data.
                updateListView();
            }
        });

        dialog.setNegativeButton(Lang.getText("V50","Cancel"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                dismissDialogConfirmDelete();
            }
        });
        // Kept in a field so Cancel and onPause can close it.
        mDeleteDialog = dialog.create();
        mDeleteDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDeleteDialog.getWindow());
    }


    /**
     * Does nothing when no dialog is held, and it drops the reference after dismissing.
     */
    private void dismissDialogConfirmDelete() {
        if (mDeleteDialog != null) {
            if (mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            mDeleteDialog = null;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if( id == R.id.action_delete_all) {
            showDeleteDialog(true, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open delete confirmation when the fragment leaves the foreground.
        dismissDialogConfirmDelete();
    }

    // ------------------------------------------------------------------------
    // Static Methods
    // ------------------------------------------------------------------------
    public static boolean isActive() {
        // Reports false when no instance has attached yet; otherwise it defers to the stored
        // instance's isActiveView.
        if (null == mThis) {
            return false;
        } else {
            return mThis.isActiveView();
        }
    }

    private static void setThis(StatusFragment frag) {
        mThis = frag;
    }

    public static StatusFragment getThis() {
        return mThis;
    }

    /**
     * Returns false unconditionally.
     */
    public boolean onBackPressed() {
        return false;
    }

}
