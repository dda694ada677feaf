/*
 * Runs the iris camera flow end to end under Robolectric. It registers a USB camera whose frames
 * come from EyeFrames, initialises the SDK, opens the activity that hosts IrisFragment and waits
 * for its preview. It then enrolls through the fragment, builds a template frame by frame with
 * enrollData, compares a feature from a frame with the eyes moved, and splits a frame into two BMP
 * crops. Each asynchronous step sets the shared answered flag from its callback, and the test
 * waits on that flag with await, which runs the main looper. The camera and its frame are set up
 * before the activity starts, so the fragment finds them when it opens.
 */
package com.meldavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.meldavik.fragment.IrisFragment;
import com.meldavik.iris.api.IrisResult;
import com.meldavik.iris.api.IrisSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import cn.meldavik.uvc.usb.UVCCamera;

/**
 * The example: an app with one iris camera, run under Robolectric with the stand-ins in stubs/.
 * Run it with: mvn -B test -Dtest=IrisExample
 */
@RunWith(RobolectricTestRunner.class)
public class IrisExample {

    /**
     * The frame size the eyes are laid out in: centres at x 480 and 1440 put one eye in the middle
     * of each 960-pixel half, and y 300 is mid-height.
     */
    private static final int WIDTH = 1920, HEIGHT = 600;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The camera carries no configurations, and its serial reader returns the same "EX-1" that
        // is given to the builder.
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x735F, 0x3006, 0, 0, 0, "MeldaVik",
                "iris camera", "1.0", new UsbConfiguration[0], "EX-1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "EX-1";
                    }
                });
        // Registered with permission already granted, so the fragment can open it without a
        // permission request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        // Both eyes have pupil radius 25 and iris radius 78, with seeds 11 and 12 so the two
        // irises get different patterns. The arrays are kept so later steps can move the eyes in
        // place.
        int[][] eyes = {EyeFrames.eye(480, 300, 25, 78, 11), EyeFrames.eye(1440, 300, 25, 78, 12)};
        UVCCamera.setFrame(camera, EyeFrames.frame(WIDTH, HEIGHT, eyes));

        // A one-element array lets the anonymous callbacks set the flag. Success and error both
        // set it, so await ends on either answer.
        boolean[] answered = {false};
        IrisSDK sdk = IrisSDK.getInstance();
        sdk.init(app, "example", new IrisSDK.IrisSDKCallback() {
            @Override
            public void onSuccess() {
                answered[0] = true;
                System.out.println("SDK init: licensed");
            }

            @Override
            public void onError(int errorCode, String msg) {
                answered[0] = true;
                System.out.println("SDK init refused: " + errorCode + " " + msg + " (version " + sdk.getVersion() + ")");
            }
        });
        // If neither callback runs, await gives up after its bound and the example goes on without
        // an answer.
        await(() -> answered[0]);

        // setup() takes the activity through its creation, so onCreate has added the fragment by
        // the time this returns.
        IrisExampleActivity activity = Robolectric.buildActivity(IrisExampleActivity.class).setup().get();
        await(activity::isPreviewing);
        IrisFragment fragment = activity.getIrisFragment();
        // Cleared before reuse, or the enroll wait would end at once on the init answer.
        answered[0] = false;
        fragment.enroll(10000, new IrisFragment.EnrollCallback() {
            @Override
            public void onProcess(int current, int total) {
            }

            @Override
            public void onSuccess(byte[] template) {
                answered[0] = true;
            }

            @Override
            public void onError(int code, String msg) {
                answered[0] = true;
                System.out.println("Fragment enroll refused: " + code + " " + msg);
            }
        });
        await(() -> answered[0]);

        // enrollData fills state, whose first entry is printed as the frame count. It is called
        // with a fresh camera frame for as long as it returns 1, and any other value ends the
        // loop.
        int[] state = new int[2];
        int ret;
        do {
            ret = sdk.enrollData(fragment.getCameraBytes(), state);
        } while (ret == 1);
        System.out.println("enrollData: " + ret + " after " + state[0] + " frames, template of "
                + sdk.getSingleTemplate().length + " bytes");

        // Moves the left eye 12 pixels right and the right eye 9 pixels up by editing the shared
        // arrays, then redraws the frame so the next read shows them moved.
        eyes[0][0] += 12;
        eyes[1][1] -= 9;
        UVCCamera.setFrame(camera, EyeFrames.frame(WIDTH, HEIGHT, eyes));
        byte[] feature = sdk.getFeature(fragment.getCameraBytes());
        System.out.println("compare with the template after the eyes moved: " + sdk.compare(feature, sdk.getSingleTemplate()));

        // Each crop buffer holds 308278 bytes. split writes the crop lengths into sizes and six
        // scores into scores, read here as quality, diameter and area for the left eye, then the
        // same three for the right.
        byte[] left = new byte[308278], right = new byte[308278];
        int[] sizes = new int[2], scores = new int[6];
        int eyesFound = sdk.split(fragment.getCameraBytes(), left, right, sizes, scores, 1, IrisSDK.Pic.BMP, 0);
        IrisResult result = new IrisResult();
        result.setLeftQualityScore(scores[0]);
        result.setLeftDiameter(scores[1]);
        result.setLeftArea(scores[2]);
        result.setRightQualityScore(scores[3]);
        result.setRightDiameter(scores[4]);
        result.setRightArea(scores[5]);
        System.out.println("split: " + eyesFound + " eyes, BMP crops of " + sizes[0] + " and " + sizes[1] + " bytes\n" + result);
    }

    /**
     * Runs the app's main looper until the condition holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds, each sleeping at least 5 ms, so roughly ten seconds or more. On
        // timeout it returns without any sign and the caller carries on.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            // Runs the tasks posted to the main looper, which is where callbacks posted to the
            // main thread are delivered under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
