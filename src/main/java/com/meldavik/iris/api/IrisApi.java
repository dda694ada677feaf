/*
 * Wraps the native iris algorithm in TesoV400 behind one shared instance that handles
 * authorization, enrollment, template extraction, comparison, image splitting and quality checks.
 * A caller runs one of the init overloads first. The synchronous one authorizes with native enter
 * calls against files under IRIS_DIR. The callback one asks the library for a status and otherwise
 * licenses against an attached USB iris device on a background executor, posting the outcome to
 * the main looper. Enrollment keeps a native environment handle in phEnvSet across frames until a
 * frame finishes or fails, and dInit then frees it. The size and pixel ranges from setImageSize
 * and setFocalLength feed the default overloads of the capture methods.
 */
package com.meldavik.iris.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.meldavik.algorithm.TesoV400;
import com.meldavik.algorithm.UniqueType;
import com.meldavik.util.EcConfig;
import com.meldavik.util.Logs;
import com.meldavik.utils.ExecutorUtil;
import com.meldavik.utils.FileUtils;
import com.meldavik.utils.ImageUtil;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;

public class IrisApi {
    /**
     * Result codes for callers: in this class init returns EC_SUCC or EC_PARA, and auth reports
     * EC_NMAT through onError when no iris device could be licensed.
     */
    public static final int EC_SUCC = 0;
    public static final int EC_FAIL = -1;
    public static final int EC_PARA = -2;
    public static final int EC_EMPT = -3;
    public static final int EC_NMAT = -4;
    public static final int EC_TMOT = -5;
    public static final int EC_BUSY = -6;
    public static final int EC_NLNK = -7;
    public static final int EC_CNCL = -8;
    public static final int LIC_NONE = -19;
    public static final int LIC_TMOT = -20;
    public static final int LIC_BIND = -21;
    public static final int LIC_DEAT = -22;
    public static final int LIC_NMCN = -23;
    public static final int LIC_DISK = -24;
    /**
     * Root folder on external storage for the license file, the device info file and its backups;
     * bitAuth creates it before the first native enter call.
     */
    public static final String IRIS_DIR = Environment.getExternalStorageDirectory() + "/MeldaVik_Iris";
    private static final String TAG = IrisApi.class.getSimpleName();
    private static final String ACTIVATIONCODE = "activationcode";
    private static final String IRIS_DEVICE_INFO_NAME = "MeldaVik_Iris_Device.dat";
    private static final String IRIS_LICENSE_NAME = "MeldaVik_Iris_License.dat";
    private static final String IRIS_LICENSE_PATH = IRIS_DIR + File.separator + IRIS_LICENSE_NAME;
    private static final String IRIS_DEVICE_INFO_PATH = IRIS_DIR + File.separator + IRIS_DEVICE_INFO_NAME;
    private static final String ECI_102_L = "Meldavik ECI102 L";
    private static final String ECI_102_R = "Meldavik ECI102 R";

    // 采图大小
    private int mWidth = 1920;
    /**
     * The two-size and both split overloads and judgeImage always read this stored size; only the
     * explicit getFeature, enrollData, getIrisPosition and detectColorCard overloads take a size
     * per call.
     */
    private int mHeight = 600;

    /**
     * Created lazily by getInstance without a Context, so init must run before anything that
     * touches mContext or mHandler.
     */
    private static IrisApi sIrisApi = null;

    private byte[] mVerifyFea;
    private Context mContext;

    /**
     * Built from the init context's main looper in both init overloads, so every callback runs on
     * the main thread.
     */
    private Handler mHandler;

    private String mAppId;

    /**
     * Template size in bytes: enrollData fetches it as 5680 / 4 = 1420 ints, and getFeature
     * rejects output buffers shorter than this.
     */
    private int singleTemplateLength = 5680;
    private byte[] singleTemplate;


    /**
     * Volatile because successCallback may set it on the executor thread used by auth while other
     * threads read it through isInitOK.
     */
    private volatile boolean isInitOK = false;
    /**
     * Read only when enrollData creates a new native environment, so a change takes effect after
     * the next dInit.
     */
    private int mNumOfEye = 2;
    /**
     * Set only by the callback init; while it is null, successCallback and errorCallback post
     * nothing.
     */
    private IrisApiCallback mCallback;
    private String mVersion;
    private String mReturnCode;
    private String mActivationCode;
    private String mUniqueId;
    private UniqueType mUniqueType = UniqueType.ANDROID_ID;

