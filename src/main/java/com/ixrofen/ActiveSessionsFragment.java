/*
 * Shows the app's current calls in a list, in one of two modes. In the plain mode, tapping a row
 * opens that call, its screen share or its whiteboard. In merge mode, taps toggle which calls are
 * selected, and the menu action sends the selected calls as one merge request. setInitValues has
 * to run before onStart, because it picks the mode and can preselect a call. onStart then sets the
 * title and runs updateListView, which rebuilds mCallObjs from AppDataManager and passes it to the
 * adapter. The adapter renames conference rows, adds a row for each active screen share, and keeps
 * the avatar info in a list that shares the same row indexes.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.whiteboard.WhiteboardFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Lists the active call sessions and lets the user pick calls to merge.
 */
public class ActiveSessionsFragment extends SuperFragment {

  private static final String TAG = ActiveSessionsFragment.class.getSimpleName();

  private ListView mLvActiveSessions;
  private TextView mTvEmptyMsg;

  /**
   * Set only by setInitValues; it selects the title, the menu item's visibility, whether
   * whiteboard calls are listed and what a row tap does.
   */
  private boolean mIsMergeCall = false;
  /**
   * onItemClick adds no more selections once this many calls are picked, but deselecting still
   * works at the limit.
   */
  private static final int MAX_CALL_MERGE_COUNT = 10;
  /**
   * Kept in step with mSelectedCallIds: each add or remove touches both lists. onItemClick tests
   * membership by object and getView tests it by callId.
   */
  private final ArrayList<AppCommon.CallObj> mSelectedCallObjs = new ArrayList<>();
  private final ArrayList<String> mSelectedCallIds = new ArrayList<>();

  private ActiveSessionsAdapter mAdapter = null;
  /**
   * Rebuilt from scratch by prepareData on each update; the adapter copies it into its own list
   * rather than keeping this reference.
   */
  private final List<AppCommon.CallObj> mCallObjs = new ArrayList<>();
  // Display name each incoming conference call object had before its title was set here.
  private static final WeakHashMap<AppCommon.CallObj, String> sConfBaseNames = new WeakHashMap<>();

  // setInitValues
  public void setInitValues(Object obj) {
    // Only a String argument has any effect. For example, "mergecalls::abc" looks up call "abc",
    // preselects it if found, and turns merge mode on. A string without "::" only sets the mode. A
    // preselected call skips the group check that onItemClick applies.
    if (obj instanceof String) {
      String sid = (String) obj;
      if(sid.contains("::")){
        sid = sid.split("::")[1];
        AppCommon.CallObj cobj = AppDataManager.getInstance().getCallObj(null, sid);
        if (cobj != null) {
          mSelectedCallObjs.add(cobj);
          mSelectedCallIds.add(cobj.callId);
        }
      }
      // Tested on the untrimmed argument, so the mode prefix must lead the whole string.
      mIsMergeCall = ((String)obj).startsWith("mergecalls");
    }
  }

  // onAttach
  @Override
  public void onAttach(Context context) {
    // Registered before super.onAttach so getThis already returns this instance during the rest of
    // the attach.
    setThis(this);
    super.onAttach(context);
  }

