/*
 * Static helpers for an Android messaging app. They cover relative chat and log timestamps, HTML
 * highlighting of search matches, phone-number and temporary-group-id encoding, intents that hand
 * work to other apps (email, contacts, store, maps, sharing, file viewers), alert dialogs, wake
 * locks and image sampling for cropping. The methods are mostly independent entry points, but
 * several share process-wide static state: the wake lock, one dialog reference reused by three
 * dialogs, the country code set through setCCode, the screenshot-in-progress flag and the cached
 * presence sizes. Many helpers reach the current activity through MainActivity.getThis() rather
 * than a parameter, so they need that activity to exist and, for UI work, must run on its main
 * thread. Many helpers catch every exception and return an empty string, -1, null or their input
 * instead of throwing.
 */
package com.ixrofen.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import com.ixrofen.ActivityLifeCycleObserver;
import com.ixrofen.AppCommon;
import com.ixrofen.BuddyProfileActivity;
import com.ixrofen.MainActivity;
import com.ixrofen.ProfileActivity;
import com.ixrofen.R;
import com.ixrofen.SettingsDataManager;
import com.ixrofen.crop.CropUtil;
import com.ixrofen.crop.RotateBitmap;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Every field and method is static, so all state here is shared by the whole process rather than
 * held per instance.
 */