    /**
     * Zero means no native enrollment environment exists; enrollData creates one, and dInit frees
     * it and resets this to zero.
     */
    private long phEnvSet = 0;
    /**
     * Pixel range for enrollment; getFeature widens it by 10 on each side. The defaults equal the
     * CM_30 preset.
     */
    private int mPixelStart = 120;
    private int mPixelEnd = 180;


    /**
     * Pixel range passed to nativeTcGetImage in every split overload and to nativeTcImgJudge in
     * judgeImage.
     */
    private int mGetImagePixelMin = 140;
    private int mGetImagePixelMax = 170;

    /**
     * Used only by the eight-argument split to turn the raw frame into a BMP buffer.
     */
    private ImageUtil mImageUtil = new ImageUtil();
    /**
     * split maps these to the native picture type: BMP 1, JPG 2, JP2 3.
     */
    public enum Pic {
        BMP,
        JPG,
        JP2
    }

    /**
     * Each value selects a preset for the four pixel bounds in setFocalLength.
     */
    public enum FocalLength {
        CM_25, CM_30, ECI102, ECI302, ECI305, ECI103
    }

    private FocalLength mFocalLength = FocalLength.CM_30;

    private IrisApi(Context context) {
        this.mContext = context;
    }

    private IrisApi() {
        Logs.i(TAG, "default " + mFocalLength + ", start = " + mPixelStart + ", end = " + mPixelEnd);
    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static IrisApi getInstance() {
        if (sIrisApi == null) {
            sIrisApi = new IrisApi();
        }

        return sIrisApi;
    }

    /**
     * Does not rebuild an enrollment environment that already exists; one created with the old
     * size is used until dInit.
     */
    public void setImageSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Overwrites all four pixel bounds with the preset for the chosen value. With ECI305,
     * enrollment uses 130–170, split and judgeImage use 120–180, and getFeature uses 130 − 10 =
     * 120 to 170 + 10 = 180. The individual setters can still change single bounds afterwards.
     */
    public void setFocalLength(FocalLength focalLength) {
        mFocalLength = focalLength;
        switch (mFocalLength) {
            case CM_25:
                mPixelStart = 160;
                mPixelEnd = 230;
                mGetImagePixelMin = 170;
                mGetImagePixelMax = 230;
                break;
            case CM_30:
                mPixelStart = 120;
                mPixelEnd = 180;
                mGetImagePixelMin = 140;
                mGetImagePixelMax = 170;
                break;
            case ECI102: {
                mPixelStart = 250;
                mPixelEnd = 300;
                mGetImagePixelMin = 250;
                mGetImagePixelMax = 300;
                break;
            }
            case ECI103: {
                mPixelStart = 250;
                mPixelEnd = 320;
                mGetImagePixelMin = 250;
                mGetImagePixelMax = 320;
                break;
            }
            case ECI302: {
                mPixelStart = 240;
                mPixelEnd = 320;
                mGetImagePixelMin = 240;
                mGetImagePixelMax = 320;
                break;
            }
            case ECI305: {
                mPixelStart = 130;
                mPixelEnd = 170;
                mGetImagePixelMin = 120;
                mGetImagePixelMax = 180;
                break;
            }
            default:
                break;
        }
        Logs.i(TAG, focalLength + ", start = " + mPixelStart + ", end = " + mPixelEnd);
    }

    public FocalLength getFocalLength() {
        return mFocalLength;
    }

    /**
     * Reads a zero-terminated byte buffer and returns the text before the first zero byte, so {65,
     * 66, 0, …} gives "AB". If there is no zero byte, or the first byte is zero, nLen stays 0 and
     * the result is the empty string. The bytes are decoded with the platform default charset.
     */
    public static String byteToString(byte[] byBin) {
        int nBlen = byBin.length;
        int nLen = 0;

        for (int i = 0; i < nBlen; i++) {
            if (byBin[i] == 0) {
                nLen = i;
                break;
            }
        }

        if (nLen < 1) {
            return "";
        } else {
            byte[] byBuf = new byte[nLen];
            System.arraycopy(byBin, 0, byBuf, 0, nLen);
            return new String(byBuf);
        }
    }

    public int getSingleTemplateLength() {
        return singleTemplateLength;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public boolean isInitOK() {
        return isInitOK;
    }

    public void setActivationCode(String activationCode) {
        this.mActivationCode = activationCode;
    }

    public String getReturnCode() {
        return mReturnCode;
    }

    /**
     * Returns the internal array from the last enrollment whose template fetch succeeded, or null
     * before any, not a copy.
     */
    public byte[] getSingleTemplate() {
        return singleTemplate;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setNumOfEye(int numOfEye) {
        this.mNumOfEye = numOfEye;
    }

    public void setUniqueType(UniqueType uniqueType) {
        this.mUniqueType = uniqueType;
    }

    public int getPixelStart() {
        return mPixelStart;
    }

    public void setPixelStart(int pixelStart) {
        this.mPixelStart = pixelStart;
    }

    public int getPixelEnd() {
        return mPixelEnd;
    }

    public void setPixelEnd(int pixelEnd) {
        this.mPixelEnd = pixelEnd;
    }

    public int getGetImagePixelMin() {
        return mGetImagePixelMin;
    }

    public void setGetImagePixelMin(int getImagePixelMin) {
        this.mGetImagePixelMin = getImagePixelMin;
    }

    public int getGetImagePixelMax() {
        return mGetImagePixelMax;
    }

    public void setGetImagePixelMax(int getImagePixelMax) {
        this.mGetImagePixelMax = getImagePixelMax;
    }

    /**
     * Only failing init paths write this, and nothing clears it, so it keeps the last failure
     * message even after a later success.
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    private String mErrorMsg;

    /**
     * 初始化
     *
     * @param context
     * @param appId
     */
    public int init(Context context, String appId) {
        // Runs authorization on the calling thread and returns its code. A null context returns
        // EC_PARA before any field is changed.
        if (context == null) {
            mErrorMsg = "Context can't be null";
            return EC_PARA;
        }

        mAppId = appId;
        mContext = context;
        mHandler = new Handler(context.getMainLooper());

        // The native call writes the version into a 20-char buffer, and the NUL padding is
        // stripped on the next line.
        char[] versionChar = new char[20];
        TesoV400.nativeTcMobiVersn(mContext, 0, versionChar);
        String version = new String(versionChar).replace("\0", "");
        mVersion = version;
        Logs.i(TAG, "Version：" + version);

        mUniqueId = EcConfig.getUniqueId(context);

        // When the device info file is missing, the id is replaced by a fixed marker string, and
        // that marker is what bitAuth passes to every native enter call.
        File deviceDat = new File(IRIS_DEVICE_INFO_PATH);
        if (!deviceDat.exists()) {
            mUniqueId = "__UPDATE_ONLINE_WITHOUT_CUSTOM__";
        }

        // 鉴权并获取鉴权信息
        int code = bitAuth();
        // isInitOK follows only bitAuth; its negative native codes reach the caller unchanged.
        if (code == 0) {
            isInitOK = true;
        } else {
            isInitOK = false;
        }
        return code;
    }

    /**
     * Returns EC_PARA for an empty app id. Otherwise it calls the native enter function in a fixed
     * order: mode 3 fills a 10240-byte buffer with device info, which is logged and backed up;
     * mode 1 does the local check; when that fails and the license file exists, mode 4 checks the
     * file's text. Any non-negative result gives EC_SUCC. A mode 1 failure without a license file
     * returns the native code without a callback.
     */
    private int bitAuth() {
        int ret = 0;
        if (TextUtils.isEmpty(mAppId)) {
            mErrorMsg = "appid is empty";
            return EC_PARA;
        }

        Log.i(TAG, "uniqueId:" + mUniqueId);

        byte[] byIo = new byte[10240];
        // The folder must exist before the native call gets IRIS_DIR and before the backup file is
        // written into it.
        FileUtils.makeFolders(IRIS_DIR);

        ret = TesoV400.nativeMeldaVikEnter(3, mAppId, IRIS_DIR, mUniqueId, byIo);
        String deviceInfo = byteToString(byIo);
        Logs.i(TAG, "DeviceInfo ret：" + ret + " " + deviceInfo);
        // The backup file name includes mUniqueId, so each id keeps its own copy; a mode 3 failure
        // is only logged and authorization carries on.
        if (ret >= 0) {
            FileUtils.writeFile(IRIS_DIR + File.separator + "MeldaVik_Iris_Device_" + mUniqueId + ".dat",
                    deviceInfo); //备份
        } else {
            Logs.e("nativeMeldaVikEnter 3 ret:" + ret);
        }

        ret = TesoV400.nativeMeldaVikEnter(1, mAppId, IRIS_DIR, mUniqueId, new byte[16]); //本地判断
        if (ret >= 0) {
            Logs.i(TAG, "nativeMeldaVikEnter 1 ret:" + ret);
            return EC_SUCC;
        } else {
            Logs.e("nativeMeldaVikEnter 1 ret:" + ret);
            File licenseFile = new File(IRIS_LICENSE_PATH);
            if (!licenseFile.exists()) {
                mErrorMsg = "Network Authorization Failure";
                return ret;
            }
            StringBuilder licenseStr = FileUtils.readFile(IRIS_LICENSE_PATH, "utf8");

            ret = TesoV400.nativeMeldaVikEnter(4, mAppId, IRIS_DIR, mUniqueId,
                    licenseStr.toString().getBytes()); //本地判断
            Logs.i(TAG, "Auth info：" + licenseStr.toString());
            if (ret >= 0) {
                return EC_SUCC;
            } else {
                // This posts only if a callback init already set mCallback; a synchronous init on
                // its own leaves it null, and only mErrorMsg records the failure.
                errorCallback(ret, "Local Authorization Failure");
                mErrorMsg = "Local Authorization Failure";
                return ret;
            }
        }
    }

    /**
     * 初始化
     *
     * @param context
     * @param appId
     * @param irisApiCallback
     */
    public void init(Context context, String appId, IrisApiCallback irisApiCallback) {
        // Stores the context, app id and callback, then queries the native library in mode 0 for
        // the version and in mode 6 with a throwaway buffer. A positive mode 6 result counts as
        // already authorized and success is posted at once; otherwise auth licenses against USB
        // hardware in the background. Unlike the synchronous init, this path never runs bitAuth or
        // sets mUniqueId.
        this.mContext = context;
        mHandler = new Handler(context.getMainLooper());
        this.mAppId = appId;
        this.mCallback = irisApiCallback;

        char[] versionChar = new char[20];
        int ret = TesoV400.nativeTcMobiVersn(mContext, 0, versionChar);
        String version = new String(versionChar).replace("\0", "");
        mVersion = version;
        Logs.i(TAG, "Version：" + version);

        ret = TesoV400.nativeTcMobiVersn(mContext, 6, new char[20]);
        Logs.i(TAG, "nativeTcMobiVersn:" + ret);
        if (ret > 0) {
            successCallback();
        } else {
            auth();
        }
    }

    /**
     * Runs on ExecutorUtil's thread. It takes the first USB device whose manufacturer name ends in
     * "102 L" or "322 L", or that matches the vendor and product id pair, and licenses only that
     * one because of the break. If no device matches, or permission or opening fails, ret stays -1
     * and onError gets EC_NMAT.
     */
    private void auth() {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                int ret = -1;
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                // 获取虹膜设备
                for (UsbDevice usbDevice : deviceList.values()) {
                    String manufacturerName = usbDevice.getManufacturerName();
                    // && binds tighter than ||, so the id pair alone is enough even when the
                    // manufacturer name is empty.
                    if (!TextUtils.isEmpty(manufacturerName) &&
                            (manufacturerName.endsWith("102 L") || manufacturerName.endsWith("322 L"))
                            || (usbDevice.getVendorId() == 0x735F && usbDevice.getProductId() == 0x2254)) {
                        ret = getRet(ret, usbManager, usbDevice);
                        break;
                    }
                }

                if (ret >= 0) {
                    successCallback();
                } else {
                    errorCallback(EC_NMAT, "Iris device not found!");
                }

            }
        });
    }

