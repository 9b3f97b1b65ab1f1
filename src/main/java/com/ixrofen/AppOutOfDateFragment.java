/*
 * Shows a full-screen notice that the installed version is no longer supported, with the action
 * bar hidden while it is up. The notice offers two ways, an image and a button, to open the Play
 * Store for the latest version. It also shows the phone's current date, with a tappable link into
 * the system date settings. A static reference saved on attach lets other code reach the fragment
 * through getThis and isActive.
 */
package com.ixrofen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

public class AppOutOfDateFragment extends SuperFragment {

    private static final String TAG = "AppOutOfDateFragment";
    /**
     * Most recently attached instance; isActive delegates to it.
     */
    private static AppOutOfDateFragment mThis;

    public AppOutOfDateFragment() {
        mFragmentType = AppCommon.FragmentType.AppOutOfDate;
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is set before super.onAttach runs.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the action bar is hidden again when the fragment returns to
        // view.
        MainActivity.getThis().setActionBarVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_out_of_date_fragment, container, false);
        ScrollView svRoot = view.findViewById(R.id.aoodfSvRoot);
        TextView tvUpdateTitle = view.findViewById(R.id.aoodfTvUpdateTitle);
        ImageView ivDownload = view.findViewById(R.id.aoodfIvDownload);
        TextView tvOutOfDate = view.findViewById(R.id.aoodfTvOutOfDate);
        TextView tvDateSettings = view.findViewById(R.id.aoodfTvDateSettings);
        Button btnDownload = view.findViewById(R.id.aoodfBtnDownload);


        tvUpdateTitle.setTextColor(MainActivity.getColorPrimary());
        // The cast requires the image's background to be a StateListDrawable. It is tinted with
        // SRC_ATOP in the primary colour, or black under the white theme.
        StateListDrawable downloadDrawable = (StateListDrawable) ivDownload.getBackground();
        int downloadColor = MainActivity.getColorPrimary();
        if (CustomTheme.isWhiteTheme()) {
            downloadColor = Color.BLACK;
        }
        downloadDrawable.setColorFilter(new PorterDuffColorFilter(downloadColor, PorterDuff.Mode.SRC_ATOP));

        tvOutOfDate.setTextColor(Color.BLACK);
        tvDateSettings.setTextColor(Color.DKGRAY);

        tvOutOfDate.setText(Lang.getText("", "This version of %s is no longer supported. Please tap on \"Download\" to get the latest version from the Play Store.", MainActivity.getAppName()));
        String dateSettingText = Lang.getText("", "Your phone's date is %s. If this is incorrect please correct your phone's date settings then restart %s.",
                AppUtils.getTodayDate(), MainActivity.getAppName());

        // Makes the "date settings" part of the text open the system date settings
        SpannableStringBuilder builder = new SpannableStringBuilder(dateSettingText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 10);
            }
        };
        // The span covers the "date settings" phrase wherever it lands in the formatted text; when
        // the phrase is absent (e.g. a translated message) the whole text is tappable.
        String linkPhrase = "date settings";
        // Example: for "...please correct your phone's date settings then restart..." the span
        // starts where the phrase begins and ends 13 characters later, the phrase's length.
        int linkStart = dateSettingText.indexOf(linkPhrase);
        int linkEnd = linkStart + linkPhrase.length();
        if (linkStart < 0) {
            linkStart = 0;
            linkEnd = dateSettingText.length();
        }
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is later inserted at either
        // edge.
        builder.setSpan(clickableSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDateSettings.setText(builder, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tvDateSettings.setMovementMethod(LinkMovementMethod.getInstance());
        tvDateSettings.setHighlightColor(Color.BLUE);

        // The image and the button both lead to the same Play Store page.
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.gotoPlayStore(MainActivity.getThis());
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.gotoPlayStore(MainActivity.getThis());
            }
        });

        svRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        return view;
    }

    private static void setThis(AppOutOfDateFragment fragment) {
        mThis = fragment;
    }

    public static AppOutOfDateFragment getThis() {
        return mThis;
    }

    /**
     * False when no instance has been attached yet.
     */
    public static boolean isActive() {
        if (mThis != null) {
            return mThis.isActiveView();
        }
        return false;
    }

    /**
     * Answers true for every back press, with no other effect.
     */
    public boolean onBackPressed() {
        return true;
    }

}
