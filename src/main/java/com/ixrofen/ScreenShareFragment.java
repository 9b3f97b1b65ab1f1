/*
 * Shows one incoming or active screen share for a call. The call id passed to setInitValues
 * selects the call object and contact, and updateView then lays out the screen from that call's
 * share state. Accept, reject, hangup and the overflow popup menu each change the state or tell
 * the Moca engine, then call updateView again. When the share is connected, a WebView loads the
 * sharer URL in landscape. A short tap on it shows the action bar, which hides itself again after
 * five seconds. A static reference to the attached instance lets other code ask whether a given
 * call's share is on screen.
 */
package com.ixrofen;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.ToneManager;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.dialogs.CustomPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class ScreenShareFragment extends SuperFragment implements View.OnClickListener,
        TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener {
    private final static String TAG = "ScreenShareFragment";
    private final static long AUTO_HIDE_ACTION_BAR_DURATION_MS = 5000;
    /**
     * Set in onAttach and cleared in onDestroy, so it is non-null only while an instance is
     * attached or not yet destroyed; isActive and getThis read it.
     */
    private static ScreenShareFragment mThis;
    private AppCommon.MyContact mContact = null;
    private AppCommon.CallObj mCallObj = null;
    private boolean mIsActionBarVisible = false;
    /**
     * Created with the thread's looper and used only to post and cancel mAutoHideActionBar, so
     * that callback can be removed by identity.
     */
    private final Handler mHandler = new Handler();
    private LinearLayout mLlHeaderHolder;
    private TextView mTvDisplayName;
    private TextView mTvStatus;
    private LinearLayout mLlAcceptRejectHolder;
    private ImageView mIvAccept;
    private ImageView mIvReject;
    private ImageView mIvChatNew;
    private ImageView mIvHangup;
    private WebView mWvScreenShare;
    /**
     * Starts true; each tap on the popup's video item flips it and passes the new value to
     * FloatingVideoView.show. It also picks the item's label, Hide or Show.
     */
    private boolean mIsVideoShowing = true;
    private CustomPopupMenu mScreenSharePopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mScreenSharePopupMenuItems = new ArrayList<>();

    public ScreenShareFragment() {
        mFragmentType = AppCommon.FragmentType.ScreenShare;
    }

    /**
     * The argument must be a String call id, or the cast throws. If the lookup gives null,
     * mCallObj and mContact stay unset and updateView and onStart return early. When the call's
     * number is the user's own, the self contact replaces the one found by number.
     */
    public void setInitValues(Object obj) {
        String callId = (String) obj;
        mCallObj = AppDataManager.getInstance().getCallObj(callId, null);
        if (mCallObj != null) {
            mContact = AppDataManager.getInstance().getMyContact(mCallObj.phoneNumber);
            if (MainActivity.isSelf(mCallObj.phoneNumber)) {
                mContact = AppCommon.MyContact.getSelf(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_share_fragment, container, false);

        mLlHeaderHolder = (LinearLayout) rootView.findViewById(R.id.ssfLlHeader);
        mTvDisplayName = (TextView) rootView.findViewById(R.id.ssfTvDisplayName);
        mTvStatus = (TextView) rootView.findViewById(R.id.ssfTvStatus);
        mLlAcceptRejectHolder = (LinearLayout) rootView.findViewById(R.id.ssfLlAcceptRejectHolder);
        mIvAccept = (ImageView) rootView.findViewById(R.id.ssfIvAccept);
        mIvReject = (ImageView) rootView.findViewById(R.id.ssfIvReject);
        mIvChatNew = (ImageView) rootView.findViewById(R.id.ssfIvChatNew);
        mIvHangup = (ImageView) rootView.findViewById(R.id.ssfIvHangup);
        mWvScreenShare = (WebView) rootView.findViewById(R.id.ssfWvScreenShare);

        // The WebView is configured, and the listeners set, before updateView runs, so a call that
        // is already connected loads its URL into a ready view.
        initWebView();
        setOnClickListeners();
        updateView();

        return rootView;
    }

    /**
     * JavaScript may open windows, and media may play without a user gesture, so the shared stream
     * can start by itself. Returning false from onConsoleMessage leaves console output to
     * WebView's default handling.
     */
    private void initWebView() {
        WebSettings webSettings = mWvScreenShare.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        mWvScreenShare.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        mWvScreenShare.setWebViewClient(new MyWebViewClient());
    }

    private void setOnClickListeners() {
        // Accept, reject and hangup get a bounce animation whose listener is this fragment;
        // onCustomAnim sends them on to onFlash.
        CustomAnim.setOnAnimListener(mIvHangup, R.anim.bounce, this);
        CustomAnim.setOnAnimListener(mIvAccept, R.anim.bounce, this);
        CustomAnim.setOnAnimListener(mIvReject, R.anim.bounce, this);

        mIvChatNew.setOnClickListener(this);

        mWvScreenShare.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN. Per listener instance, so it is shared across touches
            // on this WebView only.
            private long _startAt = -1;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _startAt = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        // a short tap shows the action bar
                        if (System.currentTimeMillis() - _startAt < 200) {
                            showActionBar();
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the shared page still gets every
                // touch.
                return false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // The landscape request is made before super.onAttach. onDetach sets it back to
        // unspecified.
        setThis(this);
        MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCallObj == null) return;
        if (mCallObj.isGroup) {
            mIvChatNew.setVisibility(View.GONE);
        }
        showActionBar();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Drawable drawable = BitmapUtils.getColorFilter(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getColorAppIcon(true));

        menu.findItem(R.id.action_chat_more_menu).setTitle(Lang.getText("D45", "More"));
        // The More item is shown only while the share state is Connected. updateView calls
        // invalidateOptionsMenu, so this runs again on each state change.
        menu.findItem(R.id.action_chat_more_menu).setIcon(drawable).setVisible(mCallObj.ssState == AppCommon.CallStatus.Connected);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_chat_more_menu) {
            showScreenSharePopupMenu(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any popup that is already open is dismissed and dropped first, so at most one exists.
     * Passing false only closes it. The items are rebuilt on each show, so the video label matches
     * mIsVideoShowing at that moment.
     */
    private void showScreenSharePopupMenu(final boolean doShow) {
        if (mScreenSharePopupMenu != null) {
            if (mScreenSharePopupMenu.isShowing()) {
                mScreenSharePopupMenu.dismiss();
            }
            mScreenSharePopupMenu = null;
        }
        if (!doShow) {
            return;
        }

        mScreenSharePopupMenuItems.clear();
        // The video toggle is offered only for a group video call; End is always offered.
        if (mCallObj.isGroup && mCallObj.isVideo()) {
            mScreenSharePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("video view", -1,
                    Lang.getText("", mIsVideoShowing ? "Hide video view" : "Show video view")));
        }
        mScreenSharePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("end", -1, Lang.getText("D289", "End")));

        mScreenSharePopupMenu = new CustomPopupMenu(getActivity(), -1, null, null);
        mScreenSharePopupMenu.setItems(mScreenSharePopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int index, boolean apply, CustomPopupMenu.CustomPopupMenuItem menuItem) {
                if (apply) {
                    switch (menuItem.id) {
                        case "video view": {
                            mIsVideoShowing = !mIsVideoShowing;
                            FloatingVideoView.show(mIsVideoShowing);
                            break;
                        }

                        case "end": {
                            hangup("end");
                            break;
                        }
                    }
                }
                // Runs for every item click, applied or not, so the menu closes after each choice.
                showScreenSharePopupMenu(false);
            }
        });

        // The width is 200 dp on screens ScreenInfo marks NORMAL, otherwise 260 dp, converted to
        // pixels by getDPIvalue.
        mScreenSharePopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 200 : 260));
        mScreenSharePopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));

        mScreenSharePopupMenu.setOutsideTouchable(true);
        mScreenSharePopupMenu.setGravity(Gravity.END | Gravity.TOP);
        mScreenSharePopupMenu.setAppBgColor(false);
        mScreenSharePopupMenu.showAsDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ssfIvAccept:
            case R.id.ssfIvChatNew:
            case R.id.ssfIvHangup:
            case R.id.ssfIvReject: {
                // These four buttons go through TouchFlash with this fragment as the listener; any
                // other id calls onFlash directly.
                TouchFlash.setClick(view, 0, this);
                break;
            }
            default: {
                onFlash(view);
                break;
            }
        }
    }

    @Override
    public void onCustomAnim(String amId, View view) {
        // Only the animation id "end" is acted on, by handing the view to onFlash; any other id is
        // ignored.
        switch (amId) {
            case "end": {
                onFlash(view);
                break;
            }
        }
    }

    @Override
    public void onFlash(View view) {
        // Accept joins the share. Hangup and reject both call hangup, which treats "end" and
        // "reject" the same way. ssfIvChatNew has no case here.
        switch (view.getId()) {
            case R.id.ssfIvAccept: {
                accept();
                break;
            }

            case R.id.ssfIvHangup: {
                hangup("end");
                break;
            }

            case R.id.ssfIvReject: {
                hangup("reject");
                break;
            }
        }
    }

    /**
     * For "reject" or "end": leaves the conference share, stops the "ss" tone for the session and
     * marks the state End. updateView then handles End and may go back. Any other reason does
     * nothing.
     */
    private void hangup(String reason) {
        switch (reason) {
            case "reject":
            case "end": {
                Moca.instance().conferenceSharingLeave(mCallObj.callId);
                ToneManager.getInstance().remove(mCallObj.sessionId, "ss");
                mCallObj.ssState = AppCommon.CallStatus.End;
                updateView();
                break;
            }
        }

    }

    private void accept() {
        // The state moves to Connecting only when the engine returns MOCA_STATUS_OK. On failure a
        // toast appears and the state stays Incoming, so the buttons can be tried again.
        MOCA_STATUS_CODE ret = Moca.instance().conferenceSharingJoin(mCallObj.callId);
        if (ret == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToneManager.getInstance().remove(mCallObj.sessionId, "ss");
            mCallObj.ssState = AppCommon.CallStatus.Connecting;
            updateView();
        } else {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }
    }

    /**
     * The WebView is hidden first and each state reveals only what it needs. Order matters in End:
     * the state is set to None before going back.
     */
    public void updateView() {
        if (mCallObj == null) return;
        MainActivity.getThis().invalidateOptionsMenu();
        mTvDisplayName.setText(mContact.displayName);
        mWvScreenShare.setVisibility(View.GONE);

        switch (mCallObj.ssState) {
            case Incoming: {
                mTvStatus.setText(Lang.getText("D317", "Incoming screen share"));
                mLlAcceptRejectHolder.setVisibility(View.VISIBLE);

                if (mCallObj.isGroup) {
                    mIvChatNew.setVisibility(View.GONE);
                } else {
                    mIvChatNew.setVisibility(View.VISIBLE);
                }
                break;
            }

            case Connecting: {
                mTvStatus.setText(Lang.getText("W79", "Connecting..."));
                // There is no break here, so Connecting runs on into Connected: the state becomes
                // Connected, the URL loads now, and the post runs updateView again after 2000 ms,
                // which takes the Connected branch and loads the URL again.
                mCallObj.ssState = AppCommon.CallStatus.Connected;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                }, 2000);
            }

            case Connected: {
                mTvStatus.setText(Lang.getText("W80", "Connected"));
                mLlHeaderHolder.setVisibility(View.GONE);
                mLlAcceptRejectHolder.setVisibility(View.GONE);
                mIvChatNew.setVisibility(View.GONE);
                mWvScreenShare.setVisibility(View.VISIBLE);
                loadUrl(mCallObj.scrnSharerUrl);
                break;
            }

            case Rejected:
            case End: {
                mWvScreenShare.setVisibility(View.GONE);
                mLlAcceptRejectHolder.setVisibility(View.GONE);
                // now back in the previous fragment
                if (MainActivity.isCurrentFragment(AppCommon.FragmentType.ScreenShare) && mCallObj.ssState != AppCommon.CallStatus.None) {
                    mCallObj.ssState = AppCommon.CallStatus.None;
                    MainActivity.getThis().onBackPressed();
                }
                break;
            }
        }
    }

    public void loadUrl(String scrnSharerUrl) {
        // An empty or null URL is ignored, so the WebView keeps whatever it last loaded.
        if (!TextUtils.isEmpty(scrnSharerUrl)) {
            mWvScreenShare.loadUrl(scrnSharerUrl);
        }
    }

    private void showActionBar() {
        mIsActionBarVisible = true;
        MainActivity.getThis().setActionBarVisible(true);

        // Removing the pending hide before posting restarts the 5000 ms countdown, so each tap
        // keeps the bar up for a full five seconds from the last tap.
        mHandler.removeCallbacks(mAutoHideActionBar);
        mHandler.postDelayed(mAutoHideActionBar, AUTO_HIDE_ACTION_BAR_DURATION_MS);
    }

    private final Runnable mAutoHideActionBar = new Runnable() {
        @Override
        public void run() {
            MainActivity.getThis().setActionBarVisible(false);
            mIsActionBarVisible = false;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // ensure any other dialog is dismiss
        showScreenSharePopupMenu(false);
        AppUtils.dismissSubscribeDialog();
        // Cancels a pending auto-hide so it does not run while the fragment is paused; onStart
        // calls showActionBar again when it returns.
        mHandler.removeCallbacks(mAutoHideActionBar);
    }

    @Override
    public void onDestroy() {
        mThis = null;
        super.onDestroy();
    }

    /*************************************** static statements ************************************/
    public static boolean isActive(String callId) {
        // True only if an instance is attached and isActiveView() holds. Then an empty callId
        // matches any call, and a non-empty one must equal mCallObj.callId. Example: isActive("")
        // is true whenever the view is active; isActive("x") is false if the current call's id is
        // "y".
        return mThis != null && mThis.isActiveView() ? TextUtils.isEmpty(callId) ? true : mThis.mCallObj != null && mThis.mCallObj.callId.equals(callId) ? true : false : false;
    }

    private static void setThis(ScreenShareFragment screenShareFragment) {
        mThis = screenShareFragment;
    }

    public static ScreenShareFragment getThis() {
        return mThis;
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Reset when each page starts and set to the error's text on a load or SSL error.
         */
        private String _mErrMsg = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            _mErrMsg = "";
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Concatenation with an empty string turns a null error into "null" text. The toast
            // appears only for a non-null error.
            _mErrMsg = "" + error;
            if (error != null) {
                ToastMgr.add(Lang.getText("", "Unable to load page. Try again later."), mFragmentType.ordinal());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            _mErrMsg = "" + error;
            // The SslErrorHandler is passed on, so whether the load proceeds or is cancelled
            // depends on AppUtils.showSslError.
            AppUtils.showSslError(mFragmentType, handler);
        }
    }
}
