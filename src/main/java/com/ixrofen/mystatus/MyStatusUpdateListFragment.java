/*
 * Shows the signed-in user's own status updates in a list with a fixed, unselectable footer note,
 * and lets the user start a camera or text status, open one status in the player, or select
 * several to copy, delete or forward. update loads the history through MyStatusManager, sorts it
 * and hands it to the adapter. onStart calls update and starts a self-repeating refresh of the
 * shown times, and onPause cancels that refresh. Multi-select runs through the list's modal choice
 * mode: the adapter keeps its own selection, onItemCheckedStateChanged decides which menu actions
 * show, and closeActionMode clears both. A static reference, set in onCreateView, lets other code
 * reach the live instance.
 */
package com.ixrofen.mystatus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.SuperFragment;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;

public class MyStatusUpdateListFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.MultiChoiceModeListener{
    private static final String TAG = "MyStatusUpdateListFragment";
    private ClipboardManager mClipboard;


    /**
     * Points at the instance whose view was created last; getThis and isActive read it, so they
     * follow whichever instance ran onCreateView most recently.
     */
    private static MyStatusUpdateListFragment mThis;
    private MyStatusAdapter mMyStatusAdapter = null;

    private ListView mLvMyStatusList;
    private ImageView mIvCamera, mIvTextComposer;

    /**
     * Holds the first action mode passed to onCreateActionMode; closeActionMode finishes it and
     * resets it to null so the next mode can be stored.
     */
    private ActionMode mActionMode = null;
    /**
     * Tags the fragment with its type in the field inherited from SuperFragment.
     */
    public MyStatusUpdateListFragment() {
        mFragmentType = AppCommon.FragmentType.MyStatusUpdate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.getThis().setActionBarTitle(Lang.getText("","My status") ,null);
        View mainView = inflater.inflate(R.layout.mystatus_update_list_fragment, container, false);
        // The static reference is set on every view creation, so it follows the newest instance.
        setThis(this);
        initializeView(mainView);

        // The clipboard service is fetched once per view and is used only by the copy action.
        mClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        return mainView;
    }

    /**
     * Looks up the views, themes the icons, and adds the footer before any adapter is attached;
     * update only creates the adapter later.
     */
    private void initializeView(View view){
        RelativeLayout rlRoot = (RelativeLayout) view.findViewById(R.id.mulfRlRoot);
        mLvMyStatusList = (ListView) view.findViewById(R.id.mulfLvMyStatusList);
        mIvTextComposer = (ImageView) view.findViewById(R.id.mulfIvTextComposeer);
        mIvCamera = (ImageView) view.findViewById(R.id.mulfIvCamera);

        changeIconBgColor();
        setFooterItem();

        // In modal multiple-choice mode a long press starts an action mode, and selection changes
        // are reported to this class as the MultiChoiceModeListener.
        mLvMyStatusList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Rows take no focus, so taps reach the list's item-click handler instead of a child view.
        mLvMyStatusList.setItemsCanFocus(false);
        mIvCamera.setOnClickListener(this);
        mIvTextComposer.setOnClickListener(this);
        mLvMyStatusList.setOnItemClickListener(this);
        mLvMyStatusList.setOnItemLongClickListener(this);
        mLvMyStatusList.setMultiChoiceModeListener(this);

        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mLvMyStatusList.setBackgroundColor(MainActivity.getColorAppBgLite());
    }

