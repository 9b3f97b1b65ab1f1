package com.brivera.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps a Camera2 device for one lens facing. The preview is drawn on the texture view. While
 * recording, an ImageReader is added as a second target, and its frames are queued as NV21 for the
 * listener, which gets them on its own ProcessThread.
 */
public class MocaVideoCamera2
{
    private static final String TAG = MocaVideoCamera2.class.getSimpleName();
    private static final int MAX_LIST_SIZE = 15;
    private final Activity mActivity;
    // 서피스 텍스트(뷰)
    private final MocaVideoCamera2TextureView mTextureView;
    private boolean mIsProcessThreadActive;
    private ProcessThread mProcessThread;
    private final List<RawDataInfo> mRawDataList;
    private boolean mStartSuccess;
    private boolean mIsRecording;
    // 카메라 이미지 사이즈
    private Size mPreviewSize;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ImageReader mImageReader;
    private CaptureRequest.Builder mCaptureRequest = null;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSessions;
    private OnCustomCamera2Listener mListener;
    private boolean mIsFrontCamera;
    private String mCameraIdString;
    private int mCrntRotation = -1;     // 0 : 가로모드,  1 : 좌우반전된 가로모드, 3 : 세로모드
    private int mReqPreviewWidth = 640;     // 640 x 480 , 1280 x 720
    private int mReqPreviewHeight = 480;

    /**
    *@brief   카메라 이미지를 받아 전송 대기 리스트에 추가
    **/
    ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override