  public ActiveSessionsFragment() {
    // The type's ordinal is the key passed to ToastMgr for every toast this fragment shows.
    mFragmentType = AppCommon.FragmentType.ActiveSessions;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View root = inflater.inflate(R.layout.unknown_access_fragment, container, false);
    RelativeLayout rlRoot = (RelativeLayout)root.findViewById(R.id.uafRlRoot);

    mLvActiveSessions = root.findViewById(R.id.uafLvActiveSessions);
    mTvEmptyMsg = root.findViewById(R.id.uafTvEmptyListMsg);
    // Taps are delegated to mAdapter, which updateListView creates from onStart before any row
    // exists to tap.
    mLvActiveSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.onItemClick(position);
      }
    });

    rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
    mLvActiveSessions.setBackgroundColor(MainActivity.getColorAppBgLite());

    return root;
  }

  public boolean onBackPressed() {
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The title depends on mIsMergeCall, one reason setInitValues must run before the fragment
    // starts.
    MainActivity.getThis().setActionBarTitle(true,
      Lang.getText("", mIsMergeCall ? "Merge calls" : "Active sessions"), null);
    updateListView();
  }

  // menu
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Reuses the meeting-create menu item as the Merge button, shown only in merge mode;
    // onOptionsItemSelected routes the same id to sendMergeRequest.
    menu.findItem(R.id.action_schedule_meeting_create).setTitle(Lang.getText("V197", "Merge"))
      .setVisible(mIsMergeCall);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_schedule_meeting_create) {
      sendMergeRequest();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void sendMergeRequest() {
    // At least two calls must be selected; with one or none only a toast is shown.
    if (mSelectedCallObjs.size() > 1) {
      sendConferenceRequests();
    } else {
      ToastMgr.add(Lang.getText("", "Select more than one call or conference to merge"), mFragmentType.ordinal());
    }
  }

  /**
   * Collects every selected callId in selection order, but phone numbers only for non-group calls.
   * For example, three selected calls, one of them a group, give three ids and two numbers. Two or
   * more groups stop the request with a toast.
   */
  private void sendConferenceRequests() {
    List<String> ids = new ArrayList<>();
    List<String> phnums = new ArrayList<>();
    int groupCount = 0;
    for (AppCommon.CallObj co : mSelectedCallObjs) {
      ids.add(co.callId);
      if (co.isGroup) {
        groupCount++;
      } else {
        phnums.add(co.phoneNumber);
      }
    }

    if (groupCount > 1) {
      ToastMgr.add(Lang.getText("W95", "Unable to merge calls..."), mFragmentType.ordinal());
      return;
    }

    MocaBridge.p2p2MergeCalls(ids, phnums, false);
  }

  /**
   * Needs mLvActiveSessions, so it must only run after onCreateView. The adapter is created once
   * per list view and then only refilled.
   */
  public void updateListView() {
    // A new adapter is also made when the list view has none, as after onCreateView has built a
    // fresh ListView. Otherwise the existing adapter is only refilled.
    if (mAdapter == null || mLvActiveSessions.getAdapter() == null) {
      mAdapter = new ActiveSessionsAdapter(getActivity());
      mLvActiveSessions.setAdapter(mAdapter);
    }

    prepareData();
    mAdapter.setData(mCallObjs);
    // The empty message follows mCallObjs, not the adapter's count, which can be larger because of
    // extra screen-share rows.
    mTvEmptyMsg.setVisibility(mCallObjs.size() == 0 ? View.VISIBLE : View.GONE);
  }

  private void prepareData() {
    // Cleared first so that repeated onStart calls do not list a call twice.
    mCallObjs.clear();

    // Add from active sessions
    List<String> appCallIds = AppDataManager.getInstance().getCallIds();
    if (appCallIds.size() > 0) {
      for (String callId : appCallIds) {
        // In merge mode, whiteboard calls are left out. In both modes, ids with no matching call
        // object are skipped.
        if (mIsMergeCall) {

          AppCommon.CallObj cObj = AppDataManager.getInstance().getCallObj(null, callId);
          if (cObj != null) {
            if (cObj.type != AppCommon.CallType.WB) {
              mCallObjs.add(cObj);
            }
          }

        } else {

          AppCommon.CallObj cObj = AppDataManager.getInstance().getCallObj(null, callId);
          if (cObj != null) {
            mCallObjs.add(cObj);
          }

        }
      }
    }
  }

  /**
   * Holds the most recently attached instance; isActive also requires that instance to report an
   * active view.
   */
  private static ActiveSessionsFragment mThis = null;
  private static void setThis(ActiveSessionsFragment me) { mThis = me; }
  public static ActiveSessionsFragment getThis() { return mThis; }
  public static boolean isActive() {
    return (mThis != null && mThis.isActiveView());
  }

  /**
   * Keeps _mCallObjs and mBitmapInfos index-aligned: each row added to one gets exactly one entry
   * in the other, so a row position picks its avatar.
   */
  private class ActiveSessionsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<AppCommon.CallObj> _mCallObjs = new ArrayList<>();
    private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();
    private final float PIC_SIZE;

    ActiveSessionsAdapter(Context context) {
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Avatar width and height in pixels, read once from the buddy icon dimension.
      PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    void setData(List<AppCommon.CallObj> objs) {
      _mCallObjs.clear();
      mBitmapInfos.clear();
      // Null entries are skipped, and a contact is created for any phone number not yet known.
      for (int i=0; i<objs.size(); i++) {
        AppCommon.CallObj cObj = objs.get(i);
        if (cObj == null) {
          continue;
        }

        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(cObj.phoneNumber);
        if (myContact == null) {
          myContact = AppDataManager.getInstance().addContact(cObj.phoneNumber, null, null);
        }

        // Uses the current row count as the index before the call is appended, so the avatar's
        // position equals the row this call will take.
        setBitmapPic(_mCallObjs.size(), myContact);
        if (cObj.isGroup) {

          // A scheduled meeting takes its meeting title, or an empty string when no meeting is
          // found; getView then falls back to the contact's name.
          if (cObj.isScheduled) {
            AppCommon.MeetingInfo minfo = AppDataManager.getInstance().getMeeting(cObj.callId);
            cObj.displayName = (minfo != null ? minfo.title : "");
          }
          else {
            // An own conference is named after the logged-in user. An incoming one is named after
            // the call's own display name, not a title set here earlier.
            String suffix = MainActivity.mLoginInfo.displayName;
            // The incoming call's own name is cached per call object, because this loop overwrites
            // displayName on each refresh. For example, "Ann" is stored and the name becomes the
            // title built from "Ann". On the next refresh, that title still matches what is
            // stored, so "Ann" is reused instead of wrapping the title again. If something else
            // has renamed the call to "Bob", the mismatch stores "Bob" as the new base. Weak keys
            // let an entry go once its call object is no longer referenced elsewhere.
            if (cObj.direction == AppCommon.CallDirection.Incoming) {
              String base = sConfBaseNames.get(cObj);
              if (!sConfBaseNames.containsKey(cObj)
                  || !Lang.getText("", "%s's Conference", base).equals(cObj.displayName)) {
                base = cObj.displayName;
                sConfBaseNames.put(cObj, base);
              }
              suffix = base;
            }
            // A conference that is not incoming is titled with the logged-in user's display name.
            cObj.displayName = Lang.getText("", "%s's Conference", suffix);
          }
        }
        else {
          cObj.displayName = cObj.displayName;
        }
        _mCallObjs.add(cObj);

        // An active screen share gets its own row
        if (cObj.ssState == AppCommon.CallStatus.Connecting || cObj.ssState == AppCommon.CallStatus.Connected) {
          // The screen-share row is a new object that shares callId and sessionId with its call. A
          // tap on it therefore opens the ScreenShare view, and in merge mode it shows the same
          // tick as its call. It is marked as a group, so onItemClick refuses to select it.
          AppCommon.CallObj ssCObj = new AppCommon.CallObj(cObj.phoneNumber, cObj.displayName);
          ssCObj.isGroup = true;
          ssCObj.callId = cObj.callId;
          ssCObj.sessionId = cObj.sessionId;
          ssCObj.scrnSharerUrl = cObj.scrnSharerUrl;
          ssCObj.isScreenShare = true;
          ssCObj.ssState = cObj.ssState;

          // Adds a second avatar entry for the same contact, indexed to the screen-share row
          // appended next.
          setBitmapPic(_mCallObjs.size(), myContact);

          _mCallObjs.add(ssCObj);
        }
      }

      notifyDataSetChanged();

      return;
    }

    /**
     * The cache key joins phone number and group id, with missing parts empty. For example, phone
     * "123" with no gid gives "123_".
     */
    private void setBitmapPic(int position, AppCommon.MyContact myContact) {
      // Set profile pic to the list view
      String phoneNumber = (TextUtils.isEmpty(myContact.phoneNumber)? "" : myContact.phoneNumber);
      String gid = (TextUtils.isEmpty(myContact.gid)? "" : myContact.gid);
      String bmKey = phoneNumber + "_" + gid;
      BitmapLoadingProcess.BitmapInfo bmInfo = new BitmapLoadingProcess.BitmapInfo(bmKey, position, -1);
      bmInfo.setSize(PIC_SIZE, PIC_SIZE);
      if (myContact.isGroup) {
        bmInfo.setDefaultResId(R.drawable.group);
        bmInfo.setDownloadPathOrUri(myContact.downloadedPath, null);

      } else {
        bmInfo.setDownloadPathOrUri(myContact.downloadedPath, myContact.photoUri);
        // The user's own row takes its letter from the login display name rather than the contact
        // entry.
        if (MainActivity.isSelf(myContact.phoneNumber)) {
          bmInfo.setDisplayChar(AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName));
        } else {
          bmInfo.setDisplayChar(AppCommon.getCharForCustomPic(myContact.uiDisplayName));
        }
      }
      mBitmapInfos.add(bmInfo);
    }

    private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int position) {
      // Returns null before any data has been set; otherwise the position must be a valid row.
      return ((mBitmapInfos.size() != 0) ? mBitmapInfos.get(position) : null);
    }

    @Override
    public int getCount() {
      return _mCallObjs.size();
    }

    @Override
    public Object getItem(int position) {
      return _mCallObjs.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are just positions, so they change whenever the list is refilled.
      return position;
    }

    private class ViewHolder {
      ImageView ivContactPhoto;
      TextView  tvContactPhotoChar;
      View vBuddyPresence;
      ImageView ivBlocked;
      ImageView ivType;
      ImageView ivDirection;
      TextView  tvDisplayName;
      TextView  tvWhen;
      TextView  tvCallDuration;
      LinearLayout llSessionHolder;
      ImageView ivAudioSession;
      ImageView ivVideoSession;
      ImageView ivScreenShareSession;
      ImageView ivWhiteBoardSession;
    }

    // getView
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder;
      // Lookups and fixed settings, such as the hidden direction icon and duration, run only when
      // a row view is first inflated. Recycled views reuse the holder.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.call_item_row, parent, false);
        holder = new ViewHolder();
        holder.ivContactPhoto = (ImageView) (convertView.findViewById(R.id.callirIvPhoto));
        holder.tvContactPhotoChar = (TextView) (convertView.findViewById(R.id.callirTvChar));
        holder.vBuddyPresence = convertView.findViewById(R.id.callirVBuddyPresence);
        holder.ivBlocked = (ImageView) (convertView.findViewById(R.id.callirIvBlocked));
        holder.ivType = (ImageView) (convertView.findViewById(R.id.callirIvType));
        holder.ivDirection = (ImageView) (convertView.findViewById(R.id.callirIvDirection));
        holder.ivDirection.setVisibility(View.GONE);
        holder.tvDisplayName = (TextView) (convertView.findViewById(R.id.callirTvDisplayName));
        holder.tvWhen = (TextView) (convertView.findViewById(R.id.callirTvWhen));
        holder.tvCallDuration = (TextView) (convertView.findViewById(R.id.callirTvCallDuration));
        holder.llSessionHolder = (LinearLayout) convertView.findViewById(R.id.callLlSessionHolder);
        holder.ivAudioSession = (ImageView) (convertView.findViewById(R.id.callIvAudio));
        holder.ivVideoSession = (ImageView) (convertView.findViewById(R.id.callIvVideo));
        holder.ivScreenShareSession = (ImageView) (convertView.findViewById(R.id.callIvScreenShare));
        holder.ivWhiteBoardSession = (ImageView) (convertView.findViewById(R.id.callIvWhiteBoard));

        holder.ivContactPhoto.setClipToOutline(true);
        holder.tvContactPhotoChar.setClipToOutline(true);

        holder.tvCallDuration.setVisibility(View.GONE);
        holder.llSessionHolder.setVisibility(View.VISIBLE);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      // Colors are applied on every bind, so recycled rows pick up the current values from
      // MainActivity.
      holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
      holder.tvWhen.setTextColor(MainActivity.getColorAppDisplaySubText());
      holder.ivAudioSession.setColorFilter(MainActivity.getColorAppDisplaySubText());
      holder.ivVideoSession.setColorFilter(MainActivity.getColorAppDisplaySubText());
      holder.ivWhiteBoardSession.setColorFilter(MainActivity.getColorAppDisplaySubText());
      holder.ivScreenShareSession.setColorFilter(MainActivity.getColorAppDisplaySubText());

      final AppCommon.CallObj cObj = _mCallObjs.get(position);
      AppCommon.MyContact myContact;
      // The user's own conference uses the self contact instead of a lookup by number.
      if (cObj.isGroup && MainActivity.isSelf(cObj.phoneNumber)) {
        myContact = AppCommon.MyContact.getSelf(false);
      } else {
        myContact = AppDataManager.getInstance().getMyContact(cObj.phoneNumber);
        if (myContact == null) {
          myContact = AppDataManager.getInstance().addContact(cObj.phoneNumber, null, null);
        }
      }

      // The selection tick is decided by callId, so every row that shares a selected call's id is
      // ticked.
      if (mIsMergeCall) {
        if (mSelectedCallIds.contains(cObj.callId)) {
          holder.ivType.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
        } else {
          holder.ivType.setImageResource(0);
        }
      } else {
        holder.ivType.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
      }

      // An empty call name falls back to the contact's display name.
      if (!TextUtils.isEmpty(cObj.displayName)) {
        holder.tvDisplayName.setText(cObj.displayName);
      } else {
        holder.tvDisplayName.setText(myContact.displayName);
      }

      if (cObj.isGroup) {
        holder.tvWhen.setVisibility(View.VISIBLE);
        holder.tvWhen.setText(cObj.isScheduled ? Lang.getText("", "Meeting") : Lang.getText("D92", "Conference"));
      }
      else {
        holder.tvWhen.setVisibility(View.GONE);
      }

      if (cObj.isVideo()) {
        holder.ivAudioSession.setVisibility(View.VISIBLE);
        holder.ivVideoSession.setVisibility(View.VISIBLE);
      } else {
        holder.ivVideoSession.setVisibility(View.GONE);
        holder.ivAudioSession.setVisibility(cObj.isAudio() ? View.VISIBLE : View.GONE);
      }
      holder.ivBlocked.setVisibility((myContact.isBlocked? View.VISIBLE : View.GONE));

      holder.ivWhiteBoardSession.setVisibility(cObj.isWb()? View.VISIBLE : View.GONE);
      holder.ivScreenShareSession.setVisibility(cObj.isScreenShare? View.VISIBLE : View.GONE);
      // The labels below overwrite one another in order: hold replaces the conference label, and a
      // trying or lobby state replaces hold. For example, a call both on hold and trying shows "
      // [Trying]". On non-group rows the label stays hidden.
      if (cObj.isHold) {
        holder.tvWhen.setText(Lang.getText("", " [On hold]"));
      }

      if (cObj.joiningState.equals("trying")) {
        holder.tvWhen.setText(Lang.getText("", " [Trying]"));
      } else if (cObj.joiningState.equals("waiting")) {
        holder.tvWhen.setText(Lang.getText("V379", " [Waiting in lobby]"));
      }
      AppUtils.updateBuddyPresence(!myContact.isGroup, myContact.isKnownContact(), holder.vBuddyPresence, myContact.presence);

      // The avatar is looked up by row position, which relies on the index alignment built in
      // setData.
      MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));

      return convertView;
    }

    /**
     * The row is read by position from the adapter's list, which can include screen-share copies.
     */
    void onItemClick(int position) {
      AppCommon.CallObj cObj = _mCallObjs.get(position);

      if (mIsMergeCall) {
        cObj.mergeRequest = !cObj.mergeRequest;
        // A tap on a selected call removes it from both lists. Otherwise it is added only while
        // fewer than the maximum are selected and the call is not a group. For example, with nine
        // selected, a tenth tap adds the call and shows the limit toast; an eleventh tap only
        // shows the toast.
        if (mSelectedCallObjs.contains(cObj)) {
          mSelectedCallObjs.remove(cObj);
          mSelectedCallIds.remove(cObj.callId);
        } else if (mSelectedCallObjs.size() < MAX_CALL_MERGE_COUNT) {
          if (cObj.isGroup) {
            ToastMgr.add(Lang.getText("", "Meeting is not supported for merging."), mFragmentType.ordinal());
          } else {
            mSelectedCallObjs.add(cObj);
            mSelectedCallIds.add(cObj.callId);
            if (mSelectedCallObjs.size() == MAX_CALL_MERGE_COUNT) {
              ToastMgr.add(Lang.getText("W96", "Maximum parties reached."), mFragmentType.ordinal());
            }
          }
        } else {
          ToastMgr.add(Lang.getText("W96", "Maximum parties reached."), mFragmentType.ordinal());
        }

        // Redraws the rows so the ticks follow the new selection.
        mAdapter.notifyDataSetChanged();
      } else {
        // Outside merge mode, a non-whiteboard row opens the call view, or the screen-share view
        // for screen-share rows, both keyed by sessionId.
        if (cObj != null) {
          if (cObj.type != AppCommon.CallType.WB) {
            if (cObj.isScreenShare) {
              MainActivity.getThis().switchFragment(AppCommon.FragmentType.ScreenShare, cObj.sessionId);
            } else {
              MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, cObj.sessionId);
            }
          } else {
            // Whiteboard rows are matched by callId. A pending invite updates the invite count
            // instead of opening the board, and a row with no history does nothing.
            AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(cObj.callId);
            if(wbHistory != null) {
              if(wbHistory.showWBInvite) {
                MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
              } else {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, wbHistory);
              }
            }
          }
        }
      }
    }
  }
}
