/*
 * Finds a supported USB iris camera, opens it through a UVC camera manager, shows its preview, and
 * runs enrollment, single-image acquisition and verification loops on worker threads. Opening has
 * two paths: a USB attach event or an explicit openCamera call asks for permission, and the
 * connect callback then queues the open. After the open, the manager's callback reads the device
 * description and sets the model string, focal length and preview size. Each capture entry point
 * checks the camera, the SDK state and the shared isEnrolling/isVerifying flags before it starts a
 * loop that polls frames until success, timeout, cancel or pause. Results and progress reach
 * callers through callback interfaces posted to the UI thread.
 */
package com.meldavik.fragment;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.meldavik.uvc.common.BaseFragment;
import cn.meldavik.uvc.glview.UVCGLSurfaceView;
import cn.meldavik.uvc.usb.Size;
import cn.meldavik.uvc.usb.USBMonitor;
import cn.meldavik.uvc.usb.UVCCamera;
import cn.meldavik.uvc.usb.UVCCameraManager;
import cn.meldavik.uvc.widget.SimpleUVCCameraTextureView;
import cn.meldavik.uvc.widget.UVCPreview;

import com.meldavik.iris.Feature;
import com.meldavik.iris.api.IrisResult;
import com.meldavik.iris.api.IrisSDK;
import com.meldavik.iris.api.constant.Code;
import com.meldavik.iris.usb.OnConnectListener;
import com.meldavik.iris.usb.USBUtil;
import com.meldavik.util.ListUtils;
import com.meldavik.util.Logs;
import com.meldavik.utils.ExecutorUtil;
import com.meldavik.utils.ImageUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 虹膜操作工具类
 */
public class IrisFragment extends BaseFragment {

    private static final String TAG = IrisFragment.class.getSimpleName();

    /**
     * Vendor and product id pairs that isECIDevice accepts; the product ids also choose the model
     * string, focal length and preview size in setPreviewSizeByPid.
     */
    private static final int ECI301_30CM_VID = 0x735F;
    private static final int ECI301_30CM_PID = 0x3006;
    private static final int ECI301_25CM_VID = 0x735F;
    private static final int ECI301_25CM_PID = 0x3031;
    private static final int TCI303_25CM_VID = 0x735F;
    private static final int TCI303_25CM_PID = 0x3034;
    private static final int ECI302_VID = 0x735F;
    private static final int ECI302_PID = 0x3036;
    private static final int ECI303_VID = 0x735F;
    private static final int ECI303_PID = 0x3040;
    private static final int ECI305_VID = 0x735F;
    private static final int ECI305_PID = 0x3035;
    /**
     * Progress codes sent to AcquireImageCallback.onProcess and VerifyCallbackX.onProcess. The
     * loops map SDK statuses -1 and -2 onto DISTANCE_CLOSER and DISTANCE_FUTHER. syncAcquireImage
     * also maps -5 onto NO_IRIS and sends OPEN_EYES when either eye's area is below
     * mIrisEffectiveArea.
     */
    public static final int DISTANCE_OK = 0;   //距离合适
    public static final int DISTANCE_CLOSER = 1;   //距离过近
    public static final int DISTANCE_FUTHER = 2;   //距离过远
    public static final int NO_IRIS = 3;   //没有检测到虹膜信息
    public static final int OPEN_EYES = 4;   //请睁大眼睛

    /**
     * Progress codes that syncAcquireImage sends for split statuses -9 and -16 (LOCATION_FAILED)
     * and -15 (POOL_QUALITY).
     */
    public static final int LOCATION_FAILED = -1;  //虹膜定位失败,请调整合适距离
    public static final int POOL_QUALITY = -2;  //虹膜图像质量不佳,请慢速移动后保持不动
    /**
     * Only 0 and 180 change anything: rotate applies just these two to the view, and
     * getCameraBytes rotates frames only for 180.
     */
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_270 = 270;

    /**
     * Starting frame size, given to the SDK and to the UVCCamera defaults in onCreate;
     * setPreviewSizeByPid replaces it for each device after the open, and getCameraBytes uses it
     * to size the rotated buffer.
     */
    private int mPreviewWidth = 1920;
    private int mPreviewHeight = 600;
    /**
     * Set by setPreviewSizeByPid after each open and null before the first one; openLight,
     * closeLight and the distance-probe branches choose their behaviour by comparing it with fixed
     * model strings.
     */
    private String mDeviceModel;
    /**
     * When true and the model is ECI302, the capture loops read a distance from the USB helper on
     * each frame, and syncAcquireImage also tunes the image settings from it.
     */
    private boolean changeISP;
    private boolean isDebug = false;
    /**
     * When set, afterOpen asks the control block for its TLV data before it reads the device
     * description.
     */
    private boolean isGetSn = false;
    /**
     * Created in onCreate, registered in onStart, unregistered in onStop, then destroyed and
     * nulled in onDestroy; openCamera returns early once it is null.
     */
    private USBMonitor mUSBMonitor;
    /**
     * Created in onCreateView, so any public method that touches the camera needs the view to
     * exist first.
     */
    private UVCCameraManager mUVCCameraManager;
    /**
     * Holds either the GL view or the texture view, depending on glPreview; it is nulled in
     * onDestroy, which is why setMirror and rotate check it for null.
     */
    private UVCPreview mCameraPreviewView;
    /**
     * Released and cleared by closeCamera whenever it is set.
     */
    private Surface mPreviewSurface;

    //运行控制状态
    private volatile boolean isEnrolling = false;
    /**
     * isEnrolling guards both enroll and acquireImage, and isVerifying guards every verify loop.
     * Each start method checks both flags, so only one capture loop runs at a time, and each loop
     * clears its own flag when it ends. The flags are volatile because worker threads write them
     * while the synchronized start methods read them.
     */
    private volatile boolean isVerifying = false;
    /**
     * Cleared by each start method and set by cancel(); each loop polls it once per iteration and
     * then reports -4.
     */
    private volatile boolean isCancel = false;
    /**
     * Start time of the current loop. Each loop compares currentTimeMillis minus this value with
     * its timeout, so timeouts are in milliseconds; for example, a timeout of 5000 ends the loop
     * about five seconds after the start call.
     */
    private long mCurrentTime = 0;

    /**
     * The single-template and template-list targets of the deprecated verify overloads, read on
     * every comparison by syncVerify and syncVerifys.
     */
    private byte[] mTemplate = null;
    private List<byte[]> mTemplates;