        /**
         *@brief   카메라 이미지 전송
         **/
        public void onImageAvailable(ImageReader reader)
        {
            try (Image image = reader.acquireNextImage()) {
                if (image == null) {
                    return;
                }

                // 카메라 이미지 캡쳐하고
                MocaVideoCamera2.this.mCapture++;

                // 리스너가 등록되어있다면
                if (mListener != null) {
                    // The list is shared with ProcessThread, so every add, trim and notify happens
                    // under its lock.
                    synchronized (mRawDataList) {
                        // 리스트가 가득 차면 뒤에서부터 하나 걸러 제거한다.
                        if (mRawDataList.size() > MAX_LIST_SIZE) {
                            // With 16 queued frames, indices 15, 13, …, 1 are removed and 8 remain
                            // (the even indices). Walking from the end keeps the lower indices
                            // valid while removing.
                            for (int i = mRawDataList.size() - 1; i >= 0;) {
                                mRawDataList.remove(i);
                                i = i -2;
                            }
                        }
                        // The reader is created from the same requested width and height, so the
                        // conversion size matches the image buffers.
                        byte[] nv21Data = MocaBitmapUtils.YV12toNV21(MocaBitmapUtils.getBytesFromYV12Image(image), mReqPreviewWidth, mReqPreviewHeight);
                        mRawDataList.add(new RawDataInfo(++mCounter, nv21Data, image.getWidth(), image.getHeight()));
                        // Wakes ProcessThread if it is waiting on an empty list. This must be
                        // called while the lock is held.
                        mRawDataList.notify();
                    }
                }
            }
        }
    };

    /**
    *@brief   리스너 설정
    *@param   listener    listener
    **/
    public void setListener(OnCustomCamera2Listener listener)
    {
        this.mListener = listener;
        // A non-null listener starts or keeps the consumer thread. A null one stops it and drops
        // the queued frames.
        this.setProcessThread(this.mListener != null);
    }

    /**
    *@brief   시작
    *@parma   requestWidth  원하는 가로 사이즈
    *@parma   requestHeight 원하는 세로 사이즈
    **/
    public void start(boolean frontCamera, int requestWidth, int requestHeight)
    {
        this.mIsFrontCamera = frontCamera;
        this.mReqPreviewWidth = requestWidth;
        this.mReqPreviewHeight = requestHeight;
        // The background thread must exist before connectCamera, because its handler is passed to
        // openCamera and to the ImageReader.
        this.startPreview();
        // 서피스 텍스처가 생성되어있다면
        if (this.mTextureView.isAvailable()) {
            int width = mTextureView.getWidth();
            int height = mTextureView.getHeight();
            // 카메라 입출력 정보 설정하고
            this.setUpCameraOutputs(width, height);
            // 이미지 변형하고
            this.transformImage(width, height);
            // 카메라를 연다
            this.connectCamera();
        } else {
            // 서피스 텍스처 리스너 적용
            this.mTextureView.setSurfaceTextureListener(this.mSurfaceTextureListener);
        }
    }

    /**
    *@brief   회전
    *@parma   rotation  카메라 회전 (0 : 가로모드, 1 : 좌우반전된 가로모드, 3 : 세로모드)
    **/
    public void setRotation(int rotation)
    {
        this.mCrntRotation = rotation;
    }

    /**
    *@brief   줌 설정 (지원하지 않음)
    *@return  항상 false
    **/
    public boolean setZoom(float scaleFactor)
    {
        return false;
    }

    /**
    *@brief   카메라 전/후면 설정
    *@parma   frontCameraFlag    true : 전면, false : 후면
    **/
    public void setCameraFace(boolean frontCameraFlag)
    {
        this.mIsFrontCamera = frontCameraFlag;
        // 서피스 텍스처가 생성되어있다면
        if (this.mTextureView.isAvailable()) {
            // 카메라 설정하고
            this.closeCamera();
            // The camera is closed first because setUpCameraOutputs picks a new camera ID from
            // mIsFrontCamera and resizes the preview for it.
            this.setUpCameraOutputs(mTextureView.getWidth(), mTextureView.getHeight());
            this.transformImage(mTextureView.getWidth(), mTextureView.getHeight());
            // 카메라를 연다
            this.connectCamera();
        } else {
            // 서피스 텍스처 리스너 적용
            this.mTextureView.setSurfaceTextureListener(this.mSurfaceTextureListener);
        }
    }

    /**
    *@brief   카메라 중지
    **/
    public void stop()
    {
        // The device is closed before its callback thread is quit, since openCamera delivers
        // callbacks on that thread's handler.
        this.closeCamera();
        this.stopPreview();
        if (this.mImageReader != null) {
            this.mImageReader.close();
            this.mImageReader = null;
        }
    }

    /**
    *@brief   녹화 여부 설정
    **/
    public void setEnableRecording(boolean enableRecording)
    {
        this.mIsRecording = enableRecording;

        if (this.mIsRecording) {
            // The current session is closed before a new one is built that adds the ImageReader
            // surface.
            this.closePreviewSession();
            this.startRecordingVideo();
        } else {
            this.stopRecordingVideo();
        }
    }

    /**
    *@brief   녹화 시작 (스트리밍 포함)
    **/
    protected void startRecordingVideo()
    {
        try {
            // 카메라 미리보기 생성
            this.createCameraPreview(true);
        } catch (Exception e) {
        }
    }

    private void stopRecordingVideo()
    {
        try {
            if (this.mIsRecording) {
                // Only the references are dropped here. createCameraPreview then builds a new
                // reader and a new session.
                if (this.mImageReader != null) {
                    this.mImageReader = null;
                }

                if (this.mCameraCaptureSessions != null) {
                    this.mCameraCaptureSessions = null;
                }
            }

            // 카메라 미리보기 생성
            this.createCameraPreview(false);
        } catch (Exception e) {
        }
    }

    /**
     *@brief   카메라 미리보기 생성
     *@param   isBgThreadReq     백그라운드 쓰레드 여부
     **/
    protected void createCameraPreview(boolean isBgThreadReq)
    {
        // This needs mCameraDevice to be open. Any exception, including a null device, ends the
        // call silently with no session.
        try {
            // 텍스처뷰의 서피스 텍스처 획득
            SurfaceTexture texture = this.mTextureView.getSurfaceTexture();
            // 서피스 텍스처가 없다면 리턴
            if (texture == null) {
                return;
            }

            // 서피스 텍스처의 버퍼 설정(텍스처뷰의 가로/세로)
            texture.setDefaultBufferSize(this.mTextureView.getWidth(), this.mTextureView.getHeight());
            // 미리보기 캡처 요청 생성
            this.mCaptureRequest = this.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // 타겟 서피스 리스트
            List<Surface> arrSurface = new ArrayList<>();
            // 텍스처로부터 카메라 서피스 생성
            Surface surface = new Surface(texture);
            // 카메라 서피스를 타겟에 추가
            arrSurface.add(surface);
            // 타겟으로 설정
            this.mCaptureRequest.addTarget(surface);
            // 이미지 리더가 생성되어있지 않다면
            if (this.mImageReader == null) {
                // 이미지 리더 생성
                this.mImageReader = ImageReader.newInstance(this.mReqPreviewWidth, this.mReqPreviewHeight, ImageFormat.YUV_420_888, 15);
                // 이미지 리더에 카메라 이미지 전송 리스너 설정
                this.mImageReader.setOnImageAvailableListener(this.mOnImageAvailableListener, this.mBackgroundHandler);
            }

            // Only while recording does the reader surface become a target. Otherwise frames go to
            // the view alone and the listener gets nothing.
            if (isBgThreadReq) {
                // 전송용 서피스
                Surface imgSurface = mImageReader.getSurface();
                // 전송용 서피스를 타겟 리스트에 추가
                arrSurface.add(imgSurface);
                // 타겟으로 설정
                this.mCaptureRequest.addTarget(imgSurface);
            }

            // 현재 카메라 장치에서 카메라 세션을 획득한다.(타겟 리스트를 전달해서 생성한다.)
            this.mCameraDevice.createCaptureSession(arrSurface, new CameraCaptureSession.StateCallback()
            {
                @Override
                /**
                 *@brief   카메라 미리보기 생성에 성공하면 호출됨
                 *@param   cameraCaptureSession  카메라 세션 정보
                 **/
                public void onConfigured(CameraCaptureSession cameraCaptureSession)
                {
                    try {
                        // 카메라 세션을 설정
                        mCameraCaptureSessions = cameraCaptureSession;
                        // 자동으로 초점 설정
                        mCaptureRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                        if (isBgThreadReq) {
                            // 카메라 세션에서 전송하도록 요청
                            mCameraCaptureSessions.setRepeatingRequest(mCaptureRequest.build(), null, null);
                        } else {
                            // 카메라 세션에서 전송하도록 요청(백그라운드 핸들러)
                            mCameraCaptureSessions.setRepeatingRequest(mCaptureRequest.build(), null, mBackgroundHandler);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                /**
                 *@brief   카메라 미리보기 생성에 실패하면 호출됨
                 *@param   session  카메라 세션 정보
                 **/
                public void onConfigureFailed(CameraCaptureSession session)
                {
                }
            }, isBgThreadReq ? this.mBackgroundHandler : null);
        } catch (Exception e) {
        }
    }

    /**
    *@brief   카메라 세션 닫기
    **/
    private void closePreviewSession()
    {
        if (this.mCameraCaptureSessions != null) {
            this.mCameraCaptureSessions.close();
            this.mCameraCaptureSessions = null;
        }
    }

    /**
    *@brief   카메라 미리보기 시작
    **/
    protected void startPreview()
    {
        // 카메라 이미지 전송용 쓰레드 생성
        this.mBackgroundThread = new HandlerThread("Camera Background");
        // 카메라 이미지 전송용 쓰레드 시작
        this.mBackgroundThread.start();
        // 시작한 전송용 쓰레드에 메시지 전송할 핸들러 생성
        this.mBackgroundHandler = new Handler(this.mBackgroundThread.getLooper());
    }

    /**
    *@brief   카메라 미리보기 해제
    **/
    protected void stopPreview()
    {
        // quitSafely lets already queued messages finish, then join waits for the thread to end.
        // An interruption is swallowed, and the handler is still cleared.
        try {
            // 카메라 이미지 전송용 쓰레드 생성되어있다면
            if (this.mBackgroundThread != null) {
                // 전송용 쓰레드를 종료하고
                this.mBackgroundThread.quitSafely();
                // join
                this.mBackgroundThread.join();

                //  전송용 쓰레드를 삭제하고 null 처리
                this.mBackgroundThread = null;
            }

            // 전송용 핸들러 null 처리
            this.mBackgroundHandler = null;
        } catch (Exception e) {
        }
    }

    /**
    *@brief   카메라를 닫고 장치를 해제
    **/
    private void closeCamera()
    {
        // Cleared first so that isStarted and isCameraResolutionMatch report false from here on.
        this.mStartSuccess = false;

        // 카메라가 열려있다면
        if (this.mCameraDevice != null) {
            // 카메라를 닫고 null 처리
            this.mCameraDevice.close();
            this.mCameraDevice = null;
        }
    }

    /**
     * A thread that has already ended is treated as absent. A live thread is reused rather than a
     * second one being started. Clearing the flag makes the run loop exit at its next check.
     */
    private void setProcessThread(boolean enable)
    {
        if (this.mProcessThread != null && this.mProcessThread.isAlive() == false) {
            this.mIsProcessThreadActive = false;
            this.mProcessThread = null;
        }
        if (this.mProcessThread != null) {
            if (enable == false) {
                this.mIsProcessThreadActive = false;
                synchronized (this.mRawDataList) {
                    this.mRawDataList.clear();
                    this.mRawDataList.notifyAll();
                }
                this.mProcessThread = null;
            }
            else if (this.mProcessThread.isAlive()) {
                return;
            }
        }
        if (enable) {
            this.mIsProcessThreadActive = true;
            this.mProcessThread = new ProcessThread();
            this.mProcessThread.start();
        }
    }

    /**
    *@brief   카메라 설정 정보(스트림 매니저 등) 설정 (카메라 시작시 사용)
    *@param   viewWidth 가로 사이즈
    *@param   viewHeight 세로 사이즈
    **/
    private void setUpCameraOutputs(int viewWidth, int viewHeight)
    {
        // 카메라 서비스
        CameraManager manager = (CameraManager) this.mActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // 사용 가능한 카메라 목록
            String[] cameraIdList = manager.getCameraIdList();
            // After the loop this holds the last camera inspected, which is the matched one when
            // the loop breaks. When no camera matches, the stream map stays null and the method
            // returns early.
            CameraCharacteristics carmeraCharacteristics = null;

            StreamConfigurationMap streamConfigurationMap = null;
            // 카메라 개수만큼 반복하면서
            for (String cameraId : cameraIdList) {
                // 카메라 특성값을 받고
                carmeraCharacteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = carmeraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // null 이면 건너뛴다.
                if (facing == null) {
                    continue;
                }
                // 전면/후면 카메라와 일치하지 않으면 건너뛴다.
                if (this.mIsFrontCamera) {
                    if (facing != CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                } else {
                    if (facing != CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }
                }
                // 카메라 스트림 맵 획득하고
                streamConfigurationMap = carmeraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // 설정할 카메라의 ID 설정
                mCameraIdString = cameraId;
                // 반복 탈출
                break;
            }

            // 스트림 맵 정보가 없는 경우
            if (streamConfigurationMap == null) {
                Dlog.logE(TAG, "isOutputSupportedFor stream config map is null");
                return;
            }

            streamConfigurationMap.isOutputSupportedFor(ImageFormat.YUV_420_888);

            // 옵션중 가장 큰 사이즈를 선택한다. (YUV_420_888)
            Size largest = Collections.max(Arrays.asList(streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)), new CompareSizesByArea());

            // 기기의 회전 값을 받는다.(0 ~ 3)
            int displayRotation = this.mActivity.getWindowManager().getDefaultDisplay().getRotation();
            // 센서 기준 회전값
            int sensorOrientation = sensorToDeviceRotation(carmeraCharacteristics, displayRotation);
            // 가로/세로를 바꿔야 하는지 여부
            boolean swappedDimensions = false;
            // 회전 값을 기준으로 체크함
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Dlog.log(TAG, "Display rotation is invalid: " + displayRotation);
            }
            // 기기 실제 크기
            Point displaySize = new Point();
            this.mActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);

            // 가로/세로가 바뀌었다면 크기를 맞바꾼다.
            int rotatedPreviewWidth = viewWidth;
            int rotatedPreviewHeight = viewHeight;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;

            if (swappedDimensions) {
                rotatedPreviewWidth = viewHeight;
                rotatedPreviewHeight = viewWidth;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }
            // The maximum preview size is bounded both by the display and by the requested size.
            // For example, a 1920x1080 display with a 640x480 request gives a bound of 640x480.
            if (maxPreviewWidth > this.mReqPreviewWidth) {
                maxPreviewWidth = this.mReqPreviewWidth;
            }
            if (maxPreviewHeight > this.mReqPreviewHeight) {
                maxPreviewHeight = this.mReqPreviewHeight;
            }

            this.mPreviewSize = chooseOptimalSize(streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largest);
            int orientation = this.mActivity.getResources().getConfiguration().orientation;

            // The ratio is flipped in portrait so the view's shape follows the rotated preview.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.mTextureView.setAspectRatio(this.mPreviewSize.getWidth(), this.mPreviewSize.getHeight());
            } else {
                this.mTextureView.setAspectRatio(this.mPreviewSize.getHeight(), this.mPreviewSize.getWidth());
            }
        } catch (Exception e) {
        }
    }

    /**
    *@brief   카메라 시작되었는지 여부 획득
    *@return  true : 시작 됨, false : 시작 안됨
    **/
    protected boolean isStarted()
    {
        return this.mStartSuccess;
    }

    /**
    *@brief   설정된 해상도와 일치하는지 여부
    *@return  true : 설정됨, false : 설정 안됨
    **/
    protected boolean isCameraResolutionMatch(int reqPreviewWidth, int reqPreviewHeight)
    {
        return this.mStartSuccess && this.mReqPreviewWidth == reqPreviewWidth && this.mReqPreviewHeight == reqPreviewHeight;
    }

    /**
     * Keeps only sizes within the maximum bounds and with the same ratio as aspectRatio, using
     * integer math. With 4000x3000, the size 640x480 matches (640*3000/4000 = 480) but 1280x720
     * does not. It returns the smallest size that covers the view, else the largest smaller one,
     * else choices[0] whatever its ratio.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, int previewMaxWidth, int previewMaxHeight, Size aspectRatio)
    {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int width = aspectRatio.getWidth();
        int height = aspectRatio.getHeight();

        for (Size option : choices) {
            if (option.getWidth() > previewMaxWidth || option.getHeight() > previewMaxHeight) {
                continue;
            }

            if ((option.getHeight() == (option.getWidth() * height / width))) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            return choices[0];
        }
    }

    /**
     * Maps display rotation index 0..3 to 90, 0, 270 and 180 degrees, then adds the sensor
     * orientation modulo 360. A sensor at 90 with rotation 0 gives 180. Any other index is added
     * as it stands. A missing sensor orientation counts as 0.
     */
    private static int sensorToDeviceRotation(CameraCharacteristics cameraCharacteristics, int displayRotation)
    {
        Integer cameraOrient = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (cameraOrient == null) {
            cameraOrient = 0;
        }

        switch (displayRotation) {
            case 0:
                displayRotation = 90;
                break;
            case 1:
                displayRotation = 0;
                break;
            case 2:
                displayRotation = 270;
                break;
            case 3:
                displayRotation = 180;
                break;
        }
        return (cameraOrient + displayRotation + 360) % 360;
    }

    /**
    *@brief   카메라 커넥션
    **/
    private void connectCamera()
    {
        try {
            // An empty ID means setUpCameraOutputs found no lens with the wanted facing.
            if (TextUtils.isEmpty(mCameraIdString)) {
                MocaImpl.showToast("Camera open failed");
            } else if (MocaResourcePermission.has(MocaResourcePermission.ResourceType.CAMERA) == false) {
                MocaImpl.showToast("Camera permission required");
            } else {
                // 카메라 서비스 시작
                CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
                if (manager != null && ContextCompat.checkSelfPermission(MocaImpl.mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // 설정된 카메라를 연다(콜백처리)
                    manager.openCamera(mCameraIdString, mStateCallback, mBackgroundHandler);
                    // 카메라 시작을 요청하는데 성공(연결성공이 아닌 시작 요청 성공)
                    mStartSuccess = true;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
    *@brief   이미지 변환(MATRIX)
    *@parma   viewWidth  가로 사이즈
    *@parma   viewHeight 세로 사이즈
    **/
    private void transformImage(int viewWidth, int viewHeight)
    {
        // mPreviewSize is set only by setUpCameraOutputs, so no transform is applied until a size
        // has been chosen.
        if (this.mPreviewSize == null || this.mTextureView == null) {
            return;
        }

        Matrix matrix = new Matrix();
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped against the preview size. For example, 640x480 becomes a
        // 480x640 rect, which is then centred on the view.
        RectF bufferRect = new RectF(0, 0, this.mPreviewSize.getHeight(), this.mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();


        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

        // The front camera is mirrored through a negative x scale. ROTATION_90 rotates by 90 and
        // ROTATION_270 by 270. ROTATION_180 keeps only the rect mapping, with no mirror.
        if (this.mIsFrontCamera) {

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        /*
         * however need to consider it's a front camera, so left property fill viewRect (ratio fits screen)
         * and right property is bufferRect
         * */

            float scale = Math.max((float) viewWidth / this.mPreviewSize.getWidth(), (float) viewHeight / this.mPreviewSize.getHeight());

            switch (rotation) {
                case Surface.ROTATION_0:

                    matrix.postScale(-scale, scale, centerX, centerY);
                    break;

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    matrix.postScale(-scale, scale, centerX, centerY);
                    matrix.postRotate(90 * rotation, centerX, centerY);
                    break;

                default: {
                }
            }
        } else {

            // For the back camera at ROTATION_0 the matrix stays identity.
            switch (rotation) {
                case Surface.ROTATION_0:
                    break;

                default:

                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                    break;

            }
            float scale = Math.max((float) viewWidth / this.mPreviewSize.getWidth(), (float) viewHeight / this.mPreviewSize.getHeight());

            switch (rotation) {
                // ROTATION_90 is for landscape mode

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    matrix.postScale(scale, scale, centerX, centerY);
                    // ROTATION_90 gives -90 degrees, and ROTATION_270 gives 90 degrees.
                    matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                    break;

                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                default:
                    break;
            }
        }
        this.mTextureView.setTransform(matrix);
    }

    /**
    *@brief   컬럼 써피스 텍스처가 생성될때 사용하는 리스너
     *@var     mSurfaceTextureListener
    **/
    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        /** 써피스텍스쳐가 사용가능할때 불려진다**/
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
        {
            // 카메라 입출력 정보 설정하기
            setUpCameraOutputs(width, height);
            // 이미지 변형하기
            transformImage(width, height);
            // 카메라 시작
            connectCamera();
        }

        @Override
        /** 써피스 텍스쳐의 크기가 변경되었을때**/
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
        {
            transformImage(width, height);
        }

        @Override
        /** 써피스텍스쳐가 제거되려고 할때 ( 써피스텍스쳐를 계속 붙들고 있으려면 false를 리턴시켜야 함.**/
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            return false;
        }

        @Override
        /** 써피스텍스쳐가 갱신될때**/
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }
    };

    /**
    *@brief   카메라 장치 상태 콜백
     *@var     mStateCallback
    **/
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice cameraDevice)
        {
            // 카메라 장치 저장하기
            mCameraDevice = cameraDevice;

            // While recording, the session includes the reader surface. Otherwise
            // stopRecordingVideo, with mIsRecording false, builds a view-only session.
            if (mIsRecording) {
                closePreviewSession();
                createCameraPreview(true);
            } else {
                stopRecordingVideo();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice)
        {
            // 카메라 장치 닫기 및 null 처리
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error)
        {
            // 카메라 장치 닫기 및 null 처리
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    private static class CompareSizesByArea implements Comparator<Size>
    {
        @Override
        public int compare(Size lhs, Size rhs)
        {
            // The areas are multiplied as long so large sizes cannot overflow int. signum reduces
            // the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Width and height are the image size before any rotation. data is not final because
     * ProcessThread replaces it with the rotated array.
     */
    public static class RawDataInfo
    {
        public final int id;
        public final int width;
        public final int height;
        public byte[] data;

        public RawDataInfo(int id, byte[] data, int width, int height)
        {
            this.id = id;
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public String toString()
        {
            return "";
        }
    }

    public interface OnCustomCamera2Listener
    {
        public void onCamera2RawData(RawDataInfo info);

        public void onCamera2Status(String status);
    }

    /**
     * mCapture counts every frame acquired. mCounter numbers only the frames queued for the
     * listener, starting at 1.
     */
    private int mCapture = 0;
    private int mCounter = 0;

    /**
    *@param activity      카메라를 사용하는 액티비티
     *@param textureView   미리보기 텍스처뷰
    **/
    public MocaVideoCamera2(Activity activity, MocaVideoCamera2TextureView textureView)
    {
        this.mCameraIdString = null;
        this.mIsProcessThreadActive = false;
        this.mProcessThread = null;
        this.mRawDataList = new ArrayList<>();

        this.mStartSuccess = false;
        this.mIsFrontCamera = false;
        this.mActivity = activity;
        this.mTextureView = textureView;
    }

    /**
     * Consumer side of mRawDataList. It takes frames in FIFO order, rotates them according to
     * mCrntRotation, and hands them to the listener outside the lock.
     */
    private class ProcessThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                RawDataInfo info;
                while (mIsProcessThreadActive) {
                    synchronized (mRawDataList) {
                        // 데이터 리스트가 비어있다면
                        if (mRawDataList.size() == 0) {
                            // 데이터 리스트에 데이터가 들어올때까지 대기한다.
                            mRawDataList.wait();
                            // Loops back to re-check the active flag before reading the list
                            // again.
                            continue;
                        }

                        // 데이터 리스트에 데이터가 있다면 데이터 리스트에서 꺼낸다.
                        info = mRawDataList.remove(0);
                    }
                    // 꺼낸 데이터가 있다면
                    if (info != null && mListener != null) {
                        // In preview mode the thread ends at the first frame it dequeues.
                        // setProcessThread later sees it as dead and starts a new one.
                        if (mIsPreviewModeOn) {
                            return;
                        }
                        // 회전 값이 있다면
                        if (mCrntRotation != -1) {
                            // 가로모드라면
                            if (mCrntRotation == 0) {
                                // 전면 카메라면 270도만큼 회전
                                if (mIsFrontCamera) {
                                    // Rotation uses the requested size, matching the buffer built
                                    // in onImageAvailable. mCrntRotation 1, or any other value,
                                    // passes the frame unrotated.
                                    info.data = MocaBitmapUtils.rotateNV21Data(info.data, mReqPreviewWidth, mReqPreviewHeight, 270);
                                }
                                // 후면 카메라면 90도만큼 회전
                                else {
                                    info.data = MocaBitmapUtils.rotateNV21Data(info.data, mReqPreviewWidth, mReqPreviewHeight, 90);
                                }
                            }
                            // 세로모드라면
                            else if (mCrntRotation == 3) {
                                // 180도만큼 회전
                                info.data = MocaBitmapUtils.rotateNV21Data(info.data, mReqPreviewWidth, mReqPreviewHeight, 180);
                            }
                        }
                        // 리스너 전송
                        mListener.onCamera2RawData(info);
                    }
                }

                // Reached only when the flag is cleared. Frames still queued are dropped.
                synchronized (mRawDataList) {
                    // 카메라 전송 데이터 리스트 클리어
                    mRawDataList.clear();
                }
            } catch (Exception e) {
            }
        }
    }

    public void setPreviewModeOn(String packageName, boolean isPreviewModeOn)
    {
        this.mIsPreviewModeOn = isPreviewModeOn;
        this.setProcessThread(this.mListener != null);
    }

    /**
     * Defaults to true, so frames are withheld from the listener until this is set to false.
     */
    private boolean mIsPreviewModeOn = true;
}
