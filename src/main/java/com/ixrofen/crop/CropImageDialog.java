/*
 * init loads the source into a RotateBitmap, and startCrop shows it and then, in a posted step,
 * places a HighlightView box sized from the bitmap. The turn buttons change the RotateBitmap's
 * rotation and call startCrop again, which replaces the box. Done calls saveCrop, which turns the
 * source bitmap, cuts the box out and writes it. The dialog closes and the listener is called only
 * when that write succeeds. init must be called before Done can do anything.
 */
package com.ixrofen.crop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;

import java.io.OutputStream;

/**
 * Full-screen crop of a picture (the chat or app wallpaper). It shows the source with a free crop
 * box, lets the user turn it in 90-degree steps, and on Done writes the boxed part, turned, to the
 * destination Uri (PNG when its name ends in .png, else JPEG) and reports that Uri.
 */
public class CropImageDialog extends Dialog implements View.OnClickListener {

    public interface OnCropListener {
        void onCrop(Uri outUri);
    }

    private final OnCropListener mListener;
    private final CropImageView mIvCrop;
    private RotateBitmap mRotateBitmap;
    private HighlightView mHighlightView;
    private Uri mDestUri;

    public CropImageDialog(Context context, OnCropListener listener) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mListener = listener;
        // Same screen as the status crop: picture, Cancel / Done and the two turn buttons.
        setContentView(R.layout.fragment_mystatus_crop);
        mIvCrop = (CropImageView) findViewById(R.id.mcfIvCrop);
        Button btnCancel = (Button) findViewById(R.id.mcfBtCancel);
        Button btnDone = (Button) findViewById(R.id.mcfBtDone);
        ImageView ivRotateLeft = (ImageView) findViewById(R.id.mcfIvRotateLeft);
        ImageView ivRotateRight = (ImageView) findViewById(R.id.mcfIvRotateRight);
        ivRotateLeft.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ivRotateRight.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        btnCancel.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        ivRotateLeft.setOnClickListener(this);
        ivRotateRight.setOnClickListener(this);
        // Bitmaps the crop view hands to this recycler are recycled immediately, so they must not
        // be used after the view lets them go.
        mIvCrop.setRecycler(new ImageViewTouchBase.Recycler() {
            @Override
            public void recycle(Bitmap b) {
                b.recycle();
            }
        });
    }

    /**
     * Loads the source (downsampled, upright from its EXIF rotation) and puts the crop box on it.
     */
    public void init(Uri srcUri, Uri destUri) {
        mDestUri = destUri;
        mRotateBitmap = AppUtils.loadInput(getContext(), srcUri);
        // If loading fails, no picture or box is shown, and Done does nothing because saveCrop
        // finds no bitmap.
        if (mRotateBitmap != null && mRotateBitmap.getBitmap() != null) {
            startCrop();
        }
    }

    private void startCrop() {
        // Existing boxes are cleared before the image is reset, so an old box is not drawn over a
        // newly turned picture.
        mIvCrop.highlightViews.clear();
        mIvCrop.setImageRotateBitmapResetBase(mRotateBitmap, true);
        // The box is built on a later main-thread pass, after the image has been handed to the
        // view above.
        mIvCrop.post(new Runnable() {
            @Override
            public void run() {
                int width = mRotateBitmap.getWidth();
                int height = mRotateBitmap.getHeight();
                // The box starts at 80% of each side, centred, and can take any shape.
                float cropWidth = width * 0.8f;
                float cropHeight = height * 0.8f;
                float x = (width - cropWidth) / 2;
                float y = (height - cropHeight) / 2;
                mHighlightView = new HighlightView(mIvCrop);
                mHighlightView.setup(mIvCrop.getUnrotatedMatrix(), new Rect(0, 0, width, height),
                        new RectF(x, y, x + cropWidth, y + cropHeight), false);
                mIvCrop.highlightViews.clear();
                mIvCrop.add(mHighlightView);
                mHighlightView.setFocus(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mcfBtCancel) {
            dismiss();
        } else if (id == R.id.mcfBtDone) {
            // On a failed save the dialog stays open and shows no message.
            if (saveCrop()) {
                dismiss();
                if (mListener != null) {
                    mListener.onCrop(mDestUri);
                }
            }
        } else if (id == R.id.mcfIvRotateLeft || id == R.id.mcfIvRotateRight) {
            if (mRotateBitmap != null && mRotateBitmap.getBitmap() != null) {
                // The angle accumulates without wrapping; three left turns give −270, which
                // postRotate handles like 90.
                mRotateBitmap.setRotation(mRotateBitmap.getRotation() + (id == R.id.mcfIvRotateLeft ? -90 : 90));
                startCrop();
            }
        }
    }

    private boolean saveCrop() {
        if (mHighlightView == null || mRotateBitmap == null || mRotateBitmap.getBitmap() == null || mDestUri == null) {
            return false;
        }
        Bitmap source = mRotateBitmap.getBitmap();
        Matrix rotate = new Matrix();
        rotate.postRotate(mRotateBitmap.getRotation());
        // This makes a turned copy of the source, so the box, read at scale 1, lines up with the
        // turned picture.
        Bitmap upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotate, true);
        Rect r = mHighlightView.getScaledCropRect(1f);
        // Clipping the box to the turned bitmap keeps createBitmap within its bounds.
        r.intersect(0, 0, upright.getWidth(), upright.getHeight());
        if (r.isEmpty()) {
            return false;
        }
        Bitmap cropped = Bitmap.createBitmap(upright, r.left, r.top, r.width(), r.height());
        // The comparison is lowercased, so a name ending in ".PNG" also counts as PNG.
        boolean png = mDestUri.toString().toLowerCase().endsWith(".png");
        // The stream is closed by try-with-resources, and any exception while opening or writing
        // reports failure.
        try (OutputStream out = getContext().getContentResolver().openOutputStream(mDestUri)) {
            if (out == null) {
                return false;
            }
            // The quality value of 90 affects only JPEG, because PNG is lossless.
            cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
