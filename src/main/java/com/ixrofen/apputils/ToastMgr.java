package com.ixrofen.apputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;

/**
 * Shows short toasts from any thread. Each activity that comes to the front calls init, so the
 * toast uses its context.
 */
public class ToastMgr {
    private static final String TAG = "ToastMgr";

    private static Context mContext = null;
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        mContext = context;
    }

    public static void add(String msg) {
        add(msg, -1);
    }

    /**
     * fragmentOrdinal is the AppCommon.FragmentType ordinal of the screen the message belongs to.
     * Such a message is shown only if that screen is the current one when the message is given
     * or when the toast shows, so a screen left or come back to in between keeps its message; -1
     * shows it on any screen.
     */
    public static void add(final String msg, final int fragmentOrdinal) {
        if (TextUtils.isEmpty(msg)) return;
        final boolean notCurrent = fragmentOrdinal >= 0 && fragmentOrdinal < AppCommon.FragmentType.values().length
                && !MainActivity.isCurrentFragment(AppCommon.FragmentType.values()[fragmentOrdinal]);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (notCurrent && !MainActivity.isCurrentFragment(AppCommon.FragmentType.values()[fragmentOrdinal])) {
                    return;
                }

                Context context = (mContext != null) ? mContext : MainActivity.getThis();
                if (context == null) return;

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
