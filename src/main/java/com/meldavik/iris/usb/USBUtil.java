/*
 * Finds one USB device by vendor and product id, opens it, and exchanges fixed command frames with
 * it over one IN and one OUT endpoint. connectDevice runs enumeration, takes interface 0, assigns
 * endpoints and opens the connection. If permission is missing, a request goes out, and the
 * receiver installed by registerMonitor reopens the device once the user grants it. Results go to
 * OnConnectListener, while attach, detach and disconnect events reach only OnUsbConnectListener
 * subclasses. The connection, interface, endpoints and isConnected flag are shared state, guarded
 * by the synchronized connect, disconnect and most command methods.
 */
package com.meldavik.iris.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.widget.Toast;

import cn.meldavik.uvc.usb.DeviceFilter;

import com.meldavik.util.Logs;
import com.meldavik.utils.FpCoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class USBUtil {

    private static final String ACTION_USB_PERMISSION = "com.techshino.fp.ACTION_USB";

    public final static int VENDOR_CAMERA = 0x735f;

    public final static int PRODUCT_CAMERA = 0x3039;

    /**
     * These default to the camera ids, but the constructor always overwrites them; enumerateDevice
     * matches devices against this pair.
     */
    private int vendorId = VENDOR_CAMERA;

    private int productId = PRODUCT_CAMERA;

    private Context mContext;

    private UsbManager mUsbManager;

    private UsbDevice mUsbDevice;

    /**
     * Only HID changes behaviour in this class: disconnectDevice skips releaseInterface for it.
     */
    private Protocol mProtocol = Protocol.HID;
    private static USBUtil sInstance;

    /**
     * Non-null only after openDevice has claimed the interface and found both endpoints, until
     * disconnectDevice. read and write dereference it directly, so callers test it first.
     */
    private UsbDeviceConnection mDeviceConnection;
    private UsbInterface mInterface;

    private List<DeviceFilter> mDeviceFilters
            = new ArrayList<DeviceFilter>();

    private int mVendorId;
    private int mProductId;

    /**
     * Filled by assignEndpoint and never cleared, so endpoints from an earlier device can remain.
     */
    private UsbEndpoint mEpOut;
    private UsbEndpoint mEpIn;
    private OnConnectListener mConnectListener;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    private Handler mUIHandler;

    public USBUtil(Context context, int vendorId, int productId) {
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mUIHandler = new Handler(mContext.getMainLooper());
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public enum Protocol {
        SIMPLE,
        HID,
        TWO,//two endpoints
        SIMPLE_IDC,
        HID_IDC,
    }

    public void setProtocol(Protocol protocol) {
        this.mProtocol = protocol;
    }

    public void setConnectListener(OnConnectListener connectListener) {
        this.mConnectListener = connectListener;
    }

    public List<UsbDevice> getDeviceList() throws IllegalStateException {
        return getDeviceList(mDeviceFilters);
    }

    /**
     * A device is kept only when the first filter that matches it is not an exclude filter, and
     * devices matching no filter are dropped. A null or empty list returns every attached device.
     * Example: with filters [exclude A, include A], device A is dropped, because the exclude
     * filter matches first and the loop breaks.
     */
    public List<UsbDevice> getDeviceList(List<DeviceFilter> deviceFilters) throws IllegalStateException {
        final HashMap<String, UsbDevice> list = mUsbManager.getDeviceList();
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        if (list != null) {
            if (deviceFilters == null || deviceFilters.isEmpty()) {
                result.addAll(list.values());
            } else {
                for (final UsbDevice device : list.values()) {
                    for (final DeviceFilter deviceFilter : deviceFilters) {
                        if ((deviceFilter != null) && deviceFilter.matches(device)) {        // when DeviceFilter did not match, nothing happens
                            if (!deviceFilter.isExclude) result.add(device);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean isRegisterMonitor = false;

    /**
     * Call this before connectDevice, because a permission grant reaches openDevice only through
     * this receiver.
     */
    public void registerMonitor() {//注册监听器监听Usb设备插拔操作
        isRegisterMonitor = true;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(usbReceiver, filter);
        // The attach broadcast fires only for new insertions, so this check reports devices that
        // are already plugged in via onAttach, one second later.
        mUIHandler.postDelayed(mDeviceCheckRunnable, 1000);
    }

    public void unRegisterMonitor() {
        // The flag keeps unregisterReceiver from throwing when the receiver was never registered
        // or was already removed.
        if (isRegisterMonitor) {
            mContext.unregisterReceiver(usbReceiver);
            isRegisterMonitor = false;
        }
    }

    /********************USB枚举设备*******************/

    public synchronized void connectDevice() { //连接usb设备
        Logs.i(TAG, "connectDevice...");
        // This tests only the isConnected flag, not the connection object.
        if (checkDeviceState()) {
            Logs.d(TAG, "Usb has connected!");
            return;
        }

        // Order matters: each step reads what the previous one set (mUsbDevice, then mInterface,
        // then the endpoints). A failing step reports through connectFailed but does not stop the
        // steps after it.
        enumerateDevice();

        findInterface();

        assignEndpoint();

        openDevice();
    }

    public synchronized void disconnectDevice() {
        if (mDeviceConnection != null) {
            // With the default HID protocol, only close() is called.
            if (mProtocol != Protocol.HID) {
                mDeviceConnection.releaseInterface(mInterface);
            }
            mDeviceConnection.close();
            mDeviceConnection = null;
        }
        if (mConnectListener != null) {
            // onDisconnected is posted to the main thread and the listener is read again there, so
            // a listener replaced or cleared in between is honoured. The post happens even when no
            // connection was open.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectListener != null) {
                        if (mConnectListener instanceof OnUsbConnectListener) {
                            ((OnUsbConnectListener) mConnectListener).onDisconnected();
                        }
                    }
                }
            });
        }
        // Cleared so that the next connectDevice enumerates again.
        isConnected = false;
        Logs.i(TAG, "disconnectDevice...");
    }

    private boolean checkDeviceState() {
        if (isConnected) {
            return true;
        }
        return false;
    }

    /**
     * 枚举设备
     */
    private void enumerateDevice() {
        if (mUsbManager == null)
            return;

        // When several devices match the ids, the last one iterated wins. mUsbDevice is not
        // cleared when none match, so an earlier device can remain.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (!(deviceList.isEmpty())) {        // deviceList不为空
            StringBuffer sb = new StringBuffer();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();//取出设备
                sb.append(device.toString());
                sb.append("\n");
                Logs.d(TAG, "DeviceInfo: " + device.getVendorId() + " , " + device.getProductId());
                if (device.getVendorId() == vendorId
                        && device.getProductId() == productId) {
                    mUsbDevice = device;
                    Logs.d(TAG, "enumerateDevice success!");
                }
            }
        }
    }

    /**
     * 寻找设备接口
     */
    private void findInterface() {
        if (mUsbDevice != null) {
            Logs.d(TAG, "interfaceCounts : " + mUsbDevice.getInterfaceCount());
            // Only interface index 0 is taken; later interfaces are visited but ignored.
            for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mUsbDevice.getInterface(i);
                // here should check interface's subClass,Protocol etc..
                if (i == 0) {
                    mInterface = intf;
                    Logs.d(TAG, "找到我的设备接口：" + mInterface.getId());
                }
            }
        } else {
            Logs.e(TAG, "Device not found!");
            connectFailed("Device not found");
        }
    }

    /**
     * 分配端点，IN | OUT，即输入输出；
     * 根据类型来找到对应端点
     */
    private void assignEndpoint() {
        if (mUsbDevice == null)
            return;

        // Bulk and interrupt endpoints are treated alike. Within one direction a later endpoint
        // overwrites an earlier one, so the last IN and last OUT are used, and other transfer
        // types are skipped.
        if (mInterface != null && mInterface.getEndpointCount() > 0) {
            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = mInterface.getEndpoint(i);
                Logs.i(TAG, "type:" + ep.getType());//验证设备对应端点的类型
                Logs.i(TAG, "direction:" + ep.getDirection());//验证端点的方向

                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mEpOut = ep;
                    } else {
                        mEpIn = ep;
                    }
                }
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mEpOut = ep;
                    } else {
                        mEpIn = ep;
                    }
                }
            }
        } else {
            connectFailed("Endpoint not found");
        }
    }

    /**
     * 打开设备，完成和设备的通讯
     */
    private void openDevice() {
        if (mInterface != null) {
            UsbDeviceConnection conn = null;

            // 在open前判断是否有连接权限，没有就申请
            // 对于连接权限的申请，会弹出一个dialog来让用户选。
            // 若在这个dialog中用户选中了“是”,那我们就可以进一步的去处理我们的逻辑，
            // 反之，不处理，或告诉用户哪里出问题了。
            if (!mUsbManager.hasPermission(mUsbDevice)) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                        ACTION_USB_PERMISSION), 0);
                mUsbManager.requestPermission(mUsbDevice, pendingIntent);
                return;
            }

            // 到这里就链接到了相对应的Usb设备了
            conn = mUsbManager.openDevice(mUsbDevice);
            if (conn == null) {
                Logs.e(TAG, "Connect usb failed!");
                connectFailed("Connect usb failed!");
                return;
            }

            // Passing true forces the claim, detaching any kernel driver bound to the interface.
            if (conn.claimInterface(mInterface, true)) {
                mDeviceConnection = conn;// 到此你的android设备连接上active设备
                Logs.i(TAG, "Connect usb success!");
                // Without both endpoints the stored connection is closed again before the failure
                // is reported.
                if (mEpIn == null || mEpOut == null) {
                    conn.close();
                    mDeviceConnection = null;
                    connectFailed("UsbEndpoint not found!");
                    return;
                }
                connected();
            } else {
                // Closing here releases the handle while mDeviceConnection stays null.
                conn.close();
                connectFailed("Claim interface failed!");
            }
        }
    }

    /**
     * Sends one frame and reads up to 8 reply bytes; both results are discarded. Unlike openLight
     * and closeLight, this method is not synchronized.
     */
    public void heart() {
        if (mDeviceConnection != null) {
            byte bufData7[] = {(byte) 0xAA, (byte) 0xAA, 0x55, 0x55, 0x00, 0x03, 0x06, 0x00, 0x06};
            write(bufData7);
            byte[] temp = new byte[64];
            read(temp, 0, 8);
        }
    }

    /**
     * The write and read run back to back. The reply, up to 64 bytes within the 1000 ms read
     * timeout, is only logged (its first 8 bytes), never checked.
     */
    public synchronized void openLight() {//发送开灯指令,超时时间1000ms  亮：aa aa 55 55 00 03 10 00 10
        if (mDeviceConnection != null) {
            Logs.i(TAG, "openLight...");

            byte bufData7[] = {(byte) 0xAA, (byte) 0xAA, 0x55, 0x55, 0x00, 0x03, 0x10, 0x00, 0x10};
            int ret = write(bufData7);
            Logs.i(TAG, "ret:" + ret);

            byte[] temp = new byte[64];
            read(temp, 0, 64);
            Logs.HexOut(TAG, temp, 0, 8);
        }
    }

    /**
     * Same write-then-read sequence as openLight with a different frame; the reply is logged, not
     * validated.
     */
    public synchronized void closeLight() {
        if (mDeviceConnection != null) {
            Logs.i(TAG, "closeLight...");

            byte bufData7[] = {(byte) 0xAA, (byte) 0xAA, 0x55, 0x55, 0x00, 0x03, 0x04, 0x02, 0x06};
            int ret = write(bufData7);
            Logs.i(TAG, "ret:" + ret);
            byte[] temp = new byte[64];
            read(temp, 0, 64);
            Logs.HexOut(TAG, temp, 0, 8);
        }
    }

    /**
     * Reply that startGetDistance treats as a device-reported failure, compared against the
     * reply's first 8 bytes.
     */
    byte[] failed = new byte[]{(byte) 0xAA, (byte) 0xAA, 0x55, 0x55, 0x0B, 0x01, 0x00, 0x0C};

    /**
     * Returns the raw distance from reply bytes 6 and 7. It returns 0 when not connected, when the
     * reply equals failed, or when the checksum does not match.
     */
    public synchronized int startGetDistance() {//发送开启指令
        int distance = 0;
        if (mDeviceConnection != null) {
            byte bufData5[] = {(byte) 0xAA, (byte) 0xAA, 0x55, 0x55, 0x00, 0x03, 0x0B, 0x00, 0x0B};
            byte[] bufData6 = new byte[64];
            // The 9-byte command is copied into a zero-filled 64-byte buffer, so write sends a
            // full 64-byte packet.
            System.arraycopy(bufData5, 0, bufData6, 0, bufData5.length);

            int ret = write(bufData6);

            byte[] bufData = new byte[64];
            int len = bufData.length;

            // The read result is not inspected. If the transfer fills nothing, the buffer stays
            // zero, and byte 8 (0) differs from the expected 11, so the checksum step returns 0.
            read(bufData, 0, len);

            Logs.i(TAG, "read ret = " + ret);

            byte[] failedRead = new byte[8];
            System.arraycopy(bufData, 0, failedRead, 0, failedRead.length);

            Logs.HexOut(TAG, bufData, 0, 9);

            // An exact match with failed gives checkFailed 0; any other reply gives 9 and
            // continues.
            int checkFailed = Arrays.equals(failedRead, failed) ? 0 : 9;
            if (checkFailed == 0) {
                Logs.e(TAG, "GetDistance failed!");
                return 0;
            }
            // The reply checksum at byte 8 must equal the low byte of 0x0B + byte 6 + byte 7. For
            // example, bytes 0x01 0x2C need 11 + 1 + 44 = 56.
            int readCheckSum = bufData[8] & 0xff;
            int rB1 = bufData[6] & 0xff;
            int rB2 = bufData[7] & 0xff;
            int checkAdd = (11 + rB1 + rB2) & 0xff;
            if (readCheckSum != checkAdd) {
                Logs.e(TAG, "GetDistance invalid!");
                return 0;
            }
            byte[] distanceBytes = new byte[2];
            System.arraycopy(bufData, 6, distanceBytes, 0, distanceBytes.length);
            // The same two bytes that fed the checksum are decoded by FpCoder.twoByteToIntBig as
            // the distance.
            distance = FpCoder.twoByteToIntBig(distanceBytes);
        }
        return distance;
    }

    public synchronized void closeGetDistance() {//发送关闭指令
        if (mDeviceConnection != null) {
            // The stop frame is padded to 64 bytes as in startGetDistance; the reply is read but
            // not checked.
            byte bufData5[] = {(byte) 0xAA, (byte) 0xAA, 0x55, 0x55, 0x00, 0x03, 0x0B, 0x01, 0x0C};
            byte[] bufData6 = new byte[64];
            System.arraycopy(bufData5, 0, bufData6, 0, bufData5.length);

            int ret = write(bufData6);

            byte[] bufData = new byte[64];
            int len = bufData.length;
            read(bufData, 0, len);
            Logs.i(TAG, "read ret = " + ret);
        }
    }

    public int getFocus() {
        // The raw reading is divided by 10 and rounded. Example: 234 gives 23.4, which rounds to
        // 23 and maps to 561; 185 gives 18.5, which rounds up to 19 and maps to 1300.
        int distance = Math.round(startGetDistance() / 10f);
        Logs.i(TAG, "distance = " + distance);
        int focus = 0;
        // Any value under 19, including 0 from a failed startGetDistance, gives 1550. Values above
        // 30 give 0, as do 29 and 30, so the focus never rises as the rounded distance grows.
        if (distance < 19) {
            focus = 1550;
        }
        if (distance > 30) {
            focus = 0;
        }
        switch (distance) {
            case 19:
                focus = 1300;
                break;
            case 20:
                focus = 1060;
                break;
            case 21:
                focus = 864;
                break;
            case 22:
                focus = 710;
                break;
            case 23:
                focus = 561;
                break;
            case 24:
                focus = 454;
                break;
            case 25:
                focus = 330;
                break;
            case 26:
                focus = 223;
                break;
            case 27:
                focus = 160;
                break;
            case 28:
                focus = 27;
                break;
            case 29:
                focus = 0;
                break;
            case 30:
                focus = 0;
                break;
        }
        return focus;
    }

    /**
     * 读取数据
     */
    public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
        // Reads from the IN endpoint into the start of the buffer with a 1000 ms timeout. It
        // returns the byte count, or a negative value on failure.
        int nRet = mDeviceConnection.bulkTransfer(mEpIn, pbReadOutBuf, nWantReadLen,
                1000);

        return nRet;
    }

    public int write(final byte[] data) {
        // Sends the whole array on the OUT endpoint with the same timeout and returns the bytes
        // sent, or a negative value.
        int ret = mDeviceConnection.bulkTransfer(mEpOut, data, data.length, 1000);
        return ret;
    }

    /**
     * The listener is called directly on the current thread, unlike onDisconnected, which is
     * posted.
     */
    private void connected() {
        isConnected = true;
        if (mConnectListener != null) {
            mConnectListener.onConnected();
        }
    }

    /**
     * Always reports error code -1 and clears isConnected, even if an earlier step already
     * reported a failure.
     */
    private void connectFailed(String msg) {
        isConnected = false;
        if (mConnectListener != null) {
            mConnectListener.onConnectFailed(-1, msg);
        }
    }

    /**
     * Set by connected and cleared by connectFailed and disconnectDevice; checkDeviceState tests
     * only this flag.
     */
    private boolean isConnected = false;

    private static final String TAG = USBUtil.class.getSimpleName();
    /**
     * Runs once, one second after registerMonitor, and posts one attach call for each device that
     * getDeviceList returns after filtering.
     */
    private final Runnable mDeviceCheckRunnable = new Runnable() {
        public void run() {
            final List<UsbDevice> devices = getDeviceList();
            for (int i = 0, n = devices.size(); i < n; i++) {
                final UsbDevice device = devices.get(i);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        attach(device);
                    }
                });
            }
        }
    };

    protected void showTmsg(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {// 用户对连接弹窗的操作情况
                // This locks the receiver object, not the USBUtil instance, so it does not exclude
                // the synchronized USBUtil methods.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {// 用户同意连接
                        if (device != null) {
                            // Reopens mUsbDevice from enumeration, not the device carried in the
                            // intent; a grant without a device extra does nothing.
                            openDevice();
                        }
                    } else {
                        connectFailed("User denied access");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                attach(usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                dettach(usbDevice);
            }
        }
    };


    /**
     * Reached on the main thread, both from the receiver and from the delayed device check.
     */
    private void attach(UsbDevice device) {
        if (mConnectListener != null) {
            if (mConnectListener instanceof OnUsbConnectListener) {
                ((OnUsbConnectListener) mConnectListener).onAttach(device);
            }
        }
    }

    private void dettach(UsbDevice device) {
        if (mConnectListener != null) {
            if (mConnectListener instanceof OnUsbConnectListener) {
                ((OnUsbConnectListener) mConnectListener).onDettach(device);
            }
        }
    }

    public static String byteToStr(byte[] data) {
        String enUnicode = byteToUnicode(data);
        String chnString = decodeUnicode(enUnicode).replace(" ", "");
        return chnString;
    }

    public static String byteToUnicode(byte[] data) {
        String unicodeStr = "";
        // Needs an even length, since each step also reads data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            // Adding 0x100 and dropping the first character always yields two hex digits: 0x05
            // becomes "105", then "05". The high byte is written first.
            String hexA = Integer.toString((data[i + 1] & 0xFF) + 0x100, 16).substring(1);
            String hexB = Integer.toString((data[i] & 0xFF) + 0x100, 16).substring(1);
            unicodeStr += ("\\u" + hexA + hexB);
        }
        return unicodeStr;
    }

    public static String decodeUnicode(String utfString) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int pos = 0;
        while (i > -1) {
            pos = utfString.indexOf("\\u", i + 2);
            String str = "";
            if (pos == -1) {
                str = utfString.substring(i + 2, utfString.length());
            } else
                str = utfString.substring(i + 2, pos);
            char ch = (char) Integer.parseInt(str, 16);
            sb.append(new Character(ch).toString());
            i = pos;
        }
        return sb.toString();
    }
}
