package com.ixrofen.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import com.ixrofen.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Static image helpers: decoding with sub-sampling, scaling, EXIF rotation, tinting and simple
 * shape backgrounds. Sizes of -1 mean the image's own size.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private static Context mContext = null;

    public static void init(Context context) {
        mContext = context;
    }

    private static Context getContext() {
        return (mContext != null) ? mContext : MainActivity.getThis();
    }

    private static int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /* Decoding */

    public static boolean isValidImage(String path) {
        if (!FileUtils.isValidFile(path)) return false;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Largest power of two that keeps the decoded image at least reqWidth x reqHeight. A size
     * of zero or less decodes the full image.
     */
    private static int getSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return sampleSize;

        while ((options.outWidth / (sampleSize * 2)) >= reqWidth && (options.outHeight / (sampleSize * 2)) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap decodeBitmapFromFilepath(String path, int reqWidth, int reqHeight) {
        if (!FileUtils.isValidFile(path)) return null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Image resources are decoded sub-sampled. Other drawables (vectors, shapes) are drawn at
     * the requested size, or at their own size when -1 is given.
     */
    public static Bitmap decodeBitmapFromResource(int resId, int reqWidth, int reqHeight) {
        try {
            Context context = getContext();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, options);

            if (options.outWidth > 0) {
                options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(context.getResources(), resId, options);
            }

            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);
            if (drawable == null) return null;

            int width = (reqWidth > 0) ? reqWidth : Math.max(drawable.getIntrinsicWidth(), 1);
            int height = (reqHeight > 0) ? reqHeight : Math.max(drawable.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap decodeBitmapFromUri(Uri uri) {
        return decodeBitmapFromUri(uri, -1, -1, -1);
    }

    /**
     * A sampleSize of -1 is worked out from the requested size.
     */
    public static Bitmap decodeBitmapFromUri(Uri uri, int reqWidth, int reqHeight, int sampleSize) {
        if (uri == null) return null;

        try {
            Context context = getContext();
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (sampleSize <= 0) {
                options.inJustDecodeBounds = true;
                InputStream in = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                if (in != null) in.close();
                sampleSize = getSampleSize(options, reqWidth, reqHeight);
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (in != null) in.close();
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getMimeType(String path) {
        return FileUtils.getMimeType(path, false);
    }

    /**
     * Duration in milliseconds of an audio or video file, -1 when it has none.
     */
    public static long getDuration(String path) {
        return FileUtils.getFileDurationMillis(path);
    }

    /* Scaling and rotation */

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes srcPath, turns it upright as its EXIF orientation says, scales it to width x height
     * when both are given, and writes it to destPath (PNG for ".png" names, JPEG otherwise). The
     * written file carries no EXIF orientation. Returns false when nothing was written.
     */
    public static boolean resizeAndExifRotate(String srcPath, String destPath, int width, int height) {
        try {
            int degrees = new ExifInterface(srcPath).getRotationDegrees();
            Bitmap bitmap = decodeBitmapFromFilepath(srcPath, width, height);
            if (bitmap == null) return false;

            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            bitmap = resizeBitmap(bitmap, width, height);

            Bitmap.CompressFormat format = destPath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            FileOutputStream out = new FileOutputStream(destPath);
            bitmap.compress(format, 100, out);
            out.close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Circle of diameter size, cut from the centre of the bitmap.
     */
    public static Bitmap getRoundedCroppedBitmap(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0) return bitmap;

        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Starts the system crop screen for srcPath, writing to dstUri, with the result coming back
     * under requestCode. ratio is "x:y" for a fixed aspect, "-1" for a free crop.
     */
    public static void performCrop(Activity activity, int requestCode, String ratio, String srcPath, Uri dstUri) {
        Uri srcUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(srcPath));

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        if (!TextUtils.isEmpty(ratio) && ratio.contains(":")) {
            String[] xy = ratio.split(":");
            intent.putExtra("aspectX", Integer.parseInt(xy[0].trim()));
            intent.putExtra("aspectY", Integer.parseInt(xy[1].trim()));
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, dstUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        activity.startActivityForResult(intent, requestCode);
    }

    /* Colours */

    /**
     * Moves each channel towards white by fraction (0 keeps the colour, 1 gives white).
     */
    public static int lighten(int color, double fraction) {
        int red = (int) Math.min(255, Color.red(color) + (255 - Color.red(color)) * fraction);
        int green = (int) Math.min(255, Color.green(color) + (255 - Color.green(color)) * fraction);
        int blue = (int) Math.min(255, Color.blue(color) + (255 - Color.blue(color)) * fraction);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * The drawable resId with its fromColor parts turned into toColor (icons are drawn in white,
     * so fromColor is white or -1).
     */
    public static Drawable getColorFilter(int resId, int fromColor, int toColor) {
        Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), resId, null);
        if (drawable == null) return null;

        drawable = drawable.mutate();
        drawable.setColorFilter(new LightingColorFilter(Color.rgb(scale(toColor, fromColor, 16), scale(toColor, fromColor, 8),
                scale(toColor, fromColor, 0)), 0));
        return drawable;
    }

    private static int scale(int to, int from, int shift) {
        int f = (from >> shift) & 0xFF;
        int t = (to >> shift) & 0xFF;
        return (f == 0) ? t : Math.min(255, t * 255 / f);
    }

    public static Bitmap getColoredBitmap(int color, Bitmap bitmap) {
        if (bitmap == null) return null;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(output).drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * The icon scaled to width x height dp and tinted with color, for an ImageButton.
     */
    public static Drawable getResizedDrawableForImgBtn(int resId, int width, int height, int color) {
        Bitmap bitmap = resizeBitmap(decodeBitmapFromResource(resId, dp(width), dp(height)), dp(width), dp(height));
        if (bitmap == null) return null;

        Drawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    /**
     * Enables or disables the view; a disabled one shows the icon in grey.
     */
    public static void setImageButtonEnabled(boolean enabled, ImageView item, int iconResId) {
        item.setEnabled(enabled);
        Drawable icon = ResourcesCompat.getDrawable(getContext().getResources(), iconResId, null);
        if (icon != null && !enabled) {
            icon = icon.mutate();
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            icon.setColorFilter(new ColorMatrixColorFilter(matrix));
            icon.setAlpha(0x80);
        }
        item.setImageDrawable(icon);
    }

    public static void setSourceDrawableColorFilter(ImageView imageView, int color) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return;

        drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        imageView.invalidate();
    }

    /* Shapes */

    public static Drawable getColoredCircle(int color, int size) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setSize(size, size);
        return drawable;
    }

    /**
     * Circle with a thin ring in strokeColor.
     */
    public static Drawable getColoredCircle(int color, int size, int strokeColor) {
        GradientDrawable drawable = (GradientDrawable) getColoredCircle(color, size);
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Rectangle with all corners rounded by radius dp.
     */
    public static Drawable getCurvedRect(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rectangle rounded by radius dp on one side only: 0 for the left (start) corners, any other
     * value for the right ones.
     */
    public static Drawable getCurvedRectSide(int color, int radius, int side) {
        float r = dp(radius);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (side == 0) {
            drawable.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        } else {
            drawable.setCornerRadii(new float[]{0, 0, r, r, r, r, 0, 0});
        }
        return drawable;
    }
}
