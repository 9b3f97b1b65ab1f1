/*
 * Shows a strip of canned chat phrases inside a WebView and reports the phrase the user taps. init
 * wires the views, sizes the WebView, fills a static phrase list shared by every instance and
 * loads a local HTML page. Once the page finishes loading, MyWebViewClient pushes theme colours
 * and one label per list entry into the page through JavaScript. A tap comes back through
 * MyJavascriptInterface carrying the entry's index, which is looked up in the same list and handed
 * to the listener. The static methods edit that list and write it back through SharedPref.
 */
package com.ixrofen.scribble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrofen.AppCommon;
import com.ixrofen.AppCommon.PredefinedText;
import com.ixrofen.ChatViewRecyclerViewFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Random;

public class PredefinedTextKeyboard {
    private static final String TAG = "PredefinedTextKeyboard";

    public interface OnPredefinedKeyboardListener{
        /**
         * isMessage is always true when called from this class, and chatText is the tapped entry's
         * title.
         */
        void onPredefinedTextSelected(boolean isMessage, String chatText);
    }
    private WebView mWvPredefined = null;
    private OnPredefinedKeyboardListener mListener;
    private RelativeLayout mParentView;

    private static final String SAVE_PREDEFINED_MSG_FILENAME = ".spmfn.dat";
    /**
     * Static, so every instance and the static editing methods share one list; the index the page
     * sends back is a position in this list.
     */
    private static ArrayList<PredefinedText> mPredefinedTextList;


