/*
 * Lists the current calls and sessions, either to open one or to pick calls to merge. prepareData
 * copies every call found by AppDataManager into mCallObjs, and the adapter's setData expands them
 * into display rows. It adds an extra screen-share row for any call whose screen share is
 * connecting or connected. Taps go to the adapter's onItemClick, which either toggles merge
 * selections kept in mSelectedCallObjs and mSelectedCallIds or switches MainActivity to the
 * matching fragment. mIsMergeCall is set only by setInitValues and read in onStart, so it changes
 * the title and list only if set before the fragment starts.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.whiteboard.WhiteboardFragment;

import java.util.ArrayList;
import java.util.List;

public class ActiveSessionsRecyclerviewFragment extends SuperFragment {
    private static final String TAG = "ActiveSessionsRecyclerviewFragment";
    /**
     * Cap on selected calls in merge mode; the toast fires both when the count reaches it and when
     * another selection is tried past it.
     */
    private static final int MAX_CALL_MERGE_COUNT= 10;

    private RecyclerView mRvActiveSessions;
    private TextView mTvEmptyMsg;

    /**
     * Changes the row icon, what a tap does, which calls are listed, the action bar title and
     * whether the Merge menu item shows.
     */
    private boolean mIsMergeCall  = false;
    /**
     * Kept in step with mSelectedCallIds: the ids drive the check marks in onBindViewHolder, and
     * the objects feed sendConferenceRequests.
     */
    private final ArrayList<AppCommon.CallObj> mSelectedCallObjs = new ArrayList<>();
    private final ArrayList<String> mSelectedCallIds = new ArrayList<>();

    private ActiveSessionsRecyclerviewAdapter mAdapter = null;

    /**
     * Call snapshot rebuilt by prepareData on every updateListView; it holds one entry per call,
     * not per row.
     */
    private final List<AppCommon.CallObj> mCallObjs = new ArrayList<>();

    /**
     * Builds its rows from the calls given to setData and reads the fragment's merge state and
     * selections to draw check marks and handle taps.
     */
    private class ActiveSessionsRecyclerviewAdapter extends RecyclerView.Adapter<ActiveSessionsRecyclerviewAdapter.ViewHolder> {

        /**
         * Looks up each row view once and fixes what never changes per row: duration and direction
         * hidden, the session icon strip shown, and text and icon tints taken from MainActivity.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivContactPhoto;
            TextView tvContactPhotoChar;
            View vBuddyPresence;

            ImageView ivBlocked;
            ImageView ivType;
            ImageView ivDirection;
            TextView tvDisplayName;
            TextView tvWhen;
            TextView tvCallDuration;

            LinearLayout llSessionHolder;
            ImageView ivAudioSession;
            ImageView ivVideoSession;
            ImageView ivScreenShareSession;
            ImageView ivWhiteBoardSession;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivContactPhoto = (ImageView) itemView.findViewById(R.id.callirIvPhoto);
                tvContactPhotoChar = (TextView) itemView.findViewById(R.id.callirTvChar);
                vBuddyPresence = itemView.findViewById(R.id.callirVBuddyPresence);

                ivBlocked = (ImageView) itemView.findViewById(R.id.callirIvBlocked);
                ivType = (ImageView) itemView.findViewById(R.id.callirIvType);
                ivDirection = (ImageView) itemView.findViewById(R.id.callirIvDirection);
                tvDisplayName = (TextView) itemView.findViewById(R.id.callirTvDisplayName);
                tvWhen = (TextView) itemView.findViewById(R.id.callirTvWhen);
                tvCallDuration = (TextView) itemView.findViewById(R.id.callirTvCallDuration);

                llSessionHolder = itemView.findViewById(R.id.callLlSessionHolder);
                ivAudioSession = itemView.findViewById(R.id.callIvAudio);
                ivVideoSession = itemView.findViewById(R.id.callIvVideo);
                ivScreenShareSession = itemView.findViewById(R.id.callIvScreenShare);
                ivWhiteBoardSession = itemView.findViewById(R.id.callIvWhiteBoard);

                // Clips the photo and its fallback letter to the view outline, which by default
                // follows the background shape.
                ivContactPhoto.setClipToOutline(true);
                tvContactPhotoChar.setClipToOutline(true);

                tvCallDuration.setVisibility(View.GONE);
                llSessionHolder.setVisibility(View.VISIBLE);
                ivDirection.setVisibility(View.GONE);

                tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
                tvWhen.setTextColor(MainActivity.getColorAppDisplaySubText());
                ivAudioSession.setColorFilter(MainActivity.getColorAppDisplaySubText());
                ivVideoSession.setColorFilter(MainActivity.getColorAppDisplaySubText());
                ivWhiteBoardSession.setColorFilter(MainActivity.getColorAppDisplaySubText());
                ivScreenShareSession.setColorFilter(MainActivity.getColorAppDisplaySubText());
            }
        }

        /**
         * Three parallel lists: index i in each describes the same row. A call with an active
         * screen share fills two consecutive indices.
         */
        private final List<AppCommon.CallObj> _mCallObjs = new ArrayList<>();
        private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();
        private final List<String> mDisplayNames = new ArrayList<>();
        /**
         * Pixel size from the dimension resource, used as both width and height of every row
         * picture.
         */
        private final float PIC_SIZE;

        ActiveSessionsRecyclerviewAdapter(Context context) {
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Clears and rebuilds all three lists, skipping null calls. Example: input [A, B] where
         * only B's screen share is Connected gives rows A, B and B's screen-share row, so
         * positions 0 to 2.
         */
        void setData(List<AppCommon.CallObj> _callObjs) {
            _mCallObjs.clear();
            mBitmapInfos.clear();
            mDisplayNames.clear();
            AppCommon.MyContact myContact;
            for(int i= 0; i<_callObjs.size(); i++) {
                AppCommon.CallObj _callObj = _callObjs.get(i);
                if(_callObj != null) {
                    // Creates a contact when none exists, so setBitmapPic always gets a non-null
                    // contact.
                    myContact = AppDataManager.getInstance().getMyContact(_callObj.phoneNumber);
                    if(myContact == null) {
                        myContact = AppDataManager.getInstance().addContact(_callObj.phoneNumber, null, null);
                    }
                    // The list size before the add is the index this row is about to take, so this
                    // call must come before _mCallObjs.add to keep the lists aligned.
                    setBitmapPic(_mCallObjs.size(), myContact);

                    String displayName;
                    // Scheduled group calls use the meeting title, or an empty string if no
                    // meeting is found. Other group calls become "<name>'s Conference", using the
                    // caller's name when incoming and the user's own login name otherwise. An
                    // empty result falls back to the contact name when the row is bound.
                    if(_callObj.isGroup) {
                        if(_callObj.isScheduled) {
                            AppCommon.MeetingInfo mi = AppDataManager.getInstance().getMeeting(_callObj.callId);
                            displayName = (mi != null) ? mi.title : "";
                        }
                        else
                            displayName = Lang.getText("", "%s's Conference", (_callObj.direction == AppCommon.CallDirection.Incoming) ? _callObj.displayName : MainActivity.mLoginInfo.displayName);
                    }
                    else
                        displayName = _callObj.displayName;

                    // The resolved name is kept parallel to the rows. The screen-share row is
                    // built after this, so it copies the resolved name.
                    mDisplayNames.add(displayName);
                    _mCallObjs.add(_callObj);

                    // Only a connecting or connected screen share gets its own row.
                    if(_callObj.ssState == AppCommon.CallStatus.Connecting || _callObj.ssState == AppCommon.CallStatus.Connected) {
                        // The copy is marked group and screen share. The row then shows the
                        // conference label and screen-share icon, a tap opens the ScreenShare
                        // fragment, and in merge mode a tap is refused as a meeting. It shares the
                        // source callId, so a selected source call shows the check mark on both
                        // rows.
                        AppCommon.CallObj ssCallObj = new AppCommon.CallObj(_callObj.phoneNumber, displayName);
                        ssCallObj.isGroup = true;
                        ssCallObj.callId = _callObj.callId;
                        ssCallObj.sessionId = _callObj.sessionId;
                        ssCallObj.scrnSharerUrl = _callObj.scrnSharerUrl;
                        ssCallObj.isScreenShare = true;
                        ssCallObj.ssState = _callObj.ssState;
                        setBitmapPic(_mCallObjs.size(), myContact);
                        mDisplayNames.add(displayName);
                        _mCallObjs.add(ssCallObj);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private void setBitmapPic(int position, AppCommon.MyContact myContact) {
            // Cache key is phone and group id joined by "_", each replaced by an empty string when
            // empty; phone "123" with no gid gives "123_".
            String key = (TextUtils.isEmpty(myContact.phoneNumber) ? "" : myContact.phoneNumber) + "_" + (TextUtils.isEmpty(myContact.gid)? "" : myContact.gid);
            BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(key, position,-1);
            bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
            // Group contacts get the group default image and no photo URI. Others get their photo
            // URI and a fallback letter, taken from the login name for the user's own number and
            // from uiDisplayName otherwise.
            if(myContact.isGroup) {
                bitmapInfo.setDefaultResId(R.drawable.group);
                bitmapInfo.setDownloadPathOrUri(myContact.downloadedPath, null);
            }
            else {
                bitmapInfo.setDownloadPathOrUri(myContact.downloadedPath, myContact.photoUri);
                if(MainActivity.isSelf(myContact.phoneNumber))
                    bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName));
                else
                    bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic((myContact.uiDisplayName)));
            }
            mBitmapInfos.add(bitmapInfo);
        }
        private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int position) {
            // Returns null only while no infos exist; otherwise it indexes directly and relies on
            // the lists staying parallel.
            return ((mBitmapInfos.size() != 0) ? mBitmapInfos.get(position) : null);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_item_row, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A group row on the user's own number uses the self contact. Any other number is
            // looked up, or added when missing.
            AppCommon.CallObj callObj = _mCallObjs.get(position);
            String phoneNumber = callObj.phoneNumber;

            AppCommon.MyContact myContact;
            if(callObj.isGroup && MainActivity.isSelf(phoneNumber))
                myContact = AppCommon.MyContact.getSelf(false);
            else {
                myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
                if (myContact == null)
                    myContact = AppDataManager.getInstance().addContact(phoneNumber, null, null);
            }

            // In merge mode selected calls show a check mark and others have their image cleared
            // (resource 0); outside merge mode every row shows an arrow.
            if(mIsMergeCall) {
                if(mSelectedCallIds.contains(callObj.callId))
                    holder.ivType.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
                else
                    holder.ivType.setImageResource(0);
            }
            else
                holder.ivType.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);


            // Uses the name resolved in setData, falling back to the contact's displayName when it
            // is empty.
            String rowName = mDisplayNames.get(position);
            if(!TextUtils.isEmpty(rowName))
                holder.tvDisplayName.setText(rowName);
            else
                holder.tvDisplayName.setText(myContact.displayName);

            // Only group rows show the second line, labelled Meeting when scheduled and Conference
            // otherwise.
            if(callObj.isGroup) {
                holder.tvWhen.setVisibility(View.VISIBLE);

                String when;
                if(callObj.isScheduled) {
                    when = Lang.getText("","Meeting");
                }
                else {
                    when =  Lang.getText("D92", "Conference");
                }

                holder.tvWhen.setText(when);
            }
            else
                holder.tvWhen.setVisibility(View.GONE);

            // A video call shows the audio icon too; otherwise the audio icon follows isAudio.
            if(callObj.isVideo()) {
                holder.ivVideoSession.setVisibility(View.VISIBLE);
                holder.ivAudioSession.setVisibility(View.VISIBLE);
            }
            else {
                holder.ivVideoSession.setVisibility(View.GONE);
                holder.ivAudioSession.setVisibility(callObj.isAudio() ? View.VISIBLE : View.GONE);
            }

            holder.ivBlocked.setVisibility(myContact.isBlocked ? View.VISIBLE : View.GONE);
            holder.ivWhiteBoardSession.setVisibility(callObj.isWb() ? View.VISIBLE : View.GONE);
            holder.ivScreenShareSession.setVisibility(callObj.isScreenShare ? View.VISIBLE : View.GONE);

            // These overwrite the label in order, so the joining state wins over hold: a held call
            // waiting in the lobby shows the lobby text.
            if (callObj.isHold) {
                holder.tvWhen.setText(Lang.getText("", " [On hold]"));
            }
            if (callObj.joiningState.equals("trying")) {
                holder.tvWhen.setText(Lang.getText("", " [Trying]"));
            } else if (callObj.joiningState.equals("waiting")) {
                holder.tvWhen.setText(Lang.getText("V379", " [Waiting in lobby]"));
            }

            // Presence is shown only for non-group contacts; the picture loads from the bitmap
            // info at the same index.
            AppUtils.updateBuddyPresence(!myContact.isGroup, myContact.isKnownContact(), holder.vBuddyPresence, myContact.presence);
            MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));
        }

        @Override
        public int getItemCount() {
            return _mCallObjs.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Merge mode toggles the tapped call's selection; otherwise it opens the session the row
         * stands for.
         */
        void onItemClick(int position) {
            AppCommon.CallObj callObj = _mCallObjs.get(position);
            if(mIsMergeCall) {
                // Flipped on every merge-mode tap, before the checks below, whether or not the
                // call ends up selected.
                callObj.mergeRequest ^= true;

                // A selected call is removed. Otherwise it is added only if under the cap and not
                // a group. Example: with 9 selected the 10th is added and the limit toast shows;
                // with 10 selected a further tap only shows the toast.
                if(mSelectedCallObjs.contains(callObj)) {
                    mSelectedCallObjs.remove(callObj);
                    mSelectedCallIds.remove(callObj.callId);
                }
                else {
                    if(mSelectedCallObjs.size() < MAX_CALL_MERGE_COUNT) {
                        if(callObj.isGroup) {
                            ToastMgr.add(Lang.getText("", "Meeting is not supported for merging."), mFragmentType.ordinal());
                        }
                        else {
                            mSelectedCallObjs.add(callObj);
                            mSelectedCallIds.add(callObj.callId);

                            if(mSelectedCallObjs.size() == MAX_CALL_MERGE_COUNT)
                                ToastMgr.add(Lang.getText("W96", "Maximum parties reached."), mFragmentType.ordinal());
                        }
                    }
                    else
                        ToastMgr.add(Lang.getText("W96", "Maximum parties reached."), mFragmentType.ordinal());
                }
                // Rebinds every row so the check marks match the new selection.
                mAdapter.notifyDataSetChanged();
            }
            else {
                // Whiteboard calls look up their history by callId and do nothing without one. A
                // pending invite updates the invite count instead of opening the board.
                // Screen-share rows open ScreenShare and other calls open CallView, both keyed by
                // sessionId.
                if (callObj != null) {
                    if(callObj.type == AppCommon.CallType.WB) {
                        AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(callObj.callId);
                        if (wbHistory != null) {
                            if (wbHistory.showWBInvite) {
                                MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
                            }
                            else
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, wbHistory);
                        }
                    }
                    else {
                        if(callObj.isScreenShare) {
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ScreenShare, callObj.sessionId);
                        }
                        else
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
                    }
                }
            }
        }
    }

    /* Constructor */
    public ActiveSessionsRecyclerviewFragment() {
        // The fragment type's ordinal tags every toast this fragment raises.
        mFragmentType = AppCommon.FragmentType.ActiveSessions;
    }

    /* LifeCycle Methods */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.active_sessions_recyclerview_fragment, container, false);
        RelativeLayout rlRoot = view.findViewById(R.id.asrfRlRoot);

        mRvActiveSessions = (RecyclerView) view.findViewById(R.id.asrfRvActiveSessions);
        mTvEmptyMsg = (TextView) view.findViewById(R.id.asrfTvEmptyListMsg);

        // Taps go to the adapter, which updateListView creates in onStart; long presses are
        // ignored.
        mRvActiveSessions.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(),
                mRvActiveSessions,
                new RecyclerTouchListener.OnClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        mAdapter.onItemClick(position);
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));

        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mRvActiveSessions.setBackgroundColor(MainActivity.getColorAppBgLite());

        return view;
    }

    /**
     * Only a String changes anything. Text after the first "::" is a call id to preselect, and
     * merge mode turns on only if the text starts with "mergecalls". Example: "mergecalls::abc"
     * preselects call abc and enables merge mode.
     */
    public void setInitValues(Object initValue) {
        if(initValue instanceof String) {
            String data = (String) initValue;
            if (data.contains("::")) {
                String callId = data.split("::")[1];
                AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
                if (callObj != null) {
                    mSelectedCallObjs.add(callObj);
                    mSelectedCallIds.add(callObj.callId);
                }
            }
            mIsMergeCall = data.startsWith("mergecalls");
        }
    }

    @Override
    public void onAttach(Context context) {
        // Stores the static instance before the superclass attach runs.
        setThis(this);

        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Title follows the mode; the list is then reloaded so it reflects the current calls each
        // time the fragment starts.
        MainActivity.getThis().setActionBarTitle(true, Lang.getText("", (mIsMergeCall ? "Merge calls" : "Active sessions")), null);
        updateListView();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Reuses the schedule-meeting-create item, retitled Merge and shown only in merge mode.
        menu.findItem(R.id.action_schedule_meeting_create).setTitle(Lang.getText("V197", "Merge")).setVisible(mIsMergeCall);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.action_schedule_meeting_create) {
            sendMergeRequest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Never consumes the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /* Private Methods */
    private void sendMergeRequest() {
        // At least two selections are needed to merge.
        if(mSelectedCallObjs.size() > 1)
            sendConferenceRequests();
        else
            ToastMgr.add(Lang.getText("", "Select more than one call or conference to merge"), mFragmentType.ordinal());
    }

    /**
     * Every selected call contributes its id, but only one-to-one calls contribute a phone number.
     * More than one group aborts with a toast. Groups can arrive through setInitValues even though
     * taps refuse them.
     */
    private void sendConferenceRequests() {
        List<String> phones = new ArrayList<>();
        List<String> callIds = new ArrayList<>();
        int groupsCount = 0;
        for(AppCommon.CallObj _callObj : mSelectedCallObjs) {
            callIds.add(_callObj.callId);
            if(_callObj.isGroup)
                groupsCount++;
            else
                phones.add(_callObj.phoneNumber);
        }

        if(groupsCount > 1)
            ToastMgr.add(Lang.getText("W95", "Unable to merge calls..."), mFragmentType.ordinal());
        else
            MocaBridge.p2p2MergeCalls(callIds, phones, false);
    }

    /**
     * The adapter, layout manager and divider are set up only once per list view, so refreshing the list never
     * stacks extra dividers.
     */
    public void updateListView() {
        // A view made by onCreateView starts with no adapter, so this branch also runs for a
        // recreated view, not only the first time.
        if(mAdapter == null || mRvActiveSessions.getAdapter() == null) {
            mAdapter = new ActiveSessionsRecyclerviewAdapter(MainActivity.getThis());
            // use a linear layout manager
            LinearLayoutManager manager = new LinearLayoutManager(MainActivity.getThis(), RecyclerView.VERTICAL, false);
            mRvActiveSessions.setLayoutManager(manager);
            mRvActiveSessions.addItemDecoration(new DividerItemDecoration(mRvActiveSessions.getContext(), DividerItemDecoration.VERTICAL));
            mRvActiveSessions.setAdapter(mAdapter);
        }

        // mCallObjs must be refilled before setData copies it. The empty message depends on the
        // number of calls, not rows.
        prepareData();
        mAdapter.setData(mCallObjs);

        mTvEmptyMsg.setVisibility((mCallObjs.size() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Order follows getCallIds. Ids with no call object are skipped, and merge mode also leaves
     * out whiteboard calls.
     */
    private void prepareData() {
        mCallObjs.clear();
        List<String> callIds = AppDataManager.getInstance().getCallIds();
        if(callIds.size() > 0) {
            for (String callId : callIds) {
                if(mIsMergeCall) {
                    AppCommon.CallObj _callObj = AppDataManager.getInstance().getCallObj(null, callId);
                    if (_callObj != null && _callObj.type != AppCommon.CallType.WB)
                            mCallObjs.add(_callObj);
                }
                else {
                    AppCommon.CallObj _callObj = AppDataManager.getInstance().getCallObj(null, callId);
                    if (_callObj != null) {
                        mCallObjs.add(_callObj);
                    }
                }
            }
        }
    }

    /**
     * Holds the most recently attached instance; isActive is false until one has attached.
     */
    private static ActiveSessionsRecyclerviewFragment mThis;
    private static void setThis(ActiveSessionsRecyclerviewFragment _this){mThis=_this;}
    public static ActiveSessionsRecyclerviewFragment getThis(){return mThis;}
    public static boolean isActive() {
        return ((mThis != null) ? mThis.isActiveView() : false);
    }

}
