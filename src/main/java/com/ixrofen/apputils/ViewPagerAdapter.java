/*
 * Supplies the fragments for two kinds of pager, chosen by fragment type. The profile gallery has
 * two GalleryFragment pages for a buddy contact; the other kind has five fixed tabs. Titles and
 * page count come straight from the constructor, and getItem returns null for positions with no
 * mapping.
 */
package com.ixrofen.apputils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixrofen.AppCommon;
import com.ixrofen.CallsRecyclerviewFragment;
import com.ixrofen.ChatsRecyclerviewFragment;
import com.ixrofen.ConferencesFragment;
import com.ixrofen.ContactMapFragment;
import com.ixrofen.GalleryFragment;
import com.ixrofen.mystatus.MyStatusListFragment;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "ViewPagerAdapter";

    private final CharSequence[] mTitles;
    private final int mNumbOfTabs;
    private final AppCommon.FragmentType mFragmentType;
    private AppCommon.MyContact mBuddyContact;

    public ViewPagerAdapter(FragmentManager fragmentManager, AppCommon.FragmentType type, CharSequence[] titles, int numbOfTabs) {
        // With this behaviour only the visible page reaches RESUMED; the others stop at STARTED.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragmentType = type;
        mTitles = titles;
        mNumbOfTabs = numbOfTabs;
    }

    /**
     * The buddy contact is used only when building gallery pages.
     */
    public ViewPagerAdapter(FragmentManager fragmentManager, AppCommon.FragmentType type, CharSequence[] titles, int numbOfTabs, AppCommon.MyContact buddyContact) {
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragmentType = type;
        mTitles = titles;
        mNumbOfTabs = numbOfTabs;
        mBuddyContact = buddyContact;
    }

    @Override
    public Fragment getItem(int position) {
        if (mFragmentType == AppCommon.FragmentType.ProfileGallery) {
            Fragment fragment = getFragment(position);
            if (fragment != null) {
                return fragment;
            }
        } else {
            if (position == 0) {
                return new ConferencesFragment();
            } else if (position == 1) {
                return new CallsRecyclerviewFragment();
            } else if (position == 2) {
                return new MyStatusListFragment();
            } else if (position == 3) {
                return new ChatsRecyclerviewFragment();
            } else if (position == 4) {
                return new ContactMapFragment();
            }
        }
        return null;
    }

    private Fragment getFragment(int position) {
        // Position 0 is the media gallery and position 1 is the other gallery; both receive the
        // buddy contact, which may be null with the first constructor.
        if (position == 0 || position == 1) {
            GalleryFragment fragment = new GalleryFragment();
            boolean isMediaGallery = false;
            if (position == 0) {
                isMediaGallery = true;
            }
            fragment.setMediaGallery(isMediaGallery);
            fragment.setInitValues(mBuddyContact);
            return fragment;
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles array needs at least numbOfTabs entries.
        return mTitles[position];
    }

    @Override
    public int getCount() {
        return mNumbOfTabs;
    }
}
