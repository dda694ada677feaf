/*
 * Exercises IrisApi with the frame size, CM_30 focal length and eye frames shared with
 * IrisSDKTest, after setUp calls dInit before configuring. The tests check licence refusal through
 * return codes, error messages and the device file written under IRIS_DIR. They check that the
 * callback form of init delivers an error code. They also check that the algorithm calls give the
 * results the IrisSDK tests expect.
 */
package com.meldavik.iris.api;

import static com.meldavik.example.EyeFrames.frame;
import static com.meldavik.iris.api.IrisSDKTest.EYES;
import static com.meldavik.iris.api.IrisSDKTest.EYES_MOVED;
import static com.meldavik.iris.api.IrisSDKTest.H;
import static com.meldavik.iris.api.IrisSDKTest.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldavik.TestDevices;
import com.meldavik.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IrisApiTest {

    private final IrisApi api = IrisApi.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        api.dInit();
        api.setImageSize(W, H);
        api.setFocalLength(IrisApi.FocalLength.CM_30);
    }

    @Test
    public void initWritesDeviceInfoAndIsRefusedByNetworkThenLocalLicence() {
        // Deleting the licence file makes the result independent of earlier runs: without it, init
        // is expected to fail at the network step. The device file carrying the
        // __UPDATE_ONLINE_WITHOUT_CUSTOM__ marker is still expected to be written.
        new File(IrisApi.IRIS_DIR, "MeldaVik_Iris_License.dat").delete();
        assertEquals(IrisApi.LIC_NONE, api.init(app, "appId"));
        assertEquals("Network Authorization Failure", api.getErrorMsg());
        assertFalse(api.isInitOK());
        File backup = new File(IrisApi.IRIS_DIR, "MeldaVik_Iris_Device___UPDATE_ONLINE_WITHOUT_CUSTOM__.dat");
        assertTrue(FileUtils.readFile(backup.getPath(), "utf8").toString().contains("__UPDATE_ONLINE_WITHOUT_CUSTOM__"));

        // Once a licence file exists, init is expected to fail at the local check instead of the
        // network one, still returning LIC_NONE.
        FileUtils.writeFile(IrisApi.IRIS_DIR + "/MeldaVik_Iris_License.dat", "licence text");
        assertEquals(IrisApi.LIC_NONE, api.init(app, "appId"));
        assertEquals("Local Authorization Failure", api.getErrorMsg());
        assertFalse(api.isInitOK());
    }

    @Test
    public void initWithoutAppIdIsAParameterError() {
        // An empty appId and a null context both give EC_PARA; only the empty-appId case also
        // checks the message.
        assertEquals(IrisApi.EC_PARA, api.init(app, ""));
        assertEquals("appid is empty", api.getErrorMsg());
        assertEquals(IrisApi.EC_PARA, api.init(null, "appId"));
    }

    @Test
    public void initWithCallbackReportsRefusalOnMainLooper() throws Exception {
        // A one-element array lets the anonymous callback store its result; 0 means no callback
        // yet, and onSuccess writes 1 so a success also ends the wait but then fails the EC_NMAT
        // check.
        int[] error = {0};
        api.init(app, "appId", new IrisApi.IrisApiCallback() {
            @Override
            public void onSuccess() {
                error[0] = 1;
            }

            @Override
            public void onError(int code, String message) {
                error[0] = code;
            }
        });
        // Polls for up to 5000 ms rather than asserting straight after init, since the callback
        // may come later.
        assertTrue(TestDevices.await(() -> error[0] != 0, 5000));
        assertEquals(IrisApi.EC_NMAT, error[0]);
        assertFalse(api.isInitOK());
    }

    @Test
    public void algorithmCallsWorkAsIrisSdks() {
        int[] state = new int[2];
        int ret;
        // enrollData returns 1 while it still wants frames and 0 once the template is complete,
        // with state[0] then holding the frame count, 15 here.
        do {
            ret = api.enrollData(EYES, state);
        } while (ret == 1);
        assertEquals(0, ret);
        assertEquals(15, state[0]);
        byte[] feature = api.getFeature(EYES_MOVED, 0);
        assertTrue(api.compare(feature, api.getSingleTemplate()) > 600);
        assertEquals(0, api.compare(null, feature, 1));
        // A 10-byte buffer is too short for a feature, so the buffer form gives -102, while a
        // frame without eyes gives null from the array form.
        assertEquals(-102, api.getFeature(EYES, new byte[10]));
        assertNull(api.getFeature(frame(W, H)));

        // 308278 bytes is the size IrisSDKTest expects for one cropped eye as BMP.
        byte[] left = new byte[308278], right = new byte[308278];
        int[] sizes = new int[2];
        assertEquals(2, api.split(EYES, left, right, sizes, 1, IrisApi.Pic.BMP));
        // A 1-byte left buffer is too small for the crop, giving -15.
        assertEquals(-15, api.split(EYES, new byte[1], right, sizes, new int[6], 1, IrisApi.Pic.BMP, 0));
        int[] info = new int[8];
        assertEquals(0, api.judgeImage(EYES, info));
        assertEquals(0, info[1]);
        assertEquals(2, api.getIrisPosition(EYES, W, H).length);
        // The returned image is one byte per pixel plus 1078 header bytes: 1920 * 600 + 1078 =
        // 1153078.
        assertEquals(W * H + 1078, api.detectColorCard(EYES, W, H).getImage().length);
    }
}
