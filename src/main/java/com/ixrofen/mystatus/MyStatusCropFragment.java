/*
 * Lets the user crop and rotate one image, writes the result to a destination URI, and then swaps
 * that path into the matching image-preview entry before switching to the preview screen.
 * setInitValues supplies the source and destination URIs and the routing values, and it must run
 * before onCreateView. onCreateView wires the buttons and calls init, which decodes a downsampled
 * bitmap with its EXIF rotation into mRotateBitmap and schedules startCrop to place a centred
 * highlight box. On Done, the normal path decodes the highlighted region from the full-size
 * source, fits it within mMaxX by mMaxY, bakes in the rotation and compresses it to the
 * destination. A static reference, set in onAttach, exposes the live instance to other code.
 */
package com.ixrofen.mystatus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.SuperFragment;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.crop.CropImageView;
import com.ixrofen.crop.CropUtil;
import com.ixrofen.crop.HighlightView;
import com.ixrofen.crop.ImageViewTouchBase;
import com.ixrofen.crop.RotateBitmap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public class MyStatusCropFragment  extends SuperFragment implements View.OnClickListener{

    private static final String TAG = "MyStatusCropFragment";
    private int PROFILE_BG_ICON_SIZE = ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 128 : 256);

    /**
     * Holds the last attached instance, replaced on every onAttach; getThis and isActive read it.
     */
    private static MyStatusCropFragment mThis = null;

    private boolean mIsContactPicker = false;
    private boolean mIsMyStatusSelected = false;

    /**
     * True only after makeFullCrop; makeDefault and the rotate buttons clear it. On Done it picks
     * between saving the whole image and cropping the highlighted region.
     */
    private boolean mIsCropFull = false;
    /**
     * Set on the first rotate press and never cleared, so together with mIsCropFull it selects the
     * first Done branch.
     */
    private boolean mIsRotate = false;
    private int mRotateAngle = 0;
    private Activity mActivity;

    private String mRequestCode;
    private String mWhom;

    /**
     * When either value is zero, the default box is square and the highlight is not aspect-locked.
     */
    private int mAspectX;
    private int mAspectY;

    private Uri mSourceUri;
    private Uri mDestUri;

    public CropImageView mIvCrop;
    private ImageView mIvRotateLeft;
    private ImageView mIvRotateRight;

    private RotateBitmap mRotateBitmap;
    private HighlightView mHighlightView;
    private boolean mSaveAsPng;

    private boolean mIsSaving;

    private Handler mHandler = new Handler();
    private HighlightView mHv = null;

    /**
     * Output size limit in pixels, applied only when both are positive.
     */
    private int mMaxX;
    private int mMaxY;

    /**
     * Power-of-two factor used to decode the on-screen bitmap; getScaledCropRect takes it to turn
     * the highlight back into full-resolution source coordinates.
     */
    private int mSampleSize;

    private OnCropListener mListener;

    /**
     * Starts as the EXIF rotation, then moves in 90 degree steps with the rotate buttons, staying
     * within -270 to 270.
     */
    private int mExifRotation;

    public MyStatusCropFragment() {
        mFragmentType = AppCommon.FragmentType.MyStatusCrop;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mystatus_crop, container, false);

        mActivity = this.getActivity();

        mIvCrop = (CropImageView) v.findViewById(R.id.mcfIvCrop);
        // Drops any highlight boxes left from a previous use of the view, so Cropper can rely on
        // there being exactly one.
        mIvCrop.highlightViews.clear();
        Button btnCancel = (Button) v.findViewById(R.id.mcfBtCancel);
        Button btnDone = (Button) v.findViewById(R.id.mcfBtDone);
        mIvRotateLeft = (ImageView) v.findViewById(R.id.mcfIvRotateLeft);
        mIvRotateRight = (ImageView) v.findViewById(R.id.mcfIvRotateRight);
        mIvRotateLeft.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mIvRotateRight.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        MainActivity.getThis().setActionBarVisible(false);

        btnDone.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        mIvRotateLeft.setOnClickListener(this);
        mIvRotateRight.setOnClickListener(this);

        // A no-op listener, so the onCrop calls in the save paths have no effect here; navigation
        // after saving happens in onClick instead.
        mListener = new OnCropListener() {
            @Override
            public void onCrop(Uri uri) {

            }
        };
        // Uses the URIs stored by setInitValues; if decoding fails, no crop box is shown.
        init(mSourceUri, mDestUri);

        return v;
    }

    /**
     * Reads the string map built by the previous screen. A missing or non-"true" boolean value
     * parses to false.
     */
    public void setInitValues(Object obj) {
        if (obj instanceof HashMap) {
            HashMap<String, String> map = (HashMap<String, String>)obj;
            mRequestCode = map.get("requestcode");
            mSourceUri = Uri.parse(map.get("srcuri"));
            mDestUri = Uri.parse(map.get("desturi"));
            mWhom = map.get("whom");
            mIsMyStatusSelected = Boolean.parseBoolean(map.get("ismystatusselected"));
            mIsContactPicker = Boolean.parseBoolean(map.get("ispicker"));
        }
    }

    @Override
    public void onAttach(Context context) {
        // Publishes the instance before the superclass attach runs.
        setThis(this);
        super.onAttach(context);
    }

    /**
     * The recycler frees bitmaps the view lets go of. startCrop runs only when loadInput produced
     * a bitmap.
     */
    public void init(Uri uri1, Uri uri2) {
        mIvCrop.setRecycler(new ImageViewTouchBase.Recycler() {
            @Override
            public void recycle(Bitmap b) {
                b.recycle();
                System.gc();
            }
        });
        mSourceUri = uri1;
        mDestUri = uri2;
        loadInput(uri1);

        if (mRotateBitmap != null) {
            startCrop();
        }
    }

    /**
     * Runs on the main handler after 100 ms. It resets the view's base matrix for the current
     * bitmap and rotation, centres it when unzoomed, then adds a fresh default box. Each rotate
     * press calls it again, which replaces the box.
     */
    private void startCrop() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIvCrop.setImageRotateBitmapResetBase(mRotateBitmap, true);

                if (mIvCrop.getScale() == 1F) {
                    mIvCrop.center();
                }
                new Cropper().crop(false);
            }
        }, 100);
    }

    /**
     * Any failure is swallowed, leaving mRotateBitmap unchanged. For example, a 5000x3000 source
     * with a 4096 limit gets sample size 2 and decodes to 2500x1500.
     */
    private void loadInput(Uri uri) {
        if (uri != null) {
            try {
                mExifRotation = CropUtil.getExifRotation(CropUtil.getFromMediaUri(mActivity, mActivity.getContentResolver(), uri));
                mSampleSize = calculateBitmapSampleSize(uri);
                InputStream is = mActivity.getContentResolver().openInputStream(uri);
                BitmapFactory.Options option = new BitmapFactory.Options();

                option.inSampleSize = mSampleSize;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);

                mRotateBitmap = new RotateBitmap(bitmap, mExifRotation);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both crop shapes are built inside a runnable posted to the main handler, so they run after
     * any pending startCrop work.
     */
    private class Cropper {
        public void crop(final boolean isFull) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFull) {
                        makeFullCrop();
                    } else {
                        makeDefault();
                    }
                    mIvCrop.invalidate();

                    // makeDefault and makeFullCrop each clear the list and add one box, so this
                    // picks up the new box and gives it focus. If the bitmap was missing, the list
                    // stays empty.
                    if (mIvCrop.highlightViews.size() == 1) {
                        mHighlightView = mIvCrop.highlightViews.get(0);
                        mHighlightView.setFocus(true);
                    }
                }
            });
        }

        private void makeDefault() {
            if (mRotateBitmap == null) {
                return;
            }

            mHv = new HighlightView(mIvCrop);
            final int width = mRotateBitmap.getWidth();
            final int height = mRotateBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);
            // Example: a 1000x800 bitmap gives 800*4/5 = 640. With a 16:9 aspect the height
            // becomes 640*9/16 = 360, so the box sits at x=(1000-640)/2=180 and y=(800-360)/2=220.
            int cropWidth = Math.min(width, height) * 4 / 5;

            @SuppressWarnings("SuspiciousNameCombination")
            int cropHeight = cropWidth;
            if (mAspectX != 0 && mAspectY != 0) {
                if (mAspectX > mAspectY) {
                    cropHeight = cropWidth * mAspectY / mAspectX;
                } else {
                    cropWidth = cropHeight * mAspectX / mAspectY;
                }
            }
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);

            // The last argument locks resizing to the aspect ratio only when both aspect values
            // are set.
            mHv.setup(mIvCrop.getUnrotatedMatrix(), imageRect, cropRect, (mAspectX != 0 && mAspectY != 0));
            mIvCrop.highlightViews.clear();
            mIvCrop.add(mHv);
            mIsCropFull = false;
        }

        private void makeFullCrop() {
            if (mRotateBitmap == null) {
                return;
            }

            mHv = new HighlightView(mIvCrop);
            final int width = mRotateBitmap.getWidth();
            final int height = mRotateBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);
            // Starts from the whole image and trims one side to the aspect ratio. Example:
            // 1000x800 with 3:4 gives width 800*3/4 = 600, x=200, y=0.
            int cropWidth = width;
            int cropHeight = height;

            if (mAspectX != 0 && mAspectY != 0) {
                if (mAspectX > mAspectY) {
                    cropHeight = cropWidth * mAspectY / mAspectX;
                } else {
                    cropWidth = cropHeight * mAspectX / mAspectY;
                }
            }

            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            mHv.setup(mIvCrop.getUnrotatedMatrix(), imageRect, cropRect, (mAspectX != 0 && mAspectY != 0));
            mIvCrop.highlightViews.clear();
            mIvCrop.add(mHv);
            mIsCropFull = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mcfBtCancel:
                MainActivity.getThis().onBackPressed();
                break;
            case R.id.mcfBtDone:
                try {
                    // After a rotation in full-crop mode, the rotation matrix is applied to the
                    // whole decoded bitmap, and the result is written directly instead of going
                    // through the region decode.
                    if (mIsRotate && mIsCropFull) {
                        mIsCropFull = false;
                        Matrix rotateMatrix = mRotateBitmap.getRotateMatrix();
                        Bitmap srcBitmap = mRotateBitmap.getBitmap();
                        Bitmap resultBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), rotateMatrix, false);
                        saveOutput(resultBitmap);
                    } else {
                        if (mRotateBitmap != null) {
                            if (mIsCropFull) {
                                saveImage(mRotateBitmap.getBitmap());
                            } else {
                                onSaveClicked(mRotateBitmap.getRotation());
                            }
                        }
                    }
                    // Runs only if a valid file now exists at the destination. The preview whose
                    // payload equals the source path is repointed to the destination, and the
                    // routing values go back to the preview screen. The inner break leaves only
                    // the for loop.
                    if (FileUtils.isValidFile(mDestUri.getPath())) {
                        List<AppCommon.ImagePreview> list = AppDataManager.getInstance().getImagePreviewList();

                        for (int i = 0; i < list.size(); i++) {
                            AppCommon.ImagePreview imagePreview = list.get(i);
                            if (imagePreview.payload.equals(mSourceUri.getPath())) {
                                imagePreview.payload = mDestUri.getPath();

                                HashMap<String, String> map = new HashMap<>();
                                map.put("requestcode", mRequestCode);
                                map.put("whom", mWhom);
                                map.put("ispicker", String.valueOf(mIsContactPicker));
                                map.put("ismystatusselected", String.valueOf(mIsMyStatusSelected));

                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, map);

                                break;
                            }
                        }
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case R.id.mcfIvRotateLeft:
            case R.id.mcfIvRotateRight:
                if (mRotateBitmap == null) {
                    return;
                }

                if (!mIsRotate) {
                    mIsRotate = true;
                }
                mIsCropFull = false;

                // Turns wrap after a full turn in either direction: left goes 0, -90, -180, -270,
                // then -360 fails the check and becomes 0. Right goes 90, 180, 270, then 360
                // becomes 0.
                if (v.getId() == R.id.mcfIvRotateLeft) {
                    mExifRotation -= 90;
                    mExifRotation = mExifRotation >= -270 ? mExifRotation : 0;
                } else {
                    mExifRotation += 90;
                    mExifRotation = mExifRotation <= 270 ? mExifRotation : 0;
                }

                mRotateBitmap.setRotation(mExifRotation);

                startCrop();
                break;
            default:
                break;
        }

    }

    /**
     * mIsSaving blocks repeat saves and is cleared only in onPause. Fitting example: a 3000x1500
     * region with a 1024x1024 limit has ratio 2.0, and 1.0 is not greater than 2.0, so the output
     * is 1024 wide and (int)(1024/2+.5) = 512 high.
     */
    private void onSaveClicked(int rotation) {
        if (mHighlightView == null || mIsSaving) {
            return;
        }
        mIsSaving = true;

        Bitmap croppedImage = null;

        Rect r = mHighlightView.getScaledCropRect(mSampleSize);
        int width = r.width();
        int height = r.height();

        int outWidth = width;
        int outHeight = height;

        // Fit the output into mMaxX x mMaxY while keeping the aspect ratio
        if (mMaxX > 0 && mMaxY > 0 && (width > mMaxX || height > mMaxY)) {
            float ratio = (float) width / (float) height;
            if ((float) mMaxX / (float) mMaxY > ratio) {
                outHeight = mMaxY;
                outWidth = (int) ((float) mMaxY * ratio + .5f);
            } else {
                outWidth = mMaxX;
                outHeight = (int) ((float) mMaxX / ratio + .5f);
            }
        }

        try {
            croppedImage = decodeRegionCrop(r, outWidth, outHeight);
        } catch (Exception e) {

        }
        if (croppedImage != null) {
            // Shows the cropped result in the view, with no highlight box, before it is written.
            mIvCrop.setImageRotateBitmapResetBase(new RotateBitmap(croppedImage, rotation), true);
            mIvCrop.center();
            mIvCrop.highlightViews.clear();

            // decodeRegionCrop reads the unrotated source, so the current rotation is baked into
            // the pixels here.
            if (mExifRotation != 0) {
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.postRotate(mExifRotation);
                croppedImage = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), rotateMatrix, false);
            }
        }

        saveImage(croppedImage);
    }

    /**
     * Does nothing for a null bitmap. In full-crop mode it copies the source file to the
     * destination and ignores the bitmap contents.
     */
    private void saveImage(final Bitmap croppedImage) {
        if (croppedImage != null) {
            if (mIsCropFull) {
                mIsCropFull = false;
                FileUtils.copyFile(mSourceUri.getPath(), mDestUri.getPath());
                if (mListener != null) {
                    mListener.onCrop(mDestUri);
                }
            } else {
                saveOutput(croppedImage);
            }
        }
    }

    /**
     * The rect is in rotated, full-resolution coordinates. clearImageView recycles the preview
     * bitmap first, freeing memory before the full-size decode. Any failure returns null.
     */
    private Bitmap decodeRegionCrop(Rect rect, int outWidth, int outHeight) {
        Bitmap croppedImage = null;
        try {
            clearImageView();
            InputStream is = mActivity.getContentResolver().openInputStream(mSourceUri);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            int imageWidth = decoder.getWidth();
            int imageHeight = decoder.getHeight();
            if (mExifRotation != 0) {
                // Map the crop rect back into the unrotated source image
                Matrix matrix = new Matrix();
                // Example for rotation 90 on a 4000x3000 source: rect (0,0)-(100,200) maps to left
                // 0..200 and top -100..0. The negative top is shifted by the height 3000, giving
                // (0,2900)-(200,3000).
                matrix.setRotate(-mExifRotation);
                RectF adjusted = new RectF();
                matrix.mapRect(adjusted, new RectF(rect));
                adjusted.offset(adjusted.left < 0 ? imageWidth : 0,
                        adjusted.top < 0 ? imageHeight : 0);
                rect = new Rect((int) adjusted.left, (int) adjusted.top,
                        (int) adjusted.right, (int) adjusted.bottom);
            }

            croppedImage = decoder.decodeRegion(rect, new BitmapFactory.Options());
            // Only scales down, never up, with filtering enabled. Width and height are scaled
            // independently to hit outWidth and outHeight exactly.
            if (croppedImage != null
                    && (rect.width() > outWidth || rect.height() > outHeight)) {
                Matrix matrix = new Matrix();
                matrix.postScale((float) outWidth / rect.width(),
                        (float) outHeight / rect.height());
                croppedImage = Bitmap.createBitmap(croppedImage, 0, 0,
                        croppedImage.getWidth(), croppedImage.getHeight(),
                        matrix, true);
            }
        } catch (Exception e) {
        }
        return croppedImage;
    }

    /**
     * After this the view has no image and mRotateBitmap's bitmap is recycled, so the preview
     * cannot be drawn again without reloading.
     */
    private void clearImageView() {
        mIvCrop.clear();
        if (mRotateBitmap != null) {
            mRotateBitmap.recycle();
        }
        System.gc();
    }

    /**
     * Writes JPEG unless mSaveAsPng is set, at quality 90. It then recycles the bitmap, so callers
     * must not use it afterwards. It also hides the rotate buttons, since the image is final.
     */
    private void saveOutput(Bitmap croppedImage) {
        try {
            if (mDestUri != null) {
                OutputStream outputStream = mActivity.getContentResolver().openOutputStream(mDestUri);
                if (outputStream != null) {
                    croppedImage.compress(mSaveAsPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
                croppedImage.recycle();

                mIvRotateLeft.setVisibility(View.INVISIBLE);
                mIvRotateRight.setVisibility(View.INVISIBLE);
                if (mListener != null) {
                    mListener.onCrop(mDestUri);
                }
            }
        } catch (Exception e) {
        }
    }

    private void saveTempFile(final Bitmap croppedImage) {
        try {
            if (mDestUri != null) {
                OutputStream outputStream = mActivity.getContentResolver()
                        .openOutputStream(mDestUri);
                if (outputStream != null) {
                    croppedImage
                            .compress(mSaveAsPng ? Bitmap.CompressFormat.PNG
                                    : Bitmap.CompressFormat.JPEG, 90, outputStream);
                }

                if (mListener != null) {
                    mListener.onCrop(mDestUri);
                }
            }

            mHandler.post(new Runnable() {
                public void run() {
                    mIvCrop.clear();
                    croppedImage.recycle();
                }
            });

            mSampleSize = 0;
            mExifRotation = 0;
            mRotateBitmap = null;
            mHighlightView = null;
            mHv = null;
            mIvCrop.highlightViews.clear();

            init(mDestUri, mDestUri);
        } catch (Exception e) {
        }
    }

    public boolean isSaving() {
        return mIsSaving;
    }

    /**
     * Reads only the image bounds, then doubles the scale until both sides fit the limit. It
     * returns 0 if the source cannot be opened.
     */
    private int calculateBitmapSampleSize(Uri uri) {
        int scale = 0;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;

            InputStream is = mActivity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, option);

            int maxSize = getMaxImageSize();

            scale = 1;
            while (option.outHeight / scale > maxSize || option.outWidth / scale > maxSize) {
                scale *= 2;
            }
        } catch (Exception e) {
        }
        return scale;
    }

    private static final int SIZE_DEFAULT = 2048;
    private static final int SIZE_LIMIT = 4096;

    /**
     * A zero texture limit falls back to 2048. Otherwise the limit is capped at 4096, so 8192
     * becomes 4096 and 2048 stays 2048.
     */
    private int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();
        return textureLimit == 0 ? SIZE_DEFAULT : Math.min(textureLimit, SIZE_LIMIT);
    }

    /**
     * The array starts at zero, so a query that writes nothing yields 0, which getMaxImageSize
     * treats as unknown.
     */
    private int getMaxTextureSize() {
        final int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Clears the saving guard so that onSaveClicked can run again when the user returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsSaving = false;
    }


    public boolean isFullCrop() {
        return mIsCropFull;
    }

    public void setFullCrop(boolean flag) {
        mIsCropFull = flag;
    }

    /**
     * Called with the destination URI after the output has been written or copied.
     */
    public static interface OnCropListener {
        public void onCrop(Uri outUri);
    }

    private static void setThis(MyStatusCropFragment mThis) {
        MyStatusCropFragment.mThis = mThis;
    }
    public static MyStatusCropFragment getThis() {
        return mThis;
    }

    /**
     * False when no instance has been attached yet.
     */
    public static boolean isActive() {
        if (mThis != null) {
            return mThis.isActiveView();
        }
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

}
