/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc), which no registry serves:
 * watches USB attach and detach, asks for permission and hands a control block to the listener.
 * Every listener call runs on the main looper.
 */
package cn.meldavik.uvc.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class USBMonitor {

    private static final String ACTION_USB_PERMISSION = "cn.meldavik.uvc.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isRegistered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    /**
     * Listens for attach, detach and permission answers, and reports the devices already attached
     * through onAttach.
     */
    public synchronized void register() {
        if (isRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        isRegistered = true;
        for (UsbDevice device : getDeviceList()) {
            mHandler.post(() -> mListener.onAttach(device));
        }
    }

    public synchronized void unregister() {
        if (!isRegistered) return;
        mContext.unregisterReceiver(mUsbReceiver);
        isRegistered = false;
    }

    public void destroy() {
        unregister();
        mHandler.removeCallbacksAndMessages(null);
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(mUsbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return mUsbManager.hasPermission(device);
    }

    /**
     * With permission the device is connected at once; without, UsbManager asks, and the answer
     * connects it or cancels.
     */
    public void requestPermission(UsbDevice device) {
        if (hasPermission(device)) {
            connect(device);
        } else {
            mUsbManager.requestPermission(device,
                    PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    private void connect(UsbDevice device) {
        mHandler.post(() -> mListener.onConnect(device, new UsbControlBlock(device), true));
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mListener.onDettach(device);
            }
        }
    };

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * A device that the monitor has permission for.
     */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        private String mSN = "";

        UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        /**
         * Reads the device's serial number; getSN returns it afterwards.
         */
        public String getTlv() {
            String serial = mDevice.getSerialNumber();
            mSN = serial == null ? "" : serial;
            return mSN;
        }

        public String getSN() {
            return mSN;
        }
    }
}