    /**
     * Returns the incoming ret, -1 from auth, unchanged when permission is missing or openDevice
     * returns null; otherwise it returns the native license result.
     */
    private int getRet(int ret, UsbManager usbManager, UsbDevice usbDevice) {
        if (usbManager.hasPermission(usbDevice)) {
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
                String name = usbDevice.getDeviceName();
                String[] v = null;
                // The name must end in two numeric path parts: "/dev/bus/usb/001/005" gives busnum
                // 1 and devnum 5. A non-numeric part throws NumberFormatException.
                if (!TextUtils.isEmpty(name)) {
                    v = name.split("/");
                }
                int busnum = 0, devnum = 0;
                if (v != null) {
                    busnum = Integer.parseInt(v[v.length - 2]);
                    devnum = Integer.parseInt(v[v.length - 1]);
                }
                int fd = connection.getFileDescriptor();
                long start = System.currentTimeMillis();
                Logs.i(TAG, usbDevice.getManufacturerName() + ", Obtain USB permissions, "
                        + "fd = " + fd + ", busnum = " + busnum + ", devnum = " + devnum);
                int[] hRet = new int[1];
                // 授权
                int[] hCfg = {0x00FD0003, fd, busnum, devnum};
                // The trailing "\0" passes the folder path to native code as a terminated string.
                String result = TesoV400.nativeECLic(0, mContext.getExternalFilesDir("EcIris")
                        .getAbsolutePath() + "\0", hCfg, hRet);
                // The outcome comes from hRet[0]; the returned string is only logged.
                ret = hRet[0];
                Logs.i(TAG, "nativeECLic: " + ret + ", " + result + ", " +
                        (System.currentTimeMillis() - start) + "ms");

                // The connection is closed right after the native call, so fd is valid only while
                // that call runs.
                connection.close();
            }
        }
        return ret;
    }

    private void successCallback() {
        // Set on the calling thread before posting, so isInitOK is already true when onSuccess
        // later runs on the main looper.
        isInitOK = true;
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSuccess();
                }
            });
        }
    }

    private void errorCallback(final int code, final String message) {
        // Leaves isInitOK unchanged, so a failed callback init keeps whatever value was set
        // before.
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(code, message);
                }
            });
        }
    }

    /**
     * 注册数据
     *
     * @param imageData
     * @return
     */
    public synchronized int enrollData(byte[] imageData, int[] state) {
        // Uses the stored image size and enrollment pixel range.
        return enrollData(imageData, mWidth, mHeight, state, mPixelStart, mPixelEnd);
    }

    /**
     * 注册数据
     *
     * @param imageData
     * @param width
     * @param height
     * @param state
     * @param pixelMin
     * @param pixelMax
     * @return
     */
    public synchronized int enrollData(byte[] imageData, int width, int height, int[] state, int pixelMin, int pixelMax) {
        // A new environment is created only when none exists, so width, height, pixel range and
        // mNumOfEye from the first frame hold for the whole enrollment. Later frames with other
        // arguments reuse it.
        if (phEnvSet == 0) {
            long[] phEnvSets = new long[1];
            TesoV400.nativeTcMobiDinit(phEnvSets, width, height,
                    0, pixelMin, pixelMax, mNumOfEye);
            phEnvSet = phEnvSets[0];
        }
        int m_bContinue = 0;//是否继续注册， 1 为继续， 0 为重新开始
        // The branches below treat 1 as needing more frames, 0 as finished and negative as failed.
        int ret = TesoV400.nativeTcMobiFrame(imageData, 0, m_bContinue, phEnvSet);
        int nRetNF;
        int[] tagStV4hHint = new int[3];
        // The first int of each query buffer holds its size in bytes: 3 ints give 12 here, 4 ints
        // give 16 for progress, and initEyeInfoT writes 56.
        tagStV4hHint[0] = 3 * 4;
        // The enum ordinal is the native query code, so V4H_EPRG sends 1, V4H_GTPL 2, V4H_IEYE 4
        // and V4H_HINT 6; reordering V4H changes every query.
        nRetNF = TesoV400.nativeTcMobiIsoGo(V4H.V4H_HINT.ordinal(), tagStV4hHint,
                0, 0, phEnvSet);
        Logs.i(TAG, "position：" + nRetNF + " state = " + tagStV4hHint[1]);

        int[] tagStV4hProg = new int[4];
        tagStV4hProg[0] = 4 * 4;
        TesoV400.nativeTcMobiIsoGo(V4H.V4H_EPRG.ordinal(), tagStV4hProg, 0, 0, phEnvSet);
        Logs.i(TAG, "progress：" + nRetNF + " state = " + tagStV4hProg[2]);

        int nRetIsoGo;
        int[] eyeInfo = new int[28];
        initEyeInfoT(eyeInfo);
        nRetIsoGo = TesoV400.nativeTcMobiIsoGo(V4H.V4H_IEYE.ordinal(), eyeInfo, 0, 0, phEnvSet);
        Logs.i(TAG, "eye：" + nRetIsoGo);
        Logs.i(TAG, "eyeInfo[1]=" + eyeInfo[1] + ", eyeInfo[2]=" + eyeInfo[2]
                + ", eyeInfo[15]=" + eyeInfo[15] + ", eyeInfo[16]=" + eyeInfo[16]);

        // The caller's array must hold at least two ints: progress goes to index 0 and the
        // position hint to index 1, written for every frame.
        state[0] = tagStV4hProg[2];
        state[1] = tagStV4hHint[1];
        if (ret == 1) {
            // Continue
        } else if (ret == 0) {
            //Successfully collected data
            int singleTemplateLength_quarter = singleTemplateLength / 4;
            int[] temphGoDat = new int[singleTemplateLength_quarter];
            nRetIsoGo = TesoV400.nativeTcMobiIsoGo(V4H.V4H_GTPL.ordinal(),
                    temphGoDat, singleTemplateLength, 0, phEnvSet);
            if (nRetIsoGo >= 0) {
                // The ints are unpacked little-endian into 5680 bytes.
                singleTemplate = int2byte(temphGoDat);
                Logs.i(TAG, "singleTemplate.len = " + singleTemplate.length);
            }
            // The environment is freed even if the template fetch failed; singleTemplate then
            // keeps its earlier value.
            dInit();
        } else if (ret < 0) {
            // 注册失败，释放算法环境
            dInit();
        }
        return ret;
    }

    /**
     * 获取模版
     *
     * @param imageData
     * @return
     */
    public byte[] getFeature(byte[] imageData) {
        // Allocates a full template buffer and returns null when extraction gives a negative code.
        byte[] feature = new byte[singleTemplateLength];
        int ret = getFeature(imageData, feature);
        if (ret >= 0) {
            return feature;
        } else {
            return null;
        }
    }

    /**
     * 获取模版
     *
     * @param imageData
     * @param mode      模式，暂无作用
     * @return
     */
    public byte[] getFeature(byte[] imageData, int mode) {
        byte[] feature = new byte[singleTemplateLength];
        int ret = getFeature(imageData, feature);
        if (ret >= 0) {
            return feature;
        } else {
            return null;
        }
    }

    /**
     * 获取模版
     *
     * @param imageData
     * @param feature
     * @return
     */
    public int getFeature(byte[] imageData, byte[] feature) {
        return getFeature(imageData, mWidth, mHeight, feature);
    }

    /**
     * 获取模版
     *
     * @param imageData
     * @param width
     * @param height
     * @param feature
     * @return
     */
    public int getFeature(byte[] imageData, int width, int height, byte[] feature) {
        // Widens the enrollment range by 10 on each side: the CM_30 defaults 120–180 become
        // 110–190.
        return getFeature(imageData, width, height, feature, mPixelStart - 10, mPixelEnd + 10);
    }

    /**
     * 获取模版
     *
     * @param imageData
     * @param width
     * @param height
     * @param feature
     * @param pixelMin
     * @param pixelMax
     * @return
     */
    public int getFeature(byte[] imageData, int width, int height, byte[] feature, int pixelMin, int pixelMax) {
        // The local checks return -100, -101 or -102 before native code runs; otherwise the native
        // result is returned unchanged. Buffers longer than a template are allowed, since
        // feature.length is passed.
        if (imageData == null) {
            return -100;
        }
        if (feature == null) {
            return -101;
        }
        if (feature.length < singleTemplateLength) {
            return -102;
        }

        int ret = TesoV400.nativeTcMobipFea(feature, feature.length, imageData, width, height,
                pixelMin, pixelMax, 0);
        return ret;
    }


    /**
     * 模版比对
     *
     * @param verifyFea
     * @param template
     * @return
     */
    public int compare(byte[] verifyFea, byte[] template) {

        // A null template or feature returns 0 without calling native code; otherwise the native
        // result is returned.
        if (verifyFea == null || template == null) {
            return 0;
        }
        return TesoV400.nativeTcMobiComp(verifyFea, template, 0, 0);
    }

    /**
     * 模版比对
     *
     * @param verifyFea
     * @param template
     * @param samChk
     * @return
     */
    public int compare(byte[] verifyFea, byte[] template, int samChk) {

        if (verifyFea == null || template == null) {
            return 0;
        }
        // samChk is forwarded as the last native argument, where the two-argument overload passes
        // 0.
        return TesoV400.nativeTcMobiComp(verifyFea, template, 0, samChk);
    }

    /**
     * 分离图像
     *
     * @param imageData
     * @param L_Iris
     * @param R_Iris
     * @param LR_size
     * @param type
     * @param pic
     * @return
     */
    public int split(byte[] imageData, byte[] L_Iris, byte[] R_Iris, int[] LR_size, int type, Pic pic) {
        // The native call uses quality 50, and the scores it writes go to a local array that is
        // thrown away. Negative codes other than -15, -5, -2 and -1 become -15, so -7 is returned
        // as -15; non-negative codes pass through.
        int picType = 1;
        switch (pic) {
            case BMP:
                picType = 1;
                break;
            case JPG:
                picType = 2;
                break;
            case JP2:
                picType = 3;
                break;
        }
        int[] out_lr_score = new int[6];
        int code = TesoV400.nativeTcGetImage(L_Iris, R_Iris, LR_size, out_lr_score,
                imageData, mWidth, mHeight, mGetImagePixelMin, mGetImagePixelMax, type, picType, 50);
        Logs.i(TAG, "split:" + code);
        if (code < 0) {
            switch (code) {
                case -15:
                case -5:
                case -2:
                case -1:
                    break;
                default:
                    code = -15;
                    break;
            }
        }
        return code;
    }

    /**
     * 分离图像
     *
     * @param imageData
     * @param L_Iris
     * @param R_Iris
     * @param LR_size
     * @param type
     * @param pic
     * @param quality
     * @return
     */
    public int split(byte[] imageData, byte[] L_Iris, byte[] R_Iris, int[] LR_size, int type, Pic pic, int quality) {
        // Same as the six-argument split except that the caller chooses the quality passed to
        // nativeTcGetImage.
        int picType = 1;
        switch (pic) {
            case BMP:
                picType = 1;
                break;
            case JPG:
                picType = 2;
                break;
            case JP2:
                picType = 3;
                break;
        }
        int[] out_lr_score = new int[6];
        int code = TesoV400.nativeTcGetImage(L_Iris, R_Iris, LR_size, out_lr_score,
                imageData, mWidth, mHeight, mGetImagePixelMin, mGetImagePixelMax, type, picType, quality);
        Logs.i(TAG, "split:" + code);
        if (code < 0) {
            switch (code) {
                case -15:
                case -5:
                case -2:
                case -1:
                    break;
                default:
                    code = -15;
                    break;
            }
        }
        return code;
    }

    /**
     * 分离图像
     *
     * @param imageData
     * @param L_Iris
     * @param R_Iris
     * @param LR_size
     * @param out_lr_score
     * @param type
     * @param pic
     * @param quality
     * @return
     */
    public int split(byte[] imageData, byte[] L_Iris, byte[] R_Iris, int[] LR_size, int[] out_lr_score, int type, Pic pic, int quality) {
        // The caller receives the scores in out_lr_score. With type 0 and a non-negative code,
        // L_Iris is overwritten with a BMP of the whole raw frame at the stored size and
        // LR_size[0] is set to its length. L_Iris must be large enough for that BMP, or arraycopy
        // throws.
        int picType = 1;
        switch (pic) {
            case BMP:
                picType = 1;
                break;
            case JPG:
                picType = 2;
                break;
            case JP2:
                picType = 3;
                break;
        }
        int code = TesoV400.nativeTcGetImage(L_Iris, R_Iris, LR_size, out_lr_score,
                imageData, mWidth, mHeight, mGetImagePixelMin, mGetImagePixelMax, type, picType, quality);
        if (type == 0 && code >= 0) {
            mImageUtil.saveRawAsBmpBuf(imageData, mWidth, mHeight);
            byte[] k1BMP = mImageUtil.getBmpImgBuf();
            if (k1BMP != null) {
                System.arraycopy(k1BMP, 0, L_Iris, 0, k1BMP.length);
                LR_size[0] = k1BMP.length;
            }
        }
        if (code < 0) {
            switch (code) {
                case -15:
                case -5:
                case -2:
                case -1:
                    break;
                default:
                    code = -15;
                    break;
            }
        }
        return code;
    }

    /**
     * 判断图片质量
     *
     * @param imageData
     * @param imgInfo
     * @return
     */
    public int judgeImage(byte[] imageData, int[] imgInfo) {
        // Uses the stored size and the split pixel range. imgInfo is filled by native code, and
        // the result is returned without the remapping split applies.
        int ret = TesoV400.nativeTcImgJudge(imageData, mWidth, mHeight, mGetImagePixelMin, mGetImagePixelMax,
                imgInfo, 0);
        return ret;
    }

    /**
     * 获取虹膜位置
     *
     * @param image
     * @param width
     * @param height
     * @return
     */
    public IrisPosition[] getIrisPosition(byte[] image, int width, int height) {
        // The native call fills six ints per eye, read here as pupil y, pupil x, pupil radius,
        // iris y, iris x and iris radius. A return of 1 gives only the left entry, 2 gives both,
        // and any other value gives null.
        IrisPosition leftPos = new IrisPosition();
        IrisPosition rightPos = new IrisPosition();
        int[] left = {0, 0, 0, 0, 0, 0};
        int[] right = {0, 0, 0, 0, 0, 0};
        int ret = TesoV400.nativeTcMobiCor(image, width, height, left, right, 0);
        Logs.i(TAG, "nativeTcMobiCor:" + ret);
        if (ret == 1) {
            leftPos.pupilCenterX = left[1];
            leftPos.pupilCenterY = left[0];
            leftPos.pupilRadius = left[2];
            leftPos.centerX = left[4];
            leftPos.centerY = left[3];
            leftPos.radius = left[5];
            return new IrisPosition[]{leftPos};
        } else if (ret == 2) {
            leftPos.pupilCenterX = left[1];
            leftPos.pupilCenterY = left[0];
            leftPos.pupilRadius = left[2];
            leftPos.centerX = left[4];
            leftPos.centerY = left[3];
            leftPos.radius = left[5];

            rightPos.pupilCenterX = right[1];
            rightPos.pupilCenterY = right[0];
            rightPos.pupilRadius = right[2];
            rightPos.centerX = right[4];
            rightPos.centerY = right[3];
            rightPos.radius = right[5];
            return new IrisPosition[]{leftPos, rightPos};
        }
        return null;
    }

    /**
     * 检测色卡
     *
     * @param image
     * @param width
     * @param height
     * @return
     */
    public synchronized ColorCardDetectResult detectColorCard(byte[] image, int width, int height) {
        ColorCardDetectResult result = new ColorCardDetectResult();
        // Output buffer of width × height + 0x800 bytes: 1920 × 600 gives 1152000 + 2048 =
        // 1154048.
        byte[] temp = new byte[width * height + 0x800];
        int[] size = {0};
        int score = TesoV400.nativeTcStdCard(image, width, height, 0, temp, size);
        Logs.i(TAG, "score = " + score + ", bmp size = " + size[0]);
        result.setScore(score);
        // The score is always set, but the image is copied, trimmed to size[0] bytes, only when
        // native code reports a positive size.
        if (size[0] > 0) {
            byte[] bmp = new byte[size[0]];
            System.arraycopy(temp, 0, bmp, 0, bmp.length);
            result.setImage(bmp);
        }
        return result;
    }

    /**
     * 释放算法环境
     */
    public synchronized void dInit() {
        // Does nothing when no environment exists. It is synchronized with enrollData so the
        // environment is not freed in the middle of a frame.
        if (phEnvSet != 0) {
            Logs.e(TAG, "dInit，env = " + phEnvSet);
            TesoV400.nativeTcMobiDexit(phEnvSet);
            phEnvSet = 0;
        }
    }

    /**
     * Tries eth1 and then wlan0, formatting each address byte as two upper-case hex digits joined
     * by colons, so {0x1A, 0x2B} gives "1A:2B". When neither interface exists, or a
     * SocketException occurs, it returns a fixed fallback address.
     */
    private String getLocalMacAddressFromWifiInfo(Context context) {
        String macAddress = null;
        StringBuffer buf = new StringBuffer();

        NetworkInterface networkInterface = null;
        try {
            networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "02:00:00:00:00:02";
            }
            byte[] addr = networkInterface.getHardwareAddress();
            for (byte b : addr) {
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            macAddress = buf.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "02:00:00:00:00:02";
        }
        return macAddress;
    }

    /**
     * The preferences file is named after TAG, which is "IrisApi", and commit writes
     * synchronously.
     */
    private void saveString(String key, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getString(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
        // Missing keys return the empty string.
        return sharedPreferences.getString(key, "");
    }

    /**
     * Packs each int little-endian into four bytes, so 0x01020304 becomes 04 03 02 01, and the
     * output is four times the input length.
     */
    private byte[] int2byte(int[] src) {
        int srcLength = src.length;
        byte[] dst = new byte[srcLength << 2];

        for (int i = 0; i < srcLength; i++) {
            int x = src[i];
            int j = i << 2;
            dst[j++] = (byte) ((x >>> 0) & 0xff);
            dst[j++] = (byte) ((x >>> 8) & 0xff);
            dst[j++] = (byte) ((x >>> 16) & 0xff);
            dst[j++] = (byte) ((x >>> 24) & 0xff);
        }
        return dst;
    }

    /**
     * 走码模式
     */
    private enum V4H {
        /*01*/V4H_NONE,/*02*/V4H_EPRG,/*03*/V4H_GTPL,/*04*/V4H_MIDX,
        /*05*/V4H_IEYE,/*06*/V4H_CAMC,/*07*/V4H_HINT,/*08*/V4H_KID3,
        /*09*/V4H_KID7,/*10*/V4H_VERG,/*11*/V4H_SCOR
    }

    //初始化眼睛参数 V4H_IEYE
    private void initEyeInfoT(int[] tagStV4hIeye) {
        // Zeroes all 28 ints, then writes 14 × 4 = 56 into indices 0 and 14, so each 14-int half
        // starts with its size in bytes.
        int tagi;
        for (tagi = 0; tagi < 28; tagi++) {
            tagStV4hIeye[tagi] = 0;
        }
        tagStV4hIeye[0] = 14 * 4;
        tagStV4hIeye[14] = 14 * 4;
    }

    /**
     * Both methods run on the main looper through mHandler. onError receives EC_NMAT from auth or
     * a negative native code from a failed mode 4 check in bitAuth.
     */
    public interface IrisApiCallback {
        void onSuccess();

        void onError(int code, String message);
    }

}
