/*
 * Stand-in for the phone's launcher (host code, not part of the app): Robolectric is the phone here.
 * It starts the manifest's launcher activity as Android does, runs the main looper through the
 * splash delay, starts each activity the app asks for, prints which activity and fragment are
 * showing and saves a PNG of the screen. Run it with: mvn -q test -Dtest=PhoneLauncher
 */
package com.ixrofen.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    /** Starts the launcher activity and follows the activities it starts; returns the one showing. */
    public static Activity launch(long runMillis) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest names no launcher activity");
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity showing = start(main);
        for (long ran = 0; ran < runMillis; ran += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(showing).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) showing = start(next);
        }
        return showing;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The names of the fragments shown by the activity, or "none". */
    public static String fragmentsShown(Activity activity) {
        StringBuilder names = new StringBuilder();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) names.append(names.length() == 0 ? "" : ", ").append(f.getClass().getName());
            }
        }
        return names.length() == 0 ? "none" : names.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void start() throws Exception {
        Activity showing = launch(Long.getLong("phone.runMillis", 3000));
        System.out.println("Activity showing: " + showing.getClass().getName());
        System.out.println("Fragments showing: " + fragmentsShown(showing));
        File png = screenshot(showing, new File(System.getProperty("phone.screenshot", "target/phone/start.png")).getAbsoluteFile());
        System.out.println("Screen saved to: " + png);
    }
}
