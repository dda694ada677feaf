/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc), which no registry serves: an
 * opened UVC camera. In place of the sensor, its input is setFrame: the frames fed there for its
 * USB device are the ones it serves, each a YUV420 semi-planar frame of width * height * 3 / 2 bytes.
 */
package cn.meldavik.uvc.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UVCCamera {

    public static int DEFAULT_PREVIEW_WIDTH = 640;
    public static int DEFAULT_PREVIEW_HEIGHT = 480;

    private static final Map<String, byte[]> FRAMES = new ConcurrentHashMap<>();

    private static final int BRIGHTNESS = 0, CONTRAST = 1, HUE = 2, SATURATION = 3, SHARPNESS = 4,
            GAMMA = 5, WHITE_BALANCE = 6, BACKLIGHT_COMP = 7, GAIN = 8;
    /**
     * These ranges and defaults are fixed tables, the same for every device, whereas a UVC device
     * reports its own minimum, maximum and default for each control through the GET_MIN, GET_MAX
     * and GET_DEF requests of the UVC standard.
     */
    private static final int[] MIN = {-64, 0, -40, 0, 0, 72, 2800, 0, 0};
    private static final int[] MAX = {64, 95, 40, 100, 100, 500, 6500, 20, 100};
    private static final int[] DEFAULT = {0, 32, 0, 64, 50, 100, 4600, 10, 0};

    private final USBMonitor.UsbControlBlock mCtrlBlock;
    private final UsbDeviceConnection mConnection;
    private final int[] mParams = DEFAULT.clone();
    private volatile boolean isImageOpen;
    private volatile boolean isLightOn;

    /**
     * The camera's input: the latest frame of the camera on device; null clears it.
     */
    public static void setFrame(UsbDevice device, byte[] frame) {
        if (frame == null) {
            FRAMES.remove(device.getDeviceName());
        } else {
            FRAMES.put(device.getDeviceName(), frame);
        }
    }

    UVCCamera(USBMonitor.UsbControlBlock ctrlBlock, UsbDeviceConnection connection) {
        mCtrlBlock = ctrlBlock;
        mConnection = connection;
    }

    /**
     * The latest frame, once the image stream is open.
     */
    byte[] getFrame() {
        return isImageOpen ? FRAMES.get(mCtrlBlock.getDevice().getDeviceName()) : null;
    }

    void close() {
        isImageOpen = false;
        mConnection.close();
    }

    public USBMonitor.UsbControlBlock getUsbControlBlock() {
        return mCtrlBlock;
    }

    public String getDescriptions() {
        UsbDevice device = mCtrlBlock.getDevice();
        try {
            return new JSONObject().put("description", new JSONObject()
                    .put("venderId", device.getVendorId())
                    .put("productId", device.getProductId())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The frame sizes that the iris cameras offer.
     */
    public List<Size> getSupportedSizeList() {
        return Arrays.asList(new Size(1920, 600), new Size(1920, 1080), new Size(2560, 1440),
                new Size(2560, 960), new Size(960, 720), new Size(1392, 1040));
    }

    public void openImage() {
        isImageOpen = true;
    }

    public void openLight() {
        isLightOn = true;
    }

    public void closeLight() {
        isLightOn = false;
    }

    public boolean isLightOn() {
        return isLightOn;
    }

    /**
     * The parameters are held here, so they are always up to date.
     */
    public void updateCameraParams() {
    }

    /**
     * In this stub a setter only stores the value, clamped to the table, and sends no UVC SET_CUR
     * request to the device; setRealBrightness(100), for example, reads back as 64.
     */
    private void set(int param, int value) {
        mParams[param] = Math.max(MIN[param], Math.min(MAX[param], value));
    }

    public void setRealBrightness(int value) {
        set(BRIGHTNESS, value);
    }

    public void setRealContrast(int value) {
        set(CONTRAST, value);
    }

    public void setRealBacklightComp(int value) {
        set(BACKLIGHT_COMP, value);
    }

    public int getRealBrightness() {
        return mParams[BRIGHTNESS];
    }

    public int getBrightnessMin() {
        return MIN[BRIGHTNESS];
    }

    public int getBrightnessMax() {
        return MAX[BRIGHTNESS];
    }

    public int getRealContrast() {
        return mParams[CONTRAST];
    }

    public int getContrastMin() {
        return MIN[CONTRAST];
    }

    public int getContrastMax() {
        return MAX[CONTRAST];
    }

    public int getRealHue() {
        return mParams[HUE];
    }

    public int getHueMin() {
        return MIN[HUE];
    }

    public int getHueMax() {
        return MAX[HUE];
    }

    public int getRealSaturation() {
        return mParams[SATURATION];
    }

    public int getSaturationMin() {
        return MIN[SATURATION];
    }

    public int getSaturationMax() {
        return MAX[SATURATION];
    }

    public int getRealSharpness() {
        return mParams[SHARPNESS];
    }

    public int getSharpnessMin() {
        return MIN[SHARPNESS];
    }

    public int getSharpnessMax() {
        return MAX[SHARPNESS];
    }

    public int getRealGamma() {
        return mParams[GAMMA];
    }

    public int getGammaMin() {
        return MIN[GAMMA];
    }

    public int getGammaMax() {
        return MAX[GAMMA];
    }

    public int getRealWhiteBalance() {
        return mParams[WHITE_BALANCE];
    }

    public int getWhiteBalanceMin() {
        return MIN[WHITE_BALANCE];
    }

    public int getWhiteBalanceMax() {
        return MAX[WHITE_BALANCE];
    }

    public int getRealBacklightComp() {
        return mParams[BACKLIGHT_COMP];
    }

    public int getBacklightCompMin() {
        return MIN[BACKLIGHT_COMP];
    }

    public int getBacklightCompMax() {
        return MAX[BACKLIGHT_COMP];
    }

    public int getRealGain() {
        return mParams[GAIN];
    }

    public int getGainMin() {
        return MIN[GAIN];
    }

    public int getGainMax() {
        return MAX[GAIN];
    }
}