@SuppressWarnings("unused")
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Holds whatever context was last passed to setContext; as a static it keeps that object
     * reachable for the life of the process.
     */
    public static Context mContext = null;

    public static int mHeadsetPlugged = -1;

    public static void setContext(Context context) {
        mContext = context;
    }

    private static Map<String, String> getUrlParams(String url) {
        if (TextUtils.isEmpty(url) || url.equals("null")) {
            return null;
        }

        Map<String, String> params = new HashMap<>();

        try {
            URL parsedUrl = new URL(url);
            String query = parsedUrl.getQuery();

            for (String param : query.split("&")) {
                int idx = param.indexOf("=");
                String key = URLDecoder.decode(param.substring(0, idx), "UTF-8");
                String value = URLDecoder.decode(param.substring(idx+1), "UTF-8");
                params.put(key, value);

            }
        } catch (Exception e) {

        }

        return params;
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /**
     * Picks the label in a fixed order: same calendar day gives "Today" or the locale time,
     * depending on showToday; the previous day gives "Yesterday"; the same year within 300 days
     * gives "EEE, dd MMM"; anything else gives the locale's short date. Lang.getText supplies the
     * translated words, with the English text as fallback.
     */
    public static String formattedChatTime(long chatTime, boolean showToday) {
        Calendar currTime = Calendar.getInstance();
        Calendar chatDate = Calendar.getInstance();
        chatDate.setTimeInMillis(chatTime);
        Date day = new Date(chatTime);

        if (isSameDay(currTime, chatDate)) {
            if (showToday) {
                return Lang.getText("V148", "Today");
            } else {
                return DateFormat.getTimeFormat(MainActivity.getThis()).format(day);
            }
        }

        // The current moment moved back one calendar day; because isSameDay also compares the
        // year, a message from the last day of a year still counts as yesterday on the first day
        // of the next year.
        Calendar prevDay = Calendar.getInstance();
        prevDay.add(Calendar.DAY_OF_YEAR, -1);

        if (isSameDay(prevDay, chatDate)) {
            return Lang.getText("V149", "Yesterday");
        }

        if (isSameYear(currTime, chatDate)) {
            // Both days are in the same year, so diff is a count of days between 0 and 365; for
            // example, now on day 200 and the message on day 50 gives 150, which takes the weekday
            // form, while a gap of 300 or more falls through to the short locale date.
            int diff = currTime.get(Calendar.DAY_OF_YEAR) - chatDate.get(Calendar.DAY_OF_YEAR);
            if (diff < 300) {
                return DATE_FORMAT_EEE_DD_MMM.format(new Date(chatTime));
            }
        }

        return DateFormat.getDateFormat(MainActivity.getThis()).format(day);
    }

    /**
     * Built once, when the class loads, with the locale in effect at that moment; later locale
     * changes do not reach this formatter, unlike the per-call formatters elsewhere.
     */
    private final static SimpleDateFormat DATE_FORMAT_EEE_DD_MMM = new SimpleDateFormat("EEE, dd MMM", getDefaultLocale());
    /**
     * Same day and previous day get a "Today, " or "Yesterday, " prefix before the locale time;
     * older entries get only the locale date. When no MainActivity exists, the Android DateFormat
     * helpers have no context, so the method returns plain 24-hour HH:mm:ss with no day
     * information.
     */
    public static String formattedLogTime(long date) {
        Calendar currTime        = Calendar.getInstance();
        Calendar chatDate        = Calendar.getInstance();
        chatDate.setTimeInMillis(date);
        Date day = new Date(date);
        if (MainActivity.getThis() == null) {
            return new SimpleDateFormat("HH:mm:ss", getDefaultLocale()).format(day);
        }
        if(isSameDay(currTime, chatDate)) {
            return "Today, " + DateFormat.getTimeFormat(MainActivity.getThis()).format(day);
        }

        Calendar prevDay = Calendar.getInstance();
        prevDay.add(Calendar.DAY_OF_YEAR, -1);

        if (isSameDay(prevDay, chatDate)) {
            return "Yesterday, " + DateFormat.getTimeFormat(MainActivity.getThis()).format(day);
        }

        return DateFormat.getDateFormat(MainActivity.getThis()).format(day);
    }

    /**
     * Compares day-of-year and year as each Calendar sees them in its own time zone, so the time
     * of day is ignored.
     */
    public static boolean isSameDay(Calendar d1, Calendar d2) {
        return (d1.get(Calendar.DAY_OF_YEAR) == d2.get(Calendar.DAY_OF_YEAR) && d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR));
    }

    public static boolean isSameYear(Calendar d1, Calendar d2) {
        return (d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR));
    }

    /**
     * WEEK_OF_YEAR follows each Calendar's locale rules for the first day of the week, so the
     * result for the same two instants can change with the default locale.
     */
    public static boolean isSameWeek(Calendar d1, Calendar d2) {
        return isSameYear(d1, d2) && (d1.get(Calendar.WEEK_OF_YEAR) == d2.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * Converts the gap to whole days, truncating toward zero, and returns it as a float: 36 hours
     * gives 1.0 and minus 36 hours gives -1.0.
     */
    public static float getDayDiff(long last, long now) {
        long dayDiff = TimeUnit.MILLISECONDS.toDays(now - last);
        return dayDiff;
    }

    public static boolean isToday(long date) {
        Calendar chatDate = Calendar.getInstance();
        chatDate.setTimeInMillis(date);
        return isSameDay(chatDate, Calendar.getInstance());

    }

    /**
     * Moves the given instant forward one day and checks whether that lands on today, which also
     * handles the turn of the year.
     */
    public static boolean isYesterday(long date) {
        Calendar chatDate = Calendar.getInstance();
        chatDate.setTimeInMillis(date);
        chatDate.add(Calendar.DATE, 1);
        return isSameDay(chatDate, Calendar.getInstance());

    }

    /**
     * Formats the current moment as day, abbreviated month and four-digit year, with the month
     * name in the default locale.
     */
    public static String getTodayDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Takes its context from MainActivity.getThis(), so it needs that activity to exist; the
     * overload below takes the context explicitly.
     */
    public static String formatLocaleTime(long date) {
        return DateFormat.getTimeFormat(MainActivity.getThis()).format(new Date(date));
    }

    public static String formatLocaleTime(Context context, long date) {
        return DateFormat.getTimeFormat(context).format(new Date(date));
    }

    public static String formatLocaleDate(long date) {
        return DateFormat.getDateFormat(MainActivity.getThis()).format(new Date(date));
    }

    private static String formatLocaleDate(Context context, long date) {
        return DateFormat.getDateFormat(context).format(new Date(date));
    }

    /**
     * Always parses with the pattern "dd-MM-yy HH:mm:ss" in the default time zone and returns
     * epoch milliseconds, or -1 when parsing fails or returns null. SimpleDateFormat.parse(String)
     * reads from the start of the text and accepts trailing characters after a complete match.
     */
    public static long formatAutoDeleteTime(String dateString) {
        try {
            String formatString = null;

            if (TextUtils.isEmpty(formatString)) {
                formatString = "dd-MM-yy HH:mm:ss";
            }

            SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.getDefault());
            Date date = formatter.parse(dateString);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception e) {
            // Ignore
        }

        return -1;
    }

    /**
     * Parses "dd/MMM/yy HH:mm" in the default locale and zone, so the month abbreviation must be
     * spelled as that locale spells it; on failure it returns -1.
     */
    public static long formatMeetingTime(String dateString) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yy HH:mm", Locale.getDefault());
            Date date = formatter.parse(dateString);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception e) {
            // Ignore
        }

        return -1;
    }

    /**
     * The input is in seconds and is scaled to milliseconds before formatting; for example, 60
     * becomes 60000.
     */
    public static String formatQuoteMsg(long date) {
        return formatLocaleDateTime(date * 1000);
    }

    public static String formatQuoteMsg(Context context, long date) {
        return formatLocaleDateTime(context, date * 1000);
    }

    /**
     * Joins the locale short date and the locale time with a single space.
     */
    public static String formatLocaleDateTime(Context context, long date) {
        return formatLocaleDate(context, date) + " " + formatLocaleTime(context, date);
    }

    public static String formatLocaleDayOfWeek(long date) {
        return  new SimpleDateFormat("EEE, dd MMM", getDefaultLocale()).format(new Date(date));
    }

    public static String formatLocaleDateTime(long date) {
        return formatLocaleDate(date) + " " + formatLocaleTime(date);
    }

    /**
     * An empty pattern falls back to "dd/MM/yy HH:mm.SSS", and a time of zero or less formats the
     * current moment instead, so 0 never yields the epoch.
     */
    public static String formatDateAndTime(String formatString, long time) {
        if (TextUtils.isEmpty(formatString)) {
            formatString = "dd/MM/yy HH:mm.SSS";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(formatString, getDefaultLocale());
        if (time > 0) {
            return sdf.format(new Date(time));
        }
        return sdf.format(new Date());
    }

    /**
     * Behaves exactly like formatDateAndTime: same default pattern, and the current moment is used
     * when time is not positive.
     */
    public static String formatTime(String formatString, long time) {
        if (TextUtils.isEmpty(formatString)) {
            formatString = "dd/MM/yy HH:mm.SSS";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(formatString, getDefaultLocale());
        if (time > 0) {
            return sdf.format(new Date(time));
        }
        return sdf.format(new Date());
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and starting an
     * activity from a non-activity context without it throws.
     */
    public static void gotoAndroidHomeScreen(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Removes every ".all" and ".stg" substring from the package name, so "a.b.all" becomes "a.b".
     * It then tries the market: scheme and, if starting that intent throws (for example, when no
     * store app handles it), opens the web store page for the same id.
     */
    public static void gotoPlayStore(Context context) {
        String appPackageName = context.getPackageName();

        try {
            appPackageName = appPackageName.replace(".all", "");
            appPackageName = appPackageName.replace(".stg", "");

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (Exception anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * An empty list sends nothing. One file uses ACTION_SENDTO with a mailto: URI, so only email
     * apps are offered, and a chooser is shown. Several files use ACTION_SEND_MULTIPLE with every
     * file as a content URI and no chooser. A null list or any failure in either branch is caught
     * and silently ignored.
     */
    public static void gotoAndroidEmailClient(Context activity, String to, String subject, List<String> filenames) {
        try {
            if (filenames.size() == 0) {
                return;
            }

            if (filenames.size() == 1) {
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));

                if (!TextUtils.isEmpty(to)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                }

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                if (filenames.size() != 0 && filenames.size() == 1) {
                    String filename = filenames.get(0);
                    if (FileUtils.isValidFile(filename)) {
                        // The authority must match the FileProvider declared for packageName +
                        // ".provider", or getUriForFile throws, which ends up in the catch below;
                        // a file that fails isValidFile is simply not attached.
                        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(filename));
                        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        // The grant flag applies to the data and clip URIs, so the URI is placed
                        // in ClipData as well as EXTRA_STREAM to let the receiving app read it.
                        emailIntent.setClipData(ClipData.newRawUri("", fileUri));
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_TEXT,"Chat history is attached as \"" + FileUtils.getFilename(filename) +  "\" file to this email.");
                    }
                }

                activity.startActivity(Intent.createChooser(emailIntent, "Select E-Mail Application"));
            } else {
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/octet-stream");
                if (!TextUtils.isEmpty(to)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                }

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                if (filenames.size() != 0 && filenames.size() > 1) {
                    emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    StringBuilder attachedFiles = new StringBuilder();
                    attachedFiles.append("Chat history is attached as \"");
                    // The body text names only the last file in the list, even though all of them
                    // are attached.
                    attachedFiles.append(FileUtils.getFilename(filenames.get(filenames.size() - 1)));
                    attachedFiles.append("\" file to this email.");

                    emailIntent.putExtra(Intent.EXTRA_TEXT, attachedFiles.toString());

                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String filename : filenames) {
                        File file = new File(filename);
                        // The URIs here come from MainActivity.getThis(), not the activity
                        // parameter, so this branch needs the main activity to exist.
                        Uri photoURI = FileProvider.getUriForFile(MainActivity.getThis(),
                            MainActivity.getThis().getPackageName() + ".provider",
                                file);

                        emailIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                        uris.add(photoURI);
                    }

                    // Putting the list under the same EXTRA_STREAM key replaces the single Uri
                    // stored during the loop; receivers of ACTION_SEND_MULTIPLE read this list.
                    emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                activity.startActivity(emailIntent);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Opens the contacts app's new-contact form, prefilled only with the non-empty fields. The
     * result comes back to the activity's onActivityResult with requestCode, and a toast is shown
     * when no app can take the intent.
     */
    public static void addAsNewContactViaIntent(Activity activity, int requestCode, String name, String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
            if (!TextUtils.isEmpty(phone)) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            }
            // Extra read by the contacts app so that it returns to this app as soon as the contact
            // is saved.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ae) {
            ToastMgr.add("No suitable app found!");
        }
    }

    /**
     * ACTION_INSERT_OR_EDIT on a contact item type lets the user pick an existing contact to merge
     * the name and phone into, or create a new one.
     */
    public static void addToExistingContactViaIntent(Activity activity, int requestCode, String name, String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
            if (!TextUtils.isEmpty(phone)) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            }
            intent.putExtra("finishActivityOnSaveCompleted", true); // That will close the screen after saving is finished.
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ae) {
            ToastMgr.add("No suitable app found!");
        }
    }

    public static void startActivityForFileOpenold(Activity activity, String path) {

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File("content://"+path);
            Uri uri = Uri.fromFile(file);
            String uriString = uri.toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (extension.equalsIgnoreCase("") || mimeType == null) {
                Uri uriForFile = FileProvider.getUriForFile(MainActivity.getThis(),"com.ixrofen",file);
                intent.setDataAndType(uriForFile,"*/*");

            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            }
            activity.startActivity(Intent.createChooser(intent, "Choose an Application:"));
        } catch (Exception e) {
            ToastMgr.add(Lang.getText("W103", "Unable to open file, viewer not found..."), -1);
        }
    }

    /**
     * A path that does not exist or fails FileUtils.isValidFile shows a toast and stops before any
     * intent is built.
     */
    public static void startActivityForFileOpen(Activity activity, String path) {
        try {
            File file = new File(path);
            if (!file.exists() || !FileUtils.isValidFile(path)) {
                ToastMgr.add(Lang.getText("", "Unable to find application to perform this action"));
                return;
            }

            // The application's package name plus ".provider" must match the FileProvider
            // authority, or getUriForFile throws and the generic toast below is shown.
            Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);

            Intent openIntent = new Intent();
            openIntent.setAction(Intent.ACTION_VIEW);
            openIntent.setDataAndType(fileUri, FileUtils.getMimeType(path, false));
            // Without the read grant, the viewer app could not open the content URI; setFlags
            // replaces any flags set earlier.
            openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(openIntent);

        } catch (Exception e) {
            ToastMgr.add("No suitable app found!");
        }
    }

    /**
     * Parsed once into an ARGB int; formatText writes that int in decimal inside the font color
     * attribute.
     */
    private final static int HIGHLIGHTER_COLOR = Color.parseColor("#9f1919");
    /**
     * Always highlights in color; use the three-argument form to get color 0.
     */
    public synchronized static String formatText(final String text, final String subString) {
        return formatText(text, subString, true);
    }

    /**
     * Works word by word on the lower-cased text: each space-separated word that starts with
     * subString has its first subString-length characters wrapped in bold font markup, keeping the
     * original case. The word is located with indexOf on the lower-cased text, then shifted by the
     * markup inserted so far. It returns null when no word matched, because the source then still
     * equals the text apart from case. Since only the text is lower-cased, a subString with
     * capitals never matches.
     */
    public synchronized static String formatTextNew(final String text,
                                                final String subString,
                                                boolean useColor) {
        if (subString == null || subString.trim().length() == 0) {
            return text;
        }

        StringBuilder ret = new StringBuilder();
        StringBuilder source = new StringBuilder(text);
        StringBuilder pattern = new StringBuilder(subString);

        String temp = text;
        temp = temp.toLowerCase();
        List<String> nameComponents = Arrays.asList(temp.split(" "));

        int subStringPostion =0;
        int colorCode = useColor?HIGHLIGHTER_COLOR:0;
        int totallengthTobeReplaced = 0;
        for (String word : nameComponents) {
            if (word.startsWith(subString)) {
                // Position in the source, shifted by the markup inserted so far
                subStringPostion = temp.indexOf(word) + totallengthTobeReplaced;

                int le = pattern.length();
                // Skips the wrap when the shifted position plus the pattern length would run past
                // the end of the current source.
                if (subStringPostion >= 0 && (subStringPostion+le) <= source.length() )  {

                    String sub = source.substring(subStringPostion,subStringPostion+le);
                    if (ret.length() != 0) {
                        ret.delete(0, ret.length());
                    }
                    ret.append(sub);
                    String replaceOnStr = "<b><font color=\"" + colorCode
                            + "\">" + ret.toString() + "</font></b>";
                    source.replace(subStringPostion,subStringPostion+le,replaceOnStr);
                    // Adds the length the markup added beyond the characters it replaced; later
                    // positions come from the unmodified text, so they need this running offset.
                    // For example, wrapping "bo" in "bob bobby" puts the second match at 4 plus
                    // the first markup's extra length.
                    totallengthTobeReplaced += replaceOnStr.length()-le ;
                }
            }
        }

        if (temp.equals(source.toString().toLowerCase())) {
            return null;
        }
        return  source.toString();

    }

    /**
     * Scans every start position, comparing each pattern character without regard to case and
     * copying the source's own characters into ret. On a full match it wraps them in bold font
     * markup. Matches do not overlap, and a blank pattern returns the text unchanged. With no
     * match the text also comes back unchanged, unlike formatTextNew, which returns null.
     */
    public synchronized static String formatText(final String text,
                                                 final String subString,
                                                 boolean useColor) {
        if (subString == null || subString.trim().length() == 0) {
            return text;
        }

        StringBuilder ret = new StringBuilder();
        StringBuilder source = new StringBuilder(text);
        StringBuilder pattern = new StringBuilder(subString);
        StringBuilder buffer;
        int plength = pattern.length();
        // The label lets a single mismatch inside the inner loop move straight to the next start
        // position.
        scan: for (int i=0; i<source.length(); i++) {
            if (ret.length() != 0) {
                ret.delete(0, ret.length());
            }
            // When useColor is false, the markup carries color 0.
            int colorCode = useColor?HIGHLIGHTER_COLOR:0;

            // Not enough characters left for a match
            if ((i+plength) > source.length()) {
                continue;
            }

            for (int j=0; j<pattern.length() && (i+plength) <= source.length(); j++) {
                char c = source.charAt(i+j);
                char p = pattern.charAt(j);

                // Accepting either the lower or upper case of the pattern character makes the
                // match case-insensitive per character; for example, pattern "ll" matches "LL" and
                // "lL".
                if (c == Character.toLowerCase(p) || c == Character.toUpperCase(p)) {
                    ret.append(c);
                } else {
                    continue scan;
                }
            }

            buffer = new StringBuilder();
            buffer.append("<b><font color=\"");
            buffer.append(colorCode);
            buffer.append("\">");
            buffer.append(ret.toString());
            buffer.append("</font></b>");

            // For example, "Hello" with "ll" becomes "He<b><font color=\"…\">ll</font></b>o",
            // keeping the source's casing inside the tags.
            source.replace(i, (i+plength), buffer.toString());
            // Moves i to the last character of the inserted markup, so the loop's i++ resumes
            // right after it and the markup text itself is never scanned for further matches.
            i += buffer.length()-1;
        }

        return source.toString();
    }

    /**
     * A name that already contains "/com.ixrofen/" is treated as a full path and returned as is.
     * ".gcm.dat" goes under FileUtils.getAppDir(). Other names go under the activity's files
     * directory with a trailing slash, or under a fixed data path when no activity exists.
     */
    public static String getPath(String filename) {
        if (filename != null && filename.contains("/com.ixrofen/")) {
            return filename;
        }

        // Only applicable for Android
        String applicationDirectoryPath;

        if(filename.equals(".gcm.dat")){
            applicationDirectoryPath = FileUtils.getAppDir();
        } else if (MainActivity.getThis() == null) {
            applicationDirectoryPath = "/data/data/com.ixrofen/files/";
        } else {
            File applicationDirectory = MainActivity.getThis().getFilesDir();
            applicationDirectoryPath = applicationDirectory.getAbsolutePath();
            applicationDirectoryPath = applicationDirectoryPath + "/";
        }

        File applicationDirectory = new File(applicationDirectoryPath);
        // mkdir creates only the last directory level, so this works only when the parent already
        // exists; the result of mkdir is not checked.
        if (!applicationDirectory.exists() || !applicationDirectory.isDirectory()) {
            applicationDirectory.mkdir();
        }

        return applicationDirectoryPath + filename;
    }

    /**
     * Prefers the SIM's two-letter country and, on non-CDMA phones, falls back to the network's.
     * It then scans the available locales for a matching country and replaces the code with
     * Iso2Phone.getPhone of the upper-case locale code. When no locale matches, the lower-case ISO
     * code is returned as is; when nothing is known, the result is "". An exception keeps whatever
     * value country had reached.
     */
    public static String getUserCountry(Context context) {
        final String NO_COUNTRY = "";
        String country = null;
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                country = simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    country = networkCountry.toLowerCase(Locale.US);
                }
            }
            if (country == null) {
                country = NO_COUNTRY;
            }
            // Map the ISO country to its phone country code
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                String localeString = locale.getCountry();
                if (!TextUtils.isEmpty(localeString) && localeString.equalsIgnoreCase(country)) {
                    country = Iso2Phone.getPhone(localeString);
                    break;
                }
            }
        } catch (Exception e) {
        }

        return country != null ? country : NO_COUNTRY;
    }

    /**
     * Holds only the most recently created lock; each acquire call replaces this reference with a
     * new lock.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * Timeout for the wake lock when the message is a call: 45 seconds, against 5 seconds for
     * other messages.
     */
    private final static long WAKE_LOCK_CALL_TIMEOUT = 45*1000L;
    private final static long WAKE_LOCK_IM_TIMEOUT = 5*1000L;

    /**
     * Acquires only when the screen is not interactive, turning it on bright with a timeout so
     * that the lock ends by itself. The release branch runs whenever that condition fails, so
     * calling with acquire true while the screen is on releases any lock still held.
     */
    public static void setWakeLock(Context context, boolean acquire, boolean isCallMsg) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isInteractive = pm.isInteractive();

        if (acquire && !isInteractive) {
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "WakeLock_" + MainActivity.getAppName());
            if (!mWakeLock.isHeld()) {
                if (isCallMsg) {
                    mWakeLock.acquire(WAKE_LOCK_CALL_TIMEOUT);
                } else {
                    mWakeLock.acquire(WAKE_LOCK_IM_TIMEOUT);
                }
            }
        } else if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Counts the device as locked when the keyguard restricts input or the screen is not
     * interactive; any exception reports it as unlocked.
     */
    public static boolean isDeviceLocked(Context context) {
        boolean isLocked = false;
        try {
            KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                isLocked = true;
            }
            if(!((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                isLocked = true;
            }
        } catch (Exception ke) {
            isLocked = false;
        }
        return isLocked;
    }

    /**
     * True when the keyguard is protected by a PIN, pattern or password.
     */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardSecure();
    }

    /**
     * Set before the confirm screen is launched and never cleared here, so the credential prompt
     * is requested at most once per process.
     */
    private static boolean mIsDeviceLockEnabled = false;
    /**
     * The context must be an Activity, since it is cast to start the confirm-credential screen.
     * The outcome arrives in that activity's onActivityResult with request code 1300.
     */
    public static void checkDeviceSecureLock(Context context, ActivityLifeCycleObserver lcObserver) {
        if (mIsDeviceLockEnabled) {
            return;
        }

        mIsDeviceLockEnabled = true;
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = km.createConfirmDeviceCredentialIntent(context.getResources().getString(R.string.unlock), context.getResources().getString(R.string.confirm_pattern));
        ((Activity)context).startActivityForResult(intent, 1300);
    }

    /**
     * Uses the focused view of MainActivity's window; when nothing has focus, the view is null and
     * the overload returns without doing anything.
     */
    public static void hideKeyboard() {
        View rootView = MainActivity.getThis().getWindow().getCurrentFocus();
        hideKeyboard(rootView);
    }

    /**
     * Hides the soft keyboard using the view's window token, with no flags; a null view is ignored
     * and failures are swallowed.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager)MainActivity.getThis().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Asks the input method to show the keyboard for this view; a null view is ignored and
     * failures are swallowed.
     */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }

        try {
            InputMethodManager inputMethodManager = (InputMethodManager)MainActivity.getThis().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Counter and timestamps for timeTaken; all start at -1 until the first init call.
     */
    private static int mTimeTakenCount = -1;
    private static long mTimeTakenStartAt = -1;
    private static long mTimeTakenLapsAt = -1;
    /**
     * An init call resets the count to zero and records the start time; every call, including the
     * init call, then increments the count and stores the current time as the latest lap, so the
     * count is 1 right after initialising.
     */
    public static void timeTaken(String tag, boolean isInit) {
        long currTime = System.currentTimeMillis();

        if (isInit) {
            mTimeTakenCount = 0;
            mTimeTakenStartAt = currTime;
            mTimeTakenLapsAt = mTimeTakenStartAt;
        }

        mTimeTakenCount++;
        mTimeTakenLapsAt = System.currentTimeMillis();
    }

    /**
     * Guards against overlapping screenshots: while set, takeAppScreenshot returns null at once,
     * and every exit path clears it again.
     */
    private static boolean mIsConverting = false;
    /**
     * Draws the view into an ARGB_8888 bitmap of its current size and saves it as JPEG at quality
     * 95 under the image-sent directory. It uses "screenshot.jpg" when no name is given, and the
     * final name comes from FileUtils.generateFileName. It returns null if the bitmap step fails
     * or compress reports failure. An exception while writing is swallowed, and the path is still
     * returned.
     */
    public static String takeAppScreenshot(View view, String filename) {
        if (mIsConverting) {
            return null;
        }

        if (view == null) {
            return null;
        }

        String JPEG_FILE_PREFIX = "screenshot";
        String JPEG_FILE_SUFFIX = ".jpg";

        String fileName;
        Bitmap bitmap;

        try {
            mIsConverting = true;
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
            view.draw(c);

            if (TextUtils.isEmpty(filename)) {
                filename = JPEG_FILE_PREFIX + JPEG_FILE_SUFFIX;
            }

            fileName = FileUtils.getImageSentDir() + filename;
        } catch (Exception e) {
            // Clears the busy flag on this early exit, since otherwise every later call would
            // return null.
            mIsConverting = false;
            return null;
        }

        try {
            fileName = FileUtils.generateFileName(fileName);
            boolean status = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(fileName));
            if (status == false) {
                fileName = null;
            }
        } catch (Exception e) {
            // Ignore exception..
        }

        mIsConverting = false;
        return fileName;
    }

    /**
     * Encodes the bytes of data in the platform default charset with NO_WRAP, so "ab" gives
     * "YWI="; an empty or null input, or any failure, gives "".
     */
    public static String base64Encode(String data, boolean removeChars) {
        try {
            if (!TextUtils.isEmpty(data)) {
                String result = new String(Base64.encode(data.getBytes(), Base64.NO_WRAP));
                if (removeChars) {
                    return result.replace("\n","");
                }

                return result;
            }
        } catch (Exception e) {

        }

        return "";
    }

    public static String base64Decode(String data) {
        return AppUtils.base64Decode(null, data);
    }

    /**
     * Decodes into a String with the default charset; empty input gives "". Input that is not
     * valid Base64 makes decode throw: text starting with ReplyMsg.PREFIX_REPLY is then returned
     * unchanged, and anything else becomes "".
     */
    public static String base64Decode(AppCommon.ChatMsg chatMsg, String data) {
        try {
            if (!TextUtils.isEmpty(data)) {
                byte[] result = Base64.decode(data, Base64.NO_WRAP);
                return (new String(result));
            }
        } catch (Exception e) {
            if (data != null && data.startsWith(ReplyMsg.PREFIX_REPLY)) {
                return data;
            }
        }

        return "";
    }

    /**
     * Opens a maps URL at the message's latitude and longitude only when some installed activity
     * resolves it. A message without shareLocation throws, and that is swallowed, so nothing
     * opens.
     */
    public static void showExternalMap(AppCommon.ChatMsg chatMsg) {
        try {
            Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q="+chatMsg.shareLocation.lat+","+chatMsg.shareLocation.lgn+"(Shared Location)&iwloc=A&hl=es");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Attempt to start an activity that can handle the Intent
            if (mapIntent.resolveActivity(MainActivity.getThis().getPackageManager()) != null) {
                MainActivity.getThis().startActivity(mapIntent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Finds this app among the installed applications to learn its uid, then reads the per-uid
     * byte counters from TrafficStats. The result has the form "Sent: X, Received:Y", or is empty
     * when the package is not found or anything fails.
     */
    public static String getNetworkUsage(Context context) {
        String network = "";
        try {
            List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(context.getApplicationContext().getPackageName())) {
                    network = "";
                    network = network.concat("Sent: "+FileUtils.readableFileSize(TrafficStats.getUidTxBytes(packageInfo.uid)));
                    network = network.concat(", Received:"+FileUtils.readableFileSize(TrafficStats.getUidRxBytes(packageInfo.uid)));
                    break;
                }
            }

        } catch (Exception e) {

        }

        return network;
    }

    /**
     * -1 means not yet computed; updateBuddyPresence fills both sizes once, from 16 and 2 dp, and
     * reuses them for the rest of the process.
     */
    private static int PRESENCE_SIZE = -1;
    private static int PRESENCE_STROKE_SIZE = -1;

    @SuppressWarnings("ConstantConditions")
    public static void updateBuddyPresence(boolean showPresence, boolean isPresenceOn, View presenceIndicator, String status) {
        if (showPresence && !isPresenceOn) {
            showPresence = false;
        }

        presenceIndicator.setVisibility((showPresence?View.VISIBLE:View.GONE));
        if (!showPresence) {
            return;
        }

        GradientDrawable presenceGD = new GradientDrawable();
        presenceGD.setShape(GradientDrawable.OVAL);
        String buddyStatus = (TextUtils.isEmpty(status))?"":status.toLowerCase();

        switch (buddyStatus) {
            case "busy":
                presenceGD.setColor(0xFFFF0000); //Red
                break;

            case "away":
                presenceGD.setColor(0xFFFFFF00); //Yellow
                break;

            case "online":
                presenceGD.setColor(0xFF00FF00); //Green
                break;

            case "offline":
                presenceGD.setColor(0xFF888888); // Gray
                break;

            default:
                presenceGD.setColor(0xFFCCCCCC); // Light gray
        }

        presenceGD.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        if (PRESENCE_SIZE == -1) {
            PRESENCE_SIZE = ScreenInfo.getDPIvalue(16);
            PRESENCE_STROKE_SIZE = ScreenInfo.getDPIvalue(2);
        }

        presenceGD.setSize(PRESENCE_SIZE, PRESENCE_SIZE);
        presenceGD.setStroke(PRESENCE_STROKE_SIZE, 0xFFFFFFFF);

        presenceIndicator.setBackground(presenceGD);
    }

    public static void printExtras(String TAG, Intent intent) {
    }

    public static void printExtras(String TAG, Bundle bundle) {
    }

    /**
     * Returns null unless the message has a file path that exists on disk. The playlist gets one
     * image per slide, at temp dir + message id + "slide{i}.png" for i from 1 to slideCount; for
     * id 42 and three slides, that is 42slide1.png to 42slide3.png. The slide files themselves are
     * not checked, and a slideCount of 0 leaves the playlist empty.
     */
    public static AppCommon.MediaViewer generateDocShareImage(AppCommon.ChatMsg msg) {
        AppCommon.MediaViewer mediaViewer = null;
        if (msg == null || msg.ft == null || TextUtils.isEmpty(msg.ft.path) || !(new File(msg.ft.path).exists())) {
            return mediaViewer;
        }

        mediaViewer = new AppCommon.MediaViewer();
        mediaViewer.id = msg.id;
        mediaViewer.gid = msg.gid;
        mediaViewer.phoneNumber = msg.phoneNumber;
        mediaViewer.caption = msg.caption;
        mediaViewer.fileName = msg.ft.name;
        mediaViewer.isGroup = msg.isGroup;
        mediaViewer.isSelf = msg.isSelf;
        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.DocShare;
        mediaViewer.currentImagePos = 0;
        mediaViewer.playList = new ArrayList<AppCommon.GalleryImage>();

        List<String> docslides = new ArrayList<>();
        String docshare = FileUtils.getTempDir() + msg.id + "slide1.png";
        for (int i=1; i<=msg.ft.slideCount; i++) {
            docslides.add(docshare.replace("slide1.png", "slide" + i + ".png"));
        }

        for (String item : docslides) {
            AppCommon.GalleryImage image = new AppCommon.GalleryImage();
            image.fileType = AppCommon.GalleryFileType.Image;
            image.path = item;
            image.senderName = msg.displayName;
            image.fileDate = msg.msgAt;
            image.isStarred = msg.isStarred;
            mediaViewer.playList.add(image);
        }

        return mediaViewer;
    }

    /**
     * Formats the instant as UTC wall-clock text and then parses that text as local wall-clock
     * time. The instant therefore moves by the local offset: in a zone two hours ahead of UTC, the
     * result is the input minus two hours. Seconds are the finest unit kept, and on failure the
     * input is returned.
     */
    public static long convertLocalMillisToGMTMillis(long oldMillis) {
        long newMillis = oldMillis;
        try {

            Date mTime = new Date(newMillis);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.getDefaultLocale());
            sdf1.format(mTime);

            //convert into GMT
            sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf1.format(mTime);

            //convert into GMT millis
            Date df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.getDefaultLocale()).parse(sdf1.format(mTime));
            if (df != null) {
                newMillis = df.getTime();
            }

        } catch (Exception e) {

        }
        return newMillis;
    }

    /**
     * Both formatters work in the device's default zone: sdfLocal is given an explicit copy of it,
     * and sdf1 uses it implicitly. The text round-trips through the "yyyy-MM-dd HH:mm:ss" pattern,
     * which has no milliseconds field, so any sub-second part is dropped; on failure the input is
     * returned.
     */
    public static long convertGMTMillisToLocalMillis(long oldMillis) {
        long newMillis = oldMillis;
        try {
            Date mTime = new Date(newMillis);

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.getDefaultLocale());
            SimpleDateFormat sdfLocal= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.getDefaultLocale());

            //Get Local Time Zone
            TimeZone tz = Calendar.getInstance().getTimeZone();
            String zoneValue = tz.getID();
            sdfLocal.setTimeZone(TimeZone.getTimeZone(zoneValue));
            String tempTimeStamp = sdfLocal.format(mTime);

            Date dfLocal = null;
            dfLocal = sdf1.parse(tempTimeStamp);
            if (dfLocal != null) {
                newMillis = dfLocal.getTime();
            }

        } catch (Exception e) {

        }
        return newMillis;
    }

    /**
     * A number starting with "+" keeps its plus and loses every non-digit. Any other number is
     * stripped to digits and prefixed with "+" and the logged-in user's country code, so "(555)
     * 123" with code 44 becomes "+44555123". Null or empty input is returned unchanged.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        String normalPhoneNumber = phoneNumber;

        if (!TextUtils.isEmpty(normalPhoneNumber)) {
            if (normalPhoneNumber.startsWith("+")) {
                normalPhoneNumber = "+" + normalPhoneNumber.replaceAll("[\\D]", "");
            } else {

                normalPhoneNumber = normalPhoneNumber.replaceAll("[\\D]", "");
                normalPhoneNumber = "+" + MainActivity.mLoginInfo.ccode + normalPhoneNumber;
            }
        }

        return normalPhoneNumber;
    }

    /**
     * Country code for getCCodePhone(String), set through setCCode; while it is still "", that
     * method only adds a "+".
     */
    private static String mCountryCode = "";
    /**
     * Prefixes "+" and the stored code to any non-null number without a leading plus, without
     * removing other characters; for example, "12345" with code 7 becomes "+712345".
     */
    public static String getCCodePhone(String phone) {
        String normalPhone = phone;

        if (normalPhone != null && !normalPhone.startsWith("+")) {
            normalPhone = "+" + mCountryCode + phone;
        }

        return normalPhone;
    }

    /**
     * Same as the one-argument form, but uses the given code and leaves the number alone when that
     * code is empty.
     */
    public static String getCCodePhone(String phone, String ccode) {
        String normalPhone = phone;

        if (normalPhone != null && !normalPhone.startsWith("+") && !TextUtils.isEmpty(ccode)) {
            normalPhone = "+" + ccode + phone;
        }

        return normalPhone;
    }

    public static void setCCode(String ccode) {
        mCountryCode = ccode;
    }

    public static String getCCode() {
        return mCountryCode;
    }

    public static void printCCodeInfo() {
    }

    /**
     * Builds "temp" + the name's String hash + "::" + the name and Base64-encodes it; for the name
     * "A", the hash is 65, so the encoded text is "temp65::A". The hash may be negative, giving
     * for example "temp-123::x".
     */
    public static String getTempGid(String groupName) {
        String tempGid = "temp" + groupName.hashCode() + "::" + groupName;
        return AppUtils.base64Encode(tempGid, true);
    }

    /**
     * Ids of 5 to 7 characters for which MyUtils.getInt returns a value above zero are taken as
     * real numeric group ids. Anything else is Base64-decoded and counts as temporary only if the
     * decoded text starts with "temp" and contains "::".
     */
    public static boolean isTempGroupId(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return false;
        }

        if (gid.length() >= 5 && gid.length() <= 7) {
            if (MyUtils.getInt(gid, -1) > 0) {
                return false;
            }
        }

        String groupInfo = base64Decode(gid);
        if (TextUtils.isEmpty(groupInfo)) {
            return false;
        }

        return (groupInfo.startsWith("temp") && groupInfo.contains("::"));
    }

    /**
     * Decodes the id and takes the text between the first and second "::" as the name. It then
     * checks that the prefix equals "temp" plus that name's hash, so "temp65::A" yields "A". A
     * name that itself contains "::" is cut short, fails the hash check and yields "".
     */
    public static String getGroupNameFromTempGid(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return "";
        }

        String groupInfo = base64Decode(gid);
        if (TextUtils.isEmpty(groupInfo)) {
            return "";
        }

        if (groupInfo.startsWith("temp") && groupInfo.contains("::")) {
            String[] groupData = groupInfo.split("::");
            String groupName = groupData[1];
            String tempGid = "temp" + groupName.hashCode();
            if (groupInfo.startsWith(tempGid + "::")) {
                return groupName;
            }
        }

        return "";
    }

    /**
     * Turns milliseconds into mm:ss with no hour field, so 3,725,000 ms becomes "62:05" and 999 ms
     * becomes "00:00"; values below 1 give "".
     */
    public static String formatDuration(long duration) {
        if (duration < 1) {
            return "";
        }

        int s = (int) (duration / 1000) ;
        int m = s / 60;
        s %=60;
        return String.format(AppUtils.getDefaultLocale(), "%02d", m) + ":" + String.format(AppUtils.getDefaultLocale(), "%02d", s);
    }

    /**
     * Cached on first use; it stays null on devices without Bluetooth.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Returns the adapter's name, or its address when the name is null, or null when there is no
     * adapter or the call throws.
     */
    private static String getDeviceBluetoothName() {
        String bluetoothName = null;
        try {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (mBluetoothAdapter != null) {
                bluetoothName = mBluetoothAdapter.getName();
                if (bluetoothName == null) {
                    bluetoothName = mBluetoothAdapter.getAddress();
                }
            }
        } catch (Exception e) {

        }
        return bluetoothName;
    }

    /**
     * Falls back to "and" + brand + model when no Bluetooth name is available. A result longer
     * than 64 characters is cut to its first 32 characters plus ".cropfrom:" and the original
     * length; a 70-character name becomes those 32 characters followed by ".cropfrom:70".
     */
    public static String getDeviceName(String brandName, String deviceModel) {
        String deviceName = getDeviceBluetoothName();

        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "and" + brandName + deviceModel;
        }

        if (deviceName.length() > 64) {
            deviceName =
                deviceName.substring(0, 32)
                    + ".cropfrom:" + deviceName.length();
        }

        return deviceName;
    }

    /**
     * Holds color resource ids, not color values; resolve an entry with getResourceColor before
     * drawing with it.
     */
    public static int[] CONF_PARTY_COLORS = new int[] {
            R.color.colorPrimaryYellow,
            R.color.colorPrimaryCyan,
            R.color.colorAccentIndigo,
            R.color.colorAccentBrown,
            R.color.colorPrimaryAmber,
    };

    /**
     * Reads the whole EXTRA_STREAM attachment as vCard text, appending each byte as one char, so
     * the text is taken one byte per character. It needs an "FN:" line. The phone comes from
     * "TEL;CELL:" or else from the first line starting with TEL, and without a phone the result is
     * null. Any failure, including a missing MainActivity, also yields null.
     */
    public static ShareContact getShareContactFromShare(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return null;
            }

            Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
            if (uri == null) {
                return null;
            }

            InputStream iS = MainActivity.getThis().getContentResolver().openInputStream(uri);
            if (iS == null) {
                return null;
            }

            StringBuilder lineItem = new StringBuilder();

            int read;
            while ((read = iS.read()) != -1) {
                lineItem.append((char) read);
            }

            // Now extract Contact details
            String contact = lineItem.toString();

            if (contact.contains("FN:")) {
                String contactName;
                String contactPhone;

                contactName = getVCardValue(contact, "FN:");
                contactPhone = getVCardValue(contact, "TEL;CELL:");
                if (contactPhone == null) {
                    // This key has no trailing colon, so getVCardValue keeps only the text after
                    // the first ':' on that line; for example, "TEL;TYPE=HOME:123" gives "123".
                    contactPhone = getVCardValue(contact, "\nTEL");
                }
                if (contactPhone == null) {
                    return null;
                }

                Dlog.log(TAG, "FN:" + contactName);
                Dlog.log(TAG, "TEL:" + contactPhone);

                return new ShareContact(contactName, contactPhone, true);
            }

        } catch (Exception e) {
            // Ignore
        }

        return null;
    }

    /**
     * Takes the first occurrence of key and the rest of its line up to '\n', or to the end of the
     * text. A key ending in ':' keeps that whole remainder; other keys keep what follows the
     * line's first ':', or the whole line if it has no colon. Trimming also removes a trailing
     * '\r' from CRLF files.
     */
    private static String getVCardValue(String contact, String key) {
        int start = contact.indexOf(key);
        if (start < 0) {
            return null;
        }
        int end = contact.indexOf('\n', start + key.length());
        String line = contact.substring(start + key.length(), end < 0 ? contact.length() : end);
        return (key.endsWith(":") ? line : line.substring(line.indexOf(':') + 1)).trim();
    }

    /**
     * Shared by the subscribe, SSL-error and low-battery dialogs; each show replaces the
     * reference, so dismissSubscribeDialog closes whichever of them was shown last.
     */
    private static AlertDialog mDialog = null;

    public static void showSubscribeDialog() {
        AppUtils.showSubscribeDialog(null);
    }

    /**
     * Chooses the dark or light alert theme from CustomTheme. The listener may be null, as in the
     * no-argument overload. The custom background is applied to the window after show().
     */
    public static void showSubscribeDialog(DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder.setMessage(Lang.getText("", "This feature needs a subscription."));
        alertDialogBuilder.setPositiveButton(Lang.getText("D27", "OK"), null);

        mDialog = alertDialogBuilder.create();
        mDialog.setOnDismissListener(onDismissListener);
        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    public static void dismissSubscribeDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            mDialog = null;
        }
    }

    /**
     * Both buttons cancel the handler, so from this dialog the page load with the certificate
     * error never proceeds.
     */
    public static void showSslError(final AppCommon.FragmentType fragmentType, final SslErrorHandler sslHandler) {
        AlertDialog.Builder alertDialogBuilder;

        if (CustomTheme.isDarkTheme()) {
            alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }

        alertDialogBuilder.setMessage(Lang.getText("W236", "SSL error found!!"));
        alertDialogBuilder.setPositiveButton(Lang.getText("D27", "OK"), (dialog, id) -> {
            sslHandler.cancel();
        });

        alertDialogBuilder.setNegativeButton(Lang.getText("V50", "Cancel"), (dialog, id) -> {
            sslHandler.cancel();
        });

        mDialog = alertDialogBuilder.create();
        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Reads the EXIF orientation, which defaults to undefined (0); any other value, including the
     * normal orientation, makes BitmapUtils rewrite the file in place rotated upright. The finally
     * block runs even if that throws, so the wallpaper is stored and applied whenever the file
     * still exists.
     */
    public static void setWallpaper(String currentPhotoPath) {
        try {
            ExifInterface exif = new ExifInterface(currentPhotoPath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            if (rotation != 0) {
                BitmapUtils.resizeAndExifRotate(currentPhotoPath, currentPhotoPath, -1, -1);
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            File source = new File(currentPhotoPath);
            if (source.exists()) {
                String imagePath = source.getAbsolutePath();
                SettingsDataManager.getInstance().setWallpaper(imagePath);
                ToastMgr.add(Lang.getText("", "Wallpaper is set"), -1);
                MainActivity.getThis().setWallpaper(true);
            }
        }
    }

    /**
     * Clears the stored path and the activity's cached drawable before restoring the default
     * background, so a later redraw cannot pick up the old image.
     */
    public static void removeWallpaper() {
        ToastMgr.add(Lang.getText("", "Wallpaper is removed"), -1);
        SettingsDataManager.getInstance().setWallpaper(null);

        MainActivity.getThis().mWallPaperDrawable = null;
        MainActivity.getThis().setDefaultBackground();
    }

    /**
     * Always returns a list, empty for a null intent. Without ClipData, only intent.getData() is
     * used. With ClipData, at most the first 25 item URIs are taken; a clip item that carries text
     * rather than a URI adds null. When more than 25 were shared, a toast is posted 750 ms later
     * on the main activity's handler.
     */
    public static List<Uri> getUriListFromIntent(Intent intent) {
        List<Uri> uriList = new ArrayList<Uri>();

        if (intent == null) {
            return uriList;
        }

        ClipData clipData = intent.getClipData();
        if (clipData == null) {
            if (intent.getData() != null) {
                uriList.add(intent.getData());
            }
        } else {
            int totalItemCount = clipData.getItemCount();

            // Send only the first 25 files.
            final int MAX_FILES_AT_ATIME = 25;
            if (totalItemCount > MAX_FILES_AT_ATIME) {
                MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastMgr.add(Lang.getText("", "Sending only first %s files..", String.valueOf(MAX_FILES_AT_ATIME)),
                                -1);
                    }
                }, 750);
            }

            for (int index = 0; index < Math.min(totalItemCount, MAX_FILES_AT_ATIME); index++) {
                ClipData.Item item = clipData.getItemAt(index);
                uriList.add(item.getUri());
            }
        }

        return uriList;
    }

    /**
     * Loads the image at the given uri, downsampled to fit the maximum image size,
     * together with its EXIF rotation.
     *
     * @param sourceUri The Uri to load the bitmap from
     */
    public static RotateBitmap loadInput(Context context, Uri sourceUri) {
        // Reads the EXIF rotation, then the sample size, then decodes; each step opens its own
        // stream on the uri. A null uri or any exception gives null, while a failed decode gives a
        // RotateBitmap around a null bitmap.
        if (sourceUri != null) {
            try {
                int degree = CropUtil.getExifRotation(CropUtil.getFromMediaUri(context, context.getContentResolver(), sourceUri));

                int sampleSize = calculateBitmapSampleSize(context, sourceUri);
                InputStream is = context.getContentResolver().openInputStream(sourceUri);
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = sampleSize;
                return new RotateBitmap(
                        BitmapFactory.decodeStream(is, null, option),
                        degree);

            } catch (Exception e) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Decodes only the bounds, then doubles the sample size until both dimensions divided by it
     * fit the limit. For 5000x3000 with a 2048 limit: 1 and 2 are too big (2500 > 2048), so the
     * result is 4. If opening the stream throws, 0 is returned, which BitmapFactory treats like 1.
     */
    private static int calculateBitmapSampleSize(Context context, Uri bitmapUri) {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int sampleSize = 0;
        try {
            is = context.getContentResolver().openInputStream(bitmapUri);
            BitmapFactory.decodeStream(is, null, options); // Just get image size
            int maxSize = getMaxImageSize();
            sampleSize = 1;
            while (options.outHeight / sampleSize > maxSize || options.outWidth / sampleSize > maxSize) {
                sampleSize = sampleSize << 1;
            }
        } catch (Exception e) {
            // Ignore
        }
        return sampleSize;
    }

    /**
     * Fallback edge length of 2048 when no texture limit is reported, and an upper cap of 4096 on
     * any reported limit.
     */
    private static final int SIZE_DEFAULT = 2048;
    private static final int SIZE_LIMIT = 4096;

    /**
     * A reported limit of 0 gives 2048; any other limit is capped at 4096, so 8192 gives 4096 and
     * 2048 stays 2048.
     */
    private static int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();
        if (textureLimit == 0) {
            return SIZE_DEFAULT;
        } else {
            return Math.min(textureLimit, SIZE_LIMIT);
        }
    }

    /**
     * The array starts at zero, so 0 comes back if the GL query writes nothing.
     */
    private static int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Deletes the entries directly inside the .sdkcache folder of the app's files directory, but
     * not the folder itself. File.delete does not remove a non-empty subdirectory, so nested
     * content stays. Failures are ignored.
     */
    public static void deleteSDKCache() {
        try {
            File dir = new File(MainActivity.getThis().getFilesDir().getPath() + "/.sdkcache");
            if (dir.exists() && dir.isDirectory()) {
                String[] children = dir.list();
                if (children == null) {
                    return;
                }

                for (int i = children.length - 1; i >= 0; --i) {
                    String entry = children[i];
                    File f = new File(dir, entry);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }
    /**
     * Copy text to Clipboard
     *
     * @param context The context.
     * @param text text to copy to Clipboard
     */
    public static void copyToClipboard(Context context, String text, boolean displayToast, boolean displayNotification) {
        // The "Message copied" toast depends only on displayNotification, so it appears even when
        // no clipboard service was found.
        copyToClipboard(context, text, displayToast);
        if (displayNotification) {
            ToastMgr.add("Message copied");
        }
    }

    /**
     * Copy text to Clipboard
     *
     * @param context The context.
     * @param text text to copy to Clipboard
     */
    public static void copyToClipboard(Context context, String text, boolean displayToast) {
        // The clip label is the app name plus "-clipboard", and concatenating with "" turns a null
        // text into the string "null". With no clipboard service it returns before any toast, and
        // the confirmation toast repeats the copied text.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(MainActivity.getAppName() + "-clipboard", text + "");

        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        } else {
            return;
        }


        if (displayToast) {
            String msgCopyToClipboard = Lang.getText("", "Copied to clipboard - %s", text);
            ToastMgr.add(msgCopyToClipboard);
        }
    }

    /**
     * Shows a system chooser for plain-text sharing and needs MainActivity to exist.
     */
    public static void shareText(String text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        MainActivity.getThis().startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Registering a null receiver for the sticky battery broadcast just returns the last battery
     * intent, without registering anything. When level or scale is missing, it returns 50;
     * otherwise level 45 of scale 100 gives 45.0, and level 3 of scale 5 gives 60.0.
     */
    public static float getBatteryPercentage(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        int scale = -1;
        if(batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        return ((float)level / (float)scale) * 100.0f;
    }

    /**
     * The OK button only closes the dialog; the dialog is stored in the shared mDialog, replacing
     * any earlier reference.
     */
    public static void showLowBatteryDialog(Context context, String batteryMsg) {
        AlertDialog.Builder alertDialogBuilder;

        if (CustomTheme.isDarkTheme()) {
            alertDialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }

        alertDialogBuilder.setMessage(batteryMsg);
        alertDialogBuilder.setPositiveButton(Lang.getText("D27", "OK"), (dialog, id) -> {
        });

        mDialog = alertDialogBuilder.create();
        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * The store link uses the current package name unchanged, unlike gotoPlayStore, which strips
     * suffixes first.
     */
    public static void inviteAFriend() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
                "Please check out IxroFen app. " +
                    "I am using it to message and call my friends and family. " +
                    "Download for free at https://play.google.com/store/apps/details?id=" +
                    MainActivity.getThis().getPackageName());
        sendIntent.setType("text/plain");
        MainActivity.getThis()
                   .startActivity(
                       Intent.createChooser(sendIntent, MainActivity.getAppName() + "-Invite friends via"));
    }

    /**
     * Opens the messaging app with the recipient in "address" and the invite in "sms_body"; if no
     * app accepts the intent, the failure is silently ignored.
     */
    public static void inviteAFriendViaSMS(String phoneNumber) {
       try{
           Intent sendIntent = new Intent(Intent.ACTION_VIEW);
           sendIntent.setType("vnd.android-dir/mms-sms");
           sendIntent.putExtra("address", phoneNumber);
           sendIntent.putExtra("sms_body",
                   "Please check out IxroFen app. " +
                           "I am using it to message and call my friends and family. " +
                           "Download for free at https://play.google.com/store/apps/details?id=" +
                           MainActivity.getThis().getPackageName());
           MainActivity.getThis().startActivity(sendIntent);
       }catch (Exception e) {

       }

    }
    /**
     * Hours wrap at 24, so 90,061,000 ms (25 h 1 m 1 s) gives 1 hour. The hour text is dropped
     * when zero, and "hour" takes an "s" only above one. Minutes and seconds take an "s" for any
     * non-zero value. With connector " " and both flags true, 3,725,000 ms gives "01 hour 02
     * minutes 05 seconds".
     */
    public static String convertMillisToHHmmss(long millis, String connector, boolean hours, boolean seconds) {
        int hrs = (int)(millis / 3600000 % 24);
        int mins = (int)(millis / 60000 % 60);
        int secs = (int)(millis / 1000) % 60;

        Locale locale = AppUtils.getDefaultLocale();
        String hourS = String.format(locale, "%02d hour", hrs);
        if (hrs > 1) {
            hourS = hourS + "s";
        }

        String minS = String.format(locale, "%02d minute", mins);
        if (mins > 0) {
            minS += "s";
        }

        String secS = String.format(locale, "%02d second", secs);
        if (secs > 0) {
            secS += "s";
        }

        String result = "";

        if (hrs <= 0) {
            hourS = "";
        }

        if (hours && hrs > 0) {
            result = hourS + connector;
        } else {
            result = hourS;
        }

        result += minS;

        if (seconds) {
            if (hours) {
                result += connector;
            }

            result += secS;
        }

        return result;
    }

    private static AlertDialog mInfoDialog = null;
    /**
     * Dismisses the info dialog if it is showing and always drops the reference, so a second call
     * does nothing.
     */
    public static void dismissInfoDialog() {
        if (mInfoDialog != null) {
            if (mInfoDialog.isShowing()) {
                mInfoDialog.dismiss();
            }

            mInfoDialog = null;
        }
    }

    /**
     * Finishes only one screen: the buddy profile if it is active, else the profile, else the main
     * activity if it exists.
     */
    public static void closeApp() {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.getThis().finish();
        } else if (ProfileActivity.isActive()) {
            ProfileActivity.getThis().finish();
        } else {
            if (MainActivity.getThis() != null) {
                MainActivity.getThis().finish();
            }
        }

    }

    /**
     * Sets the circle drawable as the background, then tints it with SRC_ATOP, using grey or the
     * app's dialog background color, so the circle's shape is kept and only its color changes.
     */
    public static void setBackgroundBg(ImageView imageView, boolean useDialogBg) {
        int color = getResourceColor(R.color.grey);
        if (useDialogBg) {
            color = MainActivity.getColorAppDialogBg(false);
        }

        imageView.setBackgroundResource(R.drawable.circle_bg);
        imageView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Looks through the Build.VERSION_CODES constants by reflection for the first whose value
     * equals SDK_INT. The instance argument to getInt is ignored for static fields, and non-int
     * fields throw and are skipped. Single-letter codenames L to P are expanded to full names, any
     * other matching name is returned as is, and "" is returned when nothing matches.
     */
    public static String getOsName() {
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String osName = "";
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                fieldValue = field.getInt(new Object());
            } catch (Exception e) {
                // Ignore
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                osName = fieldName;
                if (osName != null && osName.length() == 1) {
                    switch (osName.toUpperCase()) {
                        case "L":
                            osName = "Lollipop";
                            break;

                        case "M":
                            return "Marshmallow";

                        case "N":
                            return "Nougat";

                        case "O":
                            return "Oreo";

                        case "P":
                            return "Pie";
                    }
                }
                break;
            }
        }

        return osName;
    }

    /**
     * Insertion order is kept, so entries read back as install time, update time, installer. An
     * exception part way through leaves only the entries added before it.
     */
    public static LinkedHashMap<String, String> getApkInfo() {
        LinkedHashMap<String, String> apkInfo = new LinkedHashMap<String, String>();

        try {
            PackageInfo info = MainActivity.getThis().getPackageManager().getPackageInfo(MainActivity.getThis().getPackageName(), 0);
            apkInfo.put("installedat", Dlog.now("yyyy-MM-dd HH:mm:ss", info.firstInstallTime));
            apkInfo.put("updatedat", Dlog.now("yyyy-MM-dd HH:mm:ss", info.lastUpdateTime));
            apkInfo.put("installer", MainActivity.getThis().getPackageManager().getInstallerPackageName(MainActivity.getThis().getPackageName()));
        } catch (Exception e) {

        }

        return apkInfo;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    public static int getResourceColor(int color) {
        return AppUtils.getResourceColor(MainActivity.getThis(), color);
    }

    /**
     * Before Android M, getColor takes no theme argument; from M on, the null theme resolves the
     * plain resource color.
     */
    public static int getResourceColor(Context context, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(color);
        } else {
            return context.getResources().getColor(color, null);
        }
    }

    /**
     * Before Android M, setTextAppearance needs a context, supplied here from MainActivity.
     */
    public static void setTextAppearance(TextView view, int style) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setTextAppearance(MainActivity.getThis(), style);
        } else {
            view.setTextAppearance(style);
        }
    }

    public static Drawable getResourceDrawable(int drawable) {
        return AppUtils.getResourceDrawable(MainActivity.getThis(), drawable);
    }

    /**
     * Passing a null theme loads the drawable without theme attributes applied.
     */
    private static Drawable getResourceDrawable(Context context, int drawable) {
        return ResourcesCompat.getDrawable(context.getResources(), drawable, null);
    }

    /**
     * Hashes the default-charset bytes and writes each byte in hex without zero padding, so a byte
     * such as 0x0a contributes "a" and the result can be shorter than 32 characters. Empty input
     * or any failure gives "".
     */
    public static String md5(String text) {
        try {
            if (TextUtils.isEmpty(text)) {
                return "";
            }

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());

            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString(b & 0xFF));
            }

            return sb.toString();
        } catch (Exception e) {
            // Ignore
            return "";
        }
    }

    /**
     * Resolves the default ringtone URI to a file path through FileChooser and returns just its
     * file name; null is returned when any step throws.
     */
    public static String getActualDefaultRingtoneUri() {
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getThis().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            String ringtone = FileUtils.getFilename(FileChooser.getPath(MainActivity.getThis(), uri));
            return ringtone;
        } catch (Exception e) {
            // Ignore
        }

        return null;
    }
}
