/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc), which no registry serves: opens
 * one UVCCamera on a control block, previews it on a display view and hands out its frames.
 * Callbacks run on the thread that opens the camera or starts the preview.
 */
package cn.meldavik.uvc.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.meldavik.uvc.widget.SimpleUVCCameraTextureView;

public class UVCCameraManager {

    private static final String TAG = UVCCameraManager.class.getSimpleName();
    private static final int ERROR_OPEN = -1;

    private final UsbManager mUsbManager;
    private SimpleUVCCameraTextureView mDisplayView;
    private UVCCameraCallbackX mCallback = new UVCCameraCallbackX();
    private String mCameraName = "";
    private volatile int mWidth = UVCCamera.DEFAULT_PREVIEW_WIDTH;
    private volatile int mHeight = UVCCamera.DEFAULT_PREVIEW_HEIGHT;
    private volatile UVCCamera mCamera;
    private volatile boolean isPreview;

    public UVCCameraManager(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDisplayView(SimpleUVCCameraTextureView view) {
        mDisplayView = view;
    }

    public void setUVCCameraCallback(UVCCameraCallbackX callback) {
        mCallback = callback;
    }

    public void setPreviewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setCameraName(String cameraName) {
        mCameraName = cameraName;
    }

    /**
     * Opens the camera (afterOpen, onOpened) and starts its preview, or reports onOpenError.
     */
    public synchronized void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        if (mCamera != null) return;
        UsbDeviceConnection connection = mUsbManager.openDevice(ctrlBlock.getDevice());
        if (connection == null) {
            Log.e(TAG, mCameraName + " cannot open " + ctrlBlock.getDevice().getDeviceName());
            mCallback.onOpenError(ERROR_OPEN);
            return;
        }
        mCamera = new UVCCamera(ctrlBlock, connection);
        mCallback.afterOpen(mCamera);
        mCallback.onOpened();
        startPreview();
    }

    public synchronized void closeCamera() {
        stopPreview();
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera == null || isPreview) return;
        mCallback.beforePreview(mCamera);
        isPreview = true;
        if (mDisplayView != null) mDisplayView.setFrameSource(this, mWidth, mHeight);
        mCallback.afterPreview(mCamera);
        mCallback.onPreview();
    }

    public synchronized void stopPreview() {
        if (!isPreview) return;
        isPreview = false;
        if (mDisplayView != null) mDisplayView.setFrameSource(null, 0, 0);
    }

    public boolean isOpen() {
        return mCamera != null;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public UVCCamera getUVCCamera() {
        return mCamera;
    }

    /**
     * The camera's latest frame while previewing, else null.
     */
    public byte[] getCameraBytes() {
        UVCCamera camera = mCamera;
        return camera != null && isPreview ? camera.getFrame() : null;
    }

    /**
     * The camera's events; each does nothing unless overridden.
     */
    public static class UVCCameraCallbackX {
        public void afterOpen(UVCCamera uvcCamera) {
        }

        public void beforePreview(UVCCamera uvcCamera) {
        }

        public void afterPreview(UVCCamera uvcCamera) {
        }

        public void onOpened() {
        }

        public void onPreview() {
        }

        public void onOpenError(int code) {
        }
    }
}
