/*
 * Hosts the screen for composing a text status with a background colour and font the user can
 * cycle through. The colour and font indices are restored from SharedPref when the view is created
 * and written back when the fragment is destroyed. A debounced text watcher scales the text size
 * by length and line count and trims input past 700 characters or 14 lines. An optional emoji
 * keyboard switches the text into an emoji style that turns the auto-sizing off. Send packs the
 * text, indices, size and subtype into a MyStatus payload, hands it to MyStatusManager and closes
 * the screen.
 */
package com.ixrofen.mystatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.SuperFragment;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.emoji.actions.EmojIconActions;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.theme.CustomTheme;

import java.util.HashMap;

public class MyStatusComposeFragment extends SuperFragment implements View.OnClickListener {

    private RelativeLayout mRlRoot;
    private ImageView mIvSmiley, mIvColorPad, mIvSend;
    private TextView mTvFontFamily;
    private EmojiconEditText mEtComposeStatus;
    private EmojIconActions mRichEmojIcon;
    /**
     * Static, so the colour index is shared by every instance and carries over from one compose
     * screen to the next within the process.
     */
    private static int mColor;
    private int mFontTypeface = 0, mSelectedColorPos = 0, mSelectedTypefacePos = 0;
    private boolean mIsActiveView = false;
    private String mStatusMsg = "";
    private static final String TAG = MyStatusComposeFragment.class.getSimpleName();
    private Handler mHandler = new Handler();
    private AlertDialog mAlertDialog;
    /**
     * Null or empty means plain text that is auto-sized. The Emoticon title means emoji mode, in
     * which the watcher skips resizing.
     */
    private String mStatusSubType = null;

    /**
     * Set in onAttach so static callers such as isActive can reach the current instance.
     */
    private static MyStatusComposeFragment mThis;

    public MyStatusComposeFragment() {
        mFragmentType = AppCommon.FragmentType.MyStatusCompose;
    }

