/*
 * Tests IrisFragment on one USB camera. open attaches a camera whose product id decides the model
 * and preview size, feeds it a frame drawn by EyeFrames, hosts the fragment and waits for preview.
 * activate grants the licence by setting the SDK's isInitOK directly. tearDown cancels running
 * work and clears that flag again, because the SDK instance is shared between tests. setUp sets
 * the focal length to CM_30, so a test can see the fragment change it. camera() reaches into the
 * fragment's camera manager to check the light and closing.
 */
package com.meldavik.fragment;

import static com.meldavik.example.EyeFrames.eye;
import static com.meldavik.example.EyeFrames.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.meldavik.TestDevices;
import com.meldavik.iris.Feature;
import com.meldavik.iris.api.IrisSDK;
import com.meldavik.stubs.Eci302Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import cn.meldavik.uvc.usb.UVCCamera;
import cn.meldavik.uvc.usb.UVCCameraManager;

@RunWith(RobolectricTestRunner.class)
public class IrisFragmentTest {

    /**
     * EYES and OTHER_EYES place the same two eyes, pupil 25 and iris 78, in the middle of each
     * half of a 1920x600 frame. Only the seeds differ, 1 and 2 against 5 and 6, so only their iris
     * patterns differ.
     */
    static final int W = 1920, H = 600;
    static final byte[] EYES = frame(W, H, eye(480, 300, 25, 78, 1), eye(1440, 300, 25, 78, 2));
    static final byte[] OTHER_EYES = frame(W, H, eye(480, 300, 25, 78, 5), eye(1440, 300, 25, 78, 6));

    private final IrisFragment fragment = new IrisFragment();
    private final Events events = new Events();

    @Before
    public void setUp() {
        IrisSDK.getInstance().setFocalLength(IrisSDK.FocalLength.CM_30);
        fragment.addCallback(events);
    }

    @After
    public void tearDown() {
        fragment.cancel();
        ReflectionHelpers.setField(IrisSDK.getInstance(), "isInitOK", false);
    }

    /**
     * Attaches a camera with the product id, feeds it the frame and opens it in the fragment.
     */
    private UsbDevice open(int productId, byte[] frame) throws InterruptedException {
        // The path ends in "0" plus the low byte of the product id, so 0x3006 gives
        // /dev/bus/usb/001/06 and 0x3036 gives /dev/bus/usb/001/054, keeping the devices apart.
        UsbDevice camera = TestDevices.attach("/dev/bus/usb/001/0" + (productId & 0xFF), 0x735F, productId, "cam", true);
        UVCCamera.setFrame(camera, frame);
        TestDevices.host(fragment);
        // Waits for preview, so callers get a camera already streaming the frame.
        assertEquals("preview", events.await("preview"));
        return camera;
    }

    private UVCCamera camera() {
        // Read by reflection from the fragment's private manager; after closeCamera it is null.
        return ((UVCCameraManager) ReflectionHelpers.getField(fragment, "mUVCCameraManager")).getUVCCamera();
    }

    private void activate() {
        ReflectionHelpers.setField(IrisSDK.getInstance(), "isInitOK", true);
    }

    @Test
    public void attachedCameraOpensWithModelAndSizeByProductId() throws Exception {
        // A frame with no eyes is enough here, since only opening is checked. 0x3036 gives model
        // ECI302 at 2560x960, and the SDK takes that width and the ECI302 focal length.
        open(0x3036, frame(2560, 960));
        assertTrue(events.list.contains("open"));
        assertEquals("ECI302", fragment.getDeviceModel());
        assertEquals(2560, fragment.getPreviewWidth());
        assertEquals(960, fragment.getPreviewHeight());
        assertEquals(IrisSDK.FocalLength.ECI302, IrisSDK.getInstance().getFocalLength());
        assertEquals(2560, IrisSDK.getInstance().getWidth());
        // The serial from attach, SN-12342 for 0x3036, reaches both the control block's TLV and
        // getSn.
        assertEquals("SN-" + 0x3036, camera().getUsbControlBlock().getTlv());
        assertEquals("SN-" + 0x3036, fragment.getSn());
    }

