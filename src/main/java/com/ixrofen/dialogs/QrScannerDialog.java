/*
 * Shows a near-fullscreen dialog with a live camera preview, scans it for barcodes and hands each
 * newly seen code to the owning settings fragment through ReceiveDetections. show() builds the
 * camera only when the permission is held. initializeCamera ties the camera to the preview
 * surface's lifecycle and installs a detector processor that posts results to mHandler.
 * mQrCodeValue remembers the last value shown, so repeated frames of the same code are ignored
 * until Reset restores the starting value. The owner calls release() to free the camera.
 */
package com.ixrofen.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ixrofen.R;
import com.ixrofen.SettingsFragment;
import com.ixrofen.SettingsRecyclerviewFragment;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;

public class QrScannerDialog extends Dialog implements View.OnClickListener {
    /**
     * Used only by the fallback request in surfaceCreated; show() uses
     * AppPermission.QR_SCANNER_CAMERA_PERMISSION instead.
     */
    private final int REQUEST_CAMERA_PERMISSION = 201;

    private static final String TAG = "QrScannerDialog";
    private SurfaceView mSurfaceView;
    private TextView mTvQrContent;
    private Button mBtnReset;
    private CameraSource mCameraSource;
    private Activity mActivity = null;

    /**
     * Holds the last reported displayValue; "Empty" is both the starting value and the reset
     * value.
     */
    private String mQrCodeValue = "Empty";
    /**
     * Bound to the looper of the thread that builds the dialog, so detection results posted here
     * leave the detector's thread.
     */
    private Handler mHandler = new Handler();
    private ReceiveDetections mListener;

    public interface ReceiveDetections {
        void onReceiveDetections(SparseArray<Barcode> qrCode);
    }

    /**
     * Both constructors store the fragment as mListener, so each fragment type must implement
     * ReceiveDetections.
     */
    public QrScannerDialog(SettingsFragment listener) {
        super(listener.getActivity());
        mActivity = listener.getActivity();
        mListener = listener;
        init();
    }

    public QrScannerDialog(SettingsRecyclerviewFragment listener) {
        super(listener.getActivity());
        mActivity = listener.getActivity();
        mListener = listener;
        init();
    }

    private void init() {
        // The feature is requested before setContentView, as Android requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qr_code);

        mSurfaceView = findViewById(R.id.qr_surfaceView);
        mBtnReset = findViewById(R.id.qr_Reset);
        ImageView ivClose = findViewById(R.id.qr_close);
        ivClose.setColorFilter(Color.WHITE);
        mTvQrContent = findViewById(R.id.qr_content);
        mBtnReset.setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }

    public void customizeHW() {
        // Sizes the window to 90% of screen width and height, truncated to int; a 1080 x 2340 px
        // screen gives 972 x 2106.
        int dialogWidth = (int) (mActivity.getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogHeight = (int) (mActivity.getResources().getDisplayMetrics().heightPixels * 0.90);
        getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void show() {
        // Without the permission, the dialog requests it with code QR_SCANNER_CAMERA_PERMISSION and is not shown. The
        // camera is built only when the permission is held.
        if (AppPermission.has(AppPermissionType.CAMERA, false)) {
            initializeCamera();
            super.show();
        } else {
            AppPermission.requestPermission(AppPermission.QR_SCANNER_CAMERA_PERMISSION, AppPermissionType.CAMERA);
            // Without the permission the dialog is not shown, and one that is already showing is
            // closed.
            if (isShowing())
                dismiss();
        }
    }

    private void initializeCamera() {
        // Build a barcode detector that accepts every format
        BarcodeDetector detector = new BarcodeDetector.Builder(mActivity)
                .setBarcodeFormats(Barcode.ALL_FORMATS).build();

        // Asks for a 640 x 480 preview with autofocus; CameraSource picks the closest size the
        // camera supports.
        mCameraSource = new CameraSource.Builder(mActivity, detector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .build();

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Start the camera preview, or request the permission if it is missing
                try {
                    if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // The preview starts only once the surface exists, because the camera
                        // draws into its holder.
                        mCameraSource.start(mSurfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (Exception ex) {
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when the surface goes away, for example when the dialog
                // closes; a new surface starts it again through surfaceCreated.
                mCameraSource.stop();
            }

        });

        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(final Detector.Detections<Barcode> detections) {
                // Runs on the detector's thread. Only the first detected item is compared, and a
                // frame whose first value equals the last one shown posts nothing.
                if (detections.getDetectedItems().size() != 0 && !mQrCodeValue.equals(detections.getDetectedItems().valueAt(0).displayValue)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Keep the newly detected value and show it
                            mQrCodeValue = detections.getDetectedItems().valueAt(0).displayValue;
                            mBtnReset.setVisibility(View.VISIBLE);
                            mTvQrContent.setVisibility(View.VISIBLE);
                            // Passes every item in the frame, not just the first.
                            mListener.onReceiveDetections(detections.getDetectedItems());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qr_Reset:
                mBtnReset.setVisibility(View.GONE);
                mTvQrContent.setVisibility(View.GONE);
                // Resetting the remembered value lets the same code be reported again on the next
                // scan.
                mQrCodeValue = "Empty";
                break;
            case R.id.qr_close:
                if (isShowing())
                    dismiss();
                break;
        }
    }

    public void release() {
        // mCameraSource stays null until show() runs with the permission held, so an earlier
        // release() does nothing.
        if (mCameraSource != null)
            mCameraSource.release();
    }
}
