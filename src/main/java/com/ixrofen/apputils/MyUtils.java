/*
 * Static helpers with no shared state. They turn loosely typed values into primitives with a
 * fallback default, pad or cut strings into fixed-width columns, and clean up phone numbers and
 * names. They also format time spans and colours, and classify a drag as a direction. The tag
 * helpers find and rewrite values in tag-delimited text by plain string search rather than an XML
 * parser. replaceValue builds on getAdhocValue and isTagFound.
 */
package com.ixrofen.apputils;

import android.text.TextUtils;

import com.ixrofen.AppCommon;

import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class MyUtils {
    private final static String TAG = "MyUtils";

    /**
     * The default is returned only for null input. "1", "0" and any casing of "true" or "false"
     * are matched directly. Every other string goes to Boolean.parseBoolean and yields false, so
     * "yes" gives false, not the default.
     */
    public static boolean getBoolean(Object obj, boolean defaultValue) {
        if (obj == null) return defaultValue;
        try {
            String stringObj = obj.toString();
            if (stringObj.equals("1")) return true;
            if (stringObj.equals("0")) return false;
            if (stringObj.equalsIgnoreCase("true")) return true;
            if (stringObj.equalsIgnoreCase("false")) return false;
            return Boolean.parseBoolean(obj.toString());
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Parsing is strict. " 12", "12.5" and "3000000000" (beyond the int range) all throw inside
     * Integer.parseInt and fall back to the default, as does an empty string.
     */
    public static int getInt(Object obj, int defaultValue) {
        if (obj == null) return defaultValue;
        try {
            String stringObj = obj.toString();
            if (stringObj.length() == 0) {
                return defaultValue;
            }
            return Integer.parseInt(stringObj);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static double getDouble(Object obj, double defaultValue) {
        if (obj == null) return defaultValue;
        try {
            String stringObj = obj.toString();
            if (stringObj.length() == 0) {
                return defaultValue;
            }
            // Double.parseDouble ignores surrounding whitespace and accepts forms such as "1e3" or
            // "NaN". So " 1.5 " gives 1.5 here, while getInt would return its default for the same
            // padding.
            return Double.parseDouble(stringObj);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static long getLong(Object obj, long defaultValue) {
        return MyUtils.getLong(null, obj, defaultValue);
    }

    /**
     * Empty, unparsable or out-of-range text gives the default.
     */
    public static long getLong(AppCommon.ChatMsg msg, Object obj, long defaultValue) {
        if (obj == null) return defaultValue;
        try {
            String stringObj = obj.toString();
            if (stringObj.length() == 0) {
                return defaultValue;
            }
            return Long.parseLong(stringObj);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    private static boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    @SuppressWarnings("unused")
    public static String getMapKeyAndContent(Map<String, String> map) {
        StringBuilder rows = new StringBuilder();
        return rows.toString();
    }

    /**
     * A reverse lookup that returns the first key whose value equals msgId, or "" if none does.
     * With duplicate values, the key returned depends on the map's iteration order. msgId must be
     * non-null whenever a non-null value exists, or compareTo throws.
     */
    public static String getMapKey(Map<String, String> map, String msgId) {
        if (map != null && map.size() != 0) {
            for (String key : map.keySet()) {
                if (key == null) continue;
                String userId = map.get(key);
                if (userId == null) continue;
                if (msgId.compareTo(userId) == 0) return key;
            }
        }
        return "";
    }

    public static String format(int length, String...args) {
        return format(" ", length, args);
    }
    public static String format(String delimiter, int length, String...args) {
        return format(delimiter, ' ', length, args);
    }
    /**
     * Each argument is cut or right-padded with ch to exactly length characters, and the delimiter
     * follows every column, including the last. format(3, "ab", "abcd") gives "ab  abc ". Null
     * arguments become blank columns. A negative length makes substring throw, and the result is
     * "".
     */
    public static String format(String delimiter, char ch, int length, String...args) {
        try {
            int index;
            StringBuilder builder = new StringBuilder();
            for (String arg: args) {
                if (arg == null) arg = "";
                if (arg.length() > length) {
                    builder.append(arg.substring(0, length));
                } else {
                    builder.append(arg);
                    for (index = 0; index < (length - arg.length()); index++) {
                        builder.append(ch);
                    }
                }
                builder.append(delimiter);
            }
            return builder.toString();
        } catch (Exception e) {
        }
        return "";
    }

    protected static String normalizePhoneNumber(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Every non-digit is removed, so "+1 (555) 010" becomes "1555010". Null or empty input
            // is returned unchanged.
            return text.replaceAll("[\\D]", "");
        }
        return text;
    }

    /**
     * Unlike normalizePhoneNumber, this keeps the dial characters '*', '#' and '+'.
     * Character.isDigit also accepts non-ASCII digits.
     */
    public static String phoneNumberFilter(String value) {
        if (isEmpty(value)) return value;
        StringBuilder out = new StringBuilder();
        for (int i = 0, length = value.length(); i < length; i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c) || c == '*' || c == '#' || c == '+') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String toTitleCase(String name, boolean forceUppercase) {
        if (name == null || name.length()               == 0 ||
                            name.trim().length()        == 0)  return name;

        StringBuilder titleCase = new StringBuilder();
        // Text is lowercased below, except words kept as they are because forceUppercase is set
        // and they are already upper case.
        name = name.trim();
        // StringTokenizer splits on any whitespace, so several tokens are rejoined with single
        // spaces: "a\t\tb" becomes "A B". With forceUppercase set, tokens already in upper case,
        // including digit-only ones, are kept: "NASA rocket" becomes "NASA Rocket".
        StringTokenizer st = new StringTokenizer(name);
        if (st.countTokens() == 1) {
            if (forceUppercase && name.equals(name.toUpperCase())) {
                // keep as is, as it is already upper case.
                titleCase.append(name);
            } else {
                titleCase.append(Character.toUpperCase(name.charAt(0)));
                titleCase.append(name.substring(1).toLowerCase());
            }
        } else {
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (forceUppercase && token.equals(token.toUpperCase())) {
                    titleCase.append(token);
                    titleCase.append(" ");
                    continue;
                }
                token = token.toLowerCase();
                titleCase.append(token.substring(0, 1).toUpperCase());        // capitalize
                titleCase.append(token.substring(1));
                titleCase.append(" ");
            }
            titleCase.deleteCharAt(titleCase.length() - 1); // remove trailing space
        }
        return titleCase.toString();
    }

    /**
     * Only null counts as empty here, so an "" argument returns false. No arguments returns true.
     */
    public static boolean isAllEmpty(String...values) {
        if (values.length > 0) {
            for (String value: values) {
                if (value != null) return false;
            }
        }
        return true;
    }

    public static String getDateDiffInHour(Date d1, Date d2) {
        String diffDateTime;
        long diff = d2.getTime() - d1.getTime();

        // Integer division truncates at every step. A span of 25h30m gives hours 25, which is over
        // 24, so the result is "for 1 days". Exactly 24h gives "for 24 hr", and 90 minutes gives
        // "for 1 hr 30 min".
        long seconds = diff  / 1000;
        int hours = (int)(seconds / 3600);
        if (hours > 24) {
            int days = hours / 24;
            diffDateTime = String.format("for %d days", days);
        } else {
            int minutes = (int) ((seconds % 3600) / 60);
            if (minutes > 0) {
                diffDateTime = String.format("for %d hr %d min", hours, minutes);
            } else {
                diffDateTime = String.format("for %d hr", hours);
            }
        }
        return diffDateTime;
    }

    public static String showColor(int color, boolean showAlpha) {
        if (showAlpha) {
            // For an ARGB int, %X prints negative values as unsigned, so 0x80FF0000 gives
            // "#80FF0000". Without alpha, the mask keeps only RGB and the same colour prints
            // "#FF0000".
            return String.format("#%08X", (0xFFFFFFFF & color));
        } else {
            return String.format("#%06X", (0xFFFFFF & color));
        }
    }

    public static String showColors(int[] colors, boolean showAlpha) {
        StringBuilder ret = new StringBuilder();
        String delim = "";
        for (int color: colors) {
            ret.append(delim);
            // The delimiter starts empty and becomes ", " after the first item, which yields
            // "#FF0000, #00FF00". An empty array gives "".
            if (delim.length() == 0) delim = ", ";
            ret.append(MyUtils.showColor(color, showAlpha));
        }
        return ret.toString();
    }

    public static void showMapKey(String tag, Set<String> keys) {
    }


    public static int getRandom(int minValue, int maxValue) {
        Random rand = new Random();
        // Both bounds are inclusive: getRandom(1, 6) draws nextInt(6), which is 0..5, then adds 1.
        // maxValue must be at least minValue, and the span must fit in an int, or nextInt receives
        // a bound of zero or less and throws.
        return rand.nextInt((maxValue - minValue) + 1) + minValue;
    }

    private static final int MIN_DISTANCE = 200;
    /**
     * Returns -1 for moves shorter than 200 px. Otherwise the angle lies in 1..360, with y growing
     * downward, and ((angle + 45) / 90) % 4 gives the nearest direction: 0 right, 1 down, 2 left,
     * 3 up. For example, dx=300, dy=100 is 18 degrees and gives 0, while dx=-300, dy=0 is 180
     * degrees and gives 2.
     */
    public static int getDirection(float x1, float y1, float x2, float y2) {
        // The distance is truncated before the check, so a move of 199.9 px counts as 199 and
        // returns -1.
        if ((int)MyUtils.getDistance(x1, y1, x2, y2) < MIN_DISTANCE) return -1;
        int angle = (int) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
        if (angle <= 0) angle += 360;
        return ((angle + 45) / 90) % 4;
    }

    private static double getDistance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1, y = y2 - y1;
        return Math.sqrt(x*x + y*y);
    }

    /* XML Tag helper */
    public static String getValue(String data, String name) {
        return getValue(data, name, null);
    }

    /**
     * The first opening tag is paired with the first closing tag anywhere in data. "<qid>42</qid>"
     * gives "42", and "<a><a>x</a></a>" gives "<a>x". A missing closing tag, a closing tag that
     * comes before the opening one, or null data all throw and return the default.
     */
    public static String getValue(String data, String name, String defaultValue) {
        try {
            String sTag = "<" + name + ">";
            String eTag = "</" + name + ">";
            int tagIndex = data.indexOf(sTag);
            if (tagIndex == -1) return defaultValue;
            int index = tagIndex + name.length() + 2; // 2 is for the length of < and >
            return data.substring(index, data.indexOf(eTag));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getAttrValue(String data, String tag, String attrName, String defaultValue) {
        try {
            String sTag = "<" + tag;
            int index = data.indexOf(sTag);
            if (index == -1) return defaultValue;

            // This skips "<", the tag and one more character, usually the separating space. The
            // rest is split on single quotes, and only the first quoted value is checked. For
            // "<img src='a.png' alt='x'>" with tag "img", "src" gives "a.png", but "alt" gives the
            // default.
            index += tag.length() + 2;
            String substr = data.substring(index);
            String[] attrs = substr.split("'");
            if (attrs.length >= 2) {
                if (attrs[0].contains(attrName)) return attrs[1];
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static String getAdhocValue(String data, String name, String defaultValue) {
        try {
            String sTag = "<" + name + ">";
            String eTag = "</" + name + ">";
            int tagIndex = data.indexOf(sTag);
            if (tagIndex == -1) return defaultValue;
            int index = tagIndex + name.length() + 2; // 2 is for the length of < and >
            // Unlike getValue, this ends at the last closing tag, so "<a><a>x</a></a>" gives
            // "<a>x</a>".
            return data.substring(index, data.lastIndexOf(eTag));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * This matches only "<tag>" or "<tag/>" exactly. Forms with attributes or a space before "/>"
     * are not found.
     */
    public static boolean isTagFound(String data, String tag) {
        if (!TextUtils.isEmpty(data)) {
            if (data.contains("<" + tag + ">")) {
                return true;
            } else if (data.contains("<" + tag + "/>")) {
                return true;
            }
        }
        return false;
    }

    public static String replaceValue(String data, String tagName, String newValue) {
        try {
            final String oValue = getAdhocValue(data, tagName, "");
            if (!TextUtils.isEmpty(oValue)) {
                String sTag = "<" + tagName + ">";
                String eTag = "</" + tagName + ">";
                // String.replace rewrites every identical tag-and-value occurrence, not just the
                // first one.
                return data.replace(sTag + oValue + eTag, sTag + newValue + eTag);
            } else if (isTagFound(data, tagName)) {
                String sTag = "<" + tagName + ">";
                String eTag = "</" + tagName + ">";
                int startIndex = data.indexOf(sTag);
                int endIndex = -1;
                if (startIndex == -1) {
                    sTag = "<" + tagName + "/>";
                    startIndex = data.indexOf(sTag);
                    if (startIndex == -1) {
                        return data;
                    }
                } else {
                    endIndex = data.indexOf(eTag, startIndex);
                    if (endIndex == -1) return data;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(data.substring(0, startIndex));
                sb.append("<" + tagName + ">");
                sb.append(newValue);
                sb.append(eTag);
                if (endIndex != -1) sb.append(data.substring(endIndex + eTag.length()));
                else sb.append(data.substring(startIndex + sTag.length()));
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return data;
    }

    public static void traceCaller(String tag, int maxFrames) {
    }
}
