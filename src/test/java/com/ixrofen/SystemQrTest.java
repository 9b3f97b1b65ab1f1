/*
 * Drives the QR scanner screen end to end. After login the test opens Settings, then the scanner,
 * and builds a detection holding one barcode. It feeds that detection straight into the detector
 * processor found inside the scanner's camera source by a reflective breadth-first walk. It then
 * waits until the scanner has closed and the settings list shows again.
 */
package com.ixrofen;

import android.Manifest;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class SystemQrTest extends SystemTest {
    /** The detector's processor behind a camera source: where the phone's camera hands what it sees. */
    @SuppressWarnings("unchecked")
    static Detector.Processor<Barcode> processorOf(Object cameraSource) throws Exception {
        // Breadth-first queue seeded with the camera source. The identity set below keeps an
        // object from being queued twice, so reference cycles between library objects cannot make
        // the walk loop forever.
        ArrayDeque<Object> todo = new ArrayDeque<>(Collections.singleton(cameraSource));
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (!todo.isEmpty()) {
            Object o = todo.poll();
            if (o instanceof Detector.Processor) return (Detector.Processor<Barcode>) o;
            // Climbs the class chain up to Object, because getDeclaredFields returns only the
            // fields a class itself declares, not those of its superclasses.
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Primitive fields cannot hold a processor, and static fields belong to no
                    // single instance, so both are skipped.
                    if (f.getType().isPrimitive() || Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(o);
                    // Only processors and objects of the vision package are followed, which keeps
                    // the walk out of Android and JDK objects. seen.add runs last, so an object is
                    // recorded only once it qualifies.
                    if (v != null && (v instanceof Detector.Processor || v.getClass().getName().startsWith("com.google.android.gms.vision")) && seen.add(v)) todo.add(v);
                }
            }
        }
        // Reached only when every reachable qualifying object has been examined without finding a
        // processor.
        throw new AssertionError("no detector processor");
    }

    /** The scanner screen (Web Access; not in this version's settings list) hands a scanned code to updateQR and closes on the server's answer. */
    @Test
    public void scannedWebAccessCodeSignsIn() throws Exception {
        login(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Settings is opened first so that it is the screen the scanner returns to, which the
        // final wait checks for.
        activity.switchFragment(AppCommon.FragmentType.Settings);
        idle(300);
        activity.switchFragment(AppCommon.FragmentType.QRScanner);
        idle(300);
        QRScannerFragment scanner = shown(QRScannerFragment.class);

        Barcode code = new Barcode();
        code.displayValue = "web-session-42";
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, code);
        // Hands the one barcode to the processor as the camera pipeline would, with no real frame
        // behind it.
        processorOf(ReflectionHelpers.getField(scanner, "mCameraSource")).receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        waitFor(() -> visible(QRScannerFragment.class) == null && visible(SettingsRecyclerviewFragment.class) != null, "signed in, back to settings");
    }
}