    //回调
    private CameraCallback mCameraCallback;
    /**
     * Each start method stores its callback before running its checks, so an error found by a
     * check goes to the caller that just made the request.
     */
    private EnrollCallback mEnrollCallback;
    private AcquireImageCallback mAcquireImageCallback;
    private VerifyCallback mVerifyCallback;
    /**
     * A compare score must be strictly greater than this value to count as a match; with 600, a
     * score of 600 fails and 601 passes.
     */
    private int mMatchScore = 600;
    /**
     * Minimum per-eye area, taken from split's score array, for an eye to count towards an
     * acquireImage result.
     */
    private int mIrisEffectiveArea = 50;
    /**
     * Set in onPause and cleared in onResume; a running loop that sees it exits with no callback
     * at all.
     */
    private volatile boolean isPause;
    /**
     * USB helper used for the light and distance readings on ECI302; it is created and registered
     * in onCreate and unregistered in onDestroy.
     */
    private USBUtil mCameraUSBUtil;
    private static final int OPEN_LIGHT = 0;
    private static final int CLOSE_LIGHT = 1;
    /**
     * Last light action requested for ECI302; the helper's onConnected repeats it once a
     * connection completes, so a request made while disconnected still takes effect.
     */
    private int mLedAction = OPEN_LIGHT;
    /**
     * Kept so that onViewCreated can reapply mirror and rotation settings made before the view
     * existed.
     */
    private boolean isMirror;
    private int mRotateAngle = ROTATION_0;
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    private boolean glPreview = true;
    /**
     * Counts reconnect attempts by the light helper after failures; closeCamera resets it, and no
     * more retries are scheduled once it exceeds 10.
     */
    private int openLightRetryTimes = 0;  //补光灯设备连接失败后的重试次数

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    /**
     * The loops read the field on every comparison, so a new value takes effect on the next frame,
     * even while a loop is running.
     */
    public void setMatchScore(int matchScore) {
        this.mMatchScore = matchScore;
    }

    public int getMatchScore() {
        return mMatchScore;
    }

    public void setIrisEffectiveArea(int irisEffectiveArea) {
        this.mIrisEffectiveArea = irisEffectiveArea;
    }

