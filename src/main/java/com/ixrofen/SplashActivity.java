/*
 * Shows a splash screen for one second while doing start-up work, then opens MainActivity and
 * closes itself. onCreate records its own start time, initialises SharedPref, increments a stored
 * launch counter, stores the launch time in a static field and runs BackwardSupport steps, all
 * before posting the delayed switch.
 */
package com.ixrofen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BackwardSupport;
import com.ixrofen.apputils.SharedPref;

public class SplashActivity extends Activity {
    private static final boolean ENABLE_SPLASH_THEME = false;
    /**
     * Static, so other code can read it; it stays -1 until the first onCreate runs.
     */
    public static long mLaunchedOn = -1;
    private long mTimeTaken = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTimeTaken = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        FrameLayout flRoot = findViewById(R.id.saFlRoot);
        TextView tvPoweredBy = findViewById(R.id.saTvSplashPoweredBy);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(AppUtils.getResourceColor(this, R.color.splash2_color));

        // Must come before the read and write below. The counter reads 0 when absent, so the first
        // launch stores 1 and a stored 4 becomes 5.
        SharedPref.init(this);
        mLaunchedOn = System.currentTimeMillis();
        // Launch counter
        SharedPref.write("KCLC", SharedPref.read("KCLC", 0, false) + 1, false);

        BackwardSupport.renameAppSupportFiles();
        BackwardSupport.removePreviousNotificationChannels(this);

        // Open the main screen after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // setFlags replaces any flags before NEW_TASK is added; together with
                // overridePendingTransition(0, 0) the switch has no animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                // Subtracts the fixed delay from the elapsed time: a start at 10,000 ms and a run
                // at 11,050 ms leave 50 ms.
                mTimeTaken = System.currentTimeMillis() - mTimeTaken - 1000;
            }
        }, 1000);
    }
}