    /**
     * Only a HashMap argument is read, and only its "statusmsg" entry is used. It must be called
     * before onCreateView so that initializeView can prefill the editor.
     */
    public void setInitValues(Object object) {
        if (object instanceof HashMap) {
            mStatusMsg = (String) ((HashMap) object).get("statusmsg");
        }
    }

    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsActiveView = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The compose screen is shown without the activity's action bar.
        MainActivity.getThis().setActionBarVisible(false);
        View rootView = inflater.inflate(R.layout.mystatus_compose_fragment, container, false);
        // The index is advanced and wrapped back to 0 when it reaches the last array index. That
        // value is then passed as the default to SharedPref.read, whose result replaces it.
        mColor++;
        if (MyStatusManager.COLOR_PAD_COLORS.length - 1 <= mColor) {
            mColor = 0;
        }
        // This must run before initializeView, which uses mColor to paint the root background.
        mColor = SharedPref.read("KMSCOLOR", mColor);
        mSelectedColorPos = mColor;
        initializeView(rootView);
        // initializeView has already applied the typeface at the old index. The stored font is
        // read here, wrapped into range, and applied again to both views.
        mFontTypeface = SharedPref.read("KMSTFONT", mFontTypeface);
        if (MyStatusManager.TYPEFACES.length - 1 <= mFontTypeface) {
            mFontTypeface = 0;
        }
        mTvFontFamily.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusManager.TYPEFACES[mFontTypeface]));
        mEtComposeStatus.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusManager.TYPEFACES[mFontTypeface]));
        mSelectedTypefacePos = mFontTypeface;
        return rootView;
    }

    private void initializeView(View rootView) {
        mRlRoot = (RelativeLayout) rootView.findViewById(R.id.mcfRlRoot);
        mIvSmiley = (ImageView) rootView.findViewById(R.id.mcfIvSmilely);
        mIvColorPad = (ImageView) rootView.findViewById(R.id.mcfIvColorPad);
        mIvSend = (ImageView) rootView.findViewById(R.id.mcfIvSend);
        mTvFontFamily = (TextView) rootView.findViewById(R.id.mcfTvFontFamily);
        mEtComposeStatus = (EmojiconEditText) rootView.findViewById(R.id.mcfEtComposeStatus);
        mEtComposeStatus.setHint(Lang.getText("", "Type a status"));

        // Caps typed or pasted input at 700 characters, the same limit that setTextSize enforces.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(700);
        mEtComposeStatus.setFilters(FilterArray);

        mRlRoot.setBackgroundColor(MyStatusManager.COLOR_PAD_COLORS[mColor]);
        mIvSend.setVisibility(View.GONE);
        mTvFontFamily.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusManager.TYPEFACES[mFontTypeface]));
        mEtComposeStatus.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusManager.TYPEFACES[mFontTypeface]));

        mEtComposeStatus.addTextChangedListener(new TextWatcher() {
            private DelayedTextSize mDelayedTextSize = new DelayedTextSize();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels any pending resize, so only the last change within 250 ms is handled.
                // This debounces fast typing.
                mHandler.removeCallbacks(mDelayedTextSize);
                // Clearing the editor leaves emoji mode, so the next typed text is auto-sized
                // again.
                if (s.length() == 0) mStatusSubType = null;
                if (!TextUtils.isEmpty(mStatusSubType)) return;
                mDelayedTextSize.onTextChanged(s.length());
                mHandler.postDelayed(mDelayedTextSize, 250);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            /**
             * Runs code to set font size after delay
             */
            class DelayedTextSize implements Runnable {
                /**
                 * Length captured at the most recent change. run applies it after the delay.
                 */
                private int len;

                private void onTextChanged(int length) {
                    this.len = length;
                }

                @Override
                public void run() {
                    setTextSize(len);
                }
            }

            // Runs on the main handler. A length of 0 only clears the subtype. At 700 or more
            // characters the excess is deleted and a single alert is shown. Otherwise the size
            // depends on the line count from the current layout. If the layout is not ready yet,
            // nothing happens.
            private void setTextSize(int length) {
                if (length == 0) {
                    mStatusSubType = null;
                    return;
                }
                if (length >= 700) {
                    mEtComposeStatus.getText().delete(700, length);
                    String msg = Lang.getText("", "Your status update cannot exceed %s characters", "700");
                    showAlertDialog(true, msg);
                } else {
                    if (mEtComposeStatus != null && mEtComposeStatus.getLayout() != null) {
                        int lineCount = mEtComposeStatus.getLayout().getLineCount();
                        // Over 14 lines, getLineStart(14) is the offset of the 15th line. Deleting
                        // from one character before it removes the preceding character and
                        // everything after, which keeps 14 lines.
                        if (lineCount > 14) {
                            lineCount = 14;
                            int posChar = mEtComposeStatus.getLayout().getLineStart(lineCount);
                            mEtComposeStatus.getText().delete(posChar - 1, length);
                            String msg = Lang.getText("", "Your status update cannot exceed %s lines", "14");
                            showAlertDialog(true, msg);
                        } else {
                            // txtSize is the length-based size and txtSize2 the one actually
                            // applied. Example: 300 characters on 5 lines gives txtSize 26, but
                            // the line rule sets 29.
                            int txtSize = 35;
                            int txtSize2 = 23;
                            if (length > 50 && length <= 150) {
                                txtSize = 32;
                            } else if (length > 150 && length <= 200) {
                                txtSize = 29;
                            } else if (length > 200 && length <= 400) {
                                txtSize = 26;
                            } else if (length > 400 && length <= 600) {
                                txtSize = 23;
                            } else if (length > 600) {
                                txtSize = 20;
                            }

                            if (lineCount > 1 && lineCount <= 3) {
                                txtSize2 = 32;
                            } else if (lineCount > 3 && lineCount <= 6) {
                                txtSize2 = 29;
                            } else if (lineCount > 6 && lineCount <= 9) {
                                txtSize2 = 26;
                            } else if (lineCount > 12) {
                                txtSize2 = 20;
                            } else if (lineCount <= 9) {
                                // This branch is reached only for 0 or 1 lines, so the
                                // length-based size applies only to single-line text. Example: 120
                                // characters on one line gives 32.
                                txtSize2 = txtSize;
                            }

                            if (length > 0) {
                                // The send button appears once there is text. It stays hidden
                                // until then (set in initializeView).
                                if (mIvSend.getVisibility() != View.VISIBLE)
                                    mIvSend.setVisibility(View.VISIBLE);
                            } else
                                mIvSend.setVisibility(View.GONE);

                            mEtComposeStatus.setTextSize(txtSize2);
                        }
                    }
                }
            }
        });

        // setText fires the watcher, so a prefilled message gets sized like typed text.
        if (!TextUtils.isEmpty(mStatusMsg)) {
            mEtComposeStatus.setText(mStatusMsg);
        }
        mEtComposeStatus.requestFocus();
        // Icon colours are applied after all views are bound, because changeIconBgColor touches
        // the send, smiley, colour-pad and font views.
        changeIconBgColor();

        // The rich emoji keyboard needs both the app flag and server support for the emoticon
        // prefix. Without them, the smiley icon is hidden and mRichEmojIcon stays null.
        final boolean isRichEmoticonEnabled = AppConfig.ENABLE_RICH_EMOTICONS_KEYBOARD && AppDataManager.getInstance().isServerSupports(EmojIconActions.PREFIX_MSG);
        if (isRichEmoticonEnabled) {
            mRichEmojIcon = new EmojIconActions(MainActivity.getThis(), mRlRoot, mEtComposeStatus, mIvSmiley);
            mRichEmojIcon.addEmojiconEditTextList(mEtComposeStatus);
            mRichEmojIcon.setOnEmojiKeyboardListener(new EmojIconActions.OnEmojiKeyboardListener() {
                @Override
                public void onEmojiKeyboardOpen() {
                    // The send button is shown while the emoji keyboard is open, even if the
                    // editor is still empty.
                    mIvSend.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEmojiKeyboardClose() {
                }

                @Override
                public void onEmojiClicked(Emojicon emojicon) {
                    try {
                        // The subtype is set before the text changes, so the watcher returns early
                        // and does not override the emoji text size.
                        mStatusSubType = AppCommon.ChatSubType.Emoticon.getTitle();
                        mEtComposeStatus.setTextAppearance(R.style.FontEmoji50);
                        // If the editor holds only whitespace, that whitespace is replaced by the
                        // emoji rather than kept in front of it.
                        if (mEtComposeStatus.getText().toString().trim().length() == 0) {
                            mEtComposeStatus.setText(emojicon.getEmoji());
                        } else {
                            mEtComposeStatus.append(emojicon.getEmoji());
                        }
                        // Moves the cursor to the end so that further emoji are added after the
                        // current text.
                        mEtComposeStatus.setSelection(mEtComposeStatus.getText().toString().length());
                    } catch (Exception e) {
                    }
                }
            });

            mIvSmiley.setVisibility(View.VISIBLE);
        } else
            mIvSmiley.setVisibility(View.GONE);

        mIvSmiley.setOnClickListener(this);
        mIvColorPad.setOnClickListener(this);
        mTvFontFamily.setOnClickListener(this);
        mIvSend.setOnClickListener(this);
    }

    /**
     * When isShow is true, a dialog is built and shown only if none is already visible, so
     * repeated limit hits raise just one alert. When isShow is false, any open dialog is dismissed
     * and the reference is released.
     */
    private void showAlertDialog(boolean isShow, String msg) {
        if (isShow) {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                return;
            } else {
                // Picks the dark or light device-default alert theme to match CustomTheme.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setMessage(Html.fromHtml(msg));
                builder.setPositiveButton(Lang.getText("D27", "OK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                mAlertDialog = builder.create();
                CustomTheme.getInstance().setDialogBackground(mAlertDialog.getWindow());
                mAlertDialog.show();
            }
        } else if (mAlertDialog != null) {
            if (mAlertDialog.isShowing())
                mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Change the background color
     */
    private void changeIconBgColor() {
        int backColor;
        // On the white theme the icons are drawn in black. Otherwise they use the app icon colour.
        if (CustomTheme.isWhiteTheme()) {
            backColor = AppUtils.getResourceColor(R.color.black);
        } else
            backColor = MainActivity.getColorAppIcon(false);
        int tintColor = AppUtils.getResourceColor(R.color.white);
        ((GradientDrawable) mIvSend.getBackground()).setColor(backColor);
        mIvSend.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        mIvSmiley.setColorFilter(backColor);
        mIvColorPad.setColorFilter(backColor);
        mTvFontFamily.setTextColor(backColor);
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Hides the keyboard first. If the emoji popup is already open, the keyboard comes
            // back, emoji mode is cleared and the normal status style is restored. Otherwise emoji
            // mode and style are set before the popup is toggled.
            case R.id.mcfIvSmilely: {
                AppUtils.hideKeyboard(mEtComposeStatus);
                if (mRichEmojIcon == null) return; // Avoid NPE
                if (mRichEmojIcon.isPopupShowing()) {
                    AppUtils.showKeyboard(mEtComposeStatus);
                    mStatusSubType = null;
                    mEtComposeStatus.setTextAppearance(R.style.FontMystatus);
                } else {
                    mStatusSubType = AppCommon.ChatSubType.Emoticon.getTitle();
                    mEtComposeStatus.setTextAppearance(R.style.FontEmoji50);
                }
                mRichEmojIcon.togglePopupVisibility();
            }
            break;

            case R.id.mcfIvColorPad:
                // Cycles the colour with the same wrap rule as onCreateView. The new index is
                // saved in onDestroy.
                mColor++;
                if (MyStatusManager.COLOR_PAD_COLORS.length - 1 <= mColor)
                    mColor = 0;
                mRlRoot.setBackgroundColor(MyStatusManager.COLOR_PAD_COLORS[mColor]);
                mSelectedColorPos = mColor;
                break;

            case R.id.mcfTvFontFamily:
                // Cycles through the fonts. The index wraps to 0 when it reaches the last entry of
                // TYPEFACES.
                mFontTypeface++;
                if (MyStatusManager.TYPEFACES.length - 1 <= mFontTypeface) {
                    mFontTypeface = 0;
                }
                mTvFontFamily.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusManager.TYPEFACES[mFontTypeface]));
                mEtComposeStatus.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusManager.TYPEFACES[mFontTypeface]));
                mSelectedTypefacePos = mFontTypeface;
                break;

            case R.id.mcfIvSend:
                String msg = mEtComposeStatus.getText().toString();
                // Empty text sends nothing and leaves the screen open.
                if (TextUtils.isEmpty(msg)) return;
                AppCommon.MyStatus textStatus = new AppCommon.MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.Text);
                // The payload carries the raw text, the selected font and colour positions, the
                // size from getTextSize and the emoji subtype, which is null for plain text.
                textStatus.payload = MyStatusManager.formatB4Sending(msg, mSelectedTypefacePos, mSelectedColorPos, getTextSize(), mStatusSubType);
                textStatus.isSelf = true;
                MyStatusManager.updateToServer(true, textStatus);
                // Closes the compose screen right after the update is handed to MyStatusManager.
                MainActivity.getThis().onBackPressed();
                break;

        }
    }

    /**
     * Reads the textSize attribute of the FontEmoji50 style as a string. It parses the first piece
     * of the split when there is more than one piece, and otherwise returns 95.
     */
    private int getTextSize() {
        int attrs[] = new int[]{android.R.attr.textSize};
        TypedArray ta = getActivity().obtainStyledAttributes(R.style.FontEmoji50, attrs);
        String[] values = ta.getString(0).split(".");
        int TextSize = 95;
        if (values.length > 1)
            TextSize = Integer.parseInt(values[0]);
        // Recycles the TypedArray once its value has been read.
        ta.recycle();
        return TextSize;
    }

    /**
     * Persists the indices that onCreateView reads back under the same keys.
     */
    private void saveLastSettings() {
        SharedPref.write("KMSCOLOR", mColor);
        SharedPref.write("KMSTFONT", mFontTypeface);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActiveView = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any limit alert so that no dialog outlives the visible screen.
        showAlertDialog(false, "");
        mIsActiveView = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveLastSettings();
    }

    public static void setThis(MyStatusComposeFragment thiz) {
        mThis = thiz;
    }

    public static MyStatusComposeFragment getThis() {
        return mThis;
    }

    /**
     * False when no instance has attached yet. Otherwise it reports whether the last attached
     * instance is between onResume and onPause.
     */
    public static boolean isActive() {
        if (mThis != null) return mThis.mIsActiveView;
        return false;
    }
}
