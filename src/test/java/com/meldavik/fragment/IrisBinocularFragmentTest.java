/*
 * Tests IrisBinocularFragment with a left and a right camera, each fed a 960x720 frame with one
 * centred eye. Start-up is refused at first. openBehindLicence waits for that refusal, takes the
 * callback the SDK stored, sets isInitOK and calls onSuccess on it, so the fragment goes on to
 * open and preview. Because IrisSDK is one shared instance, tearDown cancels the fragment's work
 * and clears isInitOK, so the next test starts refused again. Events records what the fragment
 * reports, and the tests wait on it by name.
 */
package com.meldavik.fragment;

import static com.meldavik.example.EyeFrames.eye;
import static com.meldavik.example.EyeFrames.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.meldavik.TestDevices;
import com.meldavik.iris.api.IrisSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import cn.meldavik.uvc.usb.UVCCamera;

@RunWith(RobolectricTestRunner.class)
public class IrisBinocularFragmentTest {

    private final IrisBinocularFragment fragment = IrisBinocularFragment.newInstance();
    private final Events events = new Events();
    private UsbDevice left, right;

    @Before
    public void setUp() {
        // Both cameras are registered with permission granted. Their frames differ only in seed, 1
        // and 2, so the two irises get different patterns.
        left = TestDevices.attach("/dev/bus/usb/002/001", 0x735F, 12305, "Meldavik ECI102 L", true);
        right = TestDevices.attach("/dev/bus/usb/002/002", 0x735F, 12306, "Meldavik ECI102 R", true);
        UVCCamera.setFrame(left, frame(960, 720, eye(480, 360, 40, 130, 1)));
        UVCCamera.setFrame(right, frame(960, 720, eye(480, 360, 40, 130, 2)));
        fragment.setCameraCallback(events);
    }

    @After
    public void tearDown() {
        // Ends any enroll, verify or acquire still running so it can't report into the next test.
        fragment.cancel();
        ReflectionHelpers.setField(IrisSDK.getInstance(), "isInitOK", false);
    }

    /**
     * Starts the cameras past the refused licence, as a granted one would go on.
     */
    private void openBehindLicence() throws InterruptedException {
        // Hosting only when the fragment is not yet added lets a test that already hosted it call
        // this.
        if (!fragment.isAdded()) TestDevices.host(fragment);
        fragment.startCamera();
        assertEquals("openError:-4", events.await("openError"));
        // isInitOK is set before onSuccess, so code reached from the callback sees the licence as
        // granted.
        IrisSDK.IrisSDKCallback granted = ReflectionHelpers.getField(IrisSDK.getInstance(), "mCallback");
        ReflectionHelpers.setField(IrisSDK.getInstance(), "isInitOK", true);
        granted.onSuccess();
        assertEquals("open", events.await("open"));
        assertEquals("preview", events.await("preview"));
    }

    @Test
    public void startCameraEndsInOpenErrorWhileTheLicenceIsRefused() throws Exception {
        TestDevices.host(fragment);
        fragment.startCamera();
        assertEquals("openError:-4", events.await("openError"));
        assertEquals(null, fragment.getCameraYuvL());
        fragment.stopCamera();
        // Nothing was opened, so stopping reports no close.
        assertTrue(!events.list.contains("close"));
    }

    @Test
    public void bothCamerasOpenBehindTheLicenceAndClose() throws Exception {
        openBehindLicence();
        // 960 * 720 * 3 = 2,073,600 bytes, the size of a 1920 x 720 frame at 1.5 bytes per pixel,
        // in line with the SDK width of 1920.
        assertEquals(960 * 720 * 3, fragment.getMergeCameraBytes().length);
        assertEquals(1920, IrisSDK.getInstance().getWidth());
        assertEquals(IrisSDK.FocalLength.ECI102, IrisSDK.getInstance().getFocalLength());
        fragment.stopCamera();
        assertEquals("close", events.await("close"));
    }

    @Test
    public void enrollVerifyAndAcquireOnTheMergedFrame() throws Exception {
        openBehindLicence();
        fragment.enroll(20000, events);
        assertEquals("enrolled", events.await("enrolled"));
        TestDevices.awaitIdle(fragment);
        byte[] template = events.template;
        // The feature comes from frames with seeds 7 and 8, so it does not match the enrolled
        // template, and in the list (other, template) the match is index 1.
        byte[] other = IrisSDK.getInstance().getFeature(fragment.mergeIrisImge(
                frame(960, 720, eye(480, 360, 40, 130, 7)), frame(960, 720, eye(480, 360, 40, 130, 8))));
        fragment.verify(5000, Arrays.asList(other, template), events);
        assertEquals("verified:1", events.await("verified"));
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        // A single supplier yielding the template, so the match is index 0.
        fragment.verifyX(5000, Arrays.asList(() -> template), events);
        assertEquals("verified:0", events.await("verified"));
        TestDevices.awaitIdle(fragment);
        fragment.acquireImage(5000, 60, events);
        assertEquals("acquired", events.await("acquired"));
        // 260 is twice the iris radius of 130.
        assertEquals(260, events.result.getLeftDiameter());
        assertEquals(308278, events.result.getRightImage().length);
    }

    @Test
    public void refusalsWithTheirCodes() throws Exception {
        TestDevices.host(fragment);
        // Enrolling before any camera has opened is refused with -1001.
        fragment.enroll(1000, events);
        assertEquals("error:-1001", events.await("error"));
        events.list.clear();
        openBehindLicence();
        // Clearing isInitOK after opening makes verify refuse with -1019. It is set back before
        // the next check.
        ReflectionHelpers.setField(IrisSDK.getInstance(), "isInitOK", false);
        fragment.verify(1000, Collections.singletonList(new byte[5680]), events);
        assertEquals("error:-1019", events.await("error"));
        ReflectionHelpers.setField(IrisSDK.getInstance(), "isInitOK", true);
        events.list.clear();
        // An empty template list gives -1003.
        fragment.verifyX(1000, Collections.emptyList(), events);
        assertEquals("error:-1003", events.await("error"));
        events.list.clear();
        // A long timeout followed by cancel ends the verify with -1005 rather than a timeout.
        fragment.verify(60000, Collections.singletonList(new byte[5680]), events);
        fragment.cancel();
        assertEquals("error:-1005", events.await("error"));
        TestDevices.awaitIdle(fragment);
        events.list.clear();
        // The right camera's eye sits in a corner, so its quality stays under 60 until the timeout.
        UVCCamera.setFrame(right, frame(960, 720, eye(915, 675, 40, 130, 2)));
        // The eye at (915, 675) is 44 pixels from the right and bottom edges, against an iris
        // radius of 130. With quality 60 asked for, acquiring ends in -3 once the 1000 timeout
        // passes.
        fragment.acquireImage(1000, 60, events);
        assertEquals("error:-3", events.await("error"));
    }

    @Test
    public void mergePutsTheRightCameraFirstInEachRow() {
        // A 4x2 preview gives 4 * 2 * 3 / 2 = 12 bytes per camera frame. The merged frame is 24
        // bytes in rows of 8: two luma rows and one chroma row, each holding the right frame's 4
        // bytes and then the left's.
        fragment.setPreviewSize(4, 2);
        byte[] merged = fragment.mergeIrisImge(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2});
        byte[] row = {2, 2, 2, 2, 1, 1, 1, 1};
        for (int r = 0; r < 3; r++) {
            assertArrayEquals(row, Arrays.copyOfRange(merged, r * 8, r * 8 + 8));
        }
        // A null frame gives null.
        assertEquals(null, fragment.mergeIrisImge(null, new byte[12]));
    }
}
