/*
 * Drives IrisSDK with frames built by EyeFrames, where eye(x, y, pupil radius, iris radius, n) is
 * drawn into a W by H frame. setUp resets the instance and sets 1920x600, CM_30 and two eyes
 * before every test; EYES, EYES_MOVED and OTHER_EYES are reused by IrisApiTest. The tests cover
 * init refusal, fifteen-frame enrolment, and feature extraction and comparison against the score
 * of 600 used as the threshold here. They also cover cropping, image judging, pupil and iris
 * location, colour-card scoring, and how the focal-length setting changes which iris sizes each
 * call accepts.
 */
package com.meldavik.iris.api;

import static com.meldavik.example.EyeFrames.eye;
import static com.meldavik.example.EyeFrames.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldavik.TestDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IrisSDKTest {

    static final int W = 1920, H = 600;
    /** Two eyes of iris diameter 156, inside the CM_30 ranges. */
    static final byte[] EYES = frame(W, H, eye(480, 300, 25, 78, 1), eye(1440, 300, 25, 78, 2));
    /**
     * The same eyes shifted by up to 12 pixels, so matching is checked against movement between
     * frames.
     */
    static final byte[] EYES_MOVED = frame(W, H, eye(470, 310, 25, 78, 1), eye(1452, 295, 25, 78, 2));
    /**
     * Same positions and radii as EYES but with last arguments 3 and 4 instead of 1 and 2,
     * expected to compare below 600 against EYES.
     */
    static final byte[] OTHER_EYES = frame(W, H, eye(480, 300, 25, 78, 3), eye(1440, 300, 25, 78, 4));

    private final IrisSDK sdk = IrisSDK.getInstance();

    @Before
    public void setUp() {
        sdk.dInit();
        sdk.setImageSize(W, H);
        sdk.setFocalLength(IrisSDK.FocalLength.CM_30);
        sdk.setNumOfEye(2);
    }

    @Test
    public void initIsRefusedOnMainLooperAndLeavesSdkInactive() throws Exception {
        // Attaches a USB test device before init; init is still expected to report -4 and leave
        // the instance inactive.
        TestDevices.attach("/dev/bus/usb/001/005", 0x735F, 0x2254, "auth", true);
        int[] error = {0};
        sdk.init(RuntimeEnvironment.getApplication(), "appId", new IrisSDK.IrisSDKCallback() {
            @Override
            public void onSuccess() {
                error[0] = 1;
            }

            @Override
            public void onError(int errorCode, String msg) {
                error[0] = errorCode;
            }
        });
        assertTrue(TestDevices.await(() -> error[0] != 0, 5000));
        assertEquals(-4, error[0]);
        assertFalse(sdk.isInitOK());
        // getVersion is expected to answer even though init failed.
        assertFalse(sdk.getVersion().isEmpty());
    }

    @Test
    public void enrollDataCollectsFifteenFramesIntoTemplate() {
        int[] state = new int[2];
        int ret, frames = 0;
        do {
            // Alternating the two frames checks that enrolment accepts movement; state[0] is
            // expected to count accepted frames and state[1] to stay 0 while the eye size is in
            // range.
            ret = sdk.enrollData(frames % 2 == 0 ? EYES : EYES_MOVED, state);
            frames++;
            if (ret == 1) assertEquals(frames, state[0]);
            assertEquals(0, state[1]);
        } while (ret == 1 && frames < 30);
        assertEquals(0, ret);
        assertEquals(15, frames);
        // Template and feature are both expected to be 5680 bytes.
        assertEquals(5680, sdk.getSingleTemplate().length);
        assertTrue(sdk.compare(sdk.getFeature(EYES), sdk.getSingleTemplate()) > 600);
    }

    @Test
    public void enrollDataHintsDistanceAndGoesOnWithoutProgress() {
        int[] state = new int[2];
        // Iris radius 100 gives hint 1 and radius 50 gives hint 2, where EYES uses 78. An empty
        // frame gives 3. Each time enrollData still returns 1 and state[0] stays 0, so these
        // frames add no progress.
        assertEquals(1, sdk.enrollData(frame(W, H, eye(480, 300, 30, 100, 1), eye(1440, 300, 30, 100, 2)), state));
        assertArrayEquals(new int[]{0, 1}, state);
        assertEquals(1, sdk.enrollData(frame(W, H, eye(480, 300, 20, 50, 1), eye(1440, 300, 20, 50, 2)), state));
        assertArrayEquals(new int[]{0, 2}, state);
        assertEquals(1, sdk.enrollData(frame(W, H), state));
        assertArrayEquals(new int[]{0, 3}, state);
    }

    @Test
    public void getFeatureInEveryForm() {
        byte[] feature = sdk.getFeature(EYES);
        assertEquals(5680, feature.length);
        byte[] buffer = new byte[5680];
        assertEquals(0, sdk.getFeature(EYES, buffer));
        assertArrayEquals(feature, buffer);
        // The width-and-height form works like the plain one; with the two extra arguments, 150
        // and 160 accept EYES but 160 and 200 give -2.
        assertEquals(0, sdk.getFeature(EYES, W, H, buffer));
        assertEquals(0, sdk.getFeature(EYES, W, H, buffer, 150, 160));
        assertEquals(-2, sdk.getFeature(EYES, W, H, buffer, 160, 200));
        assertNull(sdk.getFeature(frame(W, H)));
    }

    @Test
    public void getFeatureRejectsMissingOrShortBuffersBeforeNativeCode() {
        // Each bad argument has its own code: null image -100, null buffer -101, and a buffer one
        // byte short of 5680 gives -102.
        assertEquals(-100, sdk.getFeature(null, new byte[5680]));
        assertEquals(-101, sdk.getFeature(EYES, null));
        assertEquals(-102, sdk.getFeature(EYES, new byte[5679]));
    }

    @Test
    public void compareScoresSameEyesOverThresholdAndOthersUnder() {
        byte[] feature = sdk.getFeature(EYES);
        assertTrue(sdk.compare(feature, sdk.getFeature(EYES_MOVED)) > 600);
        assertTrue(sdk.compare(feature, sdk.getFeature(OTHER_EYES), 1) < 600);
        // A null on either side gives score 0 instead of an exception.
        assertEquals(0, sdk.compare(feature, null));
        assertEquals(0, sdk.compare(null, feature, 1));
    }

    @Test
    public void splitCropsEachEyeAsBmpWithScores() {
        byte[] left = new byte[308278], right = new byte[308278];
        int[] sizes = new int[2], scores = new int[6];
        // With type 1 and BMP each eye becomes its own 308278-byte BMP starting with 'B', 'M'.
        // scores[1] is expected to equal 156, the iris diameter of EYES, and scores[2] to equal
        // 100.
        assertEquals(2, sdk.split(EYES, left, right, sizes, scores, 1, IrisSDK.Pic.BMP, 0));
        assertArrayEquals(new int[]{308278, 308278}, sizes);
        assertEquals('B', left[0]);
        assertEquals('M', right[1]);
        assertEquals(156, scores[1]);
        assertEquals(100, scores[2]);
        assertTrue(scores[0] > 50 && scores[3] > 50);
        // The overload without scores, and the one with 80 as last argument, also return 2.
        assertEquals(2, sdk.split(EYES, left, right, sizes, 1, IrisSDK.Pic.BMP));
        assertEquals(2, sdk.split(EYES, left, right, sizes, 1, IrisSDK.Pic.BMP, 80));
    }

    @Test
    public void splitTypeZeroGivesWholeFrameBmp() {
        // Type 0 writes the whole frame into the first buffer, W*H pixel bytes after a 1078-byte
        // header. The first pixel byte is the background GROUND value. Bytes 18 and 19 hold the
        // width little-endian: 1920 = 0x0780.
        byte[] whole = new byte[W * H + 1078];
        int[] sizes = new int[2];
        assertEquals(2, sdk.split(EYES, whole, new byte[0], sizes, new int[6], 0, IrisSDK.Pic.BMP, 0));
        assertEquals(W * H + 1078, sizes[0]);
        assertEquals(com.meldavik.example.EyeFrames.GROUND, whole[1078] & 0xFF);
        assertEquals(W, (whole[18] & 0xFF) | (whole[19] & 0xFF) << 8);
    }

    @Test
    public void splitCodesForDistanceMissingEyesAndFailures() {
        byte[] left = new byte[308278], right = new byte[308278];
        int[] sizes = new int[2];
        // One eye with iris radius 90 gives -1, radius 60 gives -2, no eyes gives -5, JPG output
        // gives -1, and a 100-byte left buffer gives -15.
        assertEquals(-1, sdk.split(frame(W, H, eye(480, 300, 30, 90, 1)), left, right, sizes, 1, IrisSDK.Pic.BMP));
        assertEquals(-2, sdk.split(frame(W, H, eye(480, 300, 20, 60, 1)), left, right, sizes, 1, IrisSDK.Pic.BMP));
        assertEquals(-5, sdk.split(frame(W, H), left, right, sizes, 1, IrisSDK.Pic.BMP));
        assertEquals(-1, sdk.split(EYES, left, right, sizes, 1, IrisSDK.Pic.JPG));
        assertEquals(-15, sdk.split(EYES, new byte[100], right, sizes, new int[6], 1, IrisSDK.Pic.BMP, 0));
    }

    @Test
    public void judgeImageRatesEyesFound() {
        int[] info = new int[10];
        // A frame with only the eye at x 1440 is expected to give info[0] 5 and info[1] 2, with
        // info[6] and info[7] echoing the frame size; an empty frame returns -1.
        assertEquals(0, sdk.judgeImage(frame(W, H, eye(1440, 300, 25, 78, 2)), info));
        assertEquals(5, info[0]);
        assertEquals(2, info[1]);
        assertEquals(W, info[6]);
        assertEquals(H, info[7]);
        assertEquals(-1, sdk.judgeImage(frame(W, H), info));
    }

    @Test
    public void getIrisPositionLocatesPupilAndIris() {
        IrisPosition[] positions = sdk.getIrisPosition(EYES, W, H);
        assertEquals(2, positions.length);
        assertEquals(480, positions[0].pupilCenterX);
        assertEquals(300, positions[0].pupilCenterY);
        assertEquals(25, positions[0].pupilRadius);
        // The pupil must match the drawn values exactly, while iris centre and radius may be off
        // by 2.
        assertEquals(1440, positions[1].centerX, 2);
        assertEquals(78, positions[1].radius, 2);
        // One eye gives a one-element array, and no eyes gives null rather than an empty array.
        assertEquals(1, sdk.getIrisPosition(frame(W, H, eye(1440, 300, 25, 78, 2)), W, H).length);
        assertNull(sdk.getIrisPosition(frame(W, H), W, H));
    }

    @Test
    public void detectColorCardScoresGreyRangeAndReturnsBmp() {
        // Each 256-pixel row runs through every grey value 0..255 and is expected to score 100,
        // where a flat 128 card scores 6; the image is width * height + 1078 bytes.
        byte[] card = new byte[256 * 100];
        for (int i = 0; i < card.length; i++) card[i] = (byte) (i % 256);
        ColorCardDetectResult result = sdk.detectColorCard(card, 256, 100);
        assertEquals(100, result.getScore());
        assertEquals(256 * 100 + 1078, result.getImage().length);
        byte[] flat = new byte[256 * 100];
        Arrays.fill(flat, (byte) 128);
        assertEquals(6, sdk.detectColorCard(flat, 256, 100).getScore());
    }

    @Test
    public void focalLengthSetsTheRangesThatTheCallsUse() {
        // Iris radius 140 makes split give -1 under CM_30 but 2 under ECI302, where EYES (radius
        // 78) gives -2 instead; getPixelStart reads 240 after the switch.
        byte[] near = frame(W, H, eye(480, 300, 40, 140, 1), eye(1440, 300, 40, 140, 2));
        int[] sizes = new int[2];
        byte[] left = new byte[308278], right = new byte[308278];
        assertEquals(-1, sdk.split(near, left, right, sizes, 1, IrisSDK.Pic.BMP));
        sdk.setFocalLength(IrisSDK.FocalLength.ECI302);
        assertEquals(240, sdk.getPixelStart());
        assertEquals(2, sdk.split(near, left, right, sizes, 1, IrisSDK.Pic.BMP));
        assertEquals(-2, sdk.split(EYES, left, right, sizes, 1, IrisSDK.Pic.BMP));
        assertNotNull(sdk.getFeature(near));
    }
}
