package com.ixrofen.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (a multiple of 90 degrees, e.g. from EXIF) it is shown with. Width and
 * height are those of the rotated picture.
 */
public class RotateBitmap {
    private Bitmap mBitmap;
    private int mRotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        mRotation = rotation % 360;
    }

    public void setRotation(int rotation) {
        mRotation = rotation % 360;
    }

    public int getRotation() {
        return mRotation;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Turns the bitmap about its centre and moves it back to the origin, so it maps the bitmap onto
     * a getWidth() x getHeight() area.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (mBitmap != null && mRotation != 0) {
            int cx = mBitmap.getWidth() / 2;
            int cy = mBitmap.getHeight() / 2;
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(mRotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    private boolean isOrientationChanged() {
        return (mRotation / 90) % 2 != 0;
    }

    public int getHeight() {
        if (mBitmap == null) return 0;
        return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
    }

    public int getWidth() {
        if (mBitmap == null) return 0;
        return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
