package com.ixrofen.emoji.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The text box of the chat and status composers. It is an AutoCompleteTextView so group chats can
 * offer member names while typing; emoji from the emoji keyboard are typed into it as text.
 */
public class EmojiconEditText extends AutoCompleteTextView {
    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
