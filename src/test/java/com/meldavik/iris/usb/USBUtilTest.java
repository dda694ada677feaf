/*
 * Tests USBUtil against test devices: TestDevices attaches USB devices, and Eci302Board records
 * the frames it receives and sets its replies. The listener set in setUp turns every callback into
 * a string in events, so each test compares the exact sequence. The board is reset before every
 * test, and each command test calls connectDevice before sending.
 */
package com.meldavik.iris.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.meldavik.TestDevices;
import com.meldavik.stubs.Eci302Board;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.meldavik.uvc.usb.DeviceFilter;

@RunWith(RobolectricTestRunner.class)
public class USBUtilTest {

    private final USBUtil util = new USBUtil(RuntimeEnvironment.getApplication(), USBUtil.VENDOR_CAMERA,
            USBUtil.PRODUCT_CAMERA);
    /**
     * CopyOnWriteArrayList keeps the test's reads consistent if a callback adds an event from
     * another thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Eci302Board.reset();
        util.setConnectListener(new OnUsbConnectListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectFailed(int errCode, String errMsg) {
                events.add("failed:" + errCode + ":" + errMsg);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onAttach(UsbDevice usbDevice) {
                // Records the product id so tests can tell which device the event was for.
                events.add("attach:" + usbDevice.getProductId());
            }

            @Override
            public void onDettach(UsbDevice usbDevice) {
                events.add("detach:" + usbDevice.getProductId());
            }
        });
    }

    @Test
    public void connectDeviceReportsConnected() {
        TestDevices.attachBoard(true);
        util.connectDevice();
        assertEquals(Collections.singletonList("connected"), events);
    }

    @Test
    public void connectDeviceFailsWithoutDeviceOrEndpoints() {
        // With nothing attached the message is Device not found; a board attached with false is
        // expected to fail with Endpoint not found and never report connected.
        util.connectDevice();
        assertEquals(Collections.singletonList("failed:-1:Device not found"), events);
        events.clear();
        TestDevices.attachBoard(false);
        util.connectDevice();
        assertEquals("failed:-1:Endpoint not found", events.get(0));
        assertFalse(events.contains("connected"));
    }

    @Test
    public void lightAndHeartSendTheirFrames() {
        TestDevices.attachBoard(true);
        util.connectDevice();
        // Each call is expected to send exactly one frame, recorded as hex, in call order: open
        // light, close light, heartbeat.
        util.openLight();
        assertTrue(Eci302Board.isLightOn());
        util.closeLight();
        assertFalse(Eci302Board.isLightOn());
        util.heart();
        assertEquals(Arrays.asList("AAAA55550003100010", "AAAA55550003040206", "AAAA55550003060006"),
                Eci302Board.received());
    }

    @Test
    public void distanceAndFocusComeFromTheReply() {
        TestDevices.attachBoard(true);
        util.connectDevice();
        // startGetDistance is expected to return the board's distance, and getFocus a value
        // derived from it: 234 gives 561 and 250 gives 330.
        Eci302Board.setDistance(234);
        assertEquals(234, util.startGetDistance());
        assertEquals(561, util.getFocus());
        Eci302Board.setDistance(250);
        assertEquals(250, util.startGetDistance());
        assertEquals(330, util.getFocus());
    }

    @Test
    public void failureReplyAndBadChecksumGiveZero() {
        TestDevices.attachBoard(true);
        util.connectDevice();
        // With no distance set the reply is expected to be a failure, so distance reads 0 and
        // getFocus gives 1550; with noise on, the checksum check is expected to reject the reply,
        // again giving 0.
        assertEquals(0, util.startGetDistance());
        assertEquals(1550, util.getFocus());
        Eci302Board.setDistance(234);
        Eci302Board.setNoise(true);
        assertEquals(0, util.startGetDistance());
    }

    @Test
    public void monitorReportsAttachAndDetach() {
        UsbDevice board = TestDevices.attachBoard(true);
        util.registerMonitor();
        // Runs the main looper for a second so a queued attach report for the already attached
        // board is delivered before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("attach:" + 0x3039), events);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, board));
        // The detach broadcast is delivered through the main looper too, so it must idle before
        // events[1] exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("detach:" + 0x3039, events.get(1));
        util.unRegisterMonitor();
    }

    @Test
    public void disconnectDeviceReportsDisconnected() {
        TestDevices.attachBoard(true);
        util.connectDevice();
        util.disconnectDevice();
        // The disconnected event is expected only after queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected", "disconnected"), events);
    }

    @Test
    public void deviceListFollowsTheFirstMatchingFilter() {
        TestDevices.attachBoard(true);
        UsbDevice camera = TestDevices.attach("/dev/bus/usb/003/002", 0x735F, 0x3006, "cam", true);
        TestDevices.attach("/dev/bus/usb/003/003", 0x1234, 0x0001, "other", true);
        // The first matching filter decides. The board, product 0x3039, matches the exclude filter
        // and is left out; the camera matches the second filter and is kept. The vendor 0x1234
        // device matches neither and is dropped. A null filter list returns all three devices.
        List<UsbDevice> devices = util.getDeviceList(Arrays.asList(
                new DeviceFilter(0x735F, 0x3039, true), new DeviceFilter(0x735F, -1, false)));
        assertEquals(Collections.singletonList(camera), devices);
        assertEquals(3, util.getDeviceList(null).size());
    }

    @Test
    public void byteToStrDecodesLittleEndianUnicodeWithoutSpaces() {
        // The input is little-endian UTF-16, and the space is expected to be dropped from the
        // result.
        assertEquals("虹膜ID", USBUtil.byteToStr("虹膜 ID".getBytes(StandardCharsets.UTF_16LE)));
    }
}
