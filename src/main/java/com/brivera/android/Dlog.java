/*
 * Holds the SDK version strings and the ENABLE switch that the data classes check before building
 * toString text; because ENABLE is false, that text is empty. The logging methods and init have
 * empty bodies, so calling them does nothing.
 */
package com.brivera.android;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Internal use only
 *
 */
final class Dlog {

   protected static final String USER_AGENT_VERSION = "2.2.211115";
   protected static final String VERSION = USER_AGENT_VERSION + ".2345";
   protected static final boolean ENABLE = false;

   private static final String TAG = "Dlog";
   private static final DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
   private static PrintStream mPrintStream = null;
   private static boolean mLogToFile = false;
   private static boolean mLogToConsole = false;

   //
   // Private constructor to prevent object creation.
   //
   private Dlog() {
   }

   public synchronized static void log(String tag, String msg) {
   }

   public synchronized static void logE(String tag, String msg) {
   }

   public synchronized static void error(String tag, Exception e) {
   }

   protected static void init(boolean enableCloudLogging, boolean enableFileLogging, String dir) {
   }
}
