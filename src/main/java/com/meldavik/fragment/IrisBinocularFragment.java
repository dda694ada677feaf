/*
 * Drives a pair of USB eye cameras, left and right, side by side, and runs iris enrollment, image
 * acquisition and verification on their combined frames. USB attach and permission events from
 * USBMonitor lead into openCameraDevice, which initialises IrisSDK before opening the left camera;
 * the left camera's onOpened then requests the right one, so the left camera is requested first
 * and the right one follows. Each operation checks that both previews run and the SDK is ready,
 * sets a busy flag, and loops on an executor thread over merged left and right YUV frames.
 * Results, progress and errors are posted through the main-thread handler to the most recently
 * stored callback.
 */
package com.meldavik.fragment;

import android.app.Fragment;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.meldavik.uvc.usb.USBMonitor;
import cn.meldavik.uvc.usb.UVCCamera;
import cn.meldavik.uvc.usb.UVCCameraManager;
import cn.meldavik.uvc.widget.UVCCameraTextureView;

import com.meldavik.iris.Feature;
import com.meldavik.iris.api.IrisResult;
import com.meldavik.iris.api.IrisSDK;
import com.meldavik.iris.api.constant.Code;
import com.meldavik.util.ListUtils;
import com.meldavik.util.Logs;
import com.meldavik.utils.ExecutorUtil;
import com.meldavik.utils.ImageUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class IrisBinocularFragment extends Fragment {

    private static final String TAG = IrisBinocularFragment.class.getSimpleName();

    /**
     * 距离适中
     */
    public static final int DISTANCE_OK = 0;

    /**
     * 距离过远，需靠近
     */
    public static final int DISTANCE_CLOSER = 1;

    /**
     * 距离过近，需远离
     */
    public static final int DISTANCE_FUTHER = 2;

    /**
     * 未检测到人眼
     */
    public static final int NO_IRIS = 3;

    /**
     * 未定位成功
     */
    public static final int LOCATION_FAILED = -1;

    /**
     * 图像质量差
     */
    public static final int POOL_QUALITY = -2;

    /**
     * Vendor id checked only by isAuthChip; the left and right camera tests below match on product
     * id or manufacturer name alone, whatever the vendor.
     */
    private static final int ECI_102_VID = 29535;

    /**
     * Product ids of the left and right camera of each supported pair; isLeftCamera, isRightCamera
     * and the detach handler all test against them.
     */
    private static final int ECI_102_PID_L = 12305;
    private static final int ECI_102_PID_R = 12306;

    private static final int TCI_322_PID_L = 12338;
    private static final int TCI_322_PID_R = 12339;

    private static final int ECI_103_PID_L = 12343;
    private static final int ECI_103_PID_R = 12344;

    /**
     * Size of one camera frame; the SDK is given twice this width because it receives both frames
     * merged side by side, e.g. 960x720 per camera becomes 1920x720.
     */
    private static final int PREVIEW_WIDTH_ECI102 = 960;
    private static final int PREVIEW_HEIGHT_ECI102 = 720;

    /**
     * Chosen by openCameraDevice when the connected product id is ECI_103_PID_L or ECI_103_PID_R;
     * every other camera gets the ECI102 size.
     */
    private static final int PREVIEW_WIDTH_ECI103 = 1392;
    private static final int PREVIEW_HEIGHT_ECI103 = 1040;

    /**
     * Each manager owns one camera and its latest frame; every worker loop reads from both, and
     * both are built in onCreate, before any other method can reach them.
     */
    private UVCCameraManager mUVCCameraManagerL;
    private UVCCameraTextureView mUVCCameraViewL;
    private UVCCameraManager mUVCCameraManagerR;
    private UVCCameraTextureView mUVCCameraViewR;
    /**
     * Created in onCreateView and set to null in onDestroy; startCamera returns early while it is
     * null.
     */
    private USBMonitor mUSBMonitor;
    /**
     * Main-looper handler through which every report to the host is posted, so listeners run on
     * the UI thread even though frames are processed on executor threads.
     */
    private Handler mUIHandler;
    private CameraCallback mCameraCallback;
    /**
     * Set once both previews are running so the host hears onPreview once per open; stopCamera
     * clears it so the next open reports again.
     */
    private boolean isPreviewSuccess = false;

    /**
     * Width and height of one frame, shared by both cameras, the SDK size and mergeIrisImge's row
     * slicing; openCameraDevice overwrites them when each camera connects, so the last camera
     * opened sets the size used.
     */
    private int mPreviewWidth = PREVIEW_WIDTH_ECI102;
    private int mPreviewHeight = PREVIEW_HEIGHT_ECI102;

    //图像质量阈值
    private int mQualityScore = 50;
    //比对阈值
    private int mVerifyThreshold = 600;

    /**
     * Each entry point stores its callback here before validating, and the report methods read the
     * field when they run, so reports of a running job go to whichever callback was stored last.
     */
    private EnrollCallback mEnrollCallback;
    private VerifyCallback mVerifyCallback;
    private AcquireImageCallback mAcquireImageCallback;

    /**
     * Busy flags that keep jobs from overlapping; acquireImage also sets isEnrolling, so enroll,
     * acquireImage and verify each refuse to start while another runs. Each is set under the
     * object lock and cleared by the worker thread when its loop returns.
     */
    private boolean isEnrolling = false;
    private boolean isVerifying = false;
    /**
     * Volatile because the UI thread writes them while a worker loop polls them; every entry point
     * resets isCancel, and onResume and onPause toggle isPause.
     */
    private volatile boolean isCancel = false;
    private volatile boolean isPause = false;
    /**
     * Start time of the current job; each worker loop compares elapsed milliseconds against the
     * caller's timeout from this moment.
     */
    private long mCurrentTime = 0;
    /**
     * Templates scanned in order by syncVerifys(long); the index of the first match is what
     * VerifyCallback.onSuccess receives.
     */
    private List<byte[]> mTemplates;
    /**
     * Model label picked from the left camera's product id in afterOpen.
     */
    private String mDeviceModel;

    public IrisBinocularFragment() {
        // Required empty public constructor
    }

    public void setCameraCallback(CameraCallback cameraCallback) {
        this.mCameraCallback = cameraCallback;
    }

    /**
     * 获取左相机的的yuv图像
     *
     * @return 左相机的YUV图像
     */
    public byte[] getCameraYuvL() {
        // The worker loops test this result for null and retry, so callers should be ready for
        // null before the first frame has arrived.
        return mUVCCameraManagerL.getCameraBytes();
    }

    /**
     * 获取右相机的的yuv图像
     *
     * @return 右相机的YUV图像
     */
    public byte[] getCameraYuvR() {
        return mUVCCameraManagerR.getCameraBytes();
    }

    /**
     * 获取合成了的图像
     *
     * @return 获取合成图像数据
     */
    public byte[] getMergeCameraBytes() {
        // Returns null when either camera has no frame yet, because mergeIrisImge checks both
        // inputs.
        return mergeIrisImge(mUVCCameraManagerL.getCameraBytes(), mUVCCameraManagerR.getCameraBytes());
    }

    public void setVerifyThreshold(int verifyThreshold) {
        this.mVerifyThreshold = verifyThreshold;
    }

    public void setPreviewSize(int previewWidth, int previewHeight) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        // The SDK works on merged frames, so it gets twice the single width; the camera managers'
        // own preview sizes are not changed here.
        IrisSDK.getInstance().setImageSize(mPreviewWidth * 2, mPreviewHeight);
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public void setMirror(boolean isMirror) {
        // The views exist only after onCreateView, so a call made earlier has no effect.
        if (mUVCCameraViewL != null) {
            mUVCCameraViewL.setMirror(isMirror);
        }
        if (mUVCCameraViewR != null) {
            mUVCCameraViewR.setMirror(isMirror);
        }
    }

    public void cancel() {
        // Only raises the flag; the running worker sees it on its next pass, reports a cancel
        // error and stops. Each new request clears the flag again.
        this.isCancel = true;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return IrisBinocularFragment
     */
    public static IrisBinocularFragment newInstance() {
        IrisBinocularFragment fragment = new IrisBinocularFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the SDK with the default frame size and the ECI102 focal length; the left
        // camera's afterOpen and openCameraDevice replace these once the real device is known.
        IrisSDK.getInstance().setImageSize(mPreviewWidth * 2, mPreviewHeight);
        IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI102);

        // Created before either camera manager, whose callbacks post through this handler.
        mUIHandler = new Handler(Looper.getMainLooper());

        // Managers get their callbacks, names and sizes here; their display views are attached
        // later in onCreateView.
        mUVCCameraManagerL = new UVCCameraManager(getActivity());
        mUVCCameraManagerL.setUVCCameraCallback(mUVCCameraCallbackL);
        mUVCCameraManagerL.setCameraName("Left");
        mUVCCameraManagerL.setPreviewSize(mPreviewWidth, mPreviewHeight);

        mUVCCameraManagerR = new UVCCameraManager(getActivity());
        mUVCCameraManagerR.setUVCCameraCallback(mUVCCameraCallbackR);
        mUVCCameraManagerR.setCameraName("Right");
        mUVCCameraManagerR.setPreviewSize(mPreviewWidth, mPreviewHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setOrientation(LinearLayout.HORIZONTAL);

        // Writes the library's static default size before building the views so both aspect ratios
        // match the current frame size; openCameraDevice corrects each ratio once the connected
        // model is known.
        UVCCamera.DEFAULT_PREVIEW_WIDTH = mPreviewWidth;
        UVCCamera.DEFAULT_PREVIEW_HEIGHT = mPreviewHeight;
        mUVCCameraViewL = new UVCCameraTextureView(getActivity());
        mUVCCameraViewL.setAspectRatio((float) UVCCamera.DEFAULT_PREVIEW_WIDTH / UVCCamera.DEFAULT_PREVIEW_HEIGHT);
        mUVCCameraManagerL.setDisplayView(mUVCCameraViewL);

        mUVCCameraViewR = new UVCCameraTextureView(getActivity());
        mUVCCameraViewR.setAspectRatio((float) UVCCamera.DEFAULT_PREVIEW_WIDTH / UVCCamera.DEFAULT_PREVIEW_HEIGHT);
        mUVCCameraManagerR.setDisplayView(mUVCCameraViewR);

        // Created after both views exist, because its connect events lead to openCameraDevice,
        // which updates those views.
        mUSBMonitor = new USBMonitor(getActivity(), mOnDeviceConnectListener);

        // Zero width with weight 1 splits the row equally between the two previews; the same
        // params object is used for both views.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.weight = 1;
        rootView.addView(mUVCCameraViewL, lp);
        rootView.addView(mUVCCameraViewR, lp);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logs.i(TAG, "onStart...");
        // Registering starts attach and connect events, which can open the cameras; onStop
        // unregisters.
        mUSBMonitor.register();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logs.i(TAG, "onResume...");
        // Cleared before preview starts, so a left camera finishing its open now goes on to
        // request the right camera in onOpened.
        isPause = false;
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logs.e(TAG, "onPause...");
        // Set before preview stops so worker loops leave on their next pass without reporting an
        // error, and a left camera finishing its open does not request the right one.
        isPause = true;
        stopPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logs.e(TAG, "onStop...");
        // Cameras are closed before the monitor is unregistered; stopCamera reports onClose only
        // when at least one camera was open.
        stopCamera();
        mUSBMonitor.unregister();
    }

    @Override
    public void onDestroy() {
        // stopCamera does nothing when neither manager holds a camera, so after onStop this call
        // has no effect.
        stopCamera();
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraViewR = null;
        mUVCCameraViewL = null;
        super.onDestroy();
    }

    /**
     * Left camera callbacks: afterOpen reads the USB descriptor to pick the SDK focal length, and
     * onOpened chains into requesting the right camera.
     */
    private UVCCameraManager.UVCCameraCallbackX mUVCCameraCallbackL = new UVCCameraManager.UVCCameraCallbackX() {

        @Override
        public void afterOpen(UVCCamera uvcCamera) {
            try {
                long start = System.currentTimeMillis();
                // getDescriptions returns JSON whose description object carries vendor and product
                // ids; any JSON error falls back to the ECI102 focal length.
                JSONObject dataJson = new JSONObject(uvcCamera.getDescriptions());
                JSONObject descriptionJson = dataJson.getJSONObject("description");
                Logs.i(TAG, "getDescriptions:" + (System.currentTimeMillis() - start) + "ms");
                int venderId = descriptionJson.getInt("venderId");
                int productId = descriptionJson.getInt("productId");
                Logs.i(TAG, "real open camera：[" + intToHexStr(venderId) + ":" + intToHexStr(productId) + "]");

                // Only ECI_103_PID_L selects the ECI103 focal length; the TCI322 left camera and
                // any unknown id share the ECI102 one.
                if (productId == ECI_102_PID_L) {
                    Logs.i(TAG, "ECI102 camera...");
                    IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI102);
                    mDeviceModel = "ECI102";
                } else if (productId == TCI_322_PID_L) {
                    Logs.i(TAG, "TCI322 camera...");
                    IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI102);
                    mDeviceModel = "TCI322";
                } else if (productId == ECI_103_PID_L) {
                    Logs.i(TAG, "ECI103 camera...");
                    IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI103);
                    mDeviceModel = "ECI302";
                } else {
                    Logs.i(TAG, "ECI102 camera...");
                    mDeviceModel = "ECI102";
                    IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI102);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.ECI102);
            }

        }

        @Override
        public void beforePreview(UVCCamera uvcCamera) {
            super.beforePreview(uvcCamera);
            uvcCamera.openImage();
        }

        @Override
        public void onOpened() {
            Logs.i(TAG, "left onOpened...");
            // A pause during opening ends the chain here, so the right camera is not requested.
            if(isPause){
                return;
            }
            // startRightCamera runs on the main thread through the handler; its permission grant
            // returns through onConnect into openCameraDevice for the right device.
            mUIHandler.post(() -> startRightCamera());
        }

        @Override
        public void onPreview() {
            Logs.i(TAG, "left onPreview...");
            // Both cameras call callOnPreview; the host hears onPreview once, from whichever call
            // first finds both previews running.
            callOnPreview(0);
        }

        @Override
        public void onOpenError(int error) {
            Logs.e(TAG, "left open error: " + error);
            // Open errors from either camera go straight to the host; nothing here retries the
            // open.
            callOnOpenError(error);
        }
    };

    /**
     * Right camera callbacks: afterOpen is empty, so the focal length comes only from the left
     * camera, and onOpened reports the pair as open.
     */
    private UVCCameraManager.UVCCameraCallbackX mUVCCameraCallbackR = new UVCCameraManager.UVCCameraCallbackX() {

        @Override
        public void afterOpen(UVCCamera uvcCamera) {
        }

        @Override
        public void beforePreview(UVCCamera uvcCamera) {
            super.beforePreview(uvcCamera);
            uvcCamera.openImage();
        }

        @Override
        public void onOpened() {
            Logs.i(TAG, "right onOpened...");
            // The right camera is requested only after the left one opens, so this is where both
            // are reported open; callOnOpen waits 3000 ms before checking that both previews
            // started.
            callOnOpen(3000, mUVCCameraManagerL.getUVCCamera(), mUVCCameraManagerR.getUVCCamera());
        }

        @Override
        public void onPreview() {
            Logs.i(TAG, "right onPreview...");
            callOnPreview(0);
        }

        @Override
        public void onOpenError(int error) {
            Logs.e(TAG, "right open error: " + error);
            callOnOpenError(error);
        }
    };

    /**
     * Begins opening the pair by requesting permission for the left camera only; every later step
     * follows from USB callbacks. Does nothing before onCreateView or after onDestroy.
     */
    public void startCamera() {
        if (mUSBMonitor == null) {
            return;
        }

        startLeftCamera();
    }

    /**
     * Requests permission for every listed device that passes isLeftCamera; each grant arrives
     * later through onConnect. A null device list ends the call without any report.
     */
    private synchronized void startLeftCamera() {
        List<UsbDevice> devices = mUSBMonitor.getDeviceList();
        if (devices == null) {
            return;
        }
        for (UsbDevice device : devices) {
            if (isLeftCamera(device)) {
                Logs.i(TAG, "startLeftCamera pid:" + device.getProductId() + ", " + device.getManufacturerName());
                mUSBMonitor.requestPermission(device);
            }
        }
    }

    /**
     * Same as startLeftCamera for devices passing isRightCamera; reached only from the left
     * camera's onOpened.
     */
    private synchronized void startRightCamera() {
        Logs.i(TAG, "startRightCamera.Thread.id = " + Thread.currentThread().getId() + " name = " + Thread.currentThread().getName());
        List<UsbDevice> devices = mUSBMonitor.getDeviceList();
        if (devices == null) {
            return;
        }
        for (UsbDevice device : devices) {
            if (isRightCamera(device)) {
                Logs.i(TAG, "startRightCamera pid:" + device.getProductId() + ", " + device.getManufacturerName());
                mUSBMonitor.requestPermission(device);
            }
        }
    }


    /**
     * Both managers are started and stopped together, since enroll, acquireImage and verify each
     * refuse to run unless both previews are on.
     */
    public void startPreview() {
        mUVCCameraManagerL.startPreview();
        mUVCCameraManagerR.startPreview();
    }

    public void stopPreview() {
        mUVCCameraManagerL.stopPreview();
        mUVCCameraManagerR.stopPreview();
    }

    /**
     * Acts when at least one camera is open: closes both, clears isPreviewSuccess so the next open
     * reports onPreview again, and posts onClose.
     */
    public void stopCamera() {
        if (mUVCCameraManagerL.getUVCCamera() != null || mUVCCameraManagerR.getUVCCamera() != null) {
            mUVCCameraManagerL.closeCamera();
            mUVCCameraManagerR.closeCamera();
            isPreviewSuccess = false;
            callOnClose();
        }
    }

    /**
     * USB events: a left camera attach asks for permission, a detach of a listed camera id closes
     * both cameras, and a granted connect either opens the camera or, for the auth chip, repeats
     * the left camera request.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {

            // Only left cameras are requested on attach; the right one is requested after the left
            // has opened.
            if (isLeftCamera(device)) {
                mUSBMonitor.requestPermission(device);
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {

            //相机拔出时关闭Camera
            if (device.getProductId() == ECI_102_PID_L
                    || device.getProductId() == ECI_102_PID_R
                    || device.getProductId() == 2
                    || device.getProductId() == TCI_322_PID_L
                    || device.getProductId() == TCI_322_PID_R
                    || device.getProductId() == ECI_103_PID_L
                    || device.getProductId() == ECI_103_PID_R) {
                // Any matching detach closes both cameras, with stopCamera posted to the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopCamera();
                    }
                });
            }
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            // When the auth chip's permission is granted, the left camera request is issued again;
            // openCameraDevice had skipped SDK init while that permission was missing.
            if (isAuthChip(device)) {
                startLeftCamera();
            } else {
                openCameraDevice(device, ctrlBlock);
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
        }

        @Override
        public void onCancel(final UsbDevice device) {
        }
    };

    /**
     * Left path: checks the auth chip's permission, initialises IrisSDK, then sets sizes and opens
     * the left camera inside the init success callback. Right path: sets sizes and opens the right
     * camera at once.
     */
    private void openCameraDevice(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
        Logs.i(TAG, "openCameraDevice [" + intToHexStr(device.getVendorId()) + ":" + intToHexStr(device.getProductId()) + "] , " + device.getManufacturerName());

        if (isLeftCamera(device)) {
            Logs.i(TAG, "start init...");
            // Stays true unless an auth chip is present without permission; then init is skipped
            // and the chip's own onConnect restarts the left camera request.
            boolean isReqPermission = true;
            //枚举检查是否含有授权芯片
            List<UsbDevice> deviceList = mUSBMonitor.getDeviceList();
            if (deviceList != null) {
                for (UsbDevice dev : deviceList) {

                    //授权芯片
                    if (isAuthChip(dev)) {
                        if (!mUSBMonitor.hasPermission(dev)) {
                            isReqPermission = false;
                            mUSBMonitor.requestPermission(dev);
                        }
                        // Only the first auth chip in the list is checked.
                        break;
                    }
                }
            }

            if (isReqPermission) {
                // The left camera is opened only after SDK init succeeds; an init failure reaches
                // the host as an open error carrying the SDK's code.
                IrisSDK.getInstance().init(getActivity(), "", new IrisSDK.IrisSDKCallback() {
                    @Override
                    public void onSuccess() {
                        // Size comes from the product id: ECI_103_PID_L gives 1392x1040, so the
                        // SDK gets 2784x1040; any other id gives 960x720 and 1920x720.
                        if (device.getProductId() == ECI_103_PID_L) {
                            mPreviewWidth = PREVIEW_WIDTH_ECI103;
                            mPreviewHeight = PREVIEW_HEIGHT_ECI103;
                        } else {
                            mPreviewWidth = PREVIEW_WIDTH_ECI102;
                            mPreviewHeight = PREVIEW_HEIGHT_ECI102;
                        }
                        // The aspect ratio change touches a view, so it is posted to the main
                        // thread, while sizes are set and the camera opened on the current thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUVCCameraViewL.setAspectRatio((float) mPreviewWidth / mPreviewHeight);
                            }
                        });
                        IrisSDK.getInstance().setImageSize(mPreviewWidth * 2, mPreviewHeight);
                        mUVCCameraManagerL.setPreviewSize(mPreviewWidth, mPreviewHeight);
                        mUVCCameraManagerL.openCamera(ctrlBlock);
                    }

                    @Override
                    public void onError(int ret, String message) {
                        callOnOpenError(ret);
                    }
                });

            }
        }

        if (isRightCamera(device)) {

            // The right device rewrites the same shared size fields, so the size set here is the
            // one mergeIrisImge and the SDK then use; e.g. ECI_103_PID_R gives 1392x1040.
            if (device.getProductId() == ECI_103_PID_R) {
                mPreviewWidth = PREVIEW_WIDTH_ECI103;
                mPreviewHeight = PREVIEW_HEIGHT_ECI103;
            } else {
                mPreviewWidth = PREVIEW_WIDTH_ECI102;
                mPreviewHeight = PREVIEW_HEIGHT_ECI102;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUVCCameraViewR.setAspectRatio((float) mPreviewWidth / mPreviewHeight);
                }
            });
            IrisSDK.getInstance().setImageSize(mPreviewWidth * 2, mPreviewHeight);
            mUVCCameraManagerR.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mUVCCameraManagerR.openCamera(ctrlBlock);
        }
    }

    /**
     * Handler.post queues the runnable even when already on the main thread, so it runs later,
     * never inline.
     */
    private void runOnUiThread(Runnable runnable) {
        mUIHandler.post(runnable);
    }

    /**
     * Checks camera, SDK and busy state in that order, sending the first failure to
     * enrollCallback, then runs syncEnroll on an executor thread. The timeout is in milliseconds
     * from this call.
     */
    public synchronized void enroll(final long timeout, EnrollCallback enrollCallback) {
        Logs.i(TAG, "enroll...");
        this.mEnrollCallback = enrollCallback;
        isCancel = false;
        if (!mUVCCameraManagerL.isPreview() || !mUVCCameraManagerR.isPreview()) {
            enrollError(Code.ERROR_CAMERA, "Camera not on");
            return;
        }

        if (!IrisSDK.getInstance().isInitOK()) {
            enrollError(Code.ERROR_INIT_FAILED, "Algorithm not active");
            return;
        }

        if (isEnrolling) {
            enrollError(Code.ERROR_BUSY, "enrolling");
            return;
        }

        if (isVerifying) {
            enrollError(Code.ERROR_BUSY, "verifying");
            return;
        }

        // Set under the lock before the worker starts, so a later call sees the job as busy; the
        // worker clears it once syncEnroll returns.
        isEnrolling = true;
        mCurrentTime = System.currentTimeMillis();
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                syncEnroll(timeout);
                isEnrolling = false;
            }
        });
    }

    /**
     * Each pass checks timeout, cancel and pause, then feeds one merged frame to enrollData, which
     * fills state with progress and a state code reported every pass. A ret of 0 ends with the
     * template, a negative ret ends with an internal error, and a positive ret asks for another
     * frame.
     */
    private void syncEnroll(long timeout) {
        while (true) {

            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                enrollError(Code.ERROR_TIMEOUT, "Timeout");
                // Timeout, cancel and pause all call dInit before leaving; pause leaves without
                // any report.
                IrisSDK.getInstance().dInit();
                break;
            }

            if (isCancel) {
                enrollError(Code.ERROR_CANCEL, "Cancel");
                IrisSDK.getInstance().dInit();
                break;
            }
            if (isPause) {
                IrisSDK.getInstance().dInit();
                break;
            }

            byte[] leftYuvBytes = mUVCCameraManagerL.getCameraBytes();
            byte[] rightYuvBytes = mUVCCameraManagerR.getCameraBytes();
            if (leftYuvBytes == null || rightYuvBytes == null) {
                try {
                    // Waits 100 ms when either camera has no frame; the timeout check at the top
                    // still bounds how long this can repeat.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            byte[] data = mergeIrisImge(leftYuvBytes, rightYuvBytes);
            if (data == null) {
                continue;
            }
            int[] state = new int[2];
            int ret = IrisSDK.getInstance().enrollData(data, state);
            enrollProcess(state[0], state[1]);
            if (ret == 0) {
                // The template is read from getSingleTemplate right after enrollData returns 0, on
                // this worker thread.
                enrollSuc(IrisSDK.getInstance().getSingleTemplate(), null);
                break;
            } else if (ret < 0) {
                enrollError(Code.ERROR_INTERNAL, "Template restart");
                break;
            }
        }
        Logs.e(TAG, "enroll thread stoped");
    }

    public synchronized void acquireImage(long timeout, final int quality, AcquireImageCallback acquireImageCallback) {
        // Delegates with image type 1, the mode that gives separate left and right buffers in
        // syncAcquireImage.
        acquireImage(timeout, quality, 1, acquireImageCallback);
    }

    /**
     * Uses raw codes rather than Code constants: -2 cameras off, -1 busy, -19 SDK not ready; the
     * worker adds -3 for timeout and -4 for cancel. It marks itself busy with isEnrolling, the
     * same flag enroll uses.
     */
    public synchronized void acquireImage(final long timeout, final int quality, final int imageType,
                                          AcquireImageCallback acquireImageCallback) {
        Logs.i(TAG, "acquireImage...");
        isCancel = false;
        this.mAcquireImageCallback = acquireImageCallback;
        if (!mUVCCameraManagerL.isPreview() || !mUVCCameraManagerR.isPreview()) {
            acquireImageError(-2, "Camera not turned on");
            return;
        }

        if (isVerifying) {
            acquireImageError(-1, "verifying");
            return;
        }

        if (isEnrolling) {
            acquireImageError(-1, "enrolling");
            return;
        }

        if (!IrisSDK.getInstance().isInitOK()) {
            acquireImageError(-19, "Algorithm not activated");
            return;
        }

        isEnrolling = true;
        mCurrentTime = System.currentTimeMillis();
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                syncAcquireImage(timeout, quality, imageType);
                isEnrolling = false;
            }
        });
    }

    /**
     * Keeps the best left and best right eye separately across frames and succeeds once both best
     * scores reach quality. With quality 60, a frame scoring [70, 40] followed by one scoring [50,
     * 65] gives a result joining the first frame's left eye and the second's right eye, [70, 65].
     */
    private void syncAcquireImage(final long timeout, final int quality, final int imageType) {
        Logs.i(TAG, "start acquireImage...");
        IrisResult bestResult = null;
        while (true) {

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
                IrisSDK.getInstance().dInit();
                break;
            }

            // Null until both cameras have a frame; retries every 50 ms.
            byte[] data = getMergeCameraBytes();
            if (data == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            byte[] L_Iris = null;
            byte[] R_Iris = null;

            // Type 0 gets one left buffer sized for the whole merged frame plus a BMP header, e.g.
            // 960*720*2 bytes plus the header, and an empty right buffer; other types get two
            // fixed-size buffers.
            if (imageType == 0) {
                L_Iris = new byte[mPreviewWidth * mPreviewHeight * 2 + ImageUtil.BMP_HEADER_SIZE];
                R_Iris = new byte[]{};
            } else {
                L_Iris = new byte[308278];
                R_Iris = new byte[308278];
            }

            int[] size = new int[2];
            int[] out_lr_score = new int[6];
            // split fills the buffers, writes the byte count used in each into size, and writes
            // quality, diameter and area for the left then the right eye into out_lr_score; a
            // negative status means no usable image this frame.
            int status = IrisSDK.getInstance().split(data, L_Iris, R_Iris, size, out_lr_score, imageType, IrisSDK.Pic.BMP, 0);

            if (status < 0) {

                // 将算法返回的错误码转换为距离/质量提示状态
                switch (status) {
                    // Both -16 and -9 report LOCATION_FAILED; e.g. status -2 becomes
                    // DISTANCE_FUTHER, value 2, while an unlisted code such as -3 is reported as
                    // -3.
                    case -16:
                    case -9:
                        acquireImageProcess(LOCATION_FAILED);
                        break;

                    case -15:
                        acquireImageProcess(POOL_QUALITY);
                        break;

                    case -5:
                        acquireImageProcess(NO_IRIS);
                        break;

                    case -2:
                        acquireImageProcess(DISTANCE_FUTHER);
                        break;

                    case -1:
                        acquireImageProcess(DISTANCE_CLOSER);
                        break;

                    default:
                        acquireImageProcess(status);
                        break;
                }
            }

            // Every negative status moves on to the next frame; the timeout still applies.
            if (status < 0) {
                continue;
            }

            // Copies only the used prefix of each buffer, as given by size.
            byte[] left = new byte[size[0]];
            byte[] right = new byte[size[1]];

            System.arraycopy(L_Iris, 0, left, 0, left.length);
            System.arraycopy(R_Iris, 0, right, 0, right.length);

            // Score slots 0 to 2 belong to the left eye and 3 to 5 to the right, each as quality,
            // diameter, area.
            IrisResult result = new IrisResult();
            result.setLeftImage(left);
            result.setLeftQualityScore(out_lr_score[0]);
            result.setLeftDiameter(out_lr_score[1]);
            result.setLeftArea(out_lr_score[2]);

            result.setRightImage(right);
            result.setRightQualityScore(out_lr_score[3]);
            result.setRightDiameter(out_lr_score[4]);
            result.setRightArea(out_lr_score[5]);

            Logs.d(TAG, "left, right score = [" + result.getLeftQualityScore() + ", " + result.getRightQualityScore() + "] q = " + quality);
            // An eye is replaced, with its image, diameter and area, only by a strictly higher
            // quality score, so a tie keeps the earlier frame.
            if (bestResult != null) {
                if (result.getLeftQualityScore() > bestResult.getLeftQualityScore()) {
                    bestResult.setLeftImage(result.getLeftImage());
                    bestResult.setLeftQualityScore(result.getLeftQualityScore());
                    bestResult.setLeftDiameter(result.getLeftDiameter());
                    bestResult.setLeftArea(result.getLeftArea());
                }

                if (result.getRightQualityScore() > bestResult.getRightQualityScore()) {
                    bestResult.setRightImage(result.getRightImage());
                    bestResult.setRightQualityScore(result.getRightQualityScore());
                    bestResult.setRightDiameter(result.getRightDiameter());
                    bestResult.setRightArea(result.getRightArea());
                }
            } else {
                bestResult = result;
            }

            // Both best scores must reach quality; the image type is set on the result only at
            // success.
            if (bestResult.getLeftQualityScore() >= quality && bestResult.getRightQualityScore() >= quality) {
                bestResult.setImageType(imageType);
                acquireImageSuccess(bestResult);
                break;
            }
        }

        Logs.e(TAG, "exit acquireImage thread...");
    }

    /**
     * Same checks as enroll plus a non-empty template list, then syncVerifys(long) runs on an
     * executor; success reports the index of the first matching template.
     */
    public synchronized void verify(final long timeout, List<byte[]> templates, VerifyCallback verifyCallback) {
        Logs.i(TAG, "verify...");
        this.mVerifyCallback = verifyCallback;
        isCancel = false;
        if (!mUVCCameraManagerL.isPreview() || !mUVCCameraManagerR.isPreview()) {
            verifyError(Code.ERROR_CAMERA, "Camera not on");
            return;
        }

        if (!IrisSDK.getInstance().isInitOK()) {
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

        if (ListUtils.isEmpty(templates)) {
            verifyError(Code.ERROR_PARAM, "templates is empty");
            return;
        }

        // Stored only after every check passes, so a rejected call leaves the previous list in
        // place.
        this.mTemplates = templates;

        isVerifying = true;

        mCurrentTime = System.currentTimeMillis();
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                syncVerifys(timeout);
                isVerifying = false;

            }
        });
    }

    /**
     * Extracts one feature per merged frame and compares it with each template in order; the first
     * score above mVerifyThreshold reports that index and ends the loop. With threshold 600 and
     * scores 450 then 720, index 1 is reported. No match keeps looping until timeout, cancel or
     * pause; this loop does not call dInit.
     */
    private void syncVerifys(long timeout) {

        while (true) {

            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                verifyError(Code.ERROR_TIMEOUT, "Timeout");
                break;
            }

            if (isCancel) {
                verifyError(Code.ERROR_CANCEL, "Cancel");
                break;
            }
            if (isPause) {
                break;
            }

            byte[] leftYuvBytes = mUVCCameraManagerL.getCameraBytes();
            byte[] rightYuvBytes = mUVCCameraManagerR.getCameraBytes();
            if (leftYuvBytes == null || rightYuvBytes == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            byte[] data = mergeIrisImge(leftYuvBytes, rightYuvBytes);
            if (data == null) {
                continue;
            }

            byte[] fea = IrisSDK.getInstance().getFeature(data);
            int i = 0;
            // suc becomes 0 only on a match, carrying the inner break out to the outer loop.
            int suc = -1;
            for (byte[] template : mTemplates) {
                int score = IrisSDK.getInstance().compare(fea, template);
                if (score > mVerifyThreshold) {
                    verifySuc(i);
                    suc = 0;
                    break;
                }
                i++;
            }
            if (suc == 0) {
                break;
            }
        }
        Logs.e(TAG, "exit verify thread...");
    }

    /**
     * Variant of verify taking Feature objects; the list goes straight to the worker instead of
     * being stored in mTemplates.
     */
    public synchronized void verifyX(final long timeout, List<Feature> featureList, VerifyCallback verifyCallback) {
        Logs.i(TAG, "verify...");
        this.mVerifyCallback = verifyCallback;
        isCancel = false;
        if (!mUVCCameraManagerL.isPreview() || !mUVCCameraManagerR.isPreview()) {
            verifyError(Code.ERROR_CAMERA, "Camera not on");
            return;
        }

        if (!IrisSDK.getInstance().isInitOK()) {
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
                syncVerifys(timeout, featureList);
                isVerifying = false;

            }
        });
    }

    /**
     * Same loop as syncVerifys(long), comparing against each Feature's iris feature; the reported
     * index is the position in featureList.
     */
    private void syncVerifys(long timeout, List<Feature> featureList) {

        while (true) {

            if (System.currentTimeMillis() - mCurrentTime > timeout) {
                verifyError(Code.ERROR_TIMEOUT, "Timeout");
                break;
            }

            if (isCancel) {
                verifyError(Code.ERROR_CANCEL, "Cancel");
                break;
            }
            if (isPause) {
                break;
            }

            byte[] leftYuvBytes = mUVCCameraManagerL.getCameraBytes();
            byte[] rightYuvBytes = mUVCCameraManagerR.getCameraBytes();
            if (leftYuvBytes == null || rightYuvBytes == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            byte[] data = mergeIrisImge(leftYuvBytes, rightYuvBytes);
            if (data == null) {
                continue;
            }

            byte[] fea = IrisSDK.getInstance().getFeature(data);
            int i = 0;
            int suc = -1;
            for (Feature feature : featureList) {
                int score = IrisSDK.getInstance().compare(fea, feature.getIrisFeature());
                if (score > mVerifyThreshold) {
                    verifySuc(i);
                    suc = 0;
                    break;
                }
                i++;
            }
            if (suc == 0) {
                break;
            }
        }
        Logs.e(TAG, "exit verify thread...");
    }

    /**
     * Reads mEnrollCallback when called, so the callback stored by the most recent enroll receives
     * the template, on the main thread.
     */
    private void enrollSuc(byte[] template, byte[] irisImage) {
        if (mEnrollCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEnrollCallback.onSuccess(template);
                }
            });
        }
    }

    /**
     * Progress and state come straight from enrollData's state array, posted once per frame.
     */
    private void enrollProcess(int progress, int state) {
        if (mEnrollCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEnrollCallback.onProcess(progress, state);
                }
            });
        }
    }

    /**
     * With no callback stored, every enroll report, validation errors included, is dropped.
     */
    private void enrollError(int code, String message) {
        if (mEnrollCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEnrollCallback.onError(code, message);
                }
            });
        }
    }

    /**
     * i is the position in the list passed to verify or verifyX.
     */
    private void verifySuc(int i) {
        if (mVerifyCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVerifyCallback.onSuccess(i);
                }
            });
        }
    }

    private void verifyError(int code, String message) {
        if (mVerifyCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVerifyCallback.onError(code, message);
                }
            });
        }
    }

    /**
     * Logs the final left and right scores, then posts the result to the stored callback.
     */
    private void acquireImageSuccess(IrisResult result) {
        Logs.i(TAG, "best IrisResult [" + result.getLeftQualityScore() + ", " + result.getRightQualityScore() + "]");
        if (mAcquireImageCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAcquireImageCallback.onSuccess(result);
                }
            });
        }
    }

    /**
     * state is either one of the hint constants or a raw negative status from split.
     */
    private void acquireImageProcess(int state) {
        if (mAcquireImageCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAcquireImageCallback.onProcess(state);
                }
            });
        }
    }

    /**
     * Codes here are the raw negative values from acquireImage and syncAcquireImage, not Code
     * constants.
     */
    private void acquireImageError(int code, String message) {
        if (mAcquireImageCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAcquireImageCallback.onError(code, message);
                }
            });
        }
    }

    /**
     * 对左右瞳孔的图像进行合成
     *
     * @param leftYuvBytes  左相机yuv图像
     * @param rightYuvBytes 右相机yuv图像
     * @return 合成后的图像，任一图像为空时返回null
     */
    public byte[] mergeIrisImge(byte[] leftYuvBytes, byte[] rightYuvBytes) {
        // Treats each frame as width-byte rows, 1.5 times the height in number as in 4:2:0 YUV,
        // and interleaves them into a double-width frame: right camera on the left half, left
        // camera on the right half. At 960x720 that is 1080 rows; row r of the left frame lands at
        // r*1920+960 and of the right at r*1920.
        if (leftYuvBytes == null || rightYuvBytes == null) {
            return null;
        }
        // Output length is the sum of both inputs; the copy reads width*height*3/2 bytes from each
        // at the current preview size.
        byte[] yuv = new byte[leftYuvBytes.length + rightYuvBytes.length];
        int rowNum = mPreviewHeight * 3 / 2;
        for (int row = 0; row < rowNum; row++) {
            System.arraycopy(leftYuvBytes, row * mPreviewWidth, yuv, row * mPreviewWidth * 2 + mPreviewWidth, mPreviewWidth);
            System.arraycopy(rightYuvBytes, row * mPreviewWidth, yuv, row * mPreviewWidth * 2, mPreviewWidth);
        }
        return yuv;
    }

    /**
     * Posts onOpen at once and, after delay ms, onPreviewError if the same two camera objects are
     * still open but either preview is not running. A camera replaced or closed in the meantime
     * skips the delayed report.
     */
    private void callOnOpen(long delay, UVCCamera leftCamera, UVCCamera rightCamera) {
        if (mCameraCallback != null) {
            mUIHandler.post(() -> {
                if (leftCamera == null || rightCamera == null) {
                    return;
                }
                mCameraCallback.onOpen();
            });
            mUIHandler.postDelayed(() -> {

                if (leftCamera == null || rightCamera == null) {
                    return;
                }

                if (!leftCamera.equals(mUVCCameraManagerL.getUVCCamera())) {
                    return;
                }

                if (!rightCamera.equals(mUVCCameraManagerR.getUVCCamera())) {
                    return;
                }

                if (mUVCCameraManagerL.isPreview() && mUVCCameraManagerR.isPreview()) {
                    return;
                }

                mCameraCallback.onPreviewError();

            }, delay);
        }
    }

    private void callOnOpenError(int error) {
        if (mCameraCallback != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraCallback.onOpenError(error);
                }
            });

        }
    }

    /**
     * The isPreviewSuccess guard makes onPreview fire once per open even though both cameras call
     * this.
     */
    private void callOnPreview(long delay) {
        if (mCameraCallback != null) {
            mUIHandler.postDelayed(() -> {
                if (mUVCCameraManagerL.isPreview() && mUVCCameraManagerR.isPreview() && !isPreviewSuccess) {
                    isPreviewSuccess = true;
                    mCameraCallback.onPreview();
                }
            }, delay);

        }
    }

    private void callOnClose() {
        if (mCameraCallback != null) {
            mUIHandler.post(() -> mCameraCallback.onClose());
        }
    }

    protected void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Matches the auth chip by vendor ECI_102_VID plus one product id; onConnect and
     * openCameraDevice handle it apart from the cameras.
     */
    private boolean isAuthChip(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == ECI_102_VID && usbDevice.getProductId() == 8788) {
            return true;
        }
        return false;
    }

    /**
     * Known left product ids match first; otherwise the manufacturer name suffix decides, e.g. a
     * name ending in "102 L" counts as left.
     */
    private boolean isLeftCamera(UsbDevice usbDevice) {
        if (usbDevice.getProductId() == ECI_102_PID_L || usbDevice.getProductId() == TCI_322_PID_L
                || usbDevice.getProductId() == ECI_103_PID_L) {
            return true;
        }

        String manufacturerName = usbDevice.getManufacturerName();
        if (!TextUtils.isEmpty(manufacturerName)) {
            return manufacturerName.endsWith("103 L") || manufacturerName.endsWith("102 L") || manufacturerName.endsWith("322 L");
        }

        return false;
    }

    /**
     * Looser than isLeftCamera: any manufacturer name ending in R counts as a right camera.
     */
    private boolean isRightCamera(UsbDevice usbDevice) {
        if (usbDevice.getProductId() == ECI_102_PID_R || usbDevice.getProductId() == TCI_322_PID_R
                || usbDevice.getProductId() == ECI_103_PID_R) {
            return true;
        }

        String manufacturerName = usbDevice.getManufacturerName();
        return !TextUtils.isEmpty(manufacturerName) && manufacturerName.endsWith("R");
    }

    /**
     * Adds one leading zero when the hex text is shorter than four digits, e.g. 1023 gives 3ff and
     * then 03ff; used only in log lines.
     */
    private String intToHexStr(int n) {
        String hexStr = Integer.toHexString(n);
        if (hexStr.length() < 4) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    /**
     * Camera lifecycle events, delivered on the main thread: onOpen once the right camera opens,
     * onPreview once both previews run, onPreviewError from the delayed check, onClose from
     * stopCamera.
     */
    public interface CameraCallback {
        void onOpen();

        void onPreview();

        void onPreviewError();

        void onOpenError(int error);

        void onClose();
    }

    /**
     * onProcess receives a hint constant or a raw negative split status; onError receives the
     * negative codes of acquireImage.
     */
    public interface AcquireImageCallback {
        void onSuccess(IrisResult result);

        void onError(int code, String message);

        void onProcess(int state);
    }

    /**
     * onSuccess gets the position of the first matching template or feature in the list given.
     */
    public interface VerifyCallback {
        void onSuccess(int i);

        void onError(int code, String message);
    }

    /**
     * onProcess reports enrollData progress per frame; onSuccess carries the template from
     * getSingleTemplate.
     */
    public interface EnrollCallback {
        void onSuccess(byte[] template);

        void onError(int code, String message);

        void onProcess(int progress, int state);
    }
}
