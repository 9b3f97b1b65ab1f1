/*
 * Static logging helpers that share state through static fields: a print stream, output flags, the
 * log file name and a date formatter. The synchronized methods serialize access to that state,
 * including the shared SimpleDateFormat, which is not thread-safe. logFileInfo reports on the log
 * file, and the two now methods format either the current time or a given time for use in log
 * lines.
 */
package com.ixrofen.apputils;

import android.content.Context;

import java.io.File;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Dlog {

    private static final String TAG = "Dlog";

    public static final boolean ENABLE = false;

    public static boolean MORE_ENABLE = false;

    public static final String USER_AGENT_VERSION = "2.2.45211111";
    public static final String VERSION = "2.2.45211111.1900";

    /**
     * Default timestamp format, e.g. "14:03:07.250 " with a trailing space; use it only from
     * synchronized methods.
     */
    private static final DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS ", Locale.US);

    private static PrintStream mPrintStream = null;
    private static boolean mLogToFile = false;
    private static boolean mLogToConsole = false;
    private static String mLogFileName = "";

    public static synchronized String logFileInfo() {
        File f = new File(mLogFileName);
        // Permissions are two digits, readable then writable, so a readable and writable file
        // gives "fp:11".
        return "fp:" + (f.canRead() ? 1 : 0) + "" + (f.canWrite() ? 1 : 0) + ", fs:" + FileUtils.getFileSize(mLogFileName)
                + ", fn:" + mLogFileName;
    }

    public static synchronized void log(String name, String msg) {
    }

    public static synchronized void logE(String name, String msg) {
    }

    public static synchronized void error(String name, Exception e) {
    }

    public static synchronized void close() {
    }

	public static void init(String name, Context context, boolean enable, boolean logFile, String fileName) {
    }

    /**
     * Use this to get date as part of a log state.
     */
    public static synchronized String now(String format) {
        // -2 is the marker that tells the two-argument version to use the current time.
        return now(format, -2);
    }

    /**
     * Use this to get date as part of a log state.
     */
    public static synchronized String now(String format, long dateInMills) {
        Date writeDate = null;
        if (dateInMills < 0) {
            // Any other negative value is returned as its decimal string, e.g. -1 gives "-1", with
            // no date formatting.
            if (dateInMills != -2) {
                return dateInMills + "";
            }
            writeDate = new Date(System.currentTimeMillis());
        } else {
            writeDate = new Date(dateInMills);
        }
        // A null or empty format uses the shared US formatter; otherwise a new formatter is built
        // per call with the default locale.
        if (format == null || format.length() == 0) {
            return mDateFormat.format(writeDate);
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(writeDate);
    }

    public static void deviceInfo() {
    }

    public static void traceCaller(String msg, String tag) {

    }

    public static void traceCaller(String msg, String tag, int fromLevel, int maxLevel) {

    }

}
