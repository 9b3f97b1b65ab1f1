/*
 * Shows the About and Help screen: app name, version lines, an optional download-latest link and
 * underlined FAQ, terms and privacy links. Tapping a link loads its address into an embedded
 * WebView and, half a second later, swaps the about panel for the panel holding it. Back presses
 * swap the panels back. Long-pressing a version line copies a summary to the clipboard. A static
 * reference to the last attached instance lets other code reach the fragment and ask whether it is
 * active.
 */
package com.ixrofen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;

public class AboutFragment extends SuperFragment implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "AboutFragment";
    /**
     * Set only from onAttach through setThis, so it holds the most recently attached instance and
     * is read by getThis and isActive.
     */
    private static AboutFragment mThis;

    private WebView mWvTerms;
    private RelativeLayout mRlAbout;
    private LinearLayout mLlBody;
    private TextView mTvAppVersion;
    private TextView mTvAppBuildVersion;
    private TextView mTvAppExtraInfo;
    private String mVersionInfo = "";

    public AboutFragment() {
        mFragmentType = AppCommon.FragmentType.About;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about_fragment, container, false);
        LinearLayout llRoot = v.findViewById(R.id.abtfLlRoot);
        mRlAbout = v.findViewById(R.id.abtfRlAbout);
        mLlBody = v.findViewById(R.id.abtfLlBody);
        TextView tvAppName = v.findViewById(R.id.abtfTvAppName);
        mTvAppVersion = v.findViewById(R.id.abtfTvAppVersion);
        mTvAppBuildVersion = v.findViewById(R.id.abtfTvAppBuildVersion);
        TextView tvDownloadLatest = v.findViewById(R.id.abtfTvDownloadLatest);
        mTvAppExtraInfo = v.findViewById(R.id.abtfTvAppExtraInfo);
        tvAppName.setTextColor(MainActivity.getColorAppDisplayText());
        mTvAppVersion.setTextColor(MainActivity.getColorAppDisplayText());
        mTvAppBuildVersion.setTextColor(MainActivity.getColorAppDisplayText());
        mTvAppExtraInfo.setTextColor(MainActivity.getColorAppDisplaySubText());

        mTvAppVersion.setText("Version : 2.2.45211115");

        mTvAppBuildVersion.setText("Build Version : 2.2.45211111");

        // The link appears only when the login info reports a version newer than
        // BuildConfig.VERSION_CODE; otherwise it is removed from layout with GONE.
        if (MainActivity.mLoginInfo.isLatestVerAvailable(BuildConfig.VERSION_CODE)) {
            String latestVerAvailable = Lang.getText("", "Latest version%s available", "");
            tvDownloadLatest.setText(latestVerAvailable);
            tvDownloadLatest.setVisibility(View.VISIBLE);
            tvDownloadLatest.setPaintFlags(tvDownloadLatest.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvDownloadLatest.setOnClickListener(view -> AppUtils.gotoPlayStore(MainActivity.getThis()));
        } else {
            tvDownloadLatest.setVisibility(View.GONE);
        }

        TextView tvFAQ = v.findViewById(R.id.abtfTvFAQ);
        TextView tvTermsConditions = v.findViewById(R.id.abtfTvTermsConditions);
        TextView tvPrivacyPolicy = v.findViewById(R.id.abtfTvPrivacyPolicy);


        // The staging suffix is appended after the app name text from the layout, so it only
        // extends that text.
        if (SharedPref.isGatewayStaging()) {
            tvAppName.append(" : Staging");
        }

        tvFAQ.setText(Lang.getText("V73", "FAQ"));
        tvTermsConditions.setText(Lang.getText("V175", "Terms and Conditions"));
        tvPrivacyPolicy.setText(Lang.getText("V423", "Privacy Policy"));

        tvFAQ.setPaintFlags(tvTermsConditions.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvTermsConditions.setPaintFlags(tvTermsConditions.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacyPolicy.setPaintFlags(tvPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvFAQ.setOnClickListener(this);

        tvTermsConditions.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);
        mWvTerms = v.findViewById(R.id.abtfWvTerms);

        // JavaScript is enabled for every page loaded here. MyWebViewClient decides what happens
        // with mailto links and certificate errors.
        mWvTerms.getSettings().setJavaScriptEnabled(true);
        mWvTerms.setWebViewClient(new MyWebViewClient());

        llRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        mTvAppVersion.setOnLongClickListener(this);
        mTvAppBuildVersion.setOnLongClickListener(this);
        // This listener is removed again by update(), which runs in every onStart.
        mTvAppExtraInfo.setOnLongClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is set before the superclass attach runs.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.getThis().setActionBarTitle(Lang.getText("V38", "About and Help"), null);
        // update runs on every start, so the extra-info line is hidden and loses its long-press
        // listener each time the fragment becomes visible.
        update();
    }

    public void update() {
        mTvAppExtraInfo.setOnLongClickListener(null);
        mTvAppExtraInfo.setVisibility(View.GONE);
    }

    /**
     * Builds lines separated by br tags. The whole block needs N and a device that supports
     * multiple users, and isDemoUser also needs N_MR1. Any exception keeps what was appended so
     * far, and a failed check returns an empty string.
     */
    private String getDeviceUserInfo() {
        StringBuilder deviceUserInfo = new StringBuilder();
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && UserManager.supportsMultipleUsers()) {
                UserManager userManager = (UserManager) MainActivity.getThis().getSystemService(Context.USER_SERVICE);
                deviceUserInfo.append("<br/>System/Primary User : ").append(userManager.isSystemUser());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    deviceUserInfo.append("<br/>Demo User : ").append(userManager.isDemoUser());
                }
                String userName = userManager.getUserName();
                deviceUserInfo.append("<br/>Device User : ").append(userName);
                deviceUserInfo.append("<br/>Device Users : ").append(userManager.getUserCount());
            }
        } catch (Exception ignore) {
        }

        return deviceUserInfo.toString();
    }

    @Override
    public void onClick(View view) {
        // Ids other than the three links fall through and do nothing.
        switch (view.getId()) {
            case R.id.abtfTvFAQ:
                loadWebView(DomainConfig.getFAQUrl());
                break;
            case R.id.abtfTvTermsConditions:
                loadWebView(DomainConfig.getTermsAndConditionsUrl());
                break;
            case R.id.abtfTvPrivacyPolicy:
                loadWebView(DomainConfig.getPrivacyPolicyUrl());
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        StringBuilder builder = new StringBuilder("---IxroFen---");
        builder.append("\n").append(mTvAppVersion.getText().toString());
        builder.append("\n").append(mTvAppBuildVersion.getText().toString());
        // Only the extra-info line adds mVersionInfo, with its br tags turned into newlines.
        if (view.getId() == R.id.abtfTvAppExtraInfo) {
            builder.append("\n\n").append(mVersionInfo.replace("<br/>", "\n"));
        }

        // Any port is cut off first. For example "gw-host:443" becomes "gw-host", its hash is
        // appended, and then its last three characters "ost". A host of three characters or fewer
        // adds no suffix.
        String gatewayIp = OnBriveRaListener.mGatewayIp;
        if (gatewayIp != null && gatewayIp.contains(":")) {
            gatewayIp = gatewayIp.substring(0, gatewayIp.indexOf(":"));
        }
        builder.append("\n").append(AppUtils.md5(gatewayIp));
        if (gatewayIp != null && gatewayIp.length() > 3) {
            builder.append(gatewayIp.substring(gatewayIp.length() - 3));
        }
        AppUtils.copyToClipboard(MainActivity.getThis(), builder.toString(), true);

        // Returning false leaves the long press unconsumed.
        return false;
    }

    private void loadWebView(String url) {
        // A null or empty address shows a toast tagged with this fragment type's ordinal instead
        // of loading anything.
        if (TextUtils.isEmpty(url)) {
            ToastMgr.add(Lang.getText("V326", "Page not found"), mFragmentType.ordinal());
        } else {
            mWvTerms.loadUrl(url);
            // The Handler is created on the calling thread, here the UI thread from onClick, and
            // swaps the panels after 500 ms while the page loads.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlAbout.setVisibility(View.GONE);
                    mLlBody.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            // mailto links go to an external activity and return true, so the WebView does not
            // load them. A missing handling app is ignored. Every other address returns false and
            // loads inside the WebView.
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                }
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SslErrorHandler is passed to AppUtils along with the fragment type, and this
            // method itself neither proceeds nor cancels.
            AppUtils.showSslError(mFragmentType, handler);
        }
    }

    public boolean onBackPressed() {
        // The null check covers calls before the view exists. Returning true reports the back
        // press as consumed only when the body panel was showing.
        if (mLlBody != null && mLlBody.getVisibility() == View.VISIBLE) {
            mRlAbout.setVisibility(View.VISIBLE);
            mLlBody.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        AppUtils.dismissSubscribeDialog();
        super.onPause();
    }

    private static void setThis(AboutFragment fragment) {
        mThis = fragment;
    }

    public static AboutFragment getThis() {
        return mThis;
    }

    public static boolean isActive() {
        // False when no instance has attached yet; otherwise the answer comes from isActiveView.
        if (mThis == null) {
            return false;
        }
        return mThis.isActiveView();
    }
}
