/*
 * Times named stretches of work in milliseconds and logs the results. start registers a tracker
 * under an id in a shared static map, replacing any earlier tracker with that id. lap logs by id,
 * and finish logs once more and drops the id; ids that were never started are ignored.
 */
package com.brivera.android;

import java.util.HashMap;

class MocaTimeTrack {

    private static final String TAG = "MocaTimeTrack";

    protected static HashMap<String, MocaTimeTrack> list = new HashMap<>();
    protected String id;
    protected long startAt;
    long lastLapAt;
    int lapCount;

    private MocaTimeTrack(String id, String title) {
        this.id = id;
        this.startAt = System.currentTimeMillis();
        this.lastLapAt = this.startAt;
        this.lapCount = 0;
    }

    void lap(String title) {
        lapCount++;
        long now = System.currentTimeMillis();
        // Logs time since the previous lap and since start. Example: start at 0, a lap at 120 logs
        // "lap1 120/120", and the next lap at 300 logs "lap2 180/300".
        Dlog.logE(TAG, id + " lap" + lapCount + " " + (now - lastLapAt) + "/" + (now - startAt) + " - " + title);
        lastLapAt = now;
    }

    protected void finish(String title) {
        lapCount++;
        long now = System.currentTimeMillis();
        // lastLapAt is not moved here; the static finish removes the tracker right after this
        // call.
        Dlog.logE(TAG, id + " finalLap" + lapCount + " " + (now - lastLapAt) + "/" + (now - startAt) + " - " + title);
    }

    protected static void start(String id, String title) {
        list.put(id, new MocaTimeTrack(id, title));
    }

    protected static void lap(String id, String title) {
        MocaTimeTrack item = list.get(id);
        if (item != null) {
            item.lap(title);
        }
    }

    protected static void finish(String id, String title) {
        MocaTimeTrack item = list.remove(id);
        if (item != null) {
            item.finish(title);
        }
    }

}
