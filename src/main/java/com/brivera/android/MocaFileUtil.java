/*
 * Sets up an app's on-disk folders and offers common file operations as static helpers. setAppDir
 * creates a private primary directory with cache, temp and DocShare subfolders, plus a folder
 * under external storage with app-name-prefixed Images, Audios, Videos and Docs folders. The
 * directory getters only join the stored prefixes, so before setAppDir runs they return relative
 * names such as ".sdkcache/". writeObject and readObject share the temp directory, and the custom
 * picture names resolve into the cache directory. The other helpers handle names, extensions, MIME
 * types, copying, reading, writing and readable sizes. Most of them swallow exceptions and report
 * failure as null, false or -1.
 */
package com.brivera.android;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

final class MocaFileUtil {
    public static final String TAG = "MocaFileUtil";

    private static final String APP_PRIMARY_DIR_SDKCACHE = ".sdkcache";
    private static final String APP_PRIMARY_DIR_SDKTEMP = ".sdktmp";
    private static final String APP_PRIMARY_DIR_DOC_SHARE = "DocShare";
    /**
     * Subfolders that setAppDir creates under the primary directory, in this order.
     */
    private static final String[] APP_PRIMARY_DIRS = {
            APP_PRIMARY_DIR_SDKCACHE,
            APP_PRIMARY_DIR_SDKTEMP,
            APP_PRIMARY_DIR_DOC_SHARE
    };
    /**
     * Folder names under the secondary directory. They are not final because setAppDir rewrites
     * them to "<appName> Images" style names, and the getters read whatever value is current.
     */
    private static String APP_PRIMARY_DIR_IMAGE = "Images";
    private static String APP_PRIMARY_DIR_AUDIO = "Audios";
    private static String APP_PRIMARY_DIR_VIDEO = "Videos";
    private static String APP_PRIMARY_DIR_DOC = "Docs";
    /**
     * Once setAppDir succeeds, both hold absolute paths ending in "/". Until then they are empty.
     */
    private static String mPrimaryAppDir = "";
    private static String mSecondaryAppDir = "";

    private MocaFileUtil() {
    }

