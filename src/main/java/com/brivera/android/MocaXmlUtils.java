/*
 * Builds and reads flat XML fragments by plain string concatenation and index searches, with no
 * parsing and no escaping of values.
 */
package com.brivera.android;

import java.util.ArrayList;
import java.util.List;

final class MocaXmlUtils {

    protected static String getXmlTagValue(String tag, String value) {
        // For example, ("width", "176") gives "<width>176</width>"; an empty tag gives "" and
        // drops the value.
        if (tag.length() > 0)
            return "<" + tag + ">" + value + "</" + tag + ">";
        else
            return "";
    }

    // Arguments are tag/value pairs
    protected static String getXmlMultiTagValues(final String... args) {
        final StringBuilder sb = new StringBuilder();

        try {
            // With an odd number of arguments, the last args[i + 1] throws, and the catch keeps
            // the pairs appended so far.
            for (int i = 0, limit = args.length; i < limit; i += 2) {
                if (args[i] == null) {
                    args[i] = "";
                }
                sb.append(getXmlTagValue(args[i], args[i + 1]));
            }
        } catch (Exception e) {
        }

        return sb.toString();
    }

    protected static String getValue(String body, String key) {
        String value = "";
        try {
            // For the body "<a>x</a>" and key "a", the start is 0 + 1 + 2 = 3 and the end is 4,
            // which gives "x"; a missing closing tag makes substring throw, and "" is returned.
            value = body.substring(body.indexOf("<" + key + ">") + key.length() + 2, body.indexOf("</" + key + ">"));
        } catch (Exception e) {
        }
        return value;
    }

    protected static String CCDATA(String b) {
        if (b != null) {
            // A string that already contains "CDATA" anywhere is returned as is, and null passes
            // through unchanged.
            if (b.contains("CDATA") == false) {
                b = "<![CDATA[" + b + "]]>";
            }
        }
        return b;
    }

    public static List<String> getCandidates(String sdp) {
        return new ArrayList<String>();
    }

    public static String getTypeFromFinalSdp(String finalSdp) {
        return "";
    }

    protected MocaXmlUtils() {
    }
}
