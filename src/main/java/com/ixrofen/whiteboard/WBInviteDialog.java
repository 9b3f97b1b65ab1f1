/*
 * Shows a dialog that lists pending whiteboard invitations. The list reads directly from the
 * shared static WhiteboardFragment.mWbInviteSessionIds and looks up each row's history record by
 * session id. setData must be called after construction to attach the adapter. Each row has three
 * buttons. Each button removes that entry from the shared list, refreshes the adapter and passes
 * the new count to MainActivity. Only "view now" also opens the whiteboard and closes the dialog.
 */
package com.ixrofen.whiteboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixrofen.ActiveSessionsFragment;
import com.ixrofen.ActiveSessionsRecyclerviewFragment;
import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.TabTitleManager;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

import java.util.List;

public class WBInviteDialog extends Dialog {
    private Context mContext;
    private ListView mLvInviteContainer;
    private final LayoutInflater mInflater;

    public WBInviteDialog(@NonNull Context context) {
        super(context);
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The title bar is turned off before setContentView because Android only accepts window
        // features requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whiteboard_invite_dialog);
        TextView mTvDialogTitle = findViewById(R.id.wbidTvDialogTitle);
        mLvInviteContainer = findViewById(R.id.wbidLvInviteContainer);
        mLvInviteContainer.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvDialogTitle.setText(Lang.getText("", "Whiteboard Invitation"));
        mTvDialogTitle.setBackgroundColor(MainActivity.getColorPrimary());

        // Title text is black on the white theme and white on every other theme, against the
        // primary-colour background.
        int color = CustomTheme.isWhiteTheme() ? Color.BLACK : Color.WHITE;
        mTvDialogTitle.setTextColor(color);
    }

    /**
     * The adapter holds no copy of the data, so a fresh adapter always reflects the shared
     * invitation list at the time it is queried.
     */
    public void setData(){
        WBInviteAdapter mWBInviteAdapter = new WBInviteAdapter(mContext);
        mLvInviteContainer.setAdapter(mWBInviteAdapter);
    }

    /**
     * Although it extends ArrayAdapter, no backing list is passed in; the count and rows come from
     * the static session id list instead.
     */
    public class WBInviteAdapter extends ArrayAdapter<String> {

        WBInviteAdapter(Context context){
            super(context, R.layout.whiteboard_invite_list_item);
        }

        @Override
        public int getCount() {
            return WhiteboardFragment.mWbInviteSessionIds.size();
        }

        @Override
        public String getItem(int position) {
            // Rows are built from session ids in getView, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.whiteboard_invite_list_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.mTvWBInvitorName = convertView.findViewById(R.id.wbiliTvWBInvitorName);
                mViewHolder.mBtnViewNow = convertView.findViewById(R.id.wbiliBtnViewNow);
                mViewHolder.mBtnViewLater = convertView.findViewById(R.id.wbiliBtnViewLater);
                mViewHolder.mBtnCancel = convertView.findViewById(R.id.wbiliBtnCancel);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // The inviter's name comes from the history record matching the session id at this
            // position.
            AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(WhiteboardFragment.mWbInviteSessionIds.get(position));
            String displayName = wbHistory.displayName;
            mViewHolder.mTvWBInvitorName.setText(displayName);
            // A new listener is made on each bind so it captures the position this recycled row
            // now shows, not the one it showed before.
            mViewHolder.mBtnViewNow.setOnClickListener(new OnCustomClickListener(position));
            mViewHolder.mBtnViewLater.setOnClickListener(new OnCustomClickListener(position));
            mViewHolder.mBtnCancel.setOnClickListener(new OnCustomClickListener(position));
            return convertView;
        }

        private class OnCustomClickListener implements View.OnClickListener{
            private final int pos;
            private OnCustomClickListener(int position){
                pos = position;
            }

            @Override
            public void onClick(View v) {
                // The history record is looked up again at click time, using the position captured
                // when the row was bound.
                AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(WhiteboardFragment.mWbInviteSessionIds.get(pos));

                switch (v.getId()){
                    // "View now" clears the invite flag and then either switches the open
                    // whiteboard to this session or, if the whiteboard fragment is not active,
                    // opens it with this history record. It then closes the dialog.
                    case R.id.wbiliBtnViewNow:
                        wbHistory.showWBInvite = false;
                        if(WhiteboardFragment.isActive()){
                            WhiteboardFragment.changeWBSession(wbHistory.sessionId);
                        } else {
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, wbHistory);
                        }
                        // Removing the entry shifts every later entry down by one index;
                        // notifyDataSetChanged rebinds the rows so each gets a listener with its
                        // new position.
                        WhiteboardFragment.mWbInviteSessionIds.remove(pos);
                        if(MainActivity.getThis().mWBInviteDialog.isShowing()) {
                            MainActivity.getThis().mWBInviteDialog.dismiss();
                        }
                        notifyDataSetChanged();
                        MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), false);
                        break;
                    // "View later" drops the invitation but keeps the session, shows the
                    // return-to-call control and leaves the dialog open for the remaining invites.
                    case R.id.wbiliBtnViewLater:
                        wbHistory.showWBInvite = false;
                        WhiteboardFragment.mWbInviteSessionIds.remove(pos);
                        TabTitleManager.getInstance().setVisibleReturnToCall(true);
                        notifyDataSetChanged();
                        MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
                        break;
                    // "Cancel" removes both the call object and the whiteboard session. It then
                    // refreshes whichever active-sessions list is showing, checking the recycler
                    // version first.
                    case R.id.wbiliBtnCancel:
                        AppDataManager.getInstance().removeCallObj(wbHistory.sessionId);
                        WhiteboardFragment.removeSessionId(wbHistory.sessionId, false);
                        TabTitleManager.getInstance().setVisibleReturnToCall(true);
                        if(ActiveSessionsRecyclerviewFragment.isActive()){
                            ActiveSessionsRecyclerviewFragment.getThis().updateListView();
                        } else if (ActiveSessionsFragment.isActive()){
                            ActiveSessionsFragment.getThis().updateListView();
                        }
                        WhiteboardFragment.mWbInviteSessionIds.remove(pos);
                        notifyDataSetChanged();
                        MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Adds a whiteboard call object for the session unless a call id already equals its
         * session id.
         */
        private void createWBObj(AppCommon.WBHistory wbHistory) {
            boolean exists = false;
            List<String> callIds = AppDataManager.getInstance().getCallIds();
            // With no call ids the scan is skipped, so exists stays false and a new object is
            // always added.
            if(callIds.size() != 0){
                for(String callId : callIds){
                    if(callId.equals(wbHistory.sessionId)){
                        exists = true;
                        break;
                    }
                }
            }
            if(!exists){
                AppCommon.CallObj callObj = AppDataManager.getInstance().createCallObj(wbHistory.sessionId, wbHistory.displayName, true);
                // Session id and call id are both set to the whiteboard session id, and the type
                // is marked WB before the object is stored.
                callObj.sessionId = wbHistory.sessionId;
                callObj.callId = wbHistory.sessionId;
                callObj.displayName = wbHistory.displayName;
                callObj.isGroup = wbHistory.isGroup;
                callObj.type = AppCommon.CallType.WB;
                AppDataManager.getInstance().addCallObj(callObj);
            }
        }

        /**
         * Caches the name view and the three buttons of one invitation row.
         */
        public class ViewHolder{
            TextView mTvWBInvitorName;
            Button mBtnViewNow, mBtnViewLater, mBtnCancel;
        }
    }
}
