package com.ixrofen.emoji.actions;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.emoji.helper.EmojiconRecentsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji keyboard of the chat and status composers: a popup at the bottom of the root view
 * with the recent emoji first, then the catalogue, and a backspace key. A tapped emoji is handed
 * to the listener, which types or sends it; the emoji button shows as selected while the popup is
 * open.
 */
public class EmojIconActions {
    /**
     * The prefix of an old-form emoji message; the server lists it when it supports them.
     */
    public static final String PREFIX_MSG = "[" + MainActivity.getAppName(1) + "_app_emoji]";

    private static final int KEYBOARD_HEIGHT_DP = 250;

    private final Context mContext;
    private final View mRootView;
    private final ImageView mEmojiButton;
    private final List<EmojiconEditText> mEditTexts = new ArrayList<>();
    private PopupWindow mPopup = null;
    private OnEmojiKeyboardListener mListener = null;

    public interface OnEmojiKeyboardListener {
        void onEmojiKeyboardOpen();

        void onEmojiKeyboardClose();

        void onEmojiClicked(Emojicon emojicon);
    }

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        mContext = context;
        mRootView = rootView;
        mEmojiButton = emojiButton;
        addEmojiconEditTextList(editText);
    }

    /**
     * The backspace key deletes in whichever of these boxes has the focus.
     */
    public void addEmojiconEditTextList(EmojiconEditText editText) {
        if (editText != null && !mEditTexts.contains(editText)) {
            mEditTexts.add(editText);
        }
    }

    public void setOnEmojiKeyboardListener(OnEmojiKeyboardListener listener) {
        mListener = listener;
    }

    public boolean isPopupShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    public void togglePopupVisibility() {
        if (isPopupShowing()) {
            hidePopup();
        } else {
            showPopup();
        }
    }

    public void hidePopup() {
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    private void showPopup() {
        final List<Emojicon> emojicons = EmojiconRecentsManager.getInstance(mContext).getRecents();
        emojicons.addAll(Emojicon.getAll());

        GridView gridView = new GridView(mContext);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(ScreenInfo.getDPIvalue(48));
        gridView.setAdapter(new ArrayAdapter<Emojicon>(mContext, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) convertView;
                if (textView == null) {
                    textView = new TextView(mContext);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
                textView.setText(getItem(position).getEmoji());
                return textView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Emojicon emojicon = emojicons.get(position);
                EmojiconRecentsManager.getInstance(mContext).push(emojicon);
                if (mListener != null) {
                    mListener.onEmojiClicked(emojicon);
                }
            }
        });

        TextView backspace = new TextView(mContext);
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backspace.setTextColor(MainActivity.getColorAppDisplayText());
        backspace.setGravity(Gravity.CENTER);
        backspace.setPadding(ScreenInfo.getDPIvalue(16), ScreenInfo.getDPIvalue(4), ScreenInfo.getDPIvalue(16), ScreenInfo.getDPIvalue(4));
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (EmojiconEditText editText : mEditTexts) {
                    if (editText.hasFocus() || mEditTexts.size() == 1) {
                        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                        break;
                    }
                }
            }
        });

        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(MainActivity.getColorAppBgLite());
        content.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout.LayoutParams backspaceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backspaceParams.gravity = Gravity.END;
        content.addView(backspace, backspaceParams);

        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ScreenInfo.getDPIvalue(KEYBOARD_HEIGHT_DP), false);
        mPopup.setBackgroundDrawable(new ColorDrawable(MainActivity.getColorAppBgLite()));
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mEmojiButton.setSelected(false);
                if (mListener != null) {
                    mListener.onEmojiKeyboardClose();
                }
            }
        });
        mPopup.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
        mEmojiButton.setSelected(true);
        if (mListener != null) {
            mListener.onEmojiKeyboardOpen();
        }
    }
}