    @Test
    public void openCameraAsksForTheFirstIrisCamera() throws Exception {
        TestDevices.host(fragment);
        // The first device has a different vendor id, so the fragment opens the second. Product
        // 0x3035 gives ECI305 with height 1080.
        TestDevices.attach("/dev/bus/usb/001/009", 0x1234, 0x3035, "other", true);
        TestDevices.attach("/dev/bus/usb/001/010", 0x735F, 0x3035, "cam", true);
        fragment.openCamera();
        assertEquals("preview", events.await("preview"));
        assertEquals("ECI305", fragment.getDeviceModel());
        assertEquals(1080, fragment.getPreviewHeight());
    }

    @Test
    public void enrollCollectsFramesIntoTemplate() throws Exception {
        open(0x3006, EYES);
        activate();
        fragment.enroll(20000, events);
        assertEquals("enrolled", events.await("enrolled"));
        // The template is 5680 bytes, and progress reached 15 on the way. The template also scores
        // above 600 against a feature of the same frame.
        assertEquals(5680, events.template.length);
        assertTrue(events.list.contains("process:15"));
        assertTrue(IrisSDK.getInstance().compare(IrisSDK.getInstance().getFeature(EYES), events.template) > 600);
    }

    @Test
    public void verifyFindsTheMatchingTemplateInEachForm() throws Exception {
        open(0x3006, EYES);
        activate();
        byte[] mine = IrisSDK.getInstance().getFeature(EYES);
        byte[] other = IrisSDK.getInstance().getFeature(OTHER_EYES);
        // Verify is called in three forms: a single template passed after the callback, a list of
        // byte arrays, and a list of Feature. The reported index is the position of the match, 0,
        // 1 and 2 here.
        fragment.verify(5000, events, mine);
        assertEquals("verified:0", events.await("verified"));
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        fragment.verify(5000, events, Arrays.asList(other, mine));
        assertEquals("verified:1", events.await("verified"));
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        Feature feature = () -> mine;
        fragment.verify(5000, Arrays.asList(() -> other, () -> other, feature), events);
        assertEquals("verified:2", events.await("verified"));
        // A state of 0 is among the states reported while verifying.
        assertTrue(events.list.contains("state:0"));
    }

    /**
     * The frame with its pupils lightened and irises dimmed towards them: eyes of low quality.
     */
    private static byte[] dimmed(byte[] frame) {
        // Pixels under 150 are the pupil, grey 20, and the iris, greys 70 to 130; the ground at
        // 200 stays. The pupil becomes 30, and an iris grey g becomes 50 + (g - 70) / 10, so 70
        // gives 50 and 130 gives 56, squeezing the iris into 7 levels. The array is changed in
        // place, hence the clone at the caller.
        for (int i = 0; i < W * H; i++) {
            int grey = frame[i] & 0xFF;
            if (grey < 150) frame[i] = (byte) (grey <= 48 ? 30 : 50 + (grey - 70) / 10);
        }
        return frame;
    }

    @Test
    public void acquireImageGivesBothEyes() throws Exception {
        // One eye in a corner shows less than the effective area; the dimmed full eye that
        // follows replaces it though its quality is lower.
        UsbDevice camera = open(0x3006, frame(W, H, eye(480, 300, 25, 78, 1), eye(W - 27, H - 27, 25, 78, 2)));
        activate();
        // Quality 20 lets the dimmed eyes pass. Waiting for state 4 makes sure the corner frame
        // was seen before the frame is swapped.
        fragment.acquireImage(5000, 20, events);
        events.await("state:4");
        UVCCamera.setFrame(camera, dimmed(EYES.clone()));
        assertEquals("acquired", events.await("acquired"));
        assertEquals(100, events.result.getRightArea());
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        UVCCamera.setFrame(camera, EYES);
        fragment.acquireImage(5000, 60, events);
        assertEquals("acquired", events.await("acquired"));
        assertEquals(308278, events.result.getLeftImage().length);
        assertEquals(308278, events.result.getRightImage().length);
        // 156 is twice the iris radius of 78.
        assertEquals(156, events.result.getRightDiameter());
        assertTrue(events.result.getLeftQualityScore() >= 60);
        assertEquals(1, events.result.getImageType());
    }

