/*
 * Test fixtures around Robolectric. attach builds a UsbDevice with one configuration and registers
 * it with the shadow UsbManager, with or without permission. attachBoard uses attach for the
 * board, with or without endpoints. host puts a fragment into a plain activity. await and
 * awaitIdle poll a condition while running the main looper, which is where posted callbacks are
 * delivered.
 */
package com.meldavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * USB devices attached through Robolectric's UsbManager, a host Activity for the fragments, and
 * waiting on the main looper.
 */
public final class TestDevices {

    public static Activity host(Fragment fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow runs the fragment's attach before host returns, so tests can start the camera
        // right after.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    public static UsbDevice attach(String name, int vendorId, int productId, String manufacturer,
                                   boolean permission, UsbInterface... interfaces) {
        // One configuration holds all the given interfaces; with none passed it is empty.
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
        configuration.setInterfaces(interfaces);
        // The serial is "SN-" plus the decimal product id, used both for the device and by its
        // serial reader, so tests can predict it; for example 0x3006 gives SN-12294.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, "product",
                "1.0", new UsbConfiguration[]{configuration}, "SN-" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN-" + productId;
                    }
                });
        // With permission false the device is still listed, but UsbManager reports no permission
        // for it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * The ECI302 light and distance board, with its IN and OUT interrupt endpoints.
     */
    public static UsbDevice attachBoard(boolean withEndpoints) {
        UsbInterface board = new UsbInterface(0, 0, "board", 3, 0, 0);
        // 0x81 is an IN endpoint and 0x01 an OUT one, both interrupt endpoints with 64-byte
        // packets. Passing false gives the interface no endpoints.
        board.setEndpoints(withEndpoints ? new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)} : new UsbEndpoint[0]);
        return attach("/dev/bus/usb/003/001", 0x735F, 0x3039, "board", true, board);
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Runs the main looper until the condition holds, for at most timeoutMillis.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is measured by wall clock, so time spent idling the looper counts too.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idling before each check delivers posted callbacks first. On timeout this returns
            // false rather than failing, so callers either assert on the result or ignore it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        return false;
    }

    /**
     * Waits until the fragment's enroll, acquire and verify loops have ended.
     */
    public static void awaitIdle(Object fragment) throws InterruptedException {
        // Reads the fragment's private flags by reflection, so any fragment passed in must have
        // both boolean fields. The result is ignored, so after 5000 ms this returns whether or not
        // the loops have ended.
        await(() -> !(boolean) ReflectionHelpers.getField(fragment, "isEnrolling")
                && !(boolean) ReflectionHelpers.getField(fragment, "isVerifying"), 5000);
    }
}
