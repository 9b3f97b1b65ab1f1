/*
 * Lists meetings in a RecyclerView dialog: pending invitations get accept and reject buttons, and
 * other meetings a single show button. Callers construct it, call init to inflate the layout, then
 * call setData. setData copies the list into mMeetingList and hands it to the adapter if it is
 * non-empty; an empty list dismisses the dialog. The adapter binds from its own mItems copy, while
 * the button handlers remove entries from mMeetingList and feed it back through the adapter's
 * setData. Accepting creates a reminder and marks the meeting accepted, rejecting marks it
 * rejected, and showing passes the meeting to the OnMeetingRespondListener.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.AppCommon;
import com.ixrofen.AppCommon.MeetingInfo;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppDataManager;
import com.ixrofen.CreateMeetingFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.List;

public class MeetingListDialog extends Dialog {
    private final String TAG = MeetingListDialog.class.getSimpleName();
    private final Context mContext;
    private OnMeetingRespondListener mListener;
    private RecyclerView mRvPendingMeetingList;

    private final List<MeetingInfo> mMeetingList = new ArrayList<>();
    private final MeetingListAdapter mAdapter = new MeetingListAdapter();
    private TextView mTvRequestTitle;

    public MeetingListDialog(Context context,OnMeetingRespondListener listener) {
        super(context);
        mContext= context;
        mListener = listener;
        AppUtils.hideKeyboard();
        // Requested here because init sets the content later, and window features must be
        // requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setListener(OnMeetingRespondListener listener) {
        mListener = listener;
    }

    /**
     * Must run before setData, which uses the title view and RecyclerView found here. It returns
     * the inflated root for the caller.
     */
    public View init() {
        View view = View.inflate(mContext,R.layout.meeting_list_dialog,null);
        setContentView(view);
         mTvRequestTitle = findViewById(R.id.mldTvRequestTitle);
         mTvRequestTitle.setTextColor(MainActivity.getColorAppIcon(true));
         mTvRequestTitle.setBackgroundColor(MainActivity.getColorPrimary());

        mRvPendingMeetingList = findViewById(R.id.mldRvRequestList);
        mRvPendingMeetingList.setBackgroundColor(MainActivity.getColorAppBgLite());
        return view;
    }

    public RecyclerView setData(List<MeetingInfo> meetingList) {
        mMeetingList.clear();
        // Copies item by item, so later removals in the button handlers change mMeetingList and
        // not the caller's list.
        if (meetingList != null && meetingList.size() != 0){
            for (MeetingInfo meetingInfo: meetingList){
                mMeetingList.add(meetingInfo);
            }
        }
        if (mMeetingList.size() != 0){
            mTvRequestTitle.setText(Lang.getText("D184","Meetings List"));
            // false skips the CreateMeetingFragment refresh path, so the adapter takes the list
            // itself.
            mAdapter.setData(mMeetingList,false);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvPendingMeetingList.setLayoutManager(mLayoutManager);
            mRvPendingMeetingList.setItemAnimator(new DefaultItemAnimator());
            mRvPendingMeetingList.setAdapter(mAdapter);
        } else {
            // With no meetings the dialog closes instead of showing an empty list; the layout
            // manager and adapter are not set in this case.
            MeetingListDialog.this.dismiss();
        }
        return mRvPendingMeetingList;
    }


    @Override
    public void show() {
        super.show();
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    public interface OnMeetingRespondListener {
        void onViewMeetingInfo(MeetingInfo meetingInfo);
    }


    /**
     * Binds rows from mItems but reports its count from the dialog's mMeetingList. The handlers
     * shrink mMeetingList and pass it back through setData.
     */
    private class MeetingListAdapter extends RecyclerView.Adapter<MeetingListAdapter.MyViewHolder> {
        private final List<MeetingInfo> mItems = new ArrayList<>();
        /**
         * With refreshFragment true and CreateMeetingFragment active, it clears mItems and asks
         * the fragment to reload its meetings instead of refreshing rows here. Otherwise it copies
         * the list. If the list is empty, it dismisses the dialog, refreshes, and hides the
         * fragment's list view when that fragment is active.
         */
        void setData(List<MeetingInfo> meetingList,boolean refreshFragment) {
            if (refreshFragment && CreateMeetingFragment.isActive()){
                mItems.clear();
                CreateMeetingFragment.getThis().updateMeetingsList(false);
                return;
            }
            mItems.clear();
            if (meetingList != null && meetingList.size() != 0){
                mItems.addAll(meetingList);
            }
            if (mItems.size() != 0){
                notifyDataSetChanged();
            } else {
                MeetingListDialog.this.dismiss();
                notifyDataSetChanged();
                if (CreateMeetingFragment.isActive()){
                    CreateMeetingFragment.getThis().hideListView();
                }
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meeting_list_item, parent, false);
            return new MyViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final MeetingInfo meetingInfo = mItems.get(position);
            // The divider view is hidden on the last row only, e.g. at position 2 when there are 3
            // items.
            holder.vVerticalView.setVisibility(position == mItems.size()-1?View.GONE:View.VISIBLE);
            if (meetingInfo.isPending){
                holder.btnAccept.setText(Lang.getText("D190","Accept"));
                holder.btnAccept.setVisibility(View.VISIBLE);
                // Restores the label saved from the layout, because a recycled holder may still
                // show "Show" from a non-pending meeting.
                holder.btnReject.setText(holder.rejectLabel);
                holder.btnReject.setVisibility(View.VISIBLE);
            } else {
                holder.btnReject.setText(Lang.getText("D185","Show"));
                holder.btnAccept.setVisibility(View.GONE);
            }
            holder.tvMeetingTitle.setText(meetingInfo.title);
            holder.tvMeetingHost.setText(getDisplayName(meetingInfo.host));
            // The start shows day, month, two-digit year and time; the end shows only hours and
            // minutes. The two are joined with a dash.
            String startTime = AppUtils.formatTime("dd/MM/yy HH:mm",meetingInfo.startTime);
            String endTime = AppUtils.formatTime("HH:mm",meetingInfo.endTime);
            holder.tvMeetingTime.setText(startTime + " - " + endTime);

            holder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the item at the captured position from mItems. The reminder is
                    // created before the meeting is removed from mMeetingList and marked accepted.
                    MeetingInfo meetingInfo = mItems.get(position);
                    AppDataManager.getInstance().createRemainderCalendarEvent(meetingInfo);
                    mMeetingList.remove(meetingInfo);
                    AppDataManager.getInstance().updateMeeting(meetingInfo.id,"accepted");
                    // A meeting that is happening now closes the dialog and goes to smart join. If
                    // the fragment is open it is shown there directly; otherwise MainActivity
                    // switches to the create-meeting fragment with this meeting.
                    if (meetingInfo.isNow()){   // if meeting is active then go to create meeting fragment
                        dismiss();
                        meetingInfo.isFromNotification = true;
                        if (CreateMeetingFragment.isActive()){
                            CreateMeetingFragment.getThis().showSmartJoin(meetingInfo);
                            // With the fragment active, passing true makes the fragment reload its
                            // meeting list instead of this adapter.
                            setData(mMeetingList,true);
                        } else {
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CreateMeeting,meetingInfo);
                        }
                    } else {
                        setData(mMeetingList,true);
                    }
                }
            });

            holder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check uses the meetingInfo captured at bind time, while the removal uses
                    // a fresh lookup from mItems at the same position.
                    if (meetingInfo.isPending) {
                        MeetingInfo meetingInfo = mItems.get(position);
                        mMeetingList.remove(meetingInfo);
                        AppDataManager.getInstance().updateMeeting(meetingInfo.id, "rejected");
                        setData(mMeetingList,true);
                    } else {
                        // Any exception from the listener is caught, so the dialog is still
                        // dismissed.
                        try {
                            meetingInfo.isFromNotification = true;
                            if (mListener != null){
                                mListener.onViewMeetingInfo(meetingInfo);
                            }
                            dismiss();
                        } catch (Exception e){
                            dismiss();
                        }
                    }
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mMeetingList.size();
        }


        private class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvMeetingTitle;
            private final TextView tvMeetingHost;
            private final TextView tvMeetingTime;
            private final Button btnAccept;
            private final Button btnReject;
            private final View vVerticalView;
            private final CharSequence rejectLabel;

            MyViewHolder(View view) {
                super(view);
                tvMeetingTitle = (TextView) view.findViewById(R.id.mliTvMeetingTitle);
                tvMeetingHost = (TextView) view.findViewById(R.id.mliTvMeetingHost);
                tvMeetingTime = (TextView) view.findViewById(R.id.mliTvMeetingTime);
                btnAccept = (Button) view.findViewById(R.id.mliBtnAcceptRequest);
                btnReject = (Button) view.findViewById(R.id.mliBtnRejectRequest);
                vVerticalView = view.findViewById(R.id.mliVerticalView);
                // Captured once so onBindViewHolder can restore the reject label after a row was
                // relabelled "Show".
                rejectLabel = btnReject.getText();
                tvMeetingTitle.setTextColor(MainActivity.getColorAppDisplayText());
                tvMeetingHost.setTextColor(MainActivity.getColorAppDisplaySubText());
                tvMeetingTime.setTextColor(MainActivity.getColorAppDisplaySubText());

            }
        }

        /**
         * Resolves a host value to a name: the login display name for the user, a saved contact's
         * display name, or the raw value when neither applies.
         */
        private String getDisplayName(final String counter) {
            if (MainActivity.isSelf(counter)) {
                return MainActivity.mLoginInfo.displayName;
            } else {
                MyContact myContact = AppDataManager.getInstance().getMyContact(counter);
                if (myContact != null) {
                    return myContact.displayName;
                }
            }
            return counter;
        }
    }

}
