/*
 * Shows the people who viewed, liked and disliked one status, as a single list with a header row
 * before each group. setInitValues must receive the status id and phone number before onStart;
 * onStart then rebuilds the flat list through prepareData and pushes it into the adapter. Each
 * non-empty group adds a header such as "Viewed By 3" and then its entries, sorted by
 * MyStatusManager.
 */
package com.ixrofen.mystatus;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;
import com.ixrofen.SuperFragment;
import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MyStatusViewerFragment extends SuperFragment {
    private static final String TAG = "MyStatusViewerFragment";

    /**
     * The list is bound in onCreateView and gets its adapter in onStart.
     */
    private ListView mLvViewed;

    private static MyStatusViewerFragment mThis;
    private MyStatusViewerAdapter mAdapter;
    private String mStatusId, mPhoneNumber;

    /**
     * Rebuilt from scratch on every onStart; the adapter copies it in setData.
     */
    private List<AppCommon.MyStatusViewerInfo> viewerInfos = new ArrayList<>();

    public MyStatusViewerFragment() {
        mFragmentType = AppCommon.FragmentType.MyStatusViewer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.mystatus_viewer_fragment, container, false);

        LinearLayout llRoot = (LinearLayout) mainView.findViewById(R.id.mvfLlRoot);
        mLvViewed = (ListView) mainView.findViewById(R.id.mvfLvViewer);

        MainActivity.getThis().setActionBarTitle(Lang.getText("", "My Status"),null);
        llRoot.setBackgroundColor(MainActivity.getColorAppBgLite());

        return mainView;
    }

    /**
     * Anything other than a HashMap is ignored, and the previous id and number are kept.
     */
    public void setInitValues(Object initValues) {
        if (initValues instanceof HashMap) {
            HashMap initData = (HashMap) initValues;
            mStatusId = (String) initData.get("statusId");
            mPhoneNumber = (String) initData.get("phoneNumber");
        }
    }
    /**
     * When the history or the status is missing, the list stays empty and the screen shows no
     * rows.
     */
    private void prepareData(){
        viewerInfos.clear();
        AppCommon.MyStatusHistory myStatusHistory = MyStatusManager.getMyStatusHistory(mPhoneNumber);
        if(myStatusHistory == null) return;
        AppCommon.MyStatus myStatus  = myStatusHistory.getBuddyStatuses(mStatusId);
        if(myStatus == null) return;
        // Only the viewer map is checked for null. The like and dislike maps are read straight
        // after it, so they must be non-null whenever viewers exist.
        if(myStatus.getViewerInfos() != null) {
            sortList("Viewed By ", myStatus.getViewerInfos().values());
            sortList("Liked By ", myStatus.getLikeInfos().values());
            sortList("Disliked By ", myStatus.getDislikeInfos().values());
        }
    }

    /**
     * An empty group adds nothing, not even its header. Three viewers add the row "Viewed By 3"
     * and then the three entries in sorted order.
     */
    private void sortList(String title, Collection<AppCommon.MyStatusViewerInfo> list){
        if(list.size() !=0 ){
            viewerInfos.add(setTitle(title +list.size()));

            // The map values are copied into a list so they can be sorted without changing the
            // status's own maps.
            ArrayList<AppCommon.MyStatusViewerInfo> mStatusVInfos = new ArrayList<>(list);
            MyStatusManager.sortViewerInfoBasedOnTime(mStatusVInfos);
            viewerInfos.addAll(mStatusVInfos);
        }
    }
    /**
     * Header rows reuse the status owner's number. The display name falls back to the number when
     * the contact name is empty, and when is set to -1.
     */
    private AppCommon.MyStatusViewerInfo setTitle(String title){
        AppCommon.MyStatusViewerInfo vInfo = new AppCommon.MyStatusViewerInfo(mPhoneNumber);
        String dName = MocaBridge.getContactDisplayName(mPhoneNumber);
        vInfo.displayName = TextUtils.isEmpty(dName) ? mPhoneNumber : dName;
        vInfo.when = -1;
        vInfo.title = title;
        return vInfo;
    }

    /**
     * The adapter is created once per fragment and attached only if the list does not already hold
     * it. setData already notifies the list, so the extra notify only repeats the refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        prepareData();
        if(mAdapter == null) {
            mAdapter = new MyStatusViewerAdapter(getActivity());
        }
        if(mLvViewed.getAdapter() != mAdapter) {
            mLvViewed.setAdapter(mAdapter);
        }
        mAdapter.setData(viewerInfos);
        mAdapter.notifyDataSetChanged();
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is set before super.onAttach, as soon as the fragment attaches.
        setThis(this);
        super.onAttach(context);
    }

    private static void setThis(MyStatusViewerFragment thisFragment) {
        mThis = thisFragment;
    }

    public static MyStatusViewerFragment getThis(){
        return mThis;
    }

    /**
     * False until an instance has attached; otherwise it defers to that instance's isActiveView.
     */
    public static boolean isActive(){
        if(mThis != null){
            return mThis.isActiveView();
        }
        return false;
    }
}