    /**
     * Both icon backgrounds are cast to GradientDrawable, so the layout must give them shape
     * drawables or the cast throws. With the white theme the circles turn black instead of the app
     * icon colour; the glyph tint is white in both cases.
     */
    private void changeIconBgColor(){
        int iconBg = MainActivity.getColorAppIcon(false);
        int iconColor = AppUtils.getResourceColor(R.color.white);
        if(CustomTheme.isWhiteTheme()){
            iconBg = AppUtils.getResourceColor(R.color.black);
        }

        ((GradientDrawable) mIvCamera.getBackground()).setColor(iconBg);
        ((GradientDrawable) mIvTextComposer.getBackground()).setColor(iconBg);

        // SRC_ATOP paints the white tint only over the icon's own opaque pixels.
        mIvCamera.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        mIvTextComposer.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Always returns false and does nothing else.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removing pending callbacks first stops a repeated onStart from running two refresh
        // chains. The first tick comes after 2000 ms and later ticks every 60000 ms.
        mHandler.removeCallbacks(mContinueRefresh);
        mHandler.postDelayed(mContinueRefresh, 2000);
        // A null argument makes update load the history itself.
        update(null);
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment, so the refresh runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * A history passed in is shown as given. A null one is loaded for the logged-in number and
     * sorted first. If there is no history at all, the method returns and the adapter keeps its
     * earlier data.
     */
    public void update(AppCommon.MyStatusHistory msHistory){
        // An adapter is created for each new list view, after initializeView has added the
        // footer.
        if (mLvMyStatusList.getAdapter() == null) {
            mMyStatusAdapter = new MyStatusAdapter(MainActivity.getThis());
            mLvMyStatusList.setAdapter(mMyStatusAdapter);
        }

        if(msHistory == null) {
            msHistory = MyStatusManager.getMyStatusHistory(MainActivity.mLoginInfo.mobileNo);
            if(msHistory == null) return;
            MyStatusManager.sortListBasedOnTime(msHistory.myStatuses);
        }
        mMyStatusAdapter.setData(msHistory.myStatuses, mLvMyStatusList);
        // The list height is recalculated after the new data is set, so it matches the new row
        // count.
        MyStatusManager.setDynamicHeight(mLvMyStatusList);
    }

    /**
     * Does nothing until update has created the adapter.
     */
    public void updateStatusTime(){
        if(mMyStatusAdapter != null) {
            mMyStatusAdapter.updateStatusTime();
        }
    }

    /**
     * Both buttons close any open action mode first, so a selection does not stay active behind
     * the next screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mulfIvCamera:
                closeActionMode();
                MyStatusManager.showMyStatusPickFilePopup(true);
                break;
            case R.id.mulfIvTextComposeer:
                closeActionMode();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusCompose);
                break;
        }
    }

    /**
     * The footer was added as unselectable, so clicks arrive only for adapter rows, and the
     * position indexes the adapter directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AppCommon.MyStatus myStatus  = mMyStatusAdapter.getItem(position);
        // The player receives its values as key and value pairs; isFromMyStatus is passed as the
        // string "true", not as a boolean.
        MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusPlayer, ChatUtils.prepareInitValues(
                "statusId", myStatus.id,
                "phoneNumber", myStatus.phoneNumber,
                "isFromMyStatus", "true"
        ));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * The title shows the list's own checked count, and toggleSelection keeps the adapter's
     * selection in step with it. The scan stops at the first selected status that is failed,
     * could-not-send or not text. Copy shows only when the scan meets no such status. Forward is
     * hidden only when the status that stops the scan is failed. Example: two sent text statuses
     * leave copy and forward visible; one sent image hides copy and keeps forward.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        final int SEL_COLOR = Color.parseColor("#A6A6A6");

        final int checkCount = mLvMyStatusList.getCheckedItemCount();
        mode.setTitle(Lang.getText("","%s selected", ""+checkCount));
        mMyStatusAdapter.toggleSelection(position);

        boolean isText = true;
        boolean isFailed = false;

        SparseBooleanArray selected = mMyStatusAdapter.getSelectedIds();
        for(int i=selected.size()-1; i>=0; --i) {
            if(!selected.valueAt(i)) continue;

            AppCommon.MyStatus status = mMyStatusAdapter.getItem(selected.keyAt(i));
            if(status.state == AppCommon.MyStatusState.Failed ||
                    status.state == AppCommon.MyStatusState.CouldNotSend){
                isFailed = true;
            }
            if(isFailed || status.type != MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
                isText = false;
                break;
            }
        }

        // Delete is always visible, and all three icons get the same fixed tint each time the
        // selection changes.
        mode.getMenu().findItem(R.id.st_delete).setVisible(true).getIcon().setColorFilter(SEL_COLOR, PorterDuff.Mode.SRC_ATOP);
        mode.getMenu().findItem(R.id.st_copy).setVisible(isText).getIcon().setColorFilter(SEL_COLOR, PorterDuff.Mode.SRC_ATOP);
        mode.getMenu().findItem(R.id.st_forward).setVisible(!isFailed).getIcon().setColorFilter(SEL_COLOR, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returning true lets the action mode start with the inflated menu. Only the first mode is
     * kept until closeActionMode clears the field.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if(mActionMode == null)
            mActionMode = mode;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.mystatus_update_list_menu, menu);
        return true;
    }

    /**
     * Returning false reports that the menu was not changed here; visibility is set in
     * onItemCheckedStateChanged instead.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Any exception inside the switch is swallowed, and the method then returns false without
     * finishing the mode, so the selection stays open.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        try{
            switch (item.getItemId()) {
                case R.id.st_copy :
                    SparseBooleanArray selected = mMyStatusAdapter.getSelectedIds();
                    StringBuilder sb = new StringBuilder();
                    // With exactly one selected status, only its decoded message text is copied,
                    // and <br/> is turned into CRLF. A single non-text status leaves the builder
                    // empty.
                    if(selected.size() == 1 && selected.valueAt(0)){
                        AppCommon.MyStatus myStatus = mMyStatusAdapter.getItem(selected.keyAt(0));
                        if(myStatus.type == MocaSettings.MOCA_MYSTATUS_TYPE.Text){
                            sb.append(Html.fromHtml(
                                    AppUtils.base64Decode(MyStatusManager.getValue(myStatus.payload,"msg")))
                                    .toString().replaceAll("<br/>", "\r\n"));
                        }
                    } else {
                        // With several statuses, each becomes one "[time] name: text" line,
                        // walking the selection from its highest index down, with a newline
                        // between lines but none after the last.
                        for (int i = selected.size() - 1; i >= 0; --i) {
                            if (!selected.valueAt(i)) continue;
                            AppCommon.MyStatus myStatus = mMyStatusAdapter.getItem(selected.keyAt(i));
                            sb.append(prepareCopyMessage(myStatus).replaceAll("<br/>", "\r\n"));
                            if (i != 0) sb.append("\n");
                        }
                    }
                    // The clip carries the built text as HTML and Html.fromHtml of it as the
                    // plain-text form, labelled with the app name plus "-clipboard".
                    ClipData clip = ClipData.newHtmlText(MainActivity.getAppName() + "-clipboard",
                            "" + sb, String.valueOf(Html.fromHtml(sb.toString())));
                    mClipboard.setPrimaryClip(clip);
                    mode.finish();
                    return true;
                case R.id.st_delete :
                    ArrayList<String> statusIds = new ArrayList<>();
                    selected = mMyStatusAdapter.getSelectedIds();
                    for (int i = (selected.size() - 1); i >= 0; --i) {
                        if (!selected.valueAt(i)) continue;
                        int keyAt = selected.keyAt(i);
                        // Selected keys at or past the adapter's count, and null items, are
                        // skipped, so only live statuses are sent for deletion.
                        if (keyAt < mMyStatusAdapter.getCount()) {
                            AppCommon.MyStatus status = mMyStatusAdapter.getItem(keyAt);
                            if (status != null) statusIds.add(status.id);
                        }
                    }
                    // The dialog opens only when at least one id was collected, with "Delete" as
                    // its action label; the mode finishes either way.
                    if (statusIds.size() > 0)
                        MyStatusManager.showMuteDialog(statusIds, null, "Delete");

                    mode.finish();
                    return true;
                case R.id.st_forward:
                    selected = mMyStatusAdapter.getSelectedIds();
                    ArrayList<AppCommon.ChatMsg> cMsgList = new ArrayList<>();
                    for(int i=(selected.size()-1); i>=0; --i) {
                        if (!selected.valueAt(i)) continue;
                        AppCommon.MyStatus myStatus = mMyStatusAdapter.getItem(selected.keyAt(i));
                        AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
                        // Text statuses become a plain message with the decoded text. Images and
                        // videos become file transfers of the local file path. Any other type adds
                        // a message with only its timestamp set.
                        switch (myStatus.type){
                            case Text:
                                chatMsg.type = AppCommon.ChatType.Msg;
                                chatMsg.msg = AppUtils.base64Decode(MyStatusManager.getValue(myStatus.payload,"msg"));
                                break;
                            case Image:
                                chatMsg.type = AppCommon.ChatType.FtImage;
                                chatMsg.ft = new AppCommon.FileTransfer(true, myStatus.filePath);
                                break;
                            case Video:
                                chatMsg.type = AppCommon.ChatType.FtVideo;
                                chatMsg.ft = new AppCommon.FileTransfer(true, myStatus.filePath);
                                break;
                            default:
                                break;
                        }
                        // Each forwarded message is stamped with the current time, not the
                        // status's own time.
                        chatMsg.msgAt = System.currentTimeMillis();
                        cMsgList.add(chatMsg);
                    }
                    // The contacts picker receives the whole list, so one recipient choice
                    // forwards every selected status.
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker,
                            cMsgList);
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        } catch (Exception ignored){}

        return false;
    }

    /**
     * Ending the mode by any route, including the back key or an action, clears the adapter
     * selection through closeActionMode.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        closeActionMode();
    }

    /**
     * Acts only while a mode is held. It clears the adapter selection, finishes the mode and
     * resets the field.
     */
    public void closeActionMode(){
        if(mActionMode != null){
            mMyStatusAdapter.removeSelection();
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * The footer is added as unselectable, so it takes no clicks and no checks. It is 100 dp high,
     * converted to pixels, and has no divider above it.
     */
    private void setFooterItem(){
        TextView tvNodata = new TextView(MainActivity.getThis());
        tvNodata.setText("Your status updates will disappear after 24 hours");
        tvNodata.setSingleLine(true);
        tvNodata.setHeight(MyStatusManager.convertDpToPixel(100));
        tvNodata.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tvNodata.setPaddingRelative(10,10,10,10);
        tvNodata.setTextColor(MainActivity.getColorAppDisplayText());
        mLvMyStatusList.addFooterView(tvNodata, null, false);
        mLvMyStatusList.setFooterDividersEnabled(false);
    }

    /**
     * Builds one copy line as "[formatted time] name: plain text". For the user's own statuses the
     * name is the login display name; otherwise it is the status's display name.
     */
    private String prepareCopyMessage(AppCommon.MyStatus myStatus){
        String base64Msg = MyStatusManager.getValue(myStatus.payload,"msg");
        String msg = AppUtils.base64Decode(base64Msg);

        return new StringBuilder().append("[" + AppUtils.formatLocaleDateTime(myStatus.time) + "]")
                .append(" ").append(myStatus.isSelf ? MainActivity.mLoginInfo.displayName : myStatus.displayName)
                .append(": ").append(Html.fromHtml(msg).toString()).toString();
    }

    /**
     * Stops the refresh chain and calls showMyStatusPickFilePopup with false, where the camera
     * button passes true. It also dismisses the recorder dialog so neither outlives the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mContinueRefresh);
        MyStatusManager.showMyStatusPickFilePopup(false);
        MyStatusManager.dismissRecorderDialog();
    }

    /**
     * Re-posts itself every 60000 ms only while the static isActive check passes. Once that fails
     * the chain stops, and only the next onStart restarts it.
     */
    private Runnable mContinueRefresh = new Runnable() {
        @Override
        public void run() {
            if(isActive()) {
                updateStatusTime();
                mHandler.postDelayed(this, 60000);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Continues the camera, gallery or video recorder action that matches the granted request
     * code; any other code is ignored.
     */
    public void onRequestPermissionResult(int requestCode) {
        switch (requestCode) {
            case AppPermission.MOCA_STATUS_CAMERA_PERMISSION:
                MyStatusManager.openCamera();
                break;

            case AppPermission.MOCA_STATUS_STORAGE_PERMISSION:
                MyStatusManager.openDeviceGallery(MainActivity.getThis());
                break;
            case AppPermission.MOCA_STATUS_RECORD_VIDEO_PERMISSION:
                MyStatusManager.startVideoRecorder();
                break;
        }
    }

    public void setThis(MyStatusUpdateListFragment thisFragment) {
        mThis = thisFragment;
    }

    public static MyStatusUpdateListFragment getThis() {
        return mThis;
    }

    /**
     * False when no instance has created its view yet; otherwise it defers to that instance's
     * isActiveView.
     */
    public static boolean isActive(){
        if(mThis!=null){
            return mThis.isActiveView();
        }
        return false;
    }
}
