/*
 * Keeps up to 40 recently used emoji, newest first, in one shared instance whose list lives in
 * memory and is mirrored to a private preferences file as one string joined with "~". The
 * constructor reads that string once; push and clearRecents change the list and rewrite the whole
 * string; getRecents hands out copies. Every public method synchronizes on the instance.
 */
package com.ixrofen.emoji.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrofen.emoji.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently used emoji, newest first, kept in the app's preferences so the emoji keyboard can
 * show them first.
 */
public class EmojiconRecentsManager {
    private static final String PREFERENCE_NAME = "emojicon";
    private static final String PREF_RECENTS = "recent_emojis";
    private static final String SEPARATOR = "~";
    private static final int MAX_RECENTS = 40;

    private static EmojiconRecentsManager mInstance = null;

    private final Context mContext;
    private final List<Emojicon> mRecents = new ArrayList<>();

    private EmojiconRecentsManager(Context context) {
        // The application context is kept so the shared instance does not hold on to whichever
        // screen first asked for it.
        mContext = context.getApplicationContext();
        String saved = getPreferences().getString(PREF_RECENTS, "");
        // Empty pieces are skipped, so they never become Emojicon entries.
        for (String emoji : TextUtils.split(saved, SEPARATOR)) {
            if (!TextUtils.isEmpty(emoji)) {
                mRecents.add(new Emojicon(emoji));
            }
        }
    }

    public static synchronized EmojiconRecentsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EmojiconRecentsManager(context);
        }
        return mInstance;
    }

    /**
     * Moves the emoji to the front; the oldest drops off past MAX_RECENTS.
     */
    public synchronized void push(Emojicon emojicon) {
        // Scanning from the end lets remove(i) run without shifting entries not yet checked.
        // Pushing the emoji at index 5 of 40 removes it and reinserts it at index 0, leaving 40;
        // pushing a new one makes 41 and the loop below drops the oldest.
        for (int i = mRecents.size() - 1; i >= 0; i--) {
            if (mRecents.get(i).getEmoji().equals(emojicon.getEmoji())) {
                mRecents.remove(i);
            }
        }
        mRecents.add(0, emojicon);
        while (mRecents.size() > MAX_RECENTS) {
            mRecents.remove(mRecents.size() - 1);
        }
        saveRecents();
    }

    public synchronized List<Emojicon> getRecents() {
        // Callers get a snapshot that later pushes or clears do not change.
        return new ArrayList<>(mRecents);
    }

    public synchronized void clearRecents() {
        mRecents.clear();
        saveRecents();
    }

    private void saveRecents() {
        List<String> emojis = new ArrayList<>();
        for (Emojicon emojicon : mRecents) {
            emojis.add(emojicon.getEmoji());
        }
        getPreferences().edit().putString(PREF_RECENTS, TextUtils.join(SEPARATOR, emojis)).apply();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