    /**
     * Any exception is swallowed. A failure part way leaves the fields holding whatever had been
     * assigned so far, and the caller gets no signal.
     */
    protected static void setAppDir(String appName, String primaryAppDir) {
        try {
            File primaryDir = new File(primaryAppDir);
            if (!primaryDir.exists()) {
                primaryDir.mkdirs();
            }
            mPrimaryAppDir = primaryDir.getAbsolutePath();
            for (int i = 0; i < APP_PRIMARY_DIRS.length; i++) {
                File file = new File(mPrimaryAppDir, APP_PRIMARY_DIRS[i]);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
            // The slash is added only after the subfolders exist, so every getter can append a
            // folder name directly.
            mPrimaryAppDir = mPrimaryAppDir + "/";
            mSecondaryAppDir = MocaImpl.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/";
            // This runs only while the image name is still the unprefixed default, which is the
            // first call. Existing plain "Images", "Audios", "Videos" or "Docs" folders are
            // renamed in place to "<appName> Images" style names, and the matching field is
            // updated so the folder is reused rather than recreated.
            if (APP_PRIMARY_DIR_IMAGE.equals("Images")) {
                String[] PRIMARY_DIR_NONMEDIA = {APP_PRIMARY_DIR_IMAGE, APP_PRIMARY_DIR_AUDIO, APP_PRIMARY_DIR_VIDEO, APP_PRIMARY_DIR_DOC};
                for (int i = 0; i < 4; i++) {
                    File sdPrimaryDir = new File(mSecondaryAppDir, PRIMARY_DIR_NONMEDIA[i]);
                    if (sdPrimaryDir.exists() && sdPrimaryDir.isDirectory()) {
                        sdPrimaryDir.renameTo(new File(mSecondaryAppDir, appName + " " + PRIMARY_DIR_NONMEDIA[i]));
                        switch (PRIMARY_DIR_NONMEDIA[i]) {
                            case "Images":
                                APP_PRIMARY_DIR_IMAGE = appName + " " + PRIMARY_DIR_NONMEDIA[i];
                                break;
                            case "Audios":
                                APP_PRIMARY_DIR_AUDIO = appName + " " + PRIMARY_DIR_NONMEDIA[i];
                                break;
                            case "Videos":
                                APP_PRIMARY_DIR_VIDEO = appName + " " + PRIMARY_DIR_NONMEDIA[i];
                                break;
                            case "Docs":
                                APP_PRIMARY_DIR_DOC = appName + " " + PRIMARY_DIR_NONMEDIA[i];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            File file = new File(mSecondaryAppDir, APP_PRIMARY_DIR_IMAGE);
            // Whether all four names get the prefix depends on the image name alone. The contains
            // check stops a repeat call with the same appName from producing "App App Images".
            if (!APP_PRIMARY_DIR_IMAGE.contains(appName)) {
                APP_PRIMARY_DIR_IMAGE = appName + " " + APP_PRIMARY_DIR_IMAGE;
                APP_PRIMARY_DIR_AUDIO = appName + " " + APP_PRIMARY_DIR_AUDIO;
                APP_PRIMARY_DIR_VIDEO = appName + " " + APP_PRIMARY_DIR_VIDEO;
                APP_PRIMARY_DIR_DOC = appName + " " + APP_PRIMARY_DIR_DOC;
            }
            String[] sdPrimaryDirs = {
                    APP_PRIMARY_DIR_IMAGE,
                    APP_PRIMARY_DIR_AUDIO,
                    APP_PRIMARY_DIR_VIDEO,
                    APP_PRIMARY_DIR_DOC};
            // Creates whichever of the four secondary folders do not exist yet.
            for (int i = 0; i < 4; i++) {
                File sdPrimaryDir = new File(mSecondaryAppDir, sdPrimaryDirs[i]);
                if (!sdPrimaryDir.exists()) {
                    sdPrimaryDir.mkdirs();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each getter joins a stored prefix, a folder name and a slash. No directory is checked or
     * created here.
     */
    protected static String getCacheDir() {
        return mPrimaryAppDir + APP_PRIMARY_DIR_SDKCACHE + "/";
    }

    protected static String getTempDir() {
        return mPrimaryAppDir + APP_PRIMARY_DIR_SDKTEMP + "/";
    }

    protected static String getDocShareDir() {
        return mPrimaryAppDir + APP_PRIMARY_DIR_DOC_SHARE + "/";
    }

    protected static String getImageDir() {
        return mSecondaryAppDir + APP_PRIMARY_DIR_IMAGE + "/";
    }

    protected static String getAudioDir() {
        return mSecondaryAppDir + APP_PRIMARY_DIR_AUDIO + "/";
    }

    protected static String getVideoDir() {
        return mSecondaryAppDir + APP_PRIMARY_DIR_VIDEO + "/";
    }

    protected static String getDocDir() {
        return mSecondaryAppDir + APP_PRIMARY_DIR_DOC + "/";
    }

    protected static String getSecondaryAppDir() {
        return mSecondaryAppDir + "/";
    }

    /**
     * Get local download path of contact status file.
     *
     * @param largeId      Large id of contact status.
     * @param mediaExt          Media file extensions of contact status.
     * @param isThumbnail       Flag indicating is thumbnail or not.
     * @return File path of the contact status file.
     */
    protected static String getMyStatusFilePath(String largeId, String mediaExt, boolean isThumbnail) {
        // Example: largeId "42", mediaExt "jpg" and isThumbnail true give getDocDir() +
        // "mystatus42_thumbnail.jpg". An empty mediaExt leaves out the dot.
        if (isThumbnail) {
            largeId += "_thumbnail";
        }
        if (TextUtils.isEmpty(mediaExt)) {
            return getDocDir() + "mystatus" + largeId;
        }
        return getDocDir() + "mystatus" + largeId + "." + mediaExt;
    }

    /**
     * Returns the size in bytes of a regular file. It returns -1 when the path is missing, is a
     * directory or cannot be checked.
     */
    protected static long getFileSize(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                return file.length();
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Keeps the text after the last "/", so "a/b/c.txt" gives "c.txt". A path ending in "/" or
     * without any slash comes back unchanged. A null argument returns null because the exception
     * is caught.
     */
    protected static String getFilename(String filename) {
        String shortname = filename;
        try {
            int offset = shortname.lastIndexOf("/");
            if (offset >= 0 && offset + 1 != shortname.length()) {
                shortname = shortname.substring(offset + 1);
            }
        } catch (Exception ignored) {
        }
        return shortname;
    }

    /**
     * Only the part after the last separator is searched, so dots in folder names are ignored.
     * "a.tar.gz" gives "gz", while ".hidden" and "name" give "", because a dot at index 0 does not
     * count.
     */
    protected static String getFileExt(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            int pos = filename.lastIndexOf(File.separator);
            String shortName = pos >= 0 ? filename.substring(pos + 1) : filename;
            pos = shortName.lastIndexOf(".");
            if (pos > 0) {
                return shortName.substring(pos + 1);
            }
        }
        return "";
    }

    /**
     * Uses the same rules as getFileExt: "/x/y.tar.gz" gives "/x/y.tar". A name with no extension,
     * or with only a leading dot, is returned as is.
     */
    protected static String removeFileExt(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return filename;
        }
        int pos = filename.lastIndexOf(File.separator);
        String shortName = pos >= 0 ? filename.substring(pos + 1) : filename;
        pos = shortName.lastIndexOf(".");
        if (pos > 0) {
            // pos is relative to the short name, shift it to the full path
            return filename.substring(0, filename.length() - shortName.length() + pos);
        }
        return filename;
    }

    /**
     * Overwrites dest with the bytes of src in 1 KB chunks. It returns false if opening, reading
     * or writing throws. Both streams are closed in every case.
     */
    protected static boolean copy(String src, String dest) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dest);
            byte[] data = new byte[1024];
            int count;
            while ((count = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, count);
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Returns the whole file as a Base64 string using flag 0, which is Base64.DEFAULT. It returns
     * null when the file is missing, empty or unreadable.
     */
    protected static String base64(String file) {
        try {
            File f = new File(file);
            if (f.exists()) {
                if (f.length() > 0) {
                    FileInputStream stream = new FileInputStream(f);
                    byte[] buffer = new byte[stream.available()];
                    stream.read(buffer);
                    stream.close();
                    return new String(Base64.encode(buffer, 0));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks. It returns null on any failure, including a
     * missing file.
     */
    protected static byte[] getBytes(String path) {
        try (InputStream is = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((bytesRead = is.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            return output.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only for a non-empty path that names an existing, non-empty, readable regular file.
     */
    protected static boolean isValidFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) {
            return false;
        }
        if (file.isDirectory()) {
            return false;
        }
        return file.canRead();
    }

    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    public static String getMimeType(String filename) {
        if (filename != null && filename.trim().length() != 0) {
            String mime = "*/*";
            filename = filename.replaceAll("[^A-Za-z0-9_.]+", "").trim()
                    .toLowerCase(Locale.getDefault());
            String mimeUrl = MimeTypeMap.getFileExtensionFromUrl(filename);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeUrlType = TextUtils.isEmpty(mimeUrl) ? null : mimeTypeMap.getMimeTypeFromExtension(mimeUrl);
            if (TextUtils.isEmpty(mimeUrlType)) {
                String extension = getFileExt(filename);
                if (!TextUtils.isEmpty(extension)) {
                    String extensionType = mimeTypeMap.getMimeTypeFromExtension(extension);
                    if (!TextUtils.isEmpty(extensionType)) {
                        mime = extensionType;
                    }
                }
                // The fallback extension, which may be empty, is what the HEIC/HEIF check below
                // inspects.
                mimeUrl = extension;
            } else {
                mime = mimeUrlType;
            }
            return getSpecialMimeTypeFromExtension(mimeUrl, mime);
        }
        return "*/*";
    }

    /**
     * For an extension ending in heic or heif, returns "image/" plus the lower-cased extension.
     * Any other extension keeps the mimeType passed in.
     */
    private static String getSpecialMimeTypeFromExtension(String mimeUrl, String mimeType) {
        String ext = mimeUrl.toLowerCase(Locale.getDefault());
        if (ext.endsWith("heic")) {
            return "image/" + ext;
        }
        if (ext.endsWith("heif")) {
            return "image/" + ext;
        }
        return mimeType;
    }

    /**
     * Deletes the file if it exists. A null or empty path is rejected before any file is touched.
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return false;
    }

    /**
     * Overwrites pathToFile with body. It returns true only when both the write and the close
     * succeed, and false for a null body. The stream is closed on the failure path as well.
     */
    public static boolean write(String pathToFile, byte[] body) {
        if (body == null) {
            return false;
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(pathToFile);
            os.write(body);
        } catch (Exception ignored) {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ignoredClose) {
            }
            return false;
        }
        try {
            os.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Deletes any previous copy, then serializes object into a file of that name in the temp
     * directory. Passing null therefore just removes the stored value. Errors, such as a
     * non-serializable object, are swallowed.
     */
    public static void writeObject(String name, Object object) {
        try {
            String pathName = getTempDir() + name;
            File file = new File(pathName);
            if (file.exists()) {
                file.delete();
            }
            if (object != null) {
                FileOutputStream fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(object);
                oos.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads back what writeObject stored: the whole temp file goes into memory and is
     * deserialized. Returns null when the file is missing or cannot be read or deserialized.
     */
    public static Object readObject(String name) {
        Object object = null;
        try {
            String pathName = getTempDir() + name;
            File file = new File(pathName);
            if (file.exists()) {
                ByteArrayOutputStream bos = getByteArrayOutputStream(file);
                byte[] buffer = bos.toByteArray();
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                ObjectInputStream ois = new ObjectInputStream(bis);
                object = ois.readObject();
                ois.close();
            }
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Returns whatever bytes were read before an error, possibly none, instead of failing.
     */
    private static ByteArrayOutputStream getByteArrayOutputStream(File file) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[1024];
            int n;
            FileInputStream fis = new FileInputStream(file);
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
        } catch (Exception ignored) {
        }
        return bos;
    }

    /**
     * Returns filePath if no file exists there. Otherwise it adds "_1", "_2" and so on before the
     * extension until the name is free. Example: if "/d/a.png" and "/d/a_1.png" exist, the result
     * is "/d/a_2.png". A path without an extension, such as "/d/a", becomes "/d/a_1".
     */
    public static String generateFileName(String filePath) {
        int duplicate = 0;
        String ext = MocaFileUtil.getFileExt(filePath);
        String newFilePath;
        if (!TextUtils.isEmpty(ext)) {
            ext = "." + ext;
            String main = filePath;
            filePath = main.replace(ext, "");
            newFilePath = filePath + ext;
            File file = new File(newFilePath);
            if (!file.exists()) {
                return newFilePath;
            }
            do {
                newFilePath = filePath + "_" + ++duplicate + ext;
                file = new File(newFilePath);
            } while (file.exists());
        } else {
            newFilePath = filePath;
            File file = new File(newFilePath);
            if (!file.exists()) {
                return newFilePath;
            }
            do {
                newFilePath = filePath + "_" + ++duplicate;
                file = new File(newFilePath);
            } while (file.exists());
        }
        return newFilePath;
    }

    /**
     * The whole argument, lower-cased, must equal one of the listed extensions, so "PDF" returns
     * true.
     */
    public static boolean isSupportDocShareFormat(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            String fileType = filePath.toLowerCase(Locale.getDefault());
            switch (fileType) {
                case "pptx":
                case "ppt":
                case "docx":
                case "doc":
                case "xlsx":
                case "xls":
                case "pdf":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Picture names are "custompic" plus s, b or g, then an id, then ".jpg". When inCache is true
     * the name is prefixed with getCacheDir(); otherwise the bare name is returned. The self name
     * uses the current account's ccmobile() value.
     */
    public static String getFileNameSelf(boolean inCache) {
        String fileName = "custompics" + MocaImpl.mUserAccount.ccmobile() + ".jpg";
        return inCache ? getCacheDir() + fileName : fileName;
    }

    public static String getFileNameBuddy(String ccmuid, boolean inCache) {
        String fileName = "custompicb" + ccmuid + ".jpg";
        return inCache ? getCacheDir() + fileName : fileName;
    }

    public static String getFileNameGroup(String ccid, boolean inCache) {
        String fileName = "custompicg" + ccid + ".jpg";
        return inCache ? getCacheDir() + fileName : fileName;
    }

    /**
     * Deletes the cached file under the same name that getFileNameBuddy(ccmuid, true) builds.
     */
    public static boolean deleteFileNameBuddy(String ccmuid) {
        String fileName = "custompicb" + ccmuid + ".jpg";
        return deleteFile(getCacheDir() + fileName);
    }

    /**
     * Reads the file into a ByteArrayOutputStream in chunks of at most 4096 bytes, each sized by
     * available(). The loop ends once available() reports 0 or read returns -1. Returns null for a
     * missing or empty file or on any error.
     */
    public static ByteArrayOutputStream readFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.length() > 0) {
                    FileInputStream is = new FileInputStream(file);
                    int size = Math.min(4096, is.available());
                    byte[] buffer = new byte[size];
                    long count;
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    do {
                        if (size != Math.min(4096, is.available())) {
                            size = Math.min(4096, is.available());
                        }
                        if (size > 0) {
                            count = is.read(buffer, 0, size);
                            if (count > 0) {
                                os.write(buffer, 0, (int) count);
                            }
                        } else {
                            break;
                        }
                    } while (count != -1);
                    is.close();
                    return os;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Binary units: 1024, 1024² and 1024³ bytes.
     */
    public static final long FILE_SIZE_KB = 1024L;
    public static final long FILE_SIZE_MB = 1048576L;
    public static final long FILE_SIZE_GB = 1073741824L;
    /**
     * Indexed by the power of 1024 that readableFileSize and readableClockSpeed compute.
     */
    private static final String[] FILE_SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final String[] CLOCK_SPEED_UNITS = {"Zh", "KZh", "MZh", "GZh", "TZh"};

    protected static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        // The largest power of 1024 not above size picks the unit. Example:
        // log10(1536)/log10(1024) ≈ 1.06 gives digitGroups 1, so 1536/1024 formats as "1.5 KB".
        // 1023 stays "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024.0));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups)) + " " + FILE_SIZE_UNITS[digitGroups];
    }

    protected static String readableClockSpeed(long speed) {
        if (speed <= 0) {
            return "0 Zh";
        }
        // Uses the same scaling as readableFileSize with the clock units, so 2048 gives "2 KZh".
        int digitGroups = (int) (Math.log10(speed) / Math.log10(1024.0));
        return new DecimalFormat("#,##0.#").format(speed / Math.pow(1024.0, digitGroups)) + " " + CLOCK_SPEED_UNITS[digitGroups];
    }

    /**
     * Picks the progress-reporting step from the total size. Up to 1 MB gives 64 KB, above 1 MB
     * gives 128 KB, above 10 MB gives 256 KB, and above 50 MB up to 100 MB gives 512 KB. Anything
     * larger gives 1 MB. Example: 20 MB falls in the 256 KB band.
     */
    public static long calculateProgressInterval(long byteTotal) {
        if (byteTotal <= 100 * MocaFileUtil.FILE_SIZE_MB) {
            return byteTotal > 50 * MocaFileUtil.FILE_SIZE_MB ? 512 * MocaFileUtil.FILE_SIZE_KB
                    : byteTotal > 10 * MocaFileUtil.FILE_SIZE_MB ? 256 * MocaFileUtil.FILE_SIZE_KB
                    : byteTotal > MocaFileUtil.FILE_SIZE_MB ? 128 * MocaFileUtil.FILE_SIZE_KB
                    : 64 * MocaFileUtil.FILE_SIZE_KB;
        }
        return MocaFileUtil.FILE_SIZE_MB;
    }
}