    @Test
    public void lightFollowsTheModel() throws Exception {
        open(0x3031, EYES);
        assertEquals("ECI301_25CM", fragment.getDeviceModel());
        // For this model the light is switched on the camera itself; for ECI302 it goes to the
        // board instead.
        fragment.openLight();
        assertTrue(camera().isLightOn());
        fragment.closeLight();
        assertFalse(camera().isLightOn());
    }

    @Test
    public void eci302LightGoesThroughTheBoard() throws Exception {
        // The board keeps its state across tests, so it is reset first. attachBoard(true) gives it
        // its IN and OUT endpoints.
        Eci302Board.reset();
        TestDevices.attachBoard(true);
        open(0x3036, frame(2560, 960));
        fragment.openLight();
        assertTrue(Eci302Board.isLightOn());
        // This command must appear among the hex strings the board received.
        assertTrue(Eci302Board.received().contains("AAAA55550003100010"));
    }

    @Test
    public void cameraBytesTurnBy180Degrees() throws Exception {
        // An all-zero frame with four markers: the first and last luma bytes and the first chroma
        // pair. Turning it by 180 degrees swaps the two luma markers and moves the chroma pair to
        // the end, with its two bytes still in order, 3 then 4.
        byte[] frame = new byte[W * H * 3 / 2];
        frame[0] = 1;
        frame[W * H - 1] = 2;
        frame[W * H] = 3;
        frame[W * H + 1] = 4;
        open(0x3006, frame);
        // Before rotation the fragment's bytes equal the frame exactly.
        assertArrayEquals(frame, fragment.getCameraBytes());
        fragment.rotate(IrisFragment.ROTATION_180);
        byte[] turned = fragment.getCameraBytes();
        assertEquals(2, turned[0]);
        assertEquals(1, turned[W * H - 1]);
        assertEquals(3, turned[turned.length - 2]);
        assertEquals(4, turned[turned.length - 1]);
        fragment.stopPreview();
        // Once preview stops there are no camera bytes.
        assertNull(fragment.getCameraBytes());
    }

    @Test
    public void closeCameraReportsClose() throws Exception {
        open(0x3006, EYES);
        fragment.closeCamera();
        assertEquals("close", events.await("close"));
        // Closing also drops the manager's camera.
        assertNull(camera());
    }

    @Test
    public void refusalsAndEndings() throws Exception {
        // Enrolling with no camera open is refused with -2.
        TestDevices.host(fragment);
        fragment.enroll(1000, events);
        assertEquals("error:-2", events.await("error"));
        events.list.clear();
        UsbDevice camera = TestDevices.attach("/dev/bus/usb/001/020", 0x735F, 0x3006, "cam", true);
        UVCCamera.setFrame(camera, frame(W, H));
        fragment.openCamera();
        events.await("preview");
        // Before activate the licence is not granted, and acquiring is refused with -19.
        fragment.acquireImage(1000, 60, events);
        assertEquals("error:-19", events.await("error"));

        activate();
        events.list.clear();
        // A timeout of 0 ends verify at once with -3.
        fragment.verify(0, events, EYES);
        assertEquals("error:-3", events.await("error"));
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        fragment.enroll(20000, events);
        // The second enroll is refused with -1 because the first is still running. The first then
        // ends with -4 on cancel, which is awaited by its full name because error:-1 is also in
        // the list.
        fragment.enroll(20000, events);
        assertEquals("error:-1", events.await("error"));
        fragment.cancel();
        assertEquals("error:-4", events.await("error:-4"));
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        // A 100-byte frame is far shorter than a 1920x600 frame of 1,728,000 bytes. Enroll then
        // fails with -2, the same code as with no camera.
        UVCCamera.setFrame(camera, new byte[100]);
        fragment.enroll(20000, events);
        assertEquals("error:-2", events.await("error"));
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        // An empty template list gives -1003, as it does in the binocular fragment.
        fragment.verify(1000, Collections.emptyList(), events);
        assertEquals("error:-1003", events.await("error"));
    }
}