    /**
     * Must run before setVisible or isVisible, which read mParentView, and before any page tap,
     * which reads the list filled here.
     */
    public void init(RelativeLayout parentView) {
        mParentView = parentView;

        mWvPredefined = ((WebView) mParentView.findViewById(R.id.cvfWvPredefined));
        ImageView ivAddPredefined = (ImageView) mParentView.findViewById(R.id.cvfIvAddPredefined);
        ivAddPredefined.setVisibility(View.VISIBLE);
        ivAddPredefined.setColorFilter(MainActivity.getColorAppDisplaySubText());
        // Reads mWvPredefined, so it has to stay after the findViewById above.
        resize();
        initPredefinedTextList();

        //WEB VIEW init
        WebSettings webSettings = mWvPredefined.getSettings();
        webSettings.setJavaScriptEnabled(true);

        MyJavascriptInterface myJavascriptInterface = new MyJavascriptInterface(MainActivity.getThis());
        // The page's script reaches receiveValueFromJs through the global name "Android".
        mWvPredefined.addJavascriptInterface(myJavascriptInterface, "Android");

        mWvPredefined.setWebViewClient(new MyWebViewClient());

        // An interface added with addJavascriptInterface is seen by pages loaded after it, so the
        // load comes after the interface and the client are set.
        mWvPredefined.loadUrl("file:///android_asset/predefinedtext/index.html");

        //add predefined text
        ivAddPredefined.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends any open selection mode in the chat list before the phrase editor screen
                // opens.
                if (ChatViewRecyclerViewFragment.isActive()) {
                    ChatViewRecyclerViewFragment.getThis().closeActionMode("onItemCheckedChange1");
                }

                MainActivity.getThis().switchFragment(AppCommon.FragmentType.PredefinedText);
            }
        });
    }

    public void onConfigurationChanged() {
        resize();
    }

    /**
     * The base value passed to ScreenInfo.getDPIvalue is 200 in portrait on any screen, and in
     * landscape it is 100 when ScreenInfo.NORMAL is set, else 150. The width always fills the
     * parent.
     */
    public void resize() {
        int defalutDPIValue;
        if (ScreenInfo.NORMAL) {
            defalutDPIValue = ScreenInfo.getDisplayAreaSize().isLandscape() ? 100 : 200;
        } else {
            defalutDPIValue = ScreenInfo.getDisplayAreaSize().isLandscape() ? 150 : 200;
        }
        RelativeLayout.LayoutParams mILparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, ScreenInfo.getDPIvalue(defalutDPIValue));
        mWvPredefined.setLayoutParams(mILparams);
    }

    public void setListener(OnPredefinedKeyboardListener listener) {
        mListener = listener;

    }

    public void setVisible(boolean visible) {
        mParentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return mParentView.getVisibility() == View.VISIBLE;
    }

    private class MyJavascriptInterface {
        Context context;

        public MyJavascriptInterface(Context context) {
            this.context = context;
        }

        /**
         * WebView calls bridge methods on a background thread, not the UI thread, so the listener
         * call is posted with runOnUiThread. Values without "showLabelValue" are ignored.
         */
        @JavascriptInterface
        public void receiveValueFromJs(final String strValue) {
            if (strValue.contains("showLabelValue")) {
                // The index is whatever follows the last '#', so a value ending in "#3" selects
                // the fourth list entry.
                final String finalVal = strValue.substring(strValue.lastIndexOf('#') + 1);
                MainActivity.getThis().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            // A non-numeric suffix makes parseInt throw, and an index outside the
                            // list makes get throw; either happens on the UI thread.
                            PredefinedText predefinedText = mPredefinedTextList.get(Integer.parseInt(finalVal));
                            mListener.onPredefinedTextSelected(true, predefinedText.title);
                        }
                    }
                });
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Paints the WebView with the app background before the page content draws.
            setWebViewBgColor(MainActivity.getColorAppBg());
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Runs after a 10 ms delay rather than directly in the callback; the page must already
            // define setColor and createNewLabelElement when these scripts run.
            mWvPredefined.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With a dark theme the text uses the app sub-text colour and the third colour
                    // is the accent; with a light theme the text is black and the third colour is
                    // the app icon colour.
                    final String bgColor = toRgbColor(MainActivity.getColorAppBgLite());
                    String textColor = null;
                    String color3 = null;
                    if (CustomTheme.isDarkTheme()) {
                        textColor = toRgbColor(MainActivity.getColorAppDisplaySubText());
                        color3 = toRgbColor(MainActivity.getColorAccent());
                    } else {
                        textColor = toRgbColor(Color.BLACK);
                        color3 = toRgbColor(MainActivity.getColorAppIcon(false));
                    }
                    // The arguments go in the order background, accent or icon colour, text
                    // colour, each as #rrggbb.
                    final String script3 = "setColor('" + bgColor + "', '"
                            + (color3) + "', '"
                            + textColor + "')";
                    mWvPredefined.evaluateJavascript(script3, null);

                    // Builds one label per entry in list order, so the page's label i matches
                    // mPredefinedTextList.get(i).
                    for (int i = 0; i < mPredefinedTextList.size(); i++) {

                        String labelVal = ChatUtils.formatImB4Sending(mPredefinedTextList.get(i).title, false, false, false);
                        // Quotes become HTML character references, so a title such as What's up?
                        // does not close the single-quoted JavaScript string built next.
                        labelVal = labelVal.replace("'", "&#39;").replace("\"", "&#34;");

                        final String script2 = "createNewLabelElement('" + i + "', '" + labelVal + "')";
                        mWvPredefined.evaluateJavascript(script2, null);
                    }
                }
            }, 10);
        }

        /**
         * Alpha is dropped and each channel becomes two lower-case hex digits: 0xFF336699 gives
         * "#336699".
         */
        private String toRgbColor(int colorIn) {
            int red = Color.red(colorIn);
            int green = Color.green(colorIn);
            int blue = Color.blue(colorIn);

            return String.format("#%02x%02x%02x", red, green, blue);
        }

        private void setWebViewBgColor(int color) {
            mWvPredefined.setBackgroundColor(color);
        }
    }
    /**
     * Keeps a static list that is already non-empty. Otherwise it reads the stored list, and if
     * nothing is stored or the stored list is empty, it adds the 14 default phrases and writes
     * them back.
     */
    private void initPredefinedTextList() {
        if (mPredefinedTextList != null && mPredefinedTextList.size() != 0) {
            return;
        }
        // If the stored object is of another type, the cast throws ClassCastException.
        Object object = SharedPref.readObject(SAVE_PREDEFINED_MSG_FILENAME);
        if (object != null) {
            mPredefinedTextList = (ArrayList<PredefinedText>) object;
        }

        if (mPredefinedTextList == null || mPredefinedTextList.size() == 0) {
            //set default
            if (mPredefinedTextList == null) {
                mPredefinedTextList = new ArrayList<>();
            }
            // generate reads mPredefinedTextList.size(), so the list must exist before these
            // calls; each default gets the running count in its id.
            mPredefinedTextList.add(generate("How are you?"));
            mPredefinedTextList.add(generate("What\'s up?"));
            mPredefinedTextList.add(generate("Busy, call you later"));
            mPredefinedTextList.add(generate("In a meeting"));
            mPredefinedTextList.add(generate("Awesome"));
            mPredefinedTextList.add(generate("Love it"));
            mPredefinedTextList.add(generate("Catch you later"));
            mPredefinedTextList.add(generate("Just kidding"));
            mPredefinedTextList.add(generate("Have a nice day"));
            mPredefinedTextList.add(generate("Good luck"));
            mPredefinedTextList.add(generate("Never mind"));
            mPredefinedTextList.add(generate("Thanks"));
            mPredefinedTextList.add(generate("Oh, really?"));
            mPredefinedTextList.add(generate("Be right back"));

            SharedPref.writeObject(SAVE_PREDEFINED_MSG_FILENAME, mPredefinedTextList);
        }
    }

    /**
     * Defaults use an empty origin key and isDefault true.
     */
    private static PredefinedText generate(String rawText) {
        return generate("", rawText, true);
    }

    /**
     * mPredefinedTextList must be non-null, because the id includes its current size.
     */
    public static PredefinedText generate(String originKey, String rawText, boolean isDefault) {
        Random random = new Random();
        int suffix = random.nextInt(1000) + 1;
        // The id is D or U, a random 1 to 1000, the list size and the current time in ms, joined
        // by underscores: for the fourth default, with size 3, it reads D57_3_ followed by the
        // milliseconds.
        String newId = (isDefault ? "D" : "U") + suffix + "_" + mPredefinedTextList.size()
                + "_" + System.currentTimeMillis();
        // Lang.getText chooses the title from the key and the raw text.
        String newTitle = Lang.getText(originKey, rawText);
        return new PredefinedText(newId, originKey, newTitle, isDefault);
    }

    /**
     * Replaces pre with item: pre is removed by id without saving, item goes to the front, and the
     * list is written once. If pre is null or not found, item is still added at the front.
     */
    public static void update(PredefinedText pre, PredefinedText item) {
        //remove
        remove(pre, false);

        //add
        mPredefinedTextList.add(0, item);

        //save again
        SharedPref.writeObject(SAVE_PREDEFINED_MSG_FILENAME, mPredefinedTextList);
    }

    /**
     * Removes at most the first entry whose id matches, and saves only when something was removed
     * and isSave is true.
     */
    public static void remove(PredefinedText item, boolean isSave) {
        if (item == null) {
            return;
        }

        boolean isRemoved = false;
        for (PredefinedText pdItem : mPredefinedTextList) {
            if (pdItem.id.equals(item.id)) {
                mPredefinedTextList.remove(pdItem);
                isRemoved = true;
                // Leaving the for-each right after remove avoids the
                // ConcurrentModificationException the iterator would throw on its next step.
                break;
            }
        }

        if (isRemoved && isSave) {
            SharedPref.writeObject(SAVE_PREDEFINED_MSG_FILENAME, mPredefinedTextList);
        }
    }

    /**
     * Returns a new list with the same entries, so callers can add, drop or reorder without
     * touching the shared list; the PredefinedText objects themselves are shared.
     */
    public static ArrayList<PredefinedText> getPredefinedData() {
        return new ArrayList<PredefinedText>(mPredefinedTextList);
    }
}
