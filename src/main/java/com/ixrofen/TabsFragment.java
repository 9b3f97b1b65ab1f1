/*
 * Hosts a ViewPager with a sliding tab strip in one of two modes, chosen by the inherited
 * mFragmentType: a profile gallery with Media and Files tabs for one contact, or the home tabs.
 * setFragmentType and setContact must be called before onCreateView, because the adapter is built
 * there. In home mode, page changes and setCurrentItemWorkAround tell MainActivity which tab is
 * current and whether the conference popup shows, and setSelectedTab maps a fragment type back to
 * a page index. The last attached instance is published through getThis.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.ixrofen.apputils.SlidingTabLayout;
import com.ixrofen.apputils.ViewPagerAdapter;

public class TabsFragment extends SuperFragment {

    /**
     * Set in onAttach to the last attached instance; nothing in this class clears it.
     */
    private static TabsFragment mThis = null;
    private static final String TAG = TabsFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabs;

    /**
     * Drawables in pairs of normal and selected icon, one pair for each home title, in the same
     * order as the titles.
     */
    private final int[] mHomeTabsResIds = {
            R.drawable.font_page_conf, R.drawable.font_page_conf_selected,
            R.drawable.font_page_recent, R.drawable.font_page_recent_seleted,
            R.drawable.font_page_contact, R.drawable.font_page_contact_selected,
            R.drawable.font_page_chat, R.drawable.font_page_chat_selected,
            R.drawable.font_page_map,R.drawable.font_page_map_selected
    };
    private final CharSequence mHomeTabsTitle[] = {"Conference","Recent", "Contacts", "Chats","Map"};

    private final CharSequence mGalleryTabTitle[] = {"Media", "Files"};
    /**
     * The adapter gets this count together with the five home titles, so ViewPagerAdapter decides
     * how many pages appear.
     */
    private final int MAX_TABS_HOME = 4;
    private final int MAX_TABS_GALLERY = 2;

    /**
     * Contact whose media and files the gallery shows; only the gallery adapter receives it.
     */
    private AppCommon.MyContact mBuddyContact = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tabs_fragment, container, false);

        ViewPagerAdapter adapter;

        if (mFragmentType == AppCommon.FragmentType.ProfileGallery) {
            adapter = new ViewPagerAdapter(MainActivity.getThis().getSupportFragmentManager(), mFragmentType, mGalleryTabTitle, MAX_TABS_GALLERY, mBuddyContact);
        }else {
            adapter = new ViewPagerAdapter(MainActivity.getThis().getSupportFragmentManager(), mFragmentType, mHomeTabsTitle, MAX_TABS_HOME);
        }

        mViewPager = rootView.findViewById(R.id.pager);
        mSlidingTabs = rootView.findViewById(R.id.tabs);
        mViewPager.setAdapter(adapter);

        mSlidingTabs.setBackgroundColor(MainActivity.getColorPrimary());
        mSlidingTabs.setDistributeEvenly(true);
        mSlidingTabs.setViewPager(mViewPager);
        // The selection indicator uses the accent color for every tab.
        mSlidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return MainActivity.getColorAccent();
            }
        });

        mSlidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Gallery pages have no side effects. In home mode, page 0 opens the conference
                // popup without changing the current tab, pages 1 to 3 set Calls, Contacts or
                // Chats, and any higher page does nothing.
                if (mFragmentType != AppCommon.FragmentType.ProfileGallery) {
                    switch (position) {
                        case 0: {
                            MainActivity.getThis().showConferencePopup(true);
                            break;
                        }

                        case 1: {
                            MainActivity.getThis().setCurrentTab(AppCommon.FragmentType.Calls);
                            break;
                        }

                        case 2: {
                            MainActivity.getThis().setCurrentTab(AppCommon.FragmentType.Contacts);
                            break;
                        }

                        case 3: {
                            MainActivity.getThis().setCurrentTab(AppCommon.FragmentType.Chats);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Runs after the adapter is set, so the pager can move to the page for mFragmentType;
        // types with no page leave it on the first page.
        setSelectedTab();

        return rootView;
    }

    public void setFragmentType(AppCommon.FragmentType fragmentType) {
        mFragmentType = fragmentType;
    }

    /**
     * Anything that is not a MyContact is ignored, and the previous contact stays in place.
     */
    public void setContact(Object object) {
        if (object instanceof AppCommon.MyContact) {
            mBuddyContact = (AppCommon.MyContact) object;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registered before super.onAttach, so getThis returns this instance from the start of
        // attachment.
        TabsFragment.setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        // The conference popup that page 0 opens is hidden whenever the fragment pauses.
        MainActivity.getThis().showConferencePopup(false);
        super.onPause();
    }

    /**
     * In gallery mode the pager moves straight to position. In home mode the popup is hidden,
     * position is mapped to a fragment type, and setSelectedTab maps it back to an index. Example:
     * position 7 hits the default case, becomes Contacts and lands on page 2.
     */
    public void setCurrentItemWorkAround(int position) {
        if (mFragmentType == AppCommon.FragmentType.ProfileGallery) {
            mViewPager.setCurrentItem(position);
            return;
        } else {

            MainActivity.getThis().showConferencePopup(false);

            switch (position) {
                case 0: {
                    setSelectedTab(AppCommon.FragmentType.Conferences);
                    break;
                }
                case 1: {
                    setSelectedTab(AppCommon.FragmentType.Calls);
                    break;
                }
                case 2: {
                    setSelectedTab(AppCommon.FragmentType.Contacts);
                    break;
                }
                case 3: {
                    setSelectedTab(AppCommon.FragmentType.Chats);
                    break;
                }
                default: {
                    setSelectedTab(AppCommon.FragmentType.Contacts);
                    break;
                }
            }
        }
    }

    private void setSelectedTab() {
        setSelectedTab(mFragmentType);
    }

    /**
     * Conferences and ProfileGallery share page 0, and types without a case leave the current page
     * unchanged. mViewPager is assigned in onCreateView, so that must have run first.
     */
    public void setSelectedTab(AppCommon.FragmentType fragmentType) {
        switch (fragmentType) {
            case Conferences:
            case ProfileGallery: {
                mViewPager.setCurrentItem(0);
                break;
            }
            case Calls: {
                mViewPager.setCurrentItem(1);
                break;
            }
            case Contacts: {
                mViewPager.setCurrentItem(2);
                break;
            }
            case Chats: {
                mViewPager.setCurrentItem(3);
                break;
            }
            default: {
                break;
            }
        }
    }

    public void updateTitles() {
        mSlidingTabs.updateTitles();
    }

    private static void setThis(TabsFragment tabsFragment) {
        mThis = tabsFragment;
    }

    public static TabsFragment getThis() {
        return mThis;
    }

    public boolean onBackPressed() {
        return true;
    }
}
