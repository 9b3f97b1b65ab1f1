/*
 * Builds and names the app's folder tree on external media storage, offers path, extension, MIME,
 * size and duration helpers, and runs four kinds of background work: copying chat attachments,
 * making thumbnails, downloading map icons, and fetching a page title and icon for link messages.
 * setAppDir must run before any directory getter, because every getter concatenates mAppDir, which
 * stays null until then. updateFileName rewrites the static folder-name fields, so paths returned
 * before and after it differ. Each worker thread drains a static list and posts its follow-up to
 * MainActivity's handler so that UI work runs on the main thread.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.ChatViewRecyclerViewFragment;
import com.ixrofen.ContactsPickerRecyclerviewFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.SettingsDataManager;
import com.ixrofen.mystatus.MyStatusManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * All members are static, and the folder-name fields below are mutable statics shared by every
 * caller, so the paths returned depend on whether setAppDir and updateFileName have already run.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    public static final int FILE_SIZE_KB = 1024;
    /**
     * Binary units: FILE_SIZE_MB is 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int FILE_SIZE_MB = 1024 * FILE_SIZE_KB;

    /**
     * Cutoff in epoch milliseconds read by isChatThanOlder06092021; a message whose msgAt is
     * strictly below it counts as older.
     */
    private static final long LAST_MILLISECONDS_06092021 = 1630909799999L;

    /**
     * The hidden folders are created by setAppDir, but updateFileName never prefixes or renames
     * them.
     */
    private static final String[] HIDDEN_DIRS = new String[]{".tmp", ".Statuses"};
    /**
     * This array is rewritten in place by updateFileName, and indexes 0 to 4 are copied into the
     * APP_PRIMARY_DIR_* fields when the class loads, so its order must match those fields.
     */
    private static final String[] PRIMARY_DIRS = new String[]{"Images", "Audios", "Videos", "Docs", "Whiteboard"};
    /**
     * The index into this array is the power of 1024 that readableFileSize computes, so 0 is bytes
     * and 1 is KB.
     */
    private static final String[] FILE_SIZE_UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};
    private static final String[] CLOCK_SPEED_UNITS = new String[]{"Zh", "KZh", "MZh", "GZh", "TZh"};

    /**
     * These two are final, so the temp and statuses folders keep their dot names after the others
     * are prefixed.
     */
    private static final String APP_PRIMARY_DIR_TEMP = HIDDEN_DIRS[0];
    private static final String APP_PRIMARY_DIR_STATUSES = HIDDEN_DIRS[1];

    /**
     * Non-final copies of the PRIMARY_DIRS entries, taken at class load and then prefixed by
     * updateFileName in step with the array.
     */
    private static String APP_PRIMARY_DIR_IMAGES = PRIMARY_DIRS[0];
    private static String APP_PRIMARY_DIR_AUDIOS = PRIMARY_DIRS[1];
    private static String APP_PRIMARY_DIR_VIDEOS = PRIMARY_DIRS[2];
    private static String APP_PRIMARY_DIR_DOCS = PRIMARY_DIRS[3];
    private static String APP_PRIMARY_DIR_WB = PRIMARY_DIRS[4];
    /**
     * Subfolder that setAppDir creates under the Images, Audios, Videos and Docs folders;
     * updateFileName prefixes it as well.
     */
    private static String PRIMARY_SUB_DIR = "Sent";

    /**
     * Absolute app folder path ending in "/", or null until setAppDir runs.
     */
    private static String mAppDir = null;

    /**
     * Uses the current MainActivity as the context and never takes the shared-storage shortcut.
     */
    public static File getExternalStorageDir() {
        return getExternalStorageDir(MainActivity.getThis(), false);
    }

    /**
     * With checkInternal it returns the shared external storage root and ignores context.
     * Otherwise it returns the first app media directory, falls back to the app's own Documents
     * directory when that array is null or empty, and returns null for a null context.
     */
    public static File getExternalStorageDir(Context context, boolean checkInternal) {
        if (checkInternal) return Environment.getExternalStorageDirectory();
        if (context == null) return null;
        File[] dirs = context.getExternalMediaDirs();
        if (dirs != null && dirs.length != 0) {
            if (dirs.length > 0) return dirs[0];
        }
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * msg must not be null, because msgAt is read directly.
     */
    public static boolean isChatThanOlder06092021(AppCommon.ChatMsg msg) {
        return msg.msgAt < LAST_MILLISECONDS_06092021;
    }

    /**
     * Creates <media dir>/<appTitle>/, records it, and then lets updateFileName prefix the folder
     * names, so the loops below create the prefixed folders. For example, appTitle "Foo" gives
     * "Foo Images" and "Foo Images/Foo Sent". A null storage directory makes getAbsolutePath
     * throw.
     */
    public static void setAppDir(Context context, String appTitle) {
        File dataDir = FileUtils.getExternalStorageDir(context, false);
        File appDir = new File(dataDir.getAbsolutePath(), appTitle);

        if (!appDir.exists()) appDir.mkdirs();

        // The trailing slash lets every getter append a folder name directly.
        mAppDir = appDir.getAbsolutePath() + "/";
        // This call must come after mAppDir is set, because the renames resolve against it, and
        // before the loops, so that the folders are created under their new names.
        FileUtils.updateFileName(appTitle);

        for (String hiddenDir : HIDDEN_DIRS) {
            File dir = new File(mAppDir, hiddenDir);
            if (!dir.exists()) dir.mkdirs();
        }

        for (String primaryDir : PRIMARY_DIRS) {
            File dir = new File(mAppDir, primaryDir);
            if (!dir.exists()) dir.mkdirs();

            // The APP_PRIMARY_DIR_* fields were prefixed the same way as PRIMARY_DIRS, so these
            // comparisons still match. Whiteboard is left out, so only four folders get a Sent
            // subfolder.
            if (primaryDir.equals(APP_PRIMARY_DIR_IMAGES) || primaryDir.equals(APP_PRIMARY_DIR_AUDIOS)
                    || primaryDir.equals(APP_PRIMARY_DIR_VIDEOS) || primaryDir.equals(APP_PRIMARY_DIR_DOCS)) {
                File primarySubDir = new File(dir.getAbsolutePath() + "/", PRIMARY_SUB_DIR);
                if (!primarySubDir.exists()) primarySubDir.mkdirs();
            }
        }
    }

    /**
     * The early return fires only when all five names already contain appName, which stops a
     * second call with the same title from prefixing twice. On the first call with "Foo", "Images"
     * becomes "Foo Images".
     */
    public static void updateFileName(String appName) {
        if (APP_PRIMARY_DIR_AUDIOS.contains(appName) && APP_PRIMARY_DIR_VIDEOS.contains(appName) &&
                APP_PRIMARY_DIR_IMAGES.contains(appName) && APP_PRIMARY_DIR_DOCS.contains(appName) &&
                APP_PRIMARY_DIR_WB.contains(appName)) return;

        for (String primaryDir : PRIMARY_DIRS) {
            File dir = new File(mAppDir, primaryDir);
            if (dir.exists()) {
                // Folders that already exist under the old names are renamed, so files already in
                // them stay reachable through the new names.
                dir.renameTo(new File(mAppDir, appName.concat(" ").concat(primaryDir)));
            }
        }

        APP_PRIMARY_DIR_AUDIOS = appName.concat(" ").concat(APP_PRIMARY_DIR_AUDIOS);
        APP_PRIMARY_DIR_VIDEOS = appName.concat(" ").concat(APP_PRIMARY_DIR_VIDEOS);
        APP_PRIMARY_DIR_IMAGES = appName.concat(" ").concat(APP_PRIMARY_DIR_IMAGES);
        APP_PRIMARY_DIR_DOCS = appName.concat(" ").concat(APP_PRIMARY_DIR_DOCS);
        APP_PRIMARY_DIR_WB = appName.concat(" ").concat(APP_PRIMARY_DIR_WB);
        PRIMARY_SUB_DIR = appName.concat(" ").concat(PRIMARY_SUB_DIR);

        // The array is prefixed as well, so later loops and renames over PRIMARY_DIRS see the same
        // names as the fields.
        for (int i = 0; i < PRIMARY_DIRS.length; i++) {
            PRIMARY_DIRS[i] = appName.concat(" ").concat(PRIMARY_DIRS[i]);
        }
    }

    public static String getAppDir() {
        return mAppDir;
    }

    /**
     * The temp folder is never prefixed, so this path stays "<app>/.tmp/" whatever the title is.
     */
    public static String getTempDir() {
        return mAppDir + APP_PRIMARY_DIR_TEMP + "/";
    }

    public static String getImageDir() {
        return mAppDir + APP_PRIMARY_DIR_IMAGES + "/";
    }

    public static String getAudioDir() {
        return mAppDir + APP_PRIMARY_DIR_AUDIOS + "/";
    }

    public static String getVideoDir() {
        return mAppDir + APP_PRIMARY_DIR_VIDEOS + "/";
    }

    public static String getDocsDir() {
        return mAppDir + APP_PRIMARY_DIR_DOCS + "/";
    }

    public static String getWBDir() {
        return mAppDir + APP_PRIMARY_DIR_WB + "/";
    }

    /**
     * The Sent getters nest PRIMARY_SUB_DIR inside the category folder, for example "<app>/Foo
     * Images/Foo Sent/".
     */
    public static String getImageSentDir() {
        return getImageDir() + PRIMARY_SUB_DIR + "/";
    }

    public static String getAudioSentDir() {
        return getAudioDir() + PRIMARY_SUB_DIR + "/";
    }

    public static String getVideoSentDir() {
        return getVideoDir() + PRIMARY_SUB_DIR + "/";
    }

    public static String getDocsSentDir() {
        return getDocsDir() + PRIMARY_SUB_DIR + "/";
    }

    /**
     * Returns true only when File.delete succeeds. A null, blank or missing path, or any
     * exception, gives false, and a directory is removed only if it is empty.
     */
    public static boolean deleteFile(String path) {
        try {
            if (path == null || path.trim().length() == 0)
                return false;

            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Returns the text after the last '/'. The input comes back unchanged when it is null, has no
     * slash, or ends with a slash, so "a/b/" stays "a/b/".
     */
    public static String getFilename(String file) {
        try {
            if (file != null) {
                int found = file.lastIndexOf("/");
                if (found >= 0) {
                    if (found + 1 == file.length()) return file;
                    else
                        return file.substring(found + 1);
                }
            }
        } catch (Exception e) {
        }

        return file;
    }

    /**
     * Returns -1 for an empty path, and otherwise the number of direct entries deleted. The
     * deletion is not recursive: a non-empty subfolder fails File.delete, is not counted, and
     * keeps the parent folder in place. On an exception it returns the count reached so far.
     */
    public static int deleteDir(String path) {
        if (TextUtils.isEmpty(path)) return -1;

        int count = 0;

        try {
            File dir = new File(path);

            if (dir.exists() && dir.isDirectory()) {
                String[] files = dir.list();
                if (files != null) {
                    for (String file : files) {
                        if (new File(path, file).delete()) {
                            count++;
                        }
                    }
                }

                dir.delete();
            }
        } catch (Exception e) {
            return count;
        }

        return count;
    }

    /**
     * Cuts at the last dot in the whole string, so callers pass a bare file name. A dot at index
     * 0, as in ".nomedia", keeps the whole name.
     */
    public static String removeFileExt(String file) {
        if (isEmpty(file)) return file;

        int found = file.lastIndexOf(".");
        return found > 0 ? file.substring(0, found) : file;
    }

    private static boolean isEmpty(String path) {
        return path == null || path.length() == 0;
    }

    /**
     * Returns "" unless the file exists, is non-empty and is readable; only then is the extension
     * taken from its bare name.
     */
    public static String getFileExtFromPath(String path) {
        if (!isValidFile(path)) return "";
        return getFileExt(getFilename(path));
    }

    /**
     * Takes the text after the last dot, but only when the dot is neither first nor last:
     * "a.tar.gz" gives "gz", while ".bashrc" and "a." give "".
     */
    public static String getFileExt(String file) {
        if (!isEmpty(file)) {
            int found = file.lastIndexOf(".");
            if (found > 0 && found + 1 < file.length())
                return file.substring(found + 1);
        }

        return "";
    }

    /**
     * Matching ignores case; any other extension maps to None, and a null argument throws.
     */
    public static AppCommon.DocType getDocType(String fileExt) {
        if (fileExt.equalsIgnoreCase("xls") || fileExt.equalsIgnoreCase("xlsx")) {
            return AppCommon.DocType.XLS;
        } else if (fileExt.equalsIgnoreCase("ppt") || fileExt.equalsIgnoreCase("pptx")) {
            return AppCommon.DocType.PPT;
        } else if (fileExt.equalsIgnoreCase("pdf")) {
            return AppCommon.DocType.PDF;
        }

        return AppCommon.DocType.None;
    }

    /**
     * digitGroups is floor(log10(size) / log10(1024)). For 1536 that is floor(3.186 / 3.010) = 1,
     * so the result is 1536 / 1024 = "1.5 KB". For 1023 it is 0, which gives "1,023 B". The
     * pattern keeps at most one decimal and groups thousands.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        int SIZE = 1024;
        final int digitGroups = (int) (Math.log10(size) / Math.log10(SIZE));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(SIZE, digitGroups)) + " " + FILE_SIZE_UNITS[digitGroups];
    }

    /**
     * Uses the same 1024-based scaling as readableFileSize, but with the Zh unit labels.
     */
    public static String readableClockSpeed(long size) {
        if (size <= 0) return "0 Zh";
        int SIZE = 1024;
        final int digitGroups = (int) (Math.log10(size) / Math.log10(SIZE));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(SIZE, digitGroups)) + " " + CLOCK_SPEED_UNITS[digitGroups];
    }

    /**
     * For 3,723,000 ms: hours is 1, minutes is 3,723,000 % 3,600,000 / 60,000 = 2, and seconds is
     * 3, giving "1:02:03". For 65,000 ms the result is "1:05", because minutes are zero-padded
     * only when an hour part is present.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        if (milliseconds <= 0) return "00:00";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        String timerString = "";

        if (hours > 0) {
            timerString = hours + ":";
            if (minutes < 10) {
                timerString += "0";
            }
        }

        timerString += minutes + ":";

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            timerString += "0";
        }

        timerString += seconds;

        // return timer string
        return timerString;
    }

    /**
     * The same path returns true without any I/O, and a missing source returns false. An existing
     * destination is overwritten. A null srcPath throws inside the try and so also ends in false.
     */
    public static boolean copyFile(String srcPath, String destPath) {

        InputStream in = null;
        OutputStream out = null;
        try {

            if (srcPath.equals(destPath)) return true;
            if (!new File(srcPath).exists()) return false;

            in = new FileInputStream(srcPath);
            out = new FileOutputStream(destPath);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, so the loop stops there; a short read just
            // writes fewer bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes ownership of in and closes it whether the copy succeeds or fails. status becomes false
     * on any exception, and an existing destination is truncated by FileOutputStream.
     */
    public static boolean copyFileFromAssets(InputStream in, String destPath) {
        boolean status = true;
        OutputStream out = null;
        try {
            File file = new File(destPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            status = false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
        return status;
    }

    /**
     * Creates or truncates the file and writes text with the platform default charset. Returns
     * false if any step throws.
     */
    public static boolean writeFile(String fileName, String text) {
        try {
            File file = new File(fileName);
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);

            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(text);

            osw.close();

            return true;

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Overwrites fileName with the raw bytes and returns false on any I/O failure.
     */
    public static boolean saveImageBytes(String fileName, byte[] image) {
        try {
            File file = new File(fileName);
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(image);
            fOut.close();

            return true;

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * With checkValid, anything that is not an existing, non-empty, readable file gives "". The
     * lowercased URL's extension comes from MimeTypeMap, or from getFileExt when MimeTypeMap finds
     * none. An unknown extension gives "", and HEIC/HEIF get special handling.
     */
    public static String getMimeType(String url, boolean checkValid) {
        if (TextUtils.isEmpty(url)) return "";
        if (checkValid && !isValidFile(url)) return "";

        url = url.toLowerCase();

        String mimeType = "";
        String type = MimeTypeMap.getFileExtensionFromUrl(url);

        if (TextUtils.isEmpty(type)) {
            type = getFileExt(url);
        }

        if (!TextUtils.isEmpty(type)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        }

        // getMimeTypeFromExtension returns null for unknown extensions, and that null becomes "".
        if (mimeType != null) mimeType = mimeType.toLowerCase();
        else mimeType = "";

        return getSpecialMimeTypeFromExtension(type, mimeType);
    }

    /**
     * "heic" becomes "image/heic" and "heif" becomes "image/heif" even when MimeTypeMap has no
     * mapping; any other extension passes mimeType through.
     */
    private static String getSpecialMimeTypeFromExtension(String extension, String mimeType) {
        extension = extension.toLowerCase();
        if (extension.endsWith("heic")) return "image/" + extension;
        if (extension.endsWith("heif")) return "image/" + extension;
        return mimeType;
    }

    /**
     * A zero-length file counts as invalid as well as a missing one, so callers that save and then
     * check reject empty writes.
     */
    public static boolean isValidFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;

        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) return false;
        return file.canRead();
    }

    /**
     * A missing file and an empty file both give 0, so callers cannot tell them apart.
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) return 0;

        File file = new File(filePath);
        if (file.exists()) return file.length();
        else return 0;
    }

    /**
     * Returns the absolute form only when the file exists; otherwise the input comes back
     * untouched.
     */
    public static String getFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) return filePath;

        File file = new File(filePath);
        if (file.exists()) return file.getAbsolutePath();

        return filePath;
    }

    /**
     * Appends _1, _2, ... before the extension until no file has that name. For example, if
     * "/x/a.jpg" and "/x/a_1.jpg" exist, it returns "/x/a_2.jpg"; with no extension, "a" becomes
     * "a_1". It only checks existence and creates nothing.
     */
    public static String generateFileName(String path) {
        int count = 0;

        String ext = getFileExt(path);
        if (!TextUtils.isEmpty(ext)) {
            ext = "." + ext;
            String name = path.replace(ext, "");
            path = name + ext;

            File file = new File(path);
            if (!file.exists()) return path;

            while (true) {
                count++;
                String filename = name + "_" + count + ext;

                file = new File(filename);
                if (!file.exists()) {
                    path = filename;
                    break;
                }
            }
        } else {
            File file = new File(path);
            if (!file.exists()) return path;

            while (true) {
                count++;
                String filename = path + "_" + count;

                file = new File(filename);
                if (!file.exists()) {
                    path = filename;
                    break;
                }
            }
        }

        return path;
    }

    /**
     * Invalid files, and durations of -1 or 0, all render as "00:00" through milliSecondsToTimer's
     * <= 0 check.
     */
    public static String getFileDurationToTimer(String filePath) {
        try {
            if (isValidFile(filePath)) {
                long durationMillis = getFileDurationMillis(filePath);
                return milliSecondsToTimer(durationMillis);
            }
        } catch (Exception e) {
        }

        return "00:00";
    }

    /**
     * Returns -1 for an invalid file and 0 when the retriever throws. Otherwise the duration
     * metadata string is converted by MyUtils.getLong, with -1 as the fallback passed in.
     */
    public static long getFileDurationMillis(String filePath) {
        if (!isValidFile(filePath)) return -1;

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();

            return MyUtils.getLong(time, -1L);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The argument goes on as a file path, so something is deleted only for an existing file whose
     * name contains "custompic"; otherwise deleteFile receives null and does nothing.
     */
    public static void deleteCustomPicThumbPath(String contactPhoneNumber) {
        if (contactPhoneNumber == null) return;
        deleteFile(getCustomPicThumbPath(contactPhoneNumber));
    }

    /**
     * Deletes the first temp-folder thumbnail matching the session id; when none matches,
     * deleteFile gets null and returns false.
     */
    public static void deleteCustomPicThumbPathByContact(String sessionId) {
        if (sessionId == null) return;
        deleteFile(getCustomPicThumbPathBySessionId(sessionId));
    }

    /**
     * For "/p/CustomPic_1.jpg" it returns getTempDir() + "thumb_CustomPic_1.jpg". Any other
     * ending, including an uppercase ".JPG", gets ".png". A path that already contains "thumb_" is
     * returned as it is, and non-custompic files give null.
     */
    public static String getCustomPicThumbPath(String filePath) {
        if (!isValidFile(filePath)) return null;

        if (filePath.contains("thumb_")) {
            return filePath;
        }

        String path = getFilename(filePath);
        String filename = removeFileExt(path);

        if (path != null && path.toLowerCase().contains("custompic")) {
            return getTempDir() + "thumb_" + filename + (!path.endsWith(".jpg") ? ".png" : ".jpg");
        }

        return null;
    }

    /**
     * Returns the first file in listFiles order whose name contains "thumb_", "custompic"
     * (ignoring case) and the session id, or null when none matches or the temp folder cannot be
     * listed.
     */
    public static String getCustomPicThumbPathBySessionId(String sessionId) {
        String path = null;

        File tempDir = new File(FileUtils.getTempDir());
        File[] tempFiles = tempDir.listFiles();
        if (tempFiles != null && tempFiles.length != 0) {
            for (File tempFile : tempFiles) {
                String file = tempFile.getName();
                if (file.contains("thumb_")) {
                    if (file.toLowerCase().contains("custompic") && file.contains(sessionId)) {

                        path = tempFile.getAbsolutePath();
                        break;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Threshold of 200 * 1024 = 204,800 bytes; files at or below it serve as their own thumbnail.
     */
    private static final float THUMB_IMAGE_SIZE = 200f * FILE_SIZE_KB;
    /**
     * createThumbImage uses a quarter of this, 64 px, for small images, and the default 256 px
     * otherwise.
     */
    private static final float THUMB_IMAGE_MIN_RESOLUTION = 256;
    private static final float THUMB_IMAGE_DEFAULT_RESOLUTION = 256;

    public static boolean needThumbImage(AppCommon.ChatMsg msg) {
        return needThumbImage(msg, true);
    }

    /**
     * A valid existing thumbnail returns false when checkThumbMaped is set. Files of at most
     * 204,800 bytes, including missing files with size 0, have msg.ft.thumbnailPath set to their
     * own path and return false. Only larger files return true.
     */
    public static boolean needThumbImage(AppCommon.ChatMsg msg, boolean checkThumbMaped) {
        if (checkThumbMaped) {
            if (isValidFile(msg.ft.thumbnailPath)) return false;
        }

        long size = getFileSize(msg.ft.path);
        if (size <= THUMB_IMAGE_SIZE) {
            msg.ft.thumbnailPath = msg.ft.path;
            return false;
        }

        return true;
    }

    /**
     * This is substring matching, so "jpeg" does not match while "png" and "gif" do; null gives
     * false.
     */
    private static boolean isImageExtn(String ext) {
        if (ext == null) return false;
        ext = ext.toLowerCase();
        return ext.contains("jpg") || ext.contains("png") || ext.contains("bmp") || ext.contains("gif");
    }

    /**
     * For a known type, the file is named <type prefix><yyyyMMdd-HHmmssSSS>.<ext> in that type's
     * Sent folder, so a FtImage "/x/pic.png" becomes "IMG-<timestamp>.png". Types without a case
     * return null. An empty path or type None takes the else branch instead, which keeps the
     * original file name after a UNKI- or UNKD- stamp.
     */
    public static String getDestPath(AppCommon.ChatType type, String path) {
        String dest = null;

        String filename = FileUtils.getFilename(path);
        String ext = FileUtils.getFileExt(filename);

        final String timeStamp = AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());

        if (!TextUtils.isEmpty(path) && type != AppCommon.ChatType.None) {
            switch (type) {
                case FtImage:
                    dest = FileUtils.getImageSentDir() + "IMG-" + timeStamp;
                    break;

                case FtAudio:
                    dest = FileUtils.getAudioSentDir() + "AUD-" + timeStamp;
                    break;

                case FtVideo:
                    dest = FileUtils.getVideoSentDir() + "VID-" + timeStamp;
                    break;

                case FtFile:
                    dest = FileUtils.getDocsSentDir() + "DOC-" + timeStamp;
                    break;
                case DocShare:
                    dest = FileUtils.getDocsSentDir() + "DS-" + timeStamp;
                    break;

                case None:
                default:
                    return null;
            }

            if (TextUtils.isEmpty(dest)) dest = "" + System.currentTimeMillis();
            dest += "." + ext;
        } else {
            // Only extensions accepted by isImageExtn go to the image Sent folder; everything else
            // goes to the docs Sent folder.
            if (isImageExtn(ext)) {
                dest = FileUtils.getImageSentDir() + "UNKI-" + timeStamp + "_" + filename;
            } else {
                dest = FileUtils.getDocsSentDir() + "UNKD-" + timeStamp + "_" + filename;
            }
        }

        return dest;
    }

    /**
     * Returns null when the size is acceptable, and otherwise a localized error from Lang.getText.
     * A missing file has size 0 and gets the invalid-file message; the upper limit is
     * ChatUtils.MAX_FT_SIZE.
     */
    public static String isValidFTSize(String file) {
        long size = FileUtils.getFileSize(file);
        if (size == 0) {
            return Lang.getText("", "Invalid file");
        } else if (size > ChatUtils.MAX_FT_SIZE) {
            return Lang.getText("", "File size is higher than limits");
        }
        return null;
    }

    /**
     * Before queueing, entries that need no copy are marked isSuccess: already-copied entries when
     * checkCopied is set (reusing srcPath), entries whose source equals the destination, and
     * DocShare entries carrying the "docshare" marker. Every entry is then queued for FileCopier,
     * which starts if none is running. An empty list returns before touching the queue.
     */
    public static void generateCopyChatFiles(List<AppCommon.CopyFtFile> chatMsgFiles, boolean checkCopied) {
        if (chatMsgFiles.size() == 0) return;
        for (AppCommon.CopyFtFile chatMsgFile : chatMsgFiles) {
            if (checkCopied && chatMsgFile.isCopied) {
                chatMsgFile.destPath = chatMsgFile.srcPath;
                chatMsgFile.isSuccess = true;
            } else {
                if (chatMsgFile.srcPath.equals(chatMsgFile.destPath)) {
                    chatMsgFile.isCopied = true;
                    chatMsgFile.isSuccess = true;
                }
            }
            if (chatMsgFile.type == AppCommon.ChatType.DocShare && chatMsgFile.destPath.equals("docshare")) {
                chatMsgFile.destPath = chatMsgFile.srcPath;
                chatMsgFile.isSuccess = true;
            }
        }

        // The add and the liveness check share the lock that FileCopier holds when it finds the
        // queue empty and clears mFileCopier. A new entry is therefore either picked up by the
        // running copier or sees null and starts a new one.
        synchronized (mCopyChatFiles) {
            mCopyChatFiles.addAll(chatMsgFiles);
            if (mFileCopier == null || !mFileCopier.isAlive()) {
                mFileCopier = new FileCopier();
                mFileCopier.start();
            }
        }
    }

    /**
     * Clears both the pending and the finished lists; a copy already in progress still completes
     * and reaches onPostExecute.
     */
    public static void stopCopyChatFiles() {
        synchronized (mCopyChatFiles) {
            mCopyChatFiles.clear();
        }
        mCopiedFtFiles.clear();
    }

    /**
     * Scanning happens only when settings exist and showOnGallery is on. The scanner object stays
     * reachable through its connection until the callback disconnects.
     */
    public static void fileScan(String filePath) {
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if (settings != null) {
            if (settings.chatsAndCalls.showOnGallery) {
                new SingleMediaScanner(MainActivity.getThis(), new File(filePath));
            }
        }
    }

    /**
     * Connects in the constructor, scans once onMediaScannerConnected fires, and disconnects in
     * onScanCompleted, so each instance handles exactly one file. Passing a null MIME type lets
     * the scanner infer it from the extension.
     */
    private static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private final MediaScannerConnection mMs;
        private final File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }
    }

    /**
     * Only a MEDIA_MOUNTED state counts, so a read-only mount returns false.
     */
    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The byte count is availableBlocks * blockSize: 1,000,000 blocks of 4096 bytes are
     * 4,096,000,000 bytes, which readableFileSize shows as "3.8 GB".
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return readableFileSize(availableBlocks * blockSize);
    }

    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return readableFileSize(totalBlocks * blockSize);
    }

    /**
     * Measures the volume that holds the app's media directory, and returns the string "-1" when
     * external storage is not mounted.
     */
    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = FileUtils.getExternalStorageDir();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return readableFileSize(availableBlocks * blockSize);
        } else {
            return "-1";
        }
    }

    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = FileUtils.getExternalStorageDir();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return readableFileSize(totalBlocks * blockSize);
        } else {
            return "-1";
        }
    }

    /**
     * Queue of (url, savePath) pairs consumed in FIFO order by MapIconDownloader.
     */
    private static final ArrayList<Pair<String, String>> mPendingMapIcons = new ArrayList<>();
    private static MapIconDownloader mMapIconDownloader = null;

    /**
     * Returns the target path at once, before any download happens, so callers must check
     * isValidFile later. title becomes the file name as given, and nothing is queued when a valid
     * file already exists.
     */
    public static String generateMapIconForURL(String title, String mapUrl) {
        if (TextUtils.isEmpty(mapUrl)) return null;
        String path = FileUtils.getTempDir() + title + ".jpg";
        if (!isValidFile(path)) {
            mPendingMapIcons.add(new Pair<>(mapUrl, path));
            if (mMapIconDownloader == null || !mMapIconDownloader.isAlive()) {
                mMapIconDownloader = new MapIconDownloader();
                mMapIconDownloader.start();
            }
        }

        return path;
    }

    /**
     * Drains the queue front to back. Any exception ends the thread, and the remaining entries
     * wait until the next generateMapIconForURL call finds the thread dead and starts another.
     */
    private static class MapIconDownloader extends Thread {
        @Override
        public void run() {
            try {
                while (mPendingMapIcons.size() != 0) {
                    Pair<String, String> pair = mPendingMapIcons.remove(0);

                    String urlImage = pair.first;
                    String savePath = pair.second;

                    if (TextUtils.isEmpty(savePath)) continue;

                    // This first connection is used only to read the content length;
                    // saveUrlContent opens the URL again to stream the body.
                    URL url = new URL(urlImage);
                    URLConnection con = url.openConnection();
                    int contentLength = con.getContentLength();

                    saveUrlContent(url, contentLength, new File(savePath));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies exactly contentLength bytes in chunks of up to 8192, so 20,000 bytes arrive as 8192,
     * 8192 and 3616. An unknown length or an early end of stream throws, and the finally block
     * deletes the partial file. A length of 0 leaves an empty file, which isValidFile rejects.
     */
    private static void saveUrlContent(URL url, int contentLength, File dest) throws Exception {
        if (contentLength < 0) throw new IOException("Unknown content length");
        boolean done = false;
        try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            long remaining = contentLength;
            while (remaining > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) throw new EOFException();
                out.write(buffer, 0, read);
                remaining -= read;
            }
            out.flush();
            done = true;
        } finally {
            if (!done) dest.delete();
        }
    }

    /**
     * A running downloader finishes its current file and then exits when it sees the empty list.
     */
    public static void stopMapIconDownloader() {
        mPendingMapIcons.clear();
    }

    /**
     * Queue of (thumbnailPath, sourcePath) pairs; producers and ThumbDownloader touch it only
     * while holding its monitor.
     */
    private static final ArrayList<Pair<String, String>> mPendingThumbs = new ArrayList<>();
    private static ThumbDownloader mThumbDownloader = null;

    /**
     * The thumbnail goes to "<docs dir>mystatus<statusId>_thumbnail.jpg". The path is returned at
     * once and a job is queued only when no valid file exists yet.
     */
    public static String generateThumbForMyStatus(String statusId, String path) {
        String thumbnailPath = FileUtils.getDocsDir() + "mystatus" + statusId + "_thumbnail.jpg";

        if (!isValidFile(thumbnailPath)) {
            synchronized (mPendingThumbs) {
                mPendingThumbs.add(new Pair<>(thumbnailPath, path));
                if (mThumbDownloader == null || !mThumbDownloader.isAlive()) {
                    mThumbDownloader = new ThumbDownloader();
                    mThumbDownloader.start();
                }
            }
        }

        return thumbnailPath;
    }

    /**
     * The target path comes from MocaBridge, and the source is the message's file; the
     * queue-and-start logic is the same as for status thumbnails.
     */
    public static String generateThumbImageOfChat(AppCommon.ChatMsg chatMsg) {
        String thumbnailPath = MocaBridge.getThumbPathByChatMsg(chatMsg);
        if (!isValidFile(thumbnailPath)) {
            synchronized (mPendingThumbs) {
                mPendingThumbs.add(new Pair<>(thumbnailPath, chatMsg.ft.path));
                if (mThumbDownloader == null || !mThumbDownloader.isAlive()) {
                    mThumbDownloader = new ThumbDownloader();
                    mThumbDownloader.start();
                }
            }
        }
        return thumbnailPath;
    }

    /**
     * Same as generateThumbImageOfChat, but takes the path from MocaBridge.getThumbPathOfSelfMsg.
     */
    public static String generateThumbImageOfSelfChat(AppCommon.ChatMsg chatMsg) {
        String thumbnailPath = MocaBridge.getThumbPathOfSelfMsg(chatMsg);
        if (!isValidFile(thumbnailPath)) {
            synchronized (mPendingThumbs) {
                mPendingThumbs.add(new Pair<>(thumbnailPath, chatMsg.ft.path));
                if (mThumbDownloader == null || !mThumbDownloader.isAlive()) {
                    mThumbDownloader = new ThumbDownloader();
                    mThumbDownloader.start();
                }
            }
        }
        return thumbnailPath;
    }

    /**
     * Same path source and queueing as generateThumbImageOfChat.
     */
    public static String generateThumbImageExifImageChat(AppCommon.ChatMsg chatMsg) {
        String thumbnailPath = MocaBridge.getThumbPathByChatMsg(chatMsg);
        if (!isValidFile(thumbnailPath)) {
            synchronized (mPendingThumbs) {
                mPendingThumbs.add(new Pair<>(thumbnailPath, chatMsg.ft.path));
                if (mThumbDownloader == null || !mThumbDownloader.isAlive()) {
                    mThumbDownloader = new ThumbDownloader();
                    mThumbDownloader.start();
                }
            }
        }
        return thumbnailPath;
    }

    /**
     * Puts "<id>_thumbnail.jpg" in the Sent folder for the message type; other types give null.
     */
    public static String getThumbPathOfSelfMsg(AppCommon.ChatMsg chatMsg) {
        String thumbnailPath = null;
        if (chatMsg.type == AppCommon.ChatType.FtImage) {
            thumbnailPath = FileUtils.getImageSentDir() + chatMsg.id + "_thumbnail.jpg";
        } else if (chatMsg.type == AppCommon.ChatType.FtVideo) {
            thumbnailPath = FileUtils.getVideoSentDir() + chatMsg.id + "_thumbnail.jpg";
        } else if (chatMsg.type == AppCommon.ChatType.FtAudio) {
            thumbnailPath = FileUtils.getAudioSentDir() + chatMsg.id + "_thumbnail.jpg";
        } else if (chatMsg.type == AppCommon.ChatType.FtFile) {
            thumbnailPath = FileUtils.getDocsSentDir() + chatMsg.id + "_thumbnail.jpg";
        }
        return thumbnailPath;
    }

    /**
     * Takes pairs under the queue lock and clears mThumbDownloader under that same lock once the
     * queue is empty, the same handoff FileCopier uses. Video sources get a MINI_KIND frame saved
     * as JPEG at quality 100, and everything else goes through createThumbImage.
     */
    private static class ThumbDownloader extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    Bitmap bitmap = null;

                    Pair<String, String> pair;
                    synchronized (mPendingThumbs) {
                        if (mPendingThumbs.size() == 0) {
                            mThumbDownloader = null;
                            break;
                        }
                        pair = mPendingThumbs.remove(0);
                    }

                    String thumbnailPath = pair.first;
                    String resourcePath = pair.second;

                    // An empty source path or a missing source file skips the entry without
                    // writing anything.
                    if (!TextUtils.isEmpty(resourcePath)) {
                        File file = new File(resourcePath);
                        if (!file.exists()) {
                            continue;
                        }
                        // With checkValid true, an empty or unreadable file gets "" as its type
                        // and falls through to createThumbImage.
                        String mimeType = FileUtils.getMimeType(file.getPath(), true);
                        if (mimeType.contains("video")) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                            if (bitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] buffer = stream.toByteArray();
                                FileOutputStream fos = new FileOutputStream(thumbnailPath);
                                fos.write(buffer);
                                fos.close();
                            }
                        } else {
                            createThumbImage(file.getAbsolutePath(), thumbnailPath);
                        }
                    }
                }
            } catch (Exception e) {
            }

            // The refresh is posted to the main thread because fragment updates must run there; it
            // is skipped when no activity exists.
            if (MainActivity.getThis() != null) {
                MainActivity.getThis().mHandler.post(this::onPostExecute);
            }
        }

        /**
         * Refreshes the chat list only if nothing was queued between the worker's exit and this
         * posted call.
         */
        private void onPostExecute() {
            if (mPendingThumbs.size() == 0) {
                if (ChatViewRecyclerViewFragment.isActive()) {
                    ChatViewRecyclerViewFragment.getThis().updateListView(TAG + "->onPostExecute", false, false, false);
                }
            }
        }
    }

    /**
     * The running thread sees the empty queue at its next check and exits.
     */
    public static void stopThumbDownloader() {
        synchronized (mPendingThumbs) {
            mPendingThumbs.clear();
        }
    }

    /**
     * Queue of (icon path, message) pairs. Only one UrlIconDownloader runs at a time, and each
     * one's onPostExecute starts the next.
     */
    private static final ArrayList<Pair<String, AppCommon.ChatMsg>> mPendingUrls = new ArrayList<>();
    private static UrlIconDownloader mUrlIconDownloader = null;

    /**
     * The listener is called synchronously on the two early exits, so it must be non-null there. A
     * path already queued, compared ignoring case, returns without queueing again. The path
     * "<temp>/<id>.jpg" is returned even while its download is still pending.
     */
    public static String generateIconTitleFromUrl(AppCommon.ChatMsg msg, OnAsyncStatusListener listener) {
        if (msg == null || msg.urlMsg == null) return null;

        String path = getTempDir() + msg.id + ".jpg";
        if (isValidFile(path)) {
            listener.onAsyncStatus("valid path", msg, null);
            return path;
        }
        if (!isNeedDownload(msg.urlMsg)) {
            listener.onAsyncStatus("already:" + msg.urlMsg.downloadStatus, msg, null);
            return path;
        }

        for (int i = 0; i < mPendingUrls.size(); i++) {
            if (mPendingUrls.get(i).first.equalsIgnoreCase(path)) {
                return path;
            }
        }

        mPendingUrls.add(new Pair<>(path, msg));

        downloadUrlIcon(listener);

        return path;
    }

    /**
     * Events passed are "valid path", "already:<status>", "failed" and "completed"; only
     * "completed" carries a title, which is "" after a failure.
     */
    public interface OnAsyncStatusListener {
        void onAsyncStatus(String event, AppCommon.ChatMsg chatMsg, String title);
    }

    /**
     * Handles one message per thread. title and chatMsg are set on the worker thread and read in
     * onPostExecute on the main thread.
     */
    private static class UrlIconDownloader extends Thread {
        private final Pair<String, AppCommon.ChatMsg> chatMsgPair;
        private AppCommon.ChatMsg chatMsg = null;
        private final OnAsyncStatusListener listener;
        private String title;

        private UrlIconDownloader(Pair<String, AppCommon.ChatMsg> pair, OnAsyncStatusListener listener) {
            chatMsgPair = pair;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                String path = chatMsgPair.first;
                AppCommon.ChatMsg msg = chatMsgPair.second;
                chatMsg = msg;

                // Returning here skips the posted onPostExecute, so the chain stops until another
                // generateIconTitleFromUrl call starts a downloader.
                if (chatMsg.urlMsg == null) return;

                // A message already marked Error skips the network but still posts onPostExecute.
                if (chatMsg.urlMsg.downloadStatus != UrlMsg.UrlDownloadStatus.Error) {

                    String uri = chatMsg.urlMsg.url;
                    // The first URL that HyperlinkUtil extracts from the text is used; when none
                    // is found, the raw text is used.
                    List<String> urls = HyperlinkUtil.extractUrls(chatMsg.urlMsg.url);
                    if (urls.size() != 0) uri = urls.get(0);

                    if (!(uri.startsWith("https") || uri.startsWith("http"))) uri = "https://" + uri;

                    Document document = Jsoup.connect(uri).get();
                    title = document.title();

                    Element image = document.select("img").first();
                    // Uses the first <img> with a src, resolved to an absolute URL; when there is
                    // none, the page's final URL after redirects is fetched as the icon.
                    String iconURL = image != null && image.hasAttr("src") ? image.absUrl("src") : expand(uri);

                    URL url = new URL(iconURL);
                    URLConnection con = url.openConnection();
                    int contentLength = con.getContentLength();

                    // A body of unknown or zero length marks Error without writing the file.
                    if (contentLength > 0) {
                        File f = new File(path);
                        saveUrlContent(url, contentLength, f);

                        chatMsg.urlMsg.downloadStatus = UrlMsg.UrlDownloadStatus.Finish;
                    } else {
                        chatMsg.urlMsg.downloadStatus = UrlMsg.UrlDownloadStatus.Error;
                    }
                }
            } catch (Exception e) {
                // Any network or parse failure marks Error and sends "failed"; onPostExecute then
                // still sends "completed" with an empty title.
                title = "";
                chatMsg.urlMsg.downloadStatus = UrlMsg.UrlDownloadStatus.Error;
                if (listener != null) listener.onAsyncStatus("failed", chatMsg, null);
            }

            if (MainActivity.getThis() != null) {
                MainActivity.getThis().mHandler.post(this::onPostExecute);
            }
        }

        /**
         * Runs on the main thread. It replaces the cached message's urlMsg with a new UrlMsg
         * carrying the title and final status, so the stored copy reflects the result. It then
         * starts the next queued URL with this same listener, and any exception is swallowed.
         */
        protected void onPostExecute() {
            try {
                if (chatMsg != null) {
                    AppCommon.ChatMsg cached = AppDataManager.getInstance().getChatMsg(chatMsg.phoneNumber,
                            chatMsg.gid, chatMsg.id);
                    if (cached != null && cached.urlMsg != null) {
                        cached.urlMsg = new UrlMsg(chatMsg.id, chatMsg.urlMsg.url, title, chatMsg.msgAt,
                                chatMsg.urlMsg.downloadStatus);
                        if (listener != null)
                            listener.onAsyncStatus("completed", cached, title);
                    } else {
                        if (listener != null)
                            listener.onAsyncStatus("completed", chatMsg, title);
                    }
                    downloadUrlIcon(listener);
                }
            } catch (Exception e) {
            }
        }

        /**
         * HttpURLConnection follows same-protocol redirects by default, so getURL after connect
         * returns the final address. A non-HTTP URL fails the cast, and run's catch handles that.
         */
        public String expand(String url) throws Exception {
            URL u = new URL(url);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            url = con.getURL().toString();
            con.disconnect();
            return url;
        }
    }

    /**
     * Starts at most one thread. It pops the head of the queue; an entry that no longer needs
     * downloading is dropped without a callback, and the next entry waits for a later call.
     */
    private static void downloadUrlIcon(OnAsyncStatusListener listener) {
        if (mUrlIconDownloader == null || !mUrlIconDownloader.isAlive()) {
            if (mPendingUrls.size() != 0) {
                Pair<String, AppCommon.ChatMsg> pair = mPendingUrls.remove(0);
                if (pair != null && pair.second != null && isNeedDownload(pair.second.urlMsg)) {
                    mUrlIconDownloader = new UrlIconDownloader(pair, listener);
                    mUrlIconDownloader.start();
                }
            }
        }
    }

    /**
     * Any status other than Error or Finish counts as still pending; a null msg throws.
     */
    private static boolean isNeedDownload(UrlMsg msg) {
        return !(msg.downloadStatus == UrlMsg.UrlDownloadStatus.Error ||
                msg.downloadStatus == UrlMsg.UrlDownloadStatus.Finish);
    }

    /**
     * The running thread finishes its own URL; its onPostExecute then finds the queue empty and
     * starts nothing.
     */
    public static void stopUrlIconDownloader() {
        mPendingUrls.clear();
    }


    /**
     * DST_IN keeps the existing pixels scaled by the alpha of the drawn color, so 255 leaves them
     * unchanged and 128 roughly halves their alpha. Only the low byte of opacity is used, so 300
     * acts as 44. Immutable bitmaps are first copied to a mutable ARGB_8888 copy, while mutable
     * ones are changed in place.
     */
    public static Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bitmap);
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return bitmap;
    }

    /**
     * When the EXIF orientation tag is non-zero, BitmapUtils.resizeAndExifRotate is called with
     * srcPath as both input and output before decoding. The thumbnail is a centre-cropped square:
     * 1024x768 gives 256x256, but 1000x400 gives 64x64 because 400 / 2 < 256. It is saved as PNG;
     * a decode failure or any exception leaves no file.
     */
    public static void createThumbImage(String srcPath, String destPath) {
        try {
            ExifInterface ei = new ExifInterface(srcPath);
            int rotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            if (rotation != 0) {
                BitmapUtils.resizeAndExifRotate(srcPath, srcPath, -1, -1);
            }

            InputStream in = new FileInputStream(srcPath);

            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) return;

            float width = bitmap.getWidth(), height = bitmap.getHeight();
            float thumbSize = THUMB_IMAGE_DEFAULT_RESOLUTION;
            if (width / 2 < 256.0f || height / 2 < 256.0f) {
                thumbSize = THUMB_IMAGE_MIN_RESOLUTION / 4;
            }
            bitmap.setHasAlpha(true);

            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, Math.round(thumbSize), Math.round(thumbSize));

            // Opacity 255 leaves the pixels unchanged but yields a mutable bitmap.
            thumb = FileUtils.adjustOpacity(thumb, 255);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            FileOutputStream fos = new FileOutputStream(destPath);
            fos.write(byteArray);
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Pending copies guarded by their own monitor; finished entries are added by FileCopier and
     * drained on the main thread in onPostExecute.
     */
    private static final ArrayList<AppCommon.CopyFtFile> mCopyChatFiles = new ArrayList<>();
    private static FileCopier mFileCopier = null;
    private static final List<AppCommon.CopyFtFile> mCopiedFtFiles = new ArrayList<>();

    /**
     * Takes entries under the queue lock and clears mFileCopier when it finds the queue empty.
     * Pre-marked entries pass straight to the finished list; the rest are copied and then added
     * whether the copy worked or not. Any exception stops the loop but still posts onPostExecute.
     */
    private static class FileCopier extends Thread {
        @Override
        public void run() {

            try {
                while (true) {
                    AppCommon.CopyFtFile copied;
                    synchronized (mCopyChatFiles) {
                        if (mCopyChatFiles.size() == 0) {
                            mFileCopier = null;
                            break;
                        }
                        copied = mCopyChatFiles.remove(0);
                    }

                    if (copied.isSuccess) {
                        mCopiedFtFiles.add(copied);
                    } else {
                        // The "getpath" marker asks for a fresh destination in the type's Sent
                        // folder from getDestPath.
                        if (!TextUtils.isEmpty(copied.destPath) && copied.destPath.equals("getpath"))
                            copied.destPath = getDestPath(copied.type, copied.srcPath);
                        copied.isSuccess = FileUtils.copyFile(copied.srcPath, copied.destPath);
                        mCopiedFtFiles.add(copied);
                    }
                }
            } catch (Exception e) {
            }

            if (MainActivity.getThis() != null) {
                MainActivity.getThis().mHandler.post(this::onPostExecute);
            }
        }

        /**
         * Failed copies are dropped silently. Picker entries with directForward and several
         * numbers are forwarded to each number; a single number, and non-picker entries other than
         * DocShare, are sent to the open chat. directSend forwards once, other picker entries
         * collect previews, and DocShare entries without a valid file also collect previews.
         */
        protected void onPostExecute() {
            while (mCopiedFtFiles.size() != 0) {
                AppCommon.CopyFtFile copied = mCopiedFtFiles.remove(0);
                if (copied.isSuccess) {
                    if (copied.isContactPicker) {
                        if (copied.directForward) {
                            if (copied.phoneNumbers.size() > 1) {
                                for (String number : copied.phoneNumbers) {
                                    // A first character of 'c' makes isNotContact false and any
                                    // other first character makes it true; that character is
                                    // always stripped, so "cABC" targets "ABC". An empty number
                                    // throws.
                                    boolean isNotContact = number.charAt(0) != 'c';
                                    String toPhoneNumber = number.substring(1);
                                    ContactsPickerRecyclerviewFragment.getThis().forwardChat(
                                            isNotContact, toPhoneNumber, copied.type, "", copied.destPath, copied.caption
                                    );
                                }
                            } else sentChatViewFt(copied);
                        } else if (copied.directSend) {
                            ContactsPickerRecyclerviewFragment.getThis().forwardChat(
                                    copied.isGroup, copied.toPhoneNumber, copied.type, "", copied.destPath, copied.caption
                            );
                        } else {
                            if (!TextUtils.isEmpty(copied.destPath)) {
                                AppCommon.ImagePreview imagePreview = MyStatusManager.generateImagePreview(copied.destPath);
                                imagePreview.caption = copied.caption;
                                AppDataManager.getInstance().addImagePreviewList(imagePreview);

                                // Only the entry flagged isLast opens the preview screen, after
                                // earlier entries in FIFO order have added their previews.
                                if (copied.isLast) {
                                    if (AppDataManager.getInstance().getImagePreviewListSize() != 0) {
                                        HashMap<String, String> data = new HashMap<>();
                                        data.put("requestcode", String.valueOf(0));
                                        data.put("whom", TextUtils.join(",", copied.phoneNumbers));
                                        data.put("ispicker", String.valueOf(true));
                                        data.put("ismystatusselected", String.valueOf(copied.isMyStatusSelected));
                                        data.put("caption", String.valueOf(copied.isMyStatusSelected));
                                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, data);
                                    }
                                }
                            }
                        }
                    } else {
                        if (copied.type == AppCommon.ChatType.DocShare) {
                            if (FileUtils.isValidFile(copied.destPath)) {
                                sentChatViewFt(copied);
                            } else {
                                AppCommon.ImagePreview imagePreview = MyStatusManager.generateImagePreview(copied.destPath);
                                imagePreview.type = AppCommon.ChatType.DocShare;
                                imagePreview.caption = copied.caption;
                                AppDataManager.getInstance().addImagePreviewList(imagePreview);

                                // The DocShare preview opens once the isLast entry is reached, as
                                // in the picker branch, but passes only requestcode and whom.
                                if (copied.isLast) {
                                    if (AppDataManager.getInstance().getImagePreviewListSize() != 0) {
                                        HashMap<String, String> data = new HashMap<>();
                                        data.put("requestcode", String.valueOf(0));
                                        data.put("whom", TextUtils.join(",", copied.phoneNumbers));
                                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, data);
                                    }
                                }
                            }
                        } else {
                            sentChatViewFt(copied);
                        }
                    }
                }
            }
        }

        /**
         * The temp cache source is removed only when the copy went to a different path. The send
         * runs 150 ms later on the main handler and is dropped if the chat view is not active at
         * that moment.
         */
        private void sentChatViewFt(AppCommon.CopyFtFile copied) {
            if (!copied.srcPath.equals(copied.destPath)) {
                FileChooser.removeTempCacheFile(copied.srcPath);
            }
            MainActivity.getThis().mHandler.postDelayed(() -> {
                if (ChatViewRecyclerViewFragment.isActive()) {
                    ChatViewRecyclerViewFragment.getThis().sendFt(
                            copied.type, copied.destPath, copied.isLast, copied.caption
                    );
                }
            }, 150);
        }
    }
}