    public int getIrisEffectiveArea() {
        return mIrisEffectiveArea;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public void setChangeISP(boolean changeISP) {
        this.changeISP = changeISP;
    }

    public void setGlPreview(boolean glPreview) {
        this.glPreview = glPreview;
    }

    /**
     * Returns an empty string when there is no camera or no control block; otherwise it returns
     * the serial number that the control block reports.
     */
    public String getSn() {
        String sn = "";
        UVCCamera uvcCamera = mUVCCameraManager.getUVCCamera();
        USBMonitor.UsbControlBlock usbControlBlock = null;
        if (uvcCamera != null && (usbControlBlock = uvcCamera.getUsbControlBlock()) != null) {
            sn = usbControlBlock.getSN();
        }
        return sn;
    }

    /**
     * Returns the manager's latest frame, or null when none is available; every loop treats null
     * as a signal to try again.
     */
    public byte[] getCameraBytes() {
        byte[] cameraBytes = mUVCCameraManager.getCameraBytes();
        if (cameraBytes == null) return cameraBytes;
        if (mRotateAngle == ROTATION_180) {
            // For 180 degrees the frame is rotated into a new buffer of width × height × 3 / 2
            // bytes; for example, 1920 × 600 gives 1,728,000 bytes.
            byte[] tempBytes = new byte[(mPreviewWidth * mPreviewHeight * 3) / 2];
            ImageUtil.rotateSP180Fast(cameraBytes, tempBytes, mPreviewWidth, mPreviewHeight);
            return tempBytes;
        }
        return cameraBytes;
    }

    /**
     * 设备连接回调，辅助接口触发后，才会打开摄像头，展示预览画面
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            Logs.i(TAG, "onAttach...");
            if (isECIDevice(device)) {
                mUSBMonitor.requestPermission(device);
            }
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            openCameraDevice(ctrlBlock);
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Logs.v(TAG, "onDisconnect:");
        }

        @Override
        public void onDettach(UsbDevice device) {
            // Closes the camera only when the detached device is the one held by the open camera's
            // control block; the close is posted to the UI thread.
            Logs.e(TAG, "onDetach [" + intToHexStr(device.getVendorId()) + ":" + intToHexStr(device.getProductId()) + "]");
            if (mUVCCameraManager.getUVCCamera() != null) {
                if (mUVCCameraManager.getUVCCamera().getUsbControlBlock() != null) {
                    if (device.equals(mUVCCameraManager.getUVCCamera().getUsbControlBlock().getDevice())) {
                        runOnUiThread(() -> closeCamera(), 0);
                    }
                }
            }
        }

        @Override
        public void onCancel(UsbDevice device) {
            Logs.v(TAG, "onCancel:");
        }
    };

    /**
     * 设置摄像头回调
     */
    public void addCallback(CameraCallback callback) {
        this.mCameraCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The monitor starts delivering attach events only after register is called in onStart.
        mUSBMonitor = new USBMonitor(getActivity(), mOnDeviceConnectListener);
        // The helper is bound to ECI302_VID and the camera product type, and its monitor is
        // registered straight away.
        mCameraUSBUtil = new USBUtil(getActivity(), ECI302_VID, USBUtil.PRODUCT_CAMERA);
        mCameraUSBUtil.registerMonitor();
        mCameraUSBUtil.setConnectListener(new OnConnectListener() {
            @Override
            public void onConnected() {
                // Applies whichever light action was requested last, so an openLight or closeLight
                // call that arrived before the connection still takes effect.
                if (mLedAction == OPEN_LIGHT) {
                    mCameraUSBUtil.openLight();
                } else {
                    mCameraUSBUtil.closeLight();
                }
            }

            @Override
            public void onConnectFailed(int type, String msg) {
                // Each retry is posted one second later and runs only while the camera is still
                // open; closing the camera therefore ends the chain, and closeCamera resets the
                // counter.
                if (openLightRetryTimes > 10) return;
                runOnUiThread(() -> {
                    if (mUVCCameraManager.isOpen()) {
                        openLightRetryTimes++;
                        mCameraUSBUtil.connectDevice();
                    }
                }, 1000);
            }
        });
        // Pushes the default size to the SDK and to the UVCCamera statics before onCreateView
        // reads those statics for its aspect ratio.
        IrisSDK.getInstance().setImageSize(mPreviewWidth, mPreviewHeight);
        UVCCamera.DEFAULT_PREVIEW_WIDTH = mPreviewWidth;
        UVCCamera.DEFAULT_PREVIEW_HEIGHT = mPreviewHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);

        // The manager is created together with the view; setDisplayView below links it to
        // whichever preview view was chosen.
        mUVCCameraManager = new UVCCameraManager(getActivity());
        View previewView;
        if (glPreview) {
            UVCGLSurfaceView uvcGLSurfaceView = new UVCGLSurfaceView(getActivity());
            mCameraPreviewView = uvcGLSurfaceView;
            previewView = uvcGLSurfaceView;
            mUVCCameraManager.setDisplayView(uvcGLSurfaceView);
            Logs.i(TAG, "Use OpenGL preview...");
        } else {
            SimpleUVCCameraTextureView uvcCameraTextureView = new SimpleUVCCameraTextureView(getActivity());
            mCameraPreviewView = uvcCameraTextureView;
            previewView = uvcCameraTextureView;
            mUVCCameraManager.setDisplayView(uvcCameraTextureView);
            Logs.i(TAG, "Use Texture preview...");
        }
        // Uses the defaults set in onCreate, for example 1920 / 600 = 3.2; setPreviewSizeByPid
        // later corrects this ratio once the real device is known.
        mCameraPreviewView.setAspectRatio((float) UVCCamera.DEFAULT_PREVIEW_WIDTH / UVCCamera.DEFAULT_PREVIEW_HEIGHT);
        mUVCCameraManager.setUVCCameraCallback(mUVCCameraCallbackX);
        mUVCCameraManager.setPreviewSize(mPreviewWidth, mPreviewHeight);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        rootView.addView(previewView, layoutParams);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies mirror and rotation values stored before the view existed.
        setMirror(isMirror);
        rotate(mRotateAngle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logs.i(TAG, "onStart...");
        mUSBMonitor.register();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logs.i(TAG, "onResume...");
        // Clears isPause before starting the preview, so loops started after resume are not ended
        // at once.
        isPause = false;
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logs.e(TAG, "onPause...");
        // Once isPause is set, any running loop exits at its next check without calling back.
        isPause = true;
        stopPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logs.e(TAG, "onStop...");
        //断开连接
        mUSBMonitor.unregister();
        // closeCamera also turns the light off, disconnects the light helper and posts onClose.
        closeCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.e(TAG, "onDestroy...");
        //释放资源
        if (mUSBMonitor != null) {
            // Nulling the monitor makes openCamera return early from now on.
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mCameraPreviewView = null;
        // The light helper is created unconditionally in onCreate, so it is not null-checked here.
        mCameraUSBUtil.unRegisterMonitor();
    }

    //镜像
    public void setMirror(boolean isMirror) {
        // Always stores the value; when there is no view yet, onViewCreated applies it later.
        Logs.i(TAG, "isMirror = " + isMirror);
        this.isMirror = isMirror;
        if (mCameraPreviewView == null) return;
        mCameraPreviewView.setMirror(isMirror);
    }

    //旋转
    public void rotate(int value) {
        //根据角度 旋转预览
        mRotateAngle = value;
        // Any angle is stored, but only 0 and 180 rotate the view; 90 and 270 are recorded with no
        // visible effect.
        if (mCameraPreviewView == null) return;
        switch (value) {
            case ROTATION_0:
            case ROTATION_180:
                mCameraPreviewView.rotate(value);
                mRotateAngle = value;
                break;
            default:
                break;
        }
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void setGetSn(boolean isGetSn) {
        this.isGetSn = isGetSn;
    }

    /**
     * 取消采集
     */
    public void cancel() {
        //停止采集
        this.isCancel = true;
    }

    /**
     * Does nothing if the monitor is gone or the camera is already open. Otherwise it requests
     * permission for the first recognised device in the list, and the monitor's onConnect does the
     * actual open.
     */
    public void openCamera() {
        if (mUSBMonitor == null) return;
        if (mUVCCameraManager.isOpen()) return;
        List<UsbDevice> deviceList = mUSBMonitor.getDeviceList();
        if (deviceList == null) return;
        //只获取已定义的虹膜设备
        for (UsbDevice device : deviceList) {
            if (isECIDevice(device)) {
                mUSBMonitor.requestPermission(device);
                break;
            }
        }
    }

    /**
     * 关闭摄像头，会自动关闭补光灯
     */
    public synchronized void closeCamera() {
        // The light is turned off before the camera closes; closeLight returns without doing
        // anything when the manager has no camera.
        closeLight();
        mUVCCameraManager.closeCamera();
        mCameraUSBUtil.disconnectDevice();
        // Resetting the counter lets the next open try the light connection again.
        openLightRetryTimes = 0;
        callOnClose();
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * Models ECI301_25CM and TCI301_30CM use the camera's own light. ECI302 goes through the USB
     * helper and records OPEN_LIGHT, so a connection that completes later repeats the action. Any
     * other model, or a null model, does nothing.
     */
    public synchronized void openLight() {
        UVCCamera uvcCamera = mUVCCameraManager.getUVCCamera();
        if (uvcCamera == null) return;
        if ("ECI301_25CM".equals(mDeviceModel) || "TCI301_30CM".equals(mDeviceModel)) {
            uvcCamera.openLight();
        } else if ("ECI302".equals(mDeviceModel)) {
            mLedAction = OPEN_LIGHT;
            mCameraUSBUtil.connectDevice();
            mCameraUSBUtil.openLight();
        }
    }

    /**
     * Same model choice as openLight; for ECI302 it records CLOSE_LIGHT so that a late connection
     * applies the off state.
     */
    public synchronized void closeLight() {
        UVCCamera uvcCamera = mUVCCameraManager.getUVCCamera();
        if (uvcCamera == null) return;
        if ("ECI301_25CM".equals(mDeviceModel) || "TCI301_30CM".equals(mDeviceModel)) {
            uvcCamera.closeLight();
        } else if ("ECI302".equals(mDeviceModel)) {
            mLedAction = CLOSE_LIGHT;
            mCameraUSBUtil.connectDevice();
            mCameraUSBUtil.closeLight();
        }
    }

    public void startPreview() {
        mUVCCameraManager.startPreview();
    }

    public void stopPreview() {
        mUVCCameraManager.stopPreview();
    }

    /**
     * The open is passed to queueEvent with no delay instead of running inside the USB connect
     * callback.
     */
    private void openCameraDevice(USBMonitor.UsbControlBlock ctrlBlock) {
        queueEvent(() -> mUVCCameraManager.openCamera(ctrlBlock), 0);
    }

    /**
     * Each camera notification is posted to the UI thread, and the callback is checked for null
     * when the post runs, not when it is queued.
     */
    private void callOnOpen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null) {
                    mCameraCallback.onOpen();
                }
            }
        }, 0);
    }

    private void callOnPreview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only callers that extend CameraCallbackX receive onPreview; a plain
                // CameraCallback gets nothing.
                if (mCameraCallback != null && (mCameraCallback instanceof CameraCallbackX)) {
                    ((CameraCallbackX) mCameraCallback).onPreview();
                }
            }
        }, 0);
    }

    private void callOnOpenError(int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null) {
                    mCameraCallback.onOpenError(code);
                }
            }
        }, 0);
    }

    private void callOnClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCameraCallback != null) {
                    mCameraCallback.onClose();
                }
            }
        }, 0);
    }

    /**
     * 开始采集注册模板
     */
    public synchronized void enroll(long timeout, EnrollCallback enrollCallback) {
        // Checks run in this order: camera open and previewing (-2), verification busy (-1),
        // enrollment busy (-1), SDK ready (-19). The first failure goes to the callback just
        // stored, and the method returns. Because the method is synchronized, the flag test and
        // set cannot interleave with another start call.
        Logs.i(TAG, "enroll...");
        isCancel = false;
        this.mEnrollCallback = enrollCallback;
        if (!mUVCCameraManager.isOpen() || !mUVCCameraManager.isPreview()) {
            enrollError(-2, "Camera not turned on");
            return;
        }
        if (isVerifying) {
            enrollError(-1, "Validating");
            return;
        }
        if (isEnrolling) {
            //采集中提示
            enrollError(-1, "Enrolling");
            return;
        }
        if (!IrisSDK.getInstance().isInitOK()) {
            //当算法未初始化或者初始化失败，无法使用之前提示引擎初始化失败
            enrollError(-19, "Algorithm not activated");
            return;
        }
        // The flag is set before the worker starts, and syncEnroll clears it when its loop ends.
        isEnrolling = true;             //开启采集
        mCurrentTime = System.currentTimeMillis();  //记录开始时间
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                syncEnroll(timeout);
            }
        });
    }

    /**
     * 获取单幅虹膜图像，可返回单幅图像和质量评分
     */
    public synchronized void acquireImage(long timeout, int quality, AcquireImageCallback acquireImageCallback) {
        // Passes format 1, which syncAcquireImage handles like any non-zero type: two fixed-size
        // output buffers.
        acquireImage(timeout, quality, 1, acquireImageCallback);
    }

    /**
     * 获取单幅虹膜图像，可返回单幅图像和质量评分
     */
    public synchronized void acquireImage(long timeout, int quality, int format, AcquireImageCallback acquireImageCallback) {
        // Uses the same busy checks and the same isEnrolling flag as enroll, so acquisition,
        // enrollment and verification exclude each other.
        Logs.i(TAG, "acquireImage...");
        isCancel = false;
        this.mAcquireImageCallback = acquireImageCallback;
        if (!mUVCCameraManager.isOpen() || !mUVCCameraManager.isPreview()) {
            acquireImageError(-2, "Camera not turned on");
            return;
        }
        if (isVerifying) {
            acquireImageError(-1, "Validating");
            return;
        }
        if (isEnrolling) {
            //采集中提示
            acquireImageError(-1, "Enrolling");
            return;
        }
        if (!IrisSDK.getInstance().isInitOK()) {
            //当算法未初始化或者初始化失败，无法使用之前提示引擎初始化失败
            acquireImageError(-19, "Algorithm not activated");
            return;
        }
        isEnrolling = true;             //开启采集
        mCurrentTime = System.currentTimeMillis();  //记录开始时间
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                syncAcquireImage(timeout, quality, format);
            }
        });
    }

    /**
     * 识别比对
     */
    @Deprecated
    public synchronized void verify(long timeout, VerifyCallback verifyCallback, byte[] template) {
        // This overload checks the busy flags before the SDK state and uses raw codes -2, -1 and
        // -19; a null template is reported as -2.
        isCancel = false;
        this.mVerifyCallback = verifyCallback;
        if (!mUVCCameraManager.isOpen() || !mUVCCameraManager.isPreview()) {
            verifyError(-2, "Camera not turned on");
            return;
        }
        if (isVerifying) {
            verifyError(-1, "Validating");
            return;
        }

        if (isEnrolling) {
            //采集中提示
            verifyError(-1, "Enrolling");
            return;
        }
        if (!IrisSDK.getInstance().isInitOK()) {
            //当算法未初始化或者初始化失败，无法使用之前提示引擎初始化失败
            verifyError(-19, "Algorithm not activated");
            return;
        }
        if (template == null) {
            verifyError(-2, "The comparison template is null");
            return;
        }
        // Stored in a field that syncVerify reads on every comparison.
        mTemplate = template;
        isVerifying = true;
        mCurrentTime = System.currentTimeMillis();
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                syncVerify(timeout);
            }
        });
    }

    /**
     * 识别比对
     */
    @Deprecated
    public synchronized void verify(long timeout, VerifyCallback verifyCallback, List<byte[]> templates) {
        // Only null is rejected; with an empty list, syncVerifys finds no match and runs until
        // timeout, cancel or pause.
        isCancel = false;
        this.mVerifyCallback = verifyCallback;
        if (!mUVCCameraManager.isOpen() || !mUVCCameraManager.isPreview()) {
            verifyError(-2, "Camera not turned on");
            return;
        }
        if (isVerifying) {
            verifyError(-1, "Validating");
            return;
        }
        if (isEnrolling) {
            //采集中提示
            verifyError(-1, "Enrolling");
            return;
        }
        if (!IrisSDK.getInstance().isInitOK()) {
            //当算法未初始化或者初始化失败，无法使用之前提示引擎初始化失败
            verifyError(-19, "Algorithm not activated");
            return;
        }
        if (templates == null) {
            verifyError(-2, "The comparison template is null");
            return;
        }
        this.mTemplates = templates;
        isVerifying = true;
        mCurrentTime = System.currentTimeMillis();
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                syncVerifys(timeout);
            }
        });
    }

    /**
     * 识别比对
     */
    public synchronized void verify(long timeout, List<Feature> featureList, VerifyCallback verifyCallback) {
        // Uses Code constants and a different check order: camera, SDK, enrolling, verifying, then
        // an empty feature list as a parameter error.
        Logs.i(TAG, "verify...");
        mVerifyCallback = verifyCallback;
        isCancel = false;
        if (!mUVCCameraManager.isOpen() || !mUVCCameraManager.isPreview()) {
            verifyError(Code.ERROR_CAMERA, "Camera not on");
            return;
        }
        if (!IrisSDK.getInstance().isInitOK()) {
            //当算法未初始化或者初始化失败，无法使用之前提示引擎初始化失败
            verifyError(Code.ERROR_INIT_FAILED, "Algorithm not active");
            return;
        }
        if (isEnrolling) {
            verifyError(Code.ERROR_BUSY, "enrolling");
            return;
        }
        if (isVerifying) {
            verifyError(Code.ERROR_BUSY, "verifying");
            return;
        }
        if (ListUtils.isEmpty(featureList)) {
            verifyError(Code.ERROR_PARAM, "featureList is empty");
            return;
        }
        isVerifying = true;
        mCurrentTime = System.currentTimeMillis();
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                IrisFragment.this.syncVerifys(timeout, featureList);
                // The flag is cleared again after syncVerifys returns, on the worker thread.
                IrisFragment.this.isVerifying = false;
            }
        });
    }

    /**
     * 同步采集方法，耗时操作，不能在主线程使用
     */
    private void syncEnroll(long timeout) {
        // Timeout (-3) and cancel (-4) call dInit and then report an error; pause calls dInit and
        // exits with no callback. A null frame goes straight to the next iteration.
        Logs.i(TAG, "syncEnroll...");
        while (true) {
            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                IrisSDK.getInstance().dInit();
                enrollError(-3, "Timeout");
                break;
            }

            if (isCancel) {
                IrisSDK.getInstance().dInit();
                enrollError(-4, "Cancel");
                break;
            }
            if (isPause) {
                IrisSDK.getInstance().dInit();
                break;
            }
            //获取图片
            byte[] data = getCameraBytes();
            if (data == null) continue;
            // For ECI302 with changeISP, the distance is only logged here; integer division turns,
            // for example, 185 mm into 18 cm.
            if (mDeviceModel == "ECI302" && changeISP) {
                long start = System.currentTimeMillis();
                int distance = mCameraUSBUtil.startGetDistance();
                Logs.i(TAG, "distance:" + distance + "mm, " + (distance / 10) + "cm, " + (System.currentTimeMillis() - start) + "ms");
            }
            //采集处理
            int[] status = new int[2];
            // status[0] and status[1] are forwarded to onProcess on every frame. A return of 0
            // ends the loop with the SDK's single template, a negative return ends it with -2, and
            // a positive return keeps it polling.
            int result = IrisSDK.getInstance().enrollData(data, status);
            //处理过程
            enrollProcess(status[0], status[1]);

            //提取成功
            if (result == 0) {
                enrollSuc(IrisSDK.getInstance().getSingleTemplate());
                break;
            } else if (result < 0) {
                //采集出错，重新采集
                enrollError(-2, "Template restart");
                break;
            }
        }

        isEnrolling = false;
        Logs.e(TAG, "exit enroll thread...");
    }

    /**
     * 同步获取虹膜图像线程，耗时操作，不能在主线程使用
     */
    private void syncAcquireImage(long timeout, int quality, int imageType) {
        // Keeps the best per-eye data across frames in bResult until both eyes reach the requested
        // quality and area.
        Logs.i(TAG, "start acquireImage...");
        IrisResult bResult = null;
        while (true) {
            // Timeout and cancel call dInit before reporting; pause exits without dInit or a
            // callback, unlike syncEnroll.
            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                IrisSDK.getInstance().dInit();
                acquireImageError(-3, "Timeout");
                break;
            }

            if (isCancel) {
                IrisSDK.getInstance().dInit();
                acquireImageError(-4, "Cancel");
                break;
            }
            if (isPause) {
                break;
            }
            if (mDeviceModel == "ECI302" && changeISP) {
                long start = System.currentTimeMillis();
                int distance = mCameraUSBUtil.startGetDistance();
                Logs.i(TAG, "distance:" + distance + "mm, " + (distance / 10) + "cm, " + (System.currentTimeMillis() - start) + "ms");
                UVCCamera uvcCamera = mUVCCameraManager.getUVCCamera();
                if (uvcCamera != null) {
                    // The distance in whole centimetres picks the settings: 15–20 gives brightness
                    // 10 and backlight 16, 21–23 gives brightness 10 and backlight 15, and
                    // anything else gives brightness 0 and backlight 14. Contrast is always 64.
                    // For example, 214 mm becomes 21, so backlight 15.
                    switch (distance / 10) {
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            uvcCamera.setRealBrightness(10);
                            uvcCamera.setRealContrast(64);
                            uvcCamera.setRealBacklightComp(16);
                            break;
                        case 21:
                        case 22:
                        case 23:
                            uvcCamera.setRealBrightness(10);
                            uvcCamera.setRealContrast(64);
                            uvcCamera.setRealBacklightComp(15);
                            break;
                        default:
                            uvcCamera.setRealBrightness(0);
                            uvcCamera.setRealContrast(64);
                            uvcCamera.setRealBacklightComp(14);
                            break;
                    }
                }
            }

            //获取图片
            byte[] data = getCameraBytes();
            // Here a missing frame waits 50 ms before the next try; an interrupt is printed and
            // the loop carries on.
            if (data == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            //采集处理
            byte[] out_polar_left = null;
            byte[] out_polar_right = null;
            // Type 0 gets one left buffer of width × height plus the BMP header size (1,152,000
            // plus the header at 1920 × 600) and an empty right buffer; any other type gets two
            // fixed-size buffers.
            if (imageType == 0) {
                out_polar_left = new byte[mPreviewWidth * mPreviewHeight + ImageUtil.BMP_HEADER_SIZE];
                out_polar_right = new byte[0];
            } else {
                out_polar_left = new byte[308278];
                out_polar_right = new byte[308278];
            }
            // split writes each eye's real byte length into out_lr_size and six values into
            // out_lr_score: the left eye's quality, diameter and area, then the same three for the
            // right eye, as read below.
            int[] out_lr_size = new int[2];
            int[] out_lr_score = new int[6];
            int status = IrisSDK.getInstance().split(data, out_polar_left, out_polar_right, out_lr_size,
                    out_lr_score, imageType, IrisSDK.Pic.BMP, 0);
            Logs.i(TAG, "status: " + status);
            // Known negative statuses become progress codes, and any other negative status is
            // forwarded as it is; in every negative case the frame is then skipped.
            if (status < 0) {
                switch (status) {
                    case -1: {
                        acquireImageProcess(DISTANCE_CLOSER);
                        break;
                    }
                    case -2: {
                        acquireImageProcess(DISTANCE_FUTHER);
                        break;
                    }
                    case -5: {
                        acquireImageProcess(NO_IRIS);
                        break;
                    }
                    case -9:
                    case -16: {
                        acquireImageProcess(LOCATION_FAILED);
                        break;
                    }
                    case -15: {
                        acquireImageProcess(POOL_QUALITY);
                        break;
                    }
                    default: {
                        acquireImageProcess(status);
                    }
                }
            }
            if (status < 0) {
                continue;
            }
            // Trims each buffer to the length that split reported; with type 0, copying from the
            // empty right buffer works only when the reported right length is 0.
            byte[] bytesLRPolar = new byte[out_lr_size[0]];
            byte[] bytesRRPolar = new byte[out_lr_size[1]];
            System.arraycopy(out_polar_left, 0, bytesLRPolar, 0, bytesLRPolar.length);
            System.arraycopy(out_polar_right, 0, bytesRRPolar, 0, bytesRRPolar.length);
            IrisResult result = new IrisResult();
            result.setLeftImage(bytesLRPolar);
            result.setLeftQualityScore(out_lr_score[0]);
            result.setLeftDiameter(out_lr_score[1]);
            result.setLeftArea(out_lr_score[2]);
            result.setRightImage(bytesRRPolar);
            result.setRightQualityScore(out_lr_score[3]);
            result.setRightDiameter(out_lr_score[4]);
            result.setRightArea(out_lr_score[5]);
            Logs.d(TAG, "left, right score = [" + result.getLeftQualityScore() + ", " + result.getRightQualityScore() + "] q = " + quality);
            Logs.d(TAG, "LR area [" + result.getLeftArea() + ", " + result.getRightArea() + "]");
            // The first frame with at least one eye over the effective area becomes bResult as a
            // whole. After that, on a frame where an eye's area passes, that eye's image, score,
            // diameter and area are replaced when the kept eye's area falls short or the score is
            // strictly higher. Equal scores keep the earlier image.
            if (result.getLeftArea() >= mIrisEffectiveArea) {
                if (bResult == null) bResult = result;
                if (result.getLeftQualityScore() > bResult.getLeftQualityScore() || bResult.getLeftArea() < mIrisEffectiveArea) {
                    bResult.setLeftImage(result.getLeftImage());
                    bResult.setLeftQualityScore(result.getLeftQualityScore());
                    bResult.setLeftDiameter(result.getLeftDiameter());
                    bResult.setLeftArea(result.getLeftArea());
                }
            }
            if (result.getRightArea() >= mIrisEffectiveArea) {
                if (bResult == null) bResult = result;
                if (result.getRightQualityScore() > bResult.getRightQualityScore() || bResult.getRightArea() < mIrisEffectiveArea) {
                    bResult.setRightImage(result.getRightImage());
                    bResult.setRightQualityScore(result.getRightQualityScore());
                    bResult.setRightDiameter(result.getRightDiameter());
                    bResult.setRightArea(result.getRightArea());
                }
            }
            // Sent whenever either eye on this frame is below the area limit, even if bResult
            // already holds a good image for that eye.
            if (result.getLeftArea() < mIrisEffectiveArea || result.getRightArea() < mIrisEffectiveArea) {
                acquireImageProcess(OPEN_EYES);
            }
            // Example with quality 80 and area limit 50. Frame 1 has left 70/60 and right area 30,
            // so bResult is frame 1 and there is no success. Frame 2 has left 85/55 and right
            // 90/70: left is replaced because 85 > 70, and right is replaced because the kept
            // right area of 30 is under 50. Both eyes now pass, so onSuccess fires.
            if (bResult != null && bResult.getLeftQualityScore() >= quality && bResult.getLeftArea() >= mIrisEffectiveArea && bResult.getRightQualityScore() >= quality && bResult.getRightArea() >= mIrisEffectiveArea) {
                bResult.setImageType(imageType);
                acquireImageSuccess(bResult);
                break;
            }
        }

        // Cleared on every exit from the loop, pause included.
        isEnrolling = false;
        Logs.e(TAG, "exit acquireImage thread...");
    }

    /**
     * 同步识别线程，耗时操作，不能在主线程使用
     */
    private void syncVerify(long timeout) {
        // Unlike the capture loops, timeout and cancel report -3 and -4 without calling dInit;
        // pause exits silently.
        while (true) {
            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                verifyError(-3, "Timeout");
                break;
            }

            if (isCancel) {
                verifyError(-4, "Cancel");
                break;
            }
            if (isPause) {
                break;
            }

            //获取图片
            byte[] data = getCameraBytes();
            if (data == null) continue;
            //采集处理
            byte[] fea = new byte[IrisSDK.getInstance().getSingleTemplateLength()];
            int status = IrisSDK.getInstance().getFeature(data, fea);
            switch (status) {
                case -2:
                    verifyProcess(DISTANCE_FUTHER);
                    break;
                case -1:
                    verifyProcess(DISTANCE_CLOSER);
                    break;
                default:
                    verifyProcess(status);
                    break;
            }
            if (status != 0) continue;
            // A non-matching frame just keeps the loop going until timeout; a match always reports
            // index 0.
            int score = IrisSDK.getInstance().compare(fea, mTemplate);
            if (score > mMatchScore) {
                //比对成功
                verifySuc(0);
                break;
            }
        }
        isVerifying = false;
        Logs.e(TAG, "exit verify thread...");
    }

    /**
     * 同步识别线程，耗时操作，不能在主线程使用
     */
    private void syncVerifys(long timeout) {
        while (true) {
            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                verifyError(-3, "Timeout");
                break;
            }

            if (isCancel) {
                verifyError(-4, "Cancel");
                break;
            }
            if (isPause) {
                break;
            }

            //获取图片
            byte[] data = getCameraBytes();
            if (data == null) continue;

            //采集处理
            byte[] fea = new byte[IrisSDK.getInstance().getSingleTemplateLength()];
            int status = IrisSDK.getInstance().getFeature(data, fea);
            switch (status) {
                case -2:
                    verifyProcess(DISTANCE_FUTHER);
                    break;
                case -1:
                    verifyProcess(DISTANCE_CLOSER);
                    break;
                default:
                    verifyProcess(status);
                    break;
            }
            if (status != 0) continue;
            // Templates are tried in list order, and the first whose score beats mMatchScore wins.
            // For example, with a threshold of 600 and scores 550, 640 and 700, index 1 is
            // reported.
            int i = 0, result = -1;
            for (byte[] template : mTemplates) {
                int score = IrisSDK.getInstance().compare(fea, template);
                if (score > mMatchScore) {
                    //比对成功
                    verifySuc(i);
                    result = 0;
                    break;
                }
                i++;
            }

            if (result == 0) break;
        }
        isVerifying = false;
        Logs.e(TAG, "exit verify thread...");
    }

    /**
     * 同步识别线程，耗时操作，不能在主线程使用
     */
    private void syncVerifys(long timeout, List<Feature> featureList) {
        while (true) {
            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                verifyError(-3, "Timeout");
                break;
            }

            if (isCancel) {
                verifyError(-4, "Cancel");
                break;
            }
            if (isPause) {
                break;
            }

            //获取图片
            byte[] data = getCameraBytes();
            if (data == null) continue;

            //采集处理
            byte[] fea = new byte[IrisSDK.getInstance().getSingleTemplateLength()];
            int status = IrisSDK.getInstance().getFeature(data, fea);
            switch (status) {
                case -2:
                    verifyProcess(DISTANCE_FUTHER);
                    break;
                case -1:
                    verifyProcess(DISTANCE_CLOSER);
                    break;
                default:
                    verifyProcess(status);
                    break;
            }
            if (status != 0) continue;
            int i = 0, result = -1;
            // Same first-match rule, applied to each Feature's iris feature bytes.
            for (Feature feature : featureList) {
                int score = IrisSDK.getInstance().compare(fea, feature.getIrisFeature());
                if (score > mMatchScore) {
                    //比对成功
                    verifySuc(i);
                    result = 0;
                    break;
                }
                i++;
            }

            if (result == 0) break;
        }
        isVerifying = false;
        Logs.e(TAG, "exit verify thread...");
    }

    /**
     * Each helper checks its callback on the worker thread and posts the call to the UI thread,
     * with the arguments captured by the Runnable.
     */
    private void enrollSuc(byte[] template) {
        if (mEnrollCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEnrollCallback.onSuccess(template);
                }
            }, 0);
        }
    }

    /**
     * Called once per polled frame, so each frame posts one progress update.
     */
    private void enrollProcess(int progress, int state) {
        if (mEnrollCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEnrollCallback.onProcess(progress, state);
                }
            }, 0);
        }
    }

    private void enrollError(int code, String msg) {
        if (mEnrollCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEnrollCallback.onError(code, msg);
                }
            }, 0);
        }
    }

    /**
     * Logs both final quality scores before posting the merged result.
     */
    private void acquireImageSuccess(IrisResult result) {
        Logs.i(TAG, "best IrisResult [" + result.getLeftQualityScore() + ", " + result.getRightQualityScore() + "]");
        if (mAcquireImageCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAcquireImageCallback.onSuccess(result);
                }
            }, 0);
        }
    }

    private void acquireImageProcess(int state) {
        if (mAcquireImageCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAcquireImageCallback.onProcess(state);
                }
            }, 0);
        }
    }

    private void acquireImageError(int code, String msg) {
        if (mAcquireImageCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAcquireImageCallback.onError(code, msg);
                }
            }, 0);
        }
    }

    private void verifySuc(int position) {
        if (mVerifyCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVerifyCallback.onSuccess(position);
                }
            }, 0);
        }
    }

    private void verifyProcess(int state) {
        if (mVerifyCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress reaches only callers that implement VerifyCallbackX; other callers
                    // get nothing.
                    if (mVerifyCallback instanceof VerifyCallbackX) {
                        ((VerifyCallbackX) mVerifyCallback).onProcess(state);
                    }
                }
            }, 0);
        }
    }

    private void verifyError(int code, String msg) {
        if (mVerifyCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVerifyCallback.onError(code, msg);
                }
            }, 0);
        }
    }

    /**
     * 采集回调，在主线程回调
     */
    public interface EnrollCallback {
        /**
         * 采集过程
         */
        void onProcess(int current, int total);

        /**
         * 采集成功
         *
         * @param template 采集成功后得到的模板数据
         */
        void onSuccess(byte[] template);

        /**
         * 采集失败
         *
         * @param code 错误码
         * @param msg  错误描述
         */
        void onError(int code, String msg);
    }

    /**
     * 单幅虹膜图像回调，在主线程回调
     */
    public interface AcquireImageCallback {
        /**
         * Receives the merged best result, with its image type set to the requested format.
         */
        void onSuccess(IrisResult irisResult);

        /**
         * @param code 错误码
         * @param msg  错误描述
         */
        void onError(int code, String msg);

        /**
         * @param errCode 采集过程状态码
         */
        void onProcess(int errCode);
    }

    /**
     * 识别回调，在主线程回调
     */
    public interface VerifyCallback {
        /**
         * index is the position of the first matching entry in the template or feature list; the
         * single-template verify always passes 0.
         */
        void onSuccess(int index);

        void onError(int code, String msg);
    }

    /**
     * Implement this instead of VerifyCallback to also receive the per-frame status codes from the
     * verify loops.
     */
    public interface VerifyCallbackX extends VerifyCallback {
        /**
         * @param errCode 识别过程状态码
         */
        void onProcess(int errCode);
    }

    /**
     * 摄像头回调，在主线程回调
     */
    public interface CameraCallback {
        /**
         * 打开摄像头成功，可以在成功后开始操作
         */
        void onOpen();

        /**
         * 打开摄像头失败
         */
        void onOpenError(int code);

        /**
         * 关闭摄像头
         */
        void onClose();
    }

    /**
     * Extending this instead of CameraCallback is the only way to receive onPreview from
     * callOnPreview.
     */
    public static abstract class CameraCallbackX implements CameraCallback {
        /**
         * 开始预览
         */
        public abstract void onPreview();

        /**
         * 开始预览失败即获取不到图像数据
         */
        public abstract void onPreviewFailed();
    }

    /**
     * Hooks into the manager's open and preview sequence. afterOpen sets up the device,
     * beforePreview enables image output, afterPreview logs the camera parameters, and the other
     * three methods forward to the UI-thread camera callbacks.
     */
    private UVCCameraManager.UVCCameraCallbackX mUVCCameraCallbackX = new UVCCameraManager.UVCCameraCallbackX() {
        @Override
        public void afterOpen(UVCCamera uvcCamera) {
            if (isGetSn) {
                Logs.i(TAG, "获取sn...");
                // The TLV request is made on the control block before the description is read.
                uvcCamera.getUsbControlBlock().getTlv();
            }
            try {
                long start = System.currentTimeMillis();
                // The description JSON supplies the real vendor and product ids. If parsing fails,
                // the model and size keep their previous values and only the SDK focal length is
                // set to CM_30.
                JSONObject dataJson = new JSONObject(uvcCamera.getDescriptions());
                JSONObject description = dataJson.getJSONObject("description");
                Logs.i(TAG, "getDescriptions:" + (System.currentTimeMillis() - start) + "ms");
                int venderId = description.getInt("venderId");
                int productId = description.getInt("productId");
                Logs.i(TAG, "real open camera：[" + intToHexStr(venderId) + ":" + intToHexStr(productId) + "]");
                setPreviewSizeByPid(uvcCamera, productId);
            } catch (JSONException e) {
                e.printStackTrace();
                IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.CM_30);
            }

        }

        @Override
        public void beforePreview(UVCCamera uvcCamera) {
            super.beforePreview(uvcCamera);
            // Image output is switched on before the preview starts.
            uvcCamera.openImage();
        }

        @Override
        public void afterPreview(UVCCamera uvcCamera) {
            super.afterPreview(uvcCamera);
            // Parameters are refreshed first; each current value is then logged with its minimum
            // and maximum in one message.
            uvcCamera.updateCameraParams();
            StringBuffer sb = new StringBuffer();
            int brightness = uvcCamera.getRealBrightness();
            sb.append("亮度:" + brightness + ", min:" + uvcCamera.getBrightnessMin() + ", max:" + uvcCamera.getBrightnessMax() + "\n");
            int contrast = uvcCamera.getRealContrast();
            sb.append("对比度:" + contrast + ", min:" + uvcCamera.getContrastMin() + ", max:" + uvcCamera.getContrastMax() + "\n");
            int hue = uvcCamera.getRealHue();
            sb.append("色调:" + hue + ", min:" + uvcCamera.getHueMin() + ", max:" + uvcCamera.getHueMax() + "\n");
            int saturation = uvcCamera.getRealSaturation();
            sb.append("饱和度：" + saturation + ", min:" + uvcCamera.getSaturationMin() + ", max:" + uvcCamera.getSaturationMax() + "\n");
            int sharpness = uvcCamera.getRealSharpness();
            sb.append("清晰度：" + sharpness + ", min:" + uvcCamera.getSharpnessMin() + ", max:" + uvcCamera.getSharpnessMax() + "\n");
            int gamma = uvcCamera.getRealGamma();
            sb.append("伽玛：" + gamma + ", min:" + uvcCamera.getGammaMin() + ", max:" + uvcCamera.getGammaMax() + "\n");
            int whiteBalance = uvcCamera.getRealWhiteBalance();
            sb.append("白平衡：" + whiteBalance + ", min:" + uvcCamera.getWhiteBalanceMin() + ", max:" + uvcCamera.getWhiteBalanceMax() + "\n");
            int backlightComp = uvcCamera.getRealBacklightComp();
            sb.append("逆光补偿：" + backlightComp + ", min:" + uvcCamera.getBacklightCompMin() + ", max:" + uvcCamera.getBacklightCompMax() + "\n");
            int gain = uvcCamera.getRealGain();
            sb.append("增益：" + gain + ", min:" + uvcCamera.getGainMin() + ", max:" + uvcCamera.getGainMax() + "\n");
            Logs.i(TAG, sb.toString());
        }

        @Override
        public void onOpened() {
            callOnOpen();
        }

        @Override
        public void onPreview() {
            callOnPreview();
        }

        @Override
        public void onOpenError(int code) {
            callOnOpenError(code);
        }
    };

    /**
     * Vendor 0x0507 is accepted with any product id; every other device needs both its vendor and
     * product id to match a listed pair.
     */
    private boolean isECIDevice(UsbDevice usbDevice) {
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        if ((vid == ECI301_30CM_VID && pid == ECI301_30CM_PID)
                || (vid == ECI301_25CM_VID && pid == ECI301_25CM_PID)
                || (vid == TCI303_25CM_VID && pid == TCI303_25CM_PID)
                || vid == 0x0507
                || (vid == ECI302_VID && pid == ECI302_PID)
                || (vid == ECI303_VID && pid == ECI303_PID)
                || (vid == ECI305_VID && pid == ECI305_PID)) {
            return true;
        }
        return false;
    }

    /**
     * ECI302 and ECI303 start at 2560 × 1440 and switch to 2560 × 960 when the camera lists that
     * size. Any product id not listed falls to the last branch, which keeps a CM_25 focal length
     * that is already set and otherwise sets CM_30.
     */
    private void setPreviewSizeByPid(UVCCamera uvcCamera, int productId) {
        if (productId == TCI303_25CM_PID) {
            Logs.i(TAG, "25cm camera...");
            IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.CM_25);
            mDeviceModel = "TCI303_25CM";
            mPreviewWidth = 1920;
            mPreviewHeight = 600;
        } else if (productId == ECI301_25CM_PID) {
            Logs.i(TAG, "25cm camera...");
            IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.CM_25);
            mDeviceModel = "ECI301_25CM";
            mPreviewWidth = 1920;
            mPreviewHeight = 600;
        } else if (productId == ECI302_PID) {
            Logs.i(TAG, "ECI302 camera...");
            IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI302);
            mDeviceModel = "ECI302";
            mPreviewWidth = 2560;
            mPreviewHeight = 1440;
            List<Size> sizeList = uvcCamera.getSupportedSizeList();
            if (sizeList != null) {
                for (Size size : sizeList) {
                    if (size.width == 2560 && size.height == 960) {
                        mPreviewWidth = size.width;
                        mPreviewHeight = size.height;
                        break;
                    }
                }
            }
            Logs.i(TAG, "ECI302 use preview [" + mPreviewWidth + ", " + mPreviewHeight + "]");
        } else if (productId == ECI303_PID) {
            Logs.i(TAG, "ECI303 camera...");
            IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI303);
            mDeviceModel = "ECI303-BO";
            mPreviewWidth = 2560;
            mPreviewHeight = 1440;
            List<Size> sizeList = uvcCamera.getSupportedSizeList();
            if (sizeList != null) {
                for (Size size : sizeList) {
                    if (size.width == 2560 && size.height == 960) {
                        mPreviewWidth = size.width;
                        mPreviewHeight = size.height;
                        break;
                    }
                }
            }
            Logs.i(TAG, "ECI303 use preview [" + mPreviewWidth + ", " + mPreviewHeight + "]");
        } else if (productId == ECI305_PID) {
            Logs.i(TAG, "ECI305 camera...");
            IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI305);
            mDeviceModel = "ECI305";
            mPreviewWidth = 1920;
            mPreviewHeight = 1080;
        } else {
            Logs.i(TAG, "30cm camera...");
            mDeviceModel = "TCI301_30CM";
            // Only moves the focal length to CM_30 when it is not already CM_25.
            if (IrisSDK.getInstance().getFocalLength() != IrisSDK.FocalLength.CM_25) {
                IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.CM_30);
            }
            mPreviewWidth = 1920;
            mPreviewHeight = 600;
        }
        // The view's aspect update is posted to the UI thread, for example 2560 / 960 ≈ 2.67,
        // while the SDK and the manager get the new size directly on the calling thread.
        runOnUiThread(() -> mCameraPreviewView.setAspectRatio((float) mPreviewWidth / mPreviewHeight), 0);
        IrisSDK.getInstance().setImageSize(mPreviewWidth, mPreviewHeight);
        mUVCCameraManager.setPreviewSize(mPreviewWidth, mPreviewHeight);
    }

    /**
     * Adds one leading zero when the hex string has fewer than four digits, so 0x507 prints as
     * 0507.
     */
    private String intToHexStr(int i) {
        String hexStr = Integer.toHexString(i);
        if (hexStr.length() < 4) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

}
