package com.ixrofen.emoji.emoji;

import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.emoji.actions.EmojIconActions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One emoji (a string of one or more code points) and the emoji message forms: the old form is
 * EmojIconActions.PREFIX_MSG followed by the emoji, the new form is an exchange message with
 * subtype "emoji" whose body is the base64 of the emoji.
 */
public class Emojicon implements Serializable {
    private static final List<Emojicon> DATA = new ArrayList<>();

    private final String mEmoji;

    public Emojicon(String emoji) {
        mEmoji = emoji;
    }

    public String getEmoji() {
        return mEmoji;
    }

    /**
     * The body of a new-form emoji message; the exchange message marks it base64='1'.
     */
    public String getBase64EncodedEmoji() {
        return AppUtils.base64Encode(mEmoji, true);
    }

    /**
     * True when the text holds nothing but emoji, for example "😀" or "👍🏽❤️".
     */
    public static boolean isEmojicon(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!isEmojiCodePoint(cp)) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    private static boolean isEmojiCodePoint(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)     // pictographs, emoticons, transport, flags, skin tones
                || (cp >= 0x2600 && cp <= 0x27BF)   // miscellaneous symbols and dingbats
                || (cp >= 0x2300 && cp <= 0x23FF)   // watch, hourglass, media keys
                || (cp >= 0x2190 && cp <= 0x21FF)   // arrows
                || (cp >= 0x2B00 && cp <= 0x2BFF)   // stars, squares
                || (cp >= 0xE0020 && cp <= 0xE007F) // flag tag sequences
                || cp == 0x200D || cp == 0xFE0F || cp == 0x20E3  // joiner, emoji presentation, keycap
                || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 || cp == 0x2122
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }

    /**
     * True for an old-form message (prefix) or an exchange message with the emoji subtype.
     */
    public static boolean isEmojiMsg(String msg) {
        return get(msg) != null;
    }

    public static Emojicon get(String msg) {
        return get(false, msg);
    }

    /**
     * force treats the text as an already decoded emoji body (the exchange message's msg). Text
     * that does not hold only emoji gives null.
     */
    public static Emojicon get(boolean force, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        if (msg.startsWith(EmojIconActions.PREFIX_MSG)) {
            msg = msg.substring(EmojIconActions.PREFIX_MSG.length());
        } else if (!force) {
            if (!ChatUtils.isExchangeMsg(msg)) {
                return null;
            }
            AppCommon.ExChangeMsg exChangeMsg = AppCommon.ExChangeMsg.parse(msg);
            if (exChangeMsg == null || exChangeMsg.chatSubType != AppCommon.ChatSubType.Emoticon) {
                return null;
            }
            msg = exChangeMsg.msg;
        }
        return isEmojicon(msg) ? new Emojicon(msg) : null;
    }

    /**
     * Builds, once, the catalogue the emoji keyboard offers: the emoticon faces, hands and hearts.
     */
    public static void saveEmojicons() {
        synchronized (DATA) {
            if (!DATA.isEmpty()) {
                return;
            }
            addRange(0x1F600, 0x1F64F);     // faces and gestures
            addRange(0x1F440, 0x1F450);     // eyes, hands
            addRange(0x1F493, 0x1F49F);     // hearts
            DATA.add(new Emojicon(new String(Character.toChars(0x2764)) + "\uFE0F"));
            addRange(0x1F910, 0x1F92F);     // more faces
        }
    }

    private static void addRange(int first, int last) {
        for (int cp = first; cp <= last; cp++) {
            DATA.add(new Emojicon(new String(Character.toChars(cp))));
        }
    }

    /**
     * The keyboard's catalogue, built on first use.
     */
    public static List<Emojicon> getAll() {
        saveEmojicons();
        synchronized (DATA) {
            return new ArrayList<>(DATA);
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
