/*
 * Base fragment that reports its type to the host activity when created, turns on the options
 * menu, and tracks whether it sits between onStart and onStop. A static field shared by every
 * subclass records the current tab. onStart sets that field to the fragment's own type unless the
 * type is one of five listed types, and setCurrentTab sets it directly. Subclasses assign
 * mFragmentType in their constructor, before onCreate reads it.
 */
package com.ixrofen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class SuperFragment extends Fragment {
    private static final String SP_TAG = "SuperFragment";

    /**
     * Static, so all fragments share one current-tab value, whichever set it last.
     */
    private static AppCommon.FragmentType mStaticFragmentType = AppCommon.FragmentType.None;

    private boolean mIsActiveView = false;
    protected AppCommon.FragmentType mFragmentType = AppCommon.FragmentType.None;

    public interface OnFragmentSelectedListener {
        void onFragmentSelected(AppCommon.FragmentType type);
    }

    protected OnFragmentSelectedListener mCallback;

    //==============================================================================================
    // This overrides Fragment.onCreate()
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement OnFragmentSelectedListener; if it does not,
            // onCreate fails with a ClassCastException.
            mCallback = (OnFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentSelectedListener");
        }

        // Runs on every onCreate, so a recreated fragment reports its type again.
        mCallback.onFragmentSelected(mFragmentType);

        setHasOptionsMenu(true);    // NOTE- this will be needed, otherwise onCreateOptionsMenu() won't be called.
    }

    //==============================================================================================
    // This override Fragment.onStart()
    @Override
    public void onStart() {
        super.onStart();

        // Cleared again in onStop, so the flag covers only the started period.
        mIsActiveView = true;

        switch (mFragmentType) {
            case Chats:             // these fragment types won't take control
            case Contacts:
            case Calls:
            case Conferences:
            case MyStatusList:
                break;
            default:                // any other fragment types will take charge thus setting the main fragment type as current Tab
                mStaticFragmentType = mFragmentType;
                break;
        }
    }

    public static void setCurrentTab(AppCommon.FragmentType type) {
        mStaticFragmentType = type;
    }

    //==============================================================================================
    // This overrides fragment.onCreateOptionsMenu()
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    //==============================================================================================
    // This overrides fragment.onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    // This override Fragment.onStop()
    @Override
    public void onStop() {
        mIsActiveView = false;
        super.onStop();
    }

    public boolean isActiveView() {
        // Both branches yield mIsActiveView, so the result follows the started flag alone whatever
        // the current tab is.
        return (mIsActiveView && (mStaticFragmentType == mFragmentType)) ? true : mIsActiveView;
    }
    public void setActiveView(boolean active) {
        mIsActiveView = active;
    }

    public boolean isFragmentType(final AppCommon.FragmentType type) {
        // True when type is this fragment's own type or the shared current tab. Example: a Status
        // fragment while the current tab is Chats answers true for both Status and Chats.
        return (type == mFragmentType) ? true : type == mStaticFragmentType ? true : false;
    }
}
