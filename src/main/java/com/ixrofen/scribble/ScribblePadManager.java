/*
 * Keeps scribble strokes in a static in-memory map keyed by scribble name, where each value is a
 * list of strokes and each stroke is a list of points, and persists that map through SharedPref.
 * add and get touch only memory. remove also writes the whole map, and load replaces the map with
 * the stored one when one exists.
 */
package com.ixrofen.scribble;

import android.graphics.Point;

import com.ixrofen.apputils.SharedPref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScribblePadManager {
    private static final String TAG = "ScribblePadManager";
    public static final boolean ENABLE_ANIM_PLAY = false;
    private static Map<String/* scribbleName */, List<List<Common.CustomPoint>>> mScribblePoints = new HashMap<>();
    private static final String SAVE_FILENAME = "scribble.spm";

    public static void add(String scribbleName, List<List<Common.CustomPoint>> content) {
        mScribblePoints.put(scribbleName, content);
    }

    public static List<List<Common.CustomPoint>> get(String scribbleName) {
        return mScribblePoints.get(scribbleName);
    }

    public static void remove(String name) {
        mScribblePoints.remove(name);

        save();
    }

    public static void load() {
        Object object = SharedPref.readObject(SAVE_FILENAME);
        if (object != null) {
            mScribblePoints = (Map<String, List<List<Common.CustomPoint>>>) object;
        }
    }

    private static void save() {
        SharedPref.writeObject(SAVE_FILENAME, mScribblePoints);
    }

    /**
     * [(441, 615),(487, 631),(514, 664),(419, 365),(428, 363),(436, 363),(444, 364),(452, 366),(473, 370)],[(409, 520),(459, 550),(536,550)],[(523, 420),(572, 391),(927, 365),(942, 367),(959, 368),(987, 370),(1013, 374)]
     */
    public static List<List<Point>> parsePoints(String strPoints) {
        // Strokes are split on "],", then brackets and parentheses are stripped and the rest is
        // split on commas into x,y pairs: "[(1, 2),(3, 4)],[(5,6)]" gives the strokes (1,2),(3,4)
        // and (5,6).
        String[] lines = strPoints.split("],");
        List<List<Point>> points = new ArrayList<>();
        for (String line : lines) {
            String[] values = line.replace("[", "").replace("]", "")
                    .replace("(", "")
                    .replace(")", "")
                    .trim().split(",");
            List<Point> linePoints = new ArrayList<>();
            for (int i = 0; i < values.length; i = i + 2) {
                int x = Integer.parseInt(values[i].trim());
                int y = Integer.parseInt(values[i + 1].trim());
                linePoints.add(new Point(x, y));
            }
            points.add(linePoints);
        }

        return points;
    }
}
