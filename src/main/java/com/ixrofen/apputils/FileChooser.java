package com.ixrofen.apputils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked or shared Uri into a file path. Content that has no file of its own (Google
 * Photos, Drive, document providers) is copied into a cache folder under the temp dir.
 */
public class FileChooser {
    private static final String TAG = "FileChooser";

    private static String getCacheDir() {
        return FileUtils.getTempDir() + "cache/";
    }

    /**
     * file: uris give their path; content: uris the file the media store names, or else a
     * cached copy. Returns null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    if (FileUtils.isValidFile(path)) return path;
                }
            } catch (Exception e) {
                // No data column: fall back to a copy
            }
            return googlePhotosUriRW(context, uri, null);
        }

        return uri.getPath();
    }

    public static String googlePhotosUriRW(Context context, Uri uri, Intent intent) {
        return googlePhotosUriRW(context, uri, intent, false);
    }

    /**
     * Reads the content of uri and writes it to a cache file named after the content's display
     * name; the intent, when given, supplies the MIME type for the extension. With isMultiple a
     * name already used in the cache gets a numbered one, so files picked together don't
     * overwrite each other. Returns the file's path, or null when the content can't be read.
     */
    public static String googlePhotosUriRW(Context context, Uri uri, Intent intent, boolean isMultiple) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();

        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception e) {
            // No display name
        }
        if (TextUtils.isEmpty(name)) name = "file_" + System.currentTimeMillis();
        name = name.replace("/", "_");

        if (TextUtils.isEmpty(FileUtils.getFileExt(name))) {
            String type = (intent != null && intent.getType() != null) ? intent.getType() : resolver.getType(uri);
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (!TextUtils.isEmpty(ext)) name = name + "." + ext;
        }

        File dir = new File(getCacheDir());
        if (!dir.exists()) dir.mkdirs();
        String path = getCacheDir() + name;
        if (isMultiple) path = FileUtils.generateFileName(path);

        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(path)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            new File(path).delete();
            return null;
        }
        return path;
    }

    /**
     * Deletes path only when it is a copy made by googlePhotosUriRW.
     */
    public static void removeTempCacheFile(String path) {
        if (TextUtils.isEmpty(path)) return;

        File file = new File(path);
        if (file.getAbsolutePath().startsWith(new File(getCacheDir()).getAbsolutePath() + File.separator)) {
            file.delete();
        }
    }
}
