/*
 * Static helpers for file type handling. They map a name to a coarse FileMimeType, turn an APK's
 * launcher icon into a Bitmap, and guess a MIME type from a path's extension.
 */
package com.ixrofen.filepicker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixrofen.apputils.FileUtils;

import java.util.Locale;

public class FilePickerUtil {

	public static enum FileMimeType {
		application, image, video, audio, file;
	}

	/**
	 * valueOf throws for any name that is not exactly one of the five constants, and for null.
	 * Both cases are caught and give file, so "text" or "Image" maps to file.
	 */
	public static FileMimeType getFileMimeType(String name) {
		FileMimeType fileMimeType;
		try {
			fileMimeType = FileMimeType.valueOf(name);
		} catch (Exception e) {
			fileMimeType = FileMimeType.file;
		}
		return fileMimeType;
	}

	public static Bitmap fileTypeApk(String apkPath, Context context) {
		PackageManager pm = context.getPackageManager();
		// getPackageArchiveInfo gives null when the archive cannot be parsed, and that null is
		// returned.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			// Pointing both source directories at the archive lets loadIcon read the icon from the
			// uninstalled APK's own resources.
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
			Drawable icon = appInfo.loadIcon(pm);
			if (icon instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) icon;
				return bd.getBitmap();
			}
			// Icons that are not bitmaps are drawn onto an ARGB_8888 bitmap at their intrinsic
			// size. Drawables that report no intrinsic size (zero or negative) give null.
			int w = icon.getIntrinsicWidth();
			int h = icon.getIntrinsicHeight();
			if (w <= 0 || h <= 0) {
				return null;
			}
			Bitmap bit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bit);
			icon.setBounds(0, 0, w, h);
			icon.draw(canvas);
			return bit;
		} else {
			return null;
		}
	}

	public static String getMimeType(String url) {
		String type = "";
		if (url != null) {
			url = url.toLowerCase();
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			// getFileExtensionFromUrl gives an empty result when it cannot pull an extension out
			// of the string, so FileUtils.getFileExt gets a second try.
			if (TextUtils.isEmpty(extension)) {
				extension = FileUtils.getFileExt(url);
			}
			if (!TextUtils.isEmpty(extension)) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
			if (type == null) {
				type = "*/*";
			} else {
				type = type.toLowerCase(Locale.getDefault());
			}
		}
		return type;
	}

}
