/*
 * Holds stateless helpers used across the SDK: lenient parsers that fall back to a default, phone,
 * email and location checks, phone formatting with a country code, MD5 and Base64, and millisecond
 * and date conversions. Chat text is packed by running Deflater at its fastest level and then
 * Base64 without line wrapping. Unpacking reverses both steps and hands back the input when
 * nothing inflates. The phone helpers that take no explicit code, and getRotation, read static
 * state from MocaImpl, so that state must be set before they run.
 */
package com.brivera.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class MocaUtil {

    private static final String SERVER_TIME_ZONE_TYPE = "GMT";
    protected static final String TAG = "MocaUtil";
    /**
     * No time zone is set on this formatter, so it formats and parses in the device default zone,
     * unlike convertGmtToLocal, which pins UTC.
     */
    protected static final DateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private MocaUtil() {
    }

    protected static String getSecureAndroidId(final Context context) {
        try {
            // Any failure reading the setting returns null rather than throwing.
            return Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    protected static boolean parseBoolean(String text, boolean defValue) {
        boolean value = defValue;
        try {
            // Null, empty or the literal text "null" keeps defValue.
            if (!TextUtils.isEmpty(text) && !text.equals("null")) {
                if (text.equals("1")) {
                    value = true;
                } else if (text.equals("0")) {
                    value = false;
                } else if (text.equalsIgnoreCase("yes")) {
                    value = true;
                } else if (text.equalsIgnoreCase("no")) {
                    value = false;
                } else if (text.equalsIgnoreCase("true")) {
                    value = true;
                } else if (text.equalsIgnoreCase("false")) {
                    value = false;
                } else {
                    // Only a case-insensitive "true" gives true here, so any other text such as
                    // "maybe" returns false, not defValue.
                    value = Boolean.parseBoolean(text);
                }
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    protected static int parseInt(String text, int defValue) {
        int value = defValue;
        try {
            if (!TextUtils.isEmpty(text) && !text.equals("null")) {
                // Text that is not a whole number or overflows int, such as "12.5", throws and
                // keeps defValue.
                value = Integer.parseInt(text);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    protected static long parseLong(String text, long defValue) {
        long value = defValue;
        try {
            if (!TextUtils.isEmpty(text) && !text.equals("null")) {
                value = Long.parseLong(text);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    protected static float parseFloat(String text, float defValue) {
        float value = defValue;
        try {
            if (!TextUtils.isEmpty(text) && !text.equals("null")) {
                value = Float.parseFloat(text);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    protected static boolean isValidPhoneNumber(String mobileNo) {
        // Valid means 6 to 19 characters with no * or #. Example: "12345" fails because it has
        // only 5 characters.
        return !(TextUtils.isEmpty(mobileNo) || mobileNo.length() >= 20 || mobileNo.contains("*") || mobileNo.contains("#") || mobileNo.length() <= 5);
    }

    protected static boolean isValidPhoneNumberRange(String mobileNo) {
        if (mobileNo == null) {
            return false;
        }
        boolean valid = false;
        int size = mobileNo.length();
        // Length counts the prefix. "+91" is checked first and allows 12 to 14 characters in
        // total. Other numbers starting with "+1" allow 9 to 15, and everything else allows 6 to
        // 15; "+1" followed by ten digits is 12 characters and passes.
        if (mobileNo.startsWith("+91")) {
            if (size >= 12 && size <= 14) {
                valid = true;
            }
        } else if (mobileNo.startsWith("+1")) {
            if (size >= 9 && size <= 15) {
                valid = true;
            }
        } else {
            if (size >= 6 && size <= 15) {
                valid = true;
            }
        }

        return valid;
    }

    protected static String normalizePhoneNumber(String mobileNo) {
        if (!TextUtils.isEmpty(mobileNo)) {
            if (mobileNo.startsWith("+")) {
                // Every non-digit after the plus is dropped, so "+44 (20) 7" becomes "+44207".
                mobileNo = "+" + mobileNo.replaceAll("[\\D]", "");
            } else {
                String phoneNo = mobileNo.replaceAll("[\\D]", "");
                // Without a plus, the account country code is prepended to the digits, keeping any
                // leading zero; this needs MocaImpl.mUserAccount to be set.
                mobileNo = "+" + MocaImpl.mUserAccount.ccode + phoneNo;
            }
        }
        return mobileNo;
    }

    protected static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    protected static ArrayList<String> getList(String data) {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {

            // Items are trimmed, and empty or repeated ones are skipped, keeping first-seen order:
            // "a, b,,a " gives [a, b].
            String[] parts = data.split(",");
            for (String item : parts) {
                if (!TextUtils.isEmpty(item)) {
                    item = item.trim();
                    if (!item.isEmpty() && !list.contains(item)) {
                        list.add(item);
                    }
                }
            }
        }

        return list;
    }

    protected static String md5(final String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; a null string throws here, and the
            // method then returns an empty string.
            md.update(string.getBytes());
            byte byteData[] = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte byteDatum : byteData) {
                String hex = Integer.toHexString(0xff & byteDatum);
                // Pads single-digit bytes so the result is always 32 lowercase hex characters; for
                // example, 0x0a becomes "0a".
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }

    protected static String base64Encode(final String data) {
        return base64Encode(data, false);
    }

    protected static String base64Encode(final String data, boolean without_newlines) {
        try {
            if (!TextUtils.isEmpty(data)) {
                String encoded = new String(Base64.encode(data.getBytes(), Base64.NO_WRAP));
                if (without_newlines) {
                    encoded = encoded.replace("\n", "");
                }
                return encoded;
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    protected static String base64Decode(final String base64) {
        try {
            if (!TextUtils.isEmpty(base64)) {
                // Malformed Base64 throws inside the try and yields an empty string.
                return new String(Base64.decode(base64, Base64.NO_WRAP));
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    protected static String convertToTtlInSec(String msec) {
        // Any run of five zeros anywhere in the text passes, and then the last three characters
        // are cut: "3600000" gives "3600". Text without such a run gives "".
        if (msec != null && msec.contains("00000")) {
            //remove last three zero
            msec = msec.substring(0, msec.length() - 3);
            return msec;
        }

        return "";
    }

    protected static String convertToTtlInMs(String sec) {
        if (!TextUtils.isEmpty(sec)) {
            long value = parseLong(sec, -1);
            // Zero, negative or unparsable text gives ""; "30" gives "30000".
            if (value > 0) {
                value = value * 1000;
                return value + "";
            }
        }

        return "";
    }

    protected static long convertLocalToGmt(long startTime) {
        Date date = new Date(startTime);
        String datePattern = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(datePattern, Locale.getDefault());
        if (startTime > 0) {
            formatter.setTimeZone(TimeZone.getTimeZone(SERVER_TIME_ZONE_TYPE));
            // Formats the instant as GMT wall-clock text, and the String Date constructor then
            // reads that text back in the default zone. The result therefore moves by the zone
            // offset and loses milliseconds; at UTC+2 it comes out two hours earlier. Zero or
            // negative input is returned unchanged.
            String dateStr = formatter.format(date);
            Date gmt = new Date(dateStr);
            startTime = gmt.getTime();
        }
        return startTime;
    }

    protected static long convertGmtToLocal(String dateStr, long defValue) {
        try {
            if (!TextUtils.isEmpty(dateStr)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // Parses the text as UTC and returns epoch milliseconds, so the device zone plays
                // no part. Unparsable text returns defValue.
                formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                Date parsed = formatter.parse(dateStr);
                if (parsed != null) {
                    return parsed.getTime();
                }
            }
        } catch (ParseException ignored) {
        }

        return defValue;
    }

    protected static boolean isUpdated(String oldVal, String newVal) {
        // Null and empty count as the same value, so null versus "" is not an update; any other
        // text difference is.
        if (TextUtils.isEmpty(oldVal) && TextUtils.isEmpty(newVal)) {
            return false;
        }

        if (!TextUtils.isEmpty(oldVal) && TextUtils.isEmpty(newVal)) {
            return true;
        }

        if (TextUtils.isEmpty(oldVal) && !TextUtils.isEmpty(newVal)) {
            return true;
        }

        if (!oldVal.equals(newVal)) {
            return true;
        }

        return false;
    }

    protected static String GUID() {
        return UUID.randomUUID() + "";
    }

    protected static String GUID(String before) {
        String id = before + UUID.randomUUID();
        // The prefix eats into the 36-character UUID length: with "ab", the last two characters of
        // the UUID are cut. A null prefix becomes the text "null".
        if (id.length() > 36) {
            return id.substring(0, 36);
        }
        return id;
    }

    protected static void traceCaller(String TAG, int no) {
    }

    protected static void printExtras(String TAG, Bundle extras) {
    }

    protected static void printExtras(String TAG, Intent intent) {
    }

    public static int getRotation() {
        int rotation;
        rotation = MocaImpl.mContext.getWindowManager().getDefaultDisplay().getRotation();
        // Maps Surface rotation constants to degrees; any other value, including ROTATION_0, gives
        // 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }

    public static String toLowerCase(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }

        // Uses the default locale's case rules.
        return value.toLowerCase();
    }

    public static String getNotNull(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }

        return value;
    }

    public static String getCCodePhone(String mobileNo) {
        if (TextUtils.isEmpty(mobileNo)) {
            return mobileNo;
        }

        // Adds the account country code when there is no plus; unlike normalizePhoneNumber, spaces
        // and other symbols are kept.
        if (!mobileNo.startsWith("+")) {
            return "+" + MocaImpl.mUserAccount.ccode + mobileNo;
        }

        return mobileNo;
    }

    public static String getCCodePhone(String mobileNo, String ccode) {
        // An empty ccode falls back to the account country code.
        if (TextUtils.isEmpty(ccode)) {
            return getCCodePhone(mobileNo);
        }

        if (TextUtils.isEmpty(mobileNo)) {
            return mobileNo;
        }

        if (!mobileNo.startsWith("+")) {
            return "+" + ccode + mobileNo;
        }

        return mobileNo;
    }

    public static String getCCodePhone(MOCA_CONTACT item) {
        // Returns an empty string for a null item, a null number, or a number that already starts
        // with a plus.
        if (item != null && item.mobileNo != null && !item.mobileNo.startsWith("+")) {
            return "+" + item.ccode + item.mobileNo;
        }

        return "";
    }

    public static String extract(String content, String tagBegan, String tagEnd) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        int first;
        // With an empty tagBegan, the search starts at index 0; a missing start tag gives "".
        if (!TextUtils.isEmpty(tagBegan)) {
            first = content.indexOf(tagBegan);
            if (first == -1) {
                //tag begin not found
                return "";
            }
            first = first + tagBegan.length();
        } else {
            first = 0;
        }

        //we got begin start point. so find end now
        int last = content.indexOf(tagEnd, first);
        if (last == -1) {
            //get last value
            return content.substring(first);
        }

        //get last value
        return content.substring(first, last);

    }

    public static String getFilePath(MOCA_IM_TYPE type) {

        // Picture, Audio, Video and DocShare have their own directories; every other type uses the
        // document directory.
        switch (type) {
            case Picture: {
                return MocaFileUtil.getImageDir();
            }

            case Audio: {
                return MocaFileUtil.getAudioDir();
            }

            case Video: {
                return MocaFileUtil.getVideoDir();
            }

            case DocShare: {
                return MocaFileUtil.getDocShareDir();
            }

            default: {
                return MocaFileUtil.getDocDir();
            }
        }
    }

    protected static String convertChatMsg(boolean zip, String message) {
        String result = "";

        try {
            // Null or empty input is returned as is, so null stays null; any exception gives "".
            if (TextUtils.isEmpty(message)) {
                return message;
            }

            if (zip) {
                result = compressText(message.getBytes());
            } else {
                result = decompressText(message);
            }
        } catch (Exception e) {
            return "";
        }

        return result;
    }

    private static String compressText(byte[] input) {

        String output = "";
        ByteArrayOutputStream outputStream = null;

        try {
            // Compressor with fastest level of compression
            Deflater compresser = new Deflater();
            compresser.setLevel(Deflater.BEST_SPEED);

            // Give the compressor the data to compress
            compresser.setInput(input);
            compresser.finish();

            // The buffer only needs to be non-empty. The caller rejects empty messages, so
            // input.length is at least 1 and deflate always has room to make progress.
            int insize = Math.min(4096, input.length);
            // Create an expandable byte array to hold the compressed data.
            // You cannot use an array that's the same size as the orginal because
            // there is no guarantee that the compressed data will be smaller than
            // the uncompressed data.
            outputStream = new ByteArrayOutputStream();

            // Compress the data
            byte[] buf = new byte[insize];
            while (!compresser.finished()) {
                int count = compresser.deflate(buf);
                outputStream.write(buf, 0, count);
            }
        } catch (Exception e) {
        } finally {
            if (outputStream != null) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so its bytes can still be
                    // read below.
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        try {
            if (outputStream != null && outputStream.size() != 0) {
                // Output is Base64 without line breaks; an empty or failed compression returns "".
                byte[] data = Base64.encode(outputStream.toByteArray(), Base64.NO_WRAP);
                output = new String(data);
            }
        } catch (Exception e) {
            Dlog.logE(TAG, "compressText e2:" + e);
            Dlog.error(TAG, e);
        }
        return output;
    }

    protected static String decompressText(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        ByteArrayOutputStream outputStream = null;

        try {
            byte[] inputByte = input.getBytes();
            // Text that is not valid Base64 throws here, leaving outputStream null, and the input
            // is then returned unchanged.
            byte[] data = Base64.decode(inputByte, Base64.NO_WRAP);

            Inflater decompresser = new Inflater();
            decompresser.setInput(data);

            outputStream = new ByteArrayOutputStream();
            // The input is non-empty here, so the buffer has at least one byte.
            byte[] buf = new byte[Math.min(4096, inputByte.length)];
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buf);
                // stop on truncated or non-compressed input instead of looping forever
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                }
                outputStream.write(buf, 0, count);
            }
        } catch (Exception e) {
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        if (outputStream != null && outputStream.size() != 0) {
            return new String(outputStream.toByteArray());
        }

        // When nothing inflates, the original text comes back, so plain messages pass through
        // unchanged.
        return input;
    }

    public static boolean isValidLocation(String latitude, String longitude) {
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            return false;
        }

        // An exact zero pair counts as no location.
        if (latitude.equals("0") && longitude.equals("0")) {
            return false;
        }

        if (latitude.equals("0.0") && longitude.equals("0.0")) {
            return false;
        }

        // This is a substring test on both values, so a pair such as "10.0000005" and "0.0000001"
        // is rejected too.
        if (latitude.contains("0.000000") && longitude.contains("0.000000")) {
            return false;
        }

        return true;
    }

    protected static String getLimitedBase64Chars(String text, int maxSize) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        String result = text;
        int length = text.length();
        int factor = 100;

        try {
            do {
                // Takes a prefix that shrinks by 5% per pass until its Base64 length fits maxSize.
                // Example with 100 ASCII characters and maxSize 100: 100 characters encode to 136,
                // 95 to 128, 90 to 120, 85 to 116, 80 to 108 and 75 to 100, so 75 characters come
                // back. At 0% the empty prefix encodes to "" and fits any maxSize of zero or more.
                result = text.substring(0, (int) (length * factor / 100));
                factor -= 5;
                int size = base64Encode(result).length();
                if (size <= maxSize) {
                    break;
                }
            } while (true);
        } catch (Exception ignored) {
        }

        // A negative maxSize never fits; once the factor goes below zero, substring eventually
        // throws on a negative end, and the empty prefix from an earlier pass is returned.
        return result;
    }

}
