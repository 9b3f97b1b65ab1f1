/*
 * Sorts contact and message lists in place with Collections.sort, which is stable, so items with
 * equal keys keep their input order. Contacts are ordered by display name ignoring case, and
 * MOCA_IM items by ascending time. DB_Common.ImValue items are ordered by time in the direction
 * the caller picks.
 */
package com.brivera.android;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MocaSort {

    private static class SortContact implements Comparator<MOCA_CONTACT> {

        @Override
        public int compare(MOCA_CONTACT o1, MOCA_CONTACT o2) {
            return o1.displayName.compareToIgnoreCase(o2.displayName);
        }
    }

    private static class SortIms implements Comparator<MOCA_IM> {

        @Override
        public int compare(MOCA_IM o1, MOCA_IM o2) {
            return Long.compare(o1.time, o2.time);
        }
    }

    private static class SortDbIms implements Comparator<DB_Common.ImValue> {

        /**
         * True puts later times first; false sorts oldest first.
         */
        public final boolean desc;

        public SortDbIms(boolean desc) {
            this.desc = desc;
        }

        @Override
        public int compare(DB_Common.ImValue o1, DB_Common.ImValue o2) {
            // Equal times return 0, so the stable sort keeps their original order. Example: times
            // 5 and 3 with desc true compare as -1, so 5 comes first.
            if (o1.time == o2.time) {
                return 0;
            }

            if (desc) {
                if (o1.time < o2.time) {
                    return 1;
                }

                return -1;
            }

            if (o1.time < o2.time) {
                return -1;
            }

            return 1;
        }
    }

    protected static void contact(List<MOCA_CONTACT> items) {
        Collections.sort(items, new SortContact());
    }

    protected static void ims(List<MOCA_IM> items) {
        Collections.sort(items, new SortIms());
    }

    protected static void dbIms(List<DB_Common.ImValue> items, boolean desc) {
        Collections.sort(items, new SortDbIms(desc));
    }

}
