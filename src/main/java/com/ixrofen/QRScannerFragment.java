/*
 * Shows a live camera preview that reads barcodes and hands each newly seen value to Moca's
 * updateQR, showing a status label and, on failure, a toast and a reset button. The camera and
 * detector are rebuilt in onResume and released in onPause. Detection callbacks post their work
 * through a Handler, and mQrCodeValue keeps the same code from being submitted twice until the
 * user resets. A static reference set in onAttach lets other code reach the attached fragment
 * through getThis and isActive. updateUI either leaves the screen or shows the reset button.
 */
package com.ixrofen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;

public class QRScannerFragment extends SuperFragment implements View.OnClickListener {
    private static final String TAG = "QRScannerFragment";
    /**
     * Set in onAttach and never cleared here, so it holds the most recently attached instance.
     */
    private static QRScannerFragment mThis;
    private CameraSource mCameraSource;
    private SurfaceView mSurfaceView;
    private TextView mTvWebUrl, mTvScannedStatus;
    private Button mBtnReset;
    /**
     * Last value passed to updateQR. "Empty" is the starting and reset value, so any real scan
     * differs from it and gets processed.
     */
    private String mQrCodeValue = "Empty";
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Detection results are posted through it so that views and mQrCodeValue are touched on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private ClipboardManager mClipboard;

    public QRScannerFragment() {
        mFragmentType = AppCommon.FragmentType.QRScanner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qr_scanner_fragment, container, false);

        mSurfaceView         = (SurfaceView) rootView.findViewById(R.id.qrsfSurfaceView);
        mTvWebUrl            = (TextView) rootView.findViewById(R.id.qrsfTvWebUrl);
        TextView tvQrTitle   = (TextView) rootView.findViewById(R.id.qrsfTvScanQRTitle);
        mTvScannedStatus     = (TextView) rootView.findViewById(R.id.qrsfTvScannedStatus);
        mBtnReset            = (Button) rootView.findViewById(R.id.qrsfBtnReset);

        tvQrTitle.setText(Lang.getText("","Scan QR code to sign in"));
        mTvWebUrl.setOnClickListener(this);
        mBtnReset.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.getThis().setActionBarTitle("Scan QR Code",null);
    }
    @Override
    public void onResume() {
        super.onResume();
        // onPause releases the camera source, so a fresh one has to be built each time the
        // fragment resumes.
        initializeCamera();
    }

    public void initializeCamera() {
        initCamera();
    }
    private void initCamera() {
        // The detector accepts every barcode format, not only QR codes.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(MainActivity.getThis())
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        mCameraSource = new CameraSource.Builder(MainActivity.getThis(), barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .build();

        // The preview starts only once the surface exists, and it stops when the surface is
        // destroyed.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without camera permission this requests it and does not start the preview in
                    // this pass. Any exception thrown by start is caught here.
                    if (AppPermission.has(AppPermissionType.CAMERA,false)) {
                        mCameraSource.start(mSurfaceView.getHolder());
                    }else {
                        AppPermission.requestPermission(AppPermission.CHATVIEW_ATTACH_CAMERA_PERMISSION, AppPermissionType.CAMERA);
                    }
                } catch (Exception eStart) {
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mCameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(final Detector.Detections<Barcode> detections) {
                // Only the first detected item is used when several barcodes are in view.
                if(detections.getDetectedItems().size() != 0) {
                    final String value = detections.getDetectedItems().valueAt(0).displayValue;
                    // This early check on the detector's thread skips posting for the many frames
                    // that keep showing a code already handled.
                    if(!mQrCodeValue.equals(value)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because several runnables for the same new value
                                // can be queued before the first one runs. For example, two frames
                                // reading "X" both pass the earlier check, the first runnable
                                // stores "X", and the second returns here.
                                if(mQrCodeValue.equals(value)) {
                                    return;
                                }
                                mQrCodeValue = value;
                                mTvScannedStatus.setVisibility(View.VISIBLE);

                                MOCA_STATUS_CODE status = Moca.instance().updateQR(mQrCodeValue);

                                // On success nothing else changes here. On any other status the
                                // user is told to retry, and the reset button lets the same code
                                // be accepted again.
                                if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
                                    mBtnReset.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCameraSource != null) {
            // Guarded because onPause can run before initCamera has ever assigned a camera source.
            mCameraSource.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qrsfBtnReset:{
                mBtnReset.setVisibility(View.GONE);
                mTvScannedStatus.setVisibility(View.GONE);
                // Restoring the marker lets the very next scan, even of the same code, be
                // submitted again.
                mQrCodeValue = "Empty";
            } break;
            case R.id.qrsfTvWebUrl: {
                String url = mTvWebUrl.getText().toString();
                // The clip carries the label's current text, prefixed with "" so it is always a
                // String.
                ClipData clip = ClipData.newPlainText(MainActivity.getAppName()+"-clipboard", ""+url);
                if (mClipboard == null){
                    // The clipboard service is looked up on the first copy and then reused.
                    mClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                }
                mClipboard.setPrimaryClip(clip);
                ToastMgr.add(Lang.getText("W148","Copied"),mFragmentType.ordinal());
            } break;
        }
    }

    public void updateUI(boolean status) {
        // true leaves the screen through the activity's back handling, and false offers the reset
        // button so the user can scan again.
        if(true == status) {
            MainActivity.getThis().onBackPressed();
        } else {
            mBtnReset.setVisibility(View.VISIBLE);
        }
    }
    /* Static methods */
    public static boolean isActive() {
        // Reports false until some instance has attached, and otherwise asks that instance whether
        // its view is active.
        if(null != mThis) {
            return mThis.isActiveView();
        }
        return false;
    }
    private static void setThis(QRScannerFragment fragment) {
        mThis = fragment;
    }
    public static QRScannerFragment getThis() {
        return mThis;
    }

    public boolean onBackPressed() {
        return false;
    }
}
