/*
 * Wraps a native iris library (TesoV400) behind one shared instance that holds the frame size, the
 * pixel-range settings and a native enrollment handle. init reads the library version and then
 * makes a second version query with selector 6. A positive result reports success at once; any
 * other result hands off to auth, which scans attached USB devices on an executor thread and
 * passes a matching device's file descriptor and bus/device numbers to nativeECLic. enrollData is
 * called once per frame: it creates the native environment on the first frame, keeps it in
 * phEnvSet across frames, and releases it through dInit when enrollment ends or fails. Feature
 * extraction, comparison, cropping, judging and locating read only the size and pixel fields that
 * setImageSize and setFocalLength configure.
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

import com.meldavik.algorithm.TesoV400;
import com.meldavik.algorithm.UniqueType;
import com.meldavik.util.Logs;
import com.meldavik.utils.ExecutorUtil;
import com.meldavik.utils.ImageUtil;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;

public class IrisSDK {
    /**
     * Built once at class load from the external storage root; the license and device-info paths
     * below are derived from it.
     */
    public static final String IRIS_DIR = Environment.getExternalStorageDirectory() + "/MeldaVik_Iris";
    private static final String TAG = IrisSDK.class.getSimpleName();
    private static final String ACTIVATIONCODE = "activationcode";
    private static final String IRIS_DEVICE_INFO_NAME = "MeldaVik_Iris_Device.dat";
    private static final String IRIS_LICENSE_NAME = "MeldaVik_Iris_License.dat";
    private static final String IRIS_LICENSE_PATH = IRIS_DIR + File.separator + IRIS_LICENSE_NAME;
    private static final String IRIS_DEVICE_INFO_PATH = IRIS_DIR + File.separator + IRIS_DEVICE_INFO_NAME;
    private static final String ECI_102_L = "Meldavik ECI102 L";
    private static final String ECI_102_R = "Meldavik ECI102 R";
    /**
     * Default frame size, 1920 x 600. The overloads without width or height arguments (enrollData,
     * getFeature, split, judgeImage) use these two fields.
     */
    private int mWidth = 1920;
    private int mHeight = 600;
    /**
     * Shared instance, created lazily by either getInstance overload.
     */
    private static IrisSDK sIrisSDK = null;
    private byte[] singleTemplate;
    /**
     * Template size in bytes. enrollData divides it by 4 to size an int buffer of 1420 entries,
     * and getFeature rejects output buffers shorter than 5680.
     */
    private int singleTemplateLength = 5680;
    private byte[] mVerifyFea;
    private Context mContext;
    private Handler mHandler;
    private String mAppId;
    /**
     * Volatile because successCallback may set it on the executor thread started by auth while
     * other threads read it through isInitOK.
     */
    private volatile boolean isInitOK = false;
    /**
     * Read only when enrollData creates the native environment, so a change takes effect only
     * after dInit has cleared phEnvSet.
     */
    private int mNumOfEye = 2;
    private IrisSDKCallback mCallback;
    private String mVersion;
    private String mReturnCode;
    private String mActivationCode;
    private String mUniqueId;
    private UniqueType mUniqueType = UniqueType.ANDROID_ID;
    /**
     * Native enrollment handle, where 0 means none. Set on the first enrollData frame and reset to
     * 0 by dInit.
     */
    private long phEnvSet = 0;
    /**
     * mPixelStart and mPixelEnd bound enrollment and, widened by 10 on each side, getFeature.
     * mGetImagePixelMin and mGetImagePixelMax bound split and judgeImage. The defaults equal the
     * CM_30 branch of setFocalLength.
     */
    private int mPixelStart = 120;
    private int mPixelEnd = 180;
    private int mGetImagePixelMin = 140;
    private int mGetImagePixelMax = 170;
    private ImageUtil mImageUtil = new ImageUtil();
    private FocalLength mFocalLength = FocalLength.CM_30;

    /**
     * split maps these values to picType 1, 2 and 3 in declaration order.
     */
    public enum Pic {
        BMP,
        JPG,
        JP2,
    }

    public enum FocalLength {
        CM_25,//2.5cm
        CM_30,//3cm
        ECI102,
        ECI302,
        ECI303,
        ECI305,
        ECI103;
    }

    /**
     * Each constant's ordinal is passed as the selector to nativeTcMobiIsoGo, so reordering the
     * constants changes which query the library receives.
     */
    private enum V4H {
        V4H_NONE, //0
        V4H_EPRG, //1 虹膜采集进度
        V4H_GTPL, //2 获取模板
        V4H_MIDX, //3 样本缓存区下标
        V4H_IEYE, //4 虹膜图象参数及定位
        V4H_CAMC, //5 摄相机曝光控制
        V4H_HINT, //6 操作提示
        V4H_KID3, //7 第3 类KID
        V4H_KID7, //8 第7 类KID
        V4H_VERG, //9 算法库版本号
        V4H_SCOR  //10 算法分项得分
    }

    private IrisSDK(Context context) {
        this.mContext = context;
    }

    private IrisSDK() {
        Logs.i(TAG, "default " + mFocalLength + ", start = " + mPixelStart + ", end = " + mPixelEnd);
    }

    /**
     * Creates the shared instance on the first call without locking; the deprecated overload uses
     * double-checked locking around the same construction.
     */
    public static IrisSDK getInstance() {
        if (sIrisSDK == null) {
            sIrisSDK = new IrisSDK();
        }
        return sIrisSDK;
    }

    /**
     * 配置注册图像大小
     *
     * @param width  大小
     * @param height 大小
     */
    public void setImageSize(int width, int height) {
        // Stored without validation. enrollData only uses these values when it creates a new
        // native environment.
        mWidth = width;
        mHeight = height;
    }

    /**
     * 获取注册图像宽度
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * 获取注册图像高度
     */
    public int getHeight() {
        return mHeight;
    }


    /**
     * 设置虹膜分辨率
     *
     * @param focalLength
     */
    public void setFocalLength(FocalLength focalLength) {
        // Each FocalLength constant has a case, so every call overwrites all four pixel fields;
        // ECI302 and ECI303 share one branch. Example: ECI305 sets enrollment to 130–170 and
        // split/judge to 120–180, and getFeature then uses 130−10 to 170+10, which is also
        // 120–180.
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
            case ECI102:
                mPixelStart = 220;
                mPixelEnd = 300;
                mGetImagePixelMin = 220;
                mGetImagePixelMax = 300;
                break;
            case ECI303:
            case ECI302:
                mPixelStart = 240;
                mPixelEnd = 320;
                mGetImagePixelMin = 240;
                mGetImagePixelMax = 320;
                break;
            case ECI305:
                mPixelStart = 130;
                mPixelEnd = 170;
                mGetImagePixelMin = 120;
                mGetImagePixelMax = 180;
                break;
            case ECI103:
                mPixelStart = 250;
                mPixelEnd = 320;
                mGetImagePixelMin = 250;
                mGetImagePixelMax = 320;
                break;
        }
        // Any later setPixelStart, setPixelEnd or setGetImagePixelMin/Max call overrides the
        // values chosen here until the next setFocalLength.
        Logs.i(TAG, focalLength + ", start = " + mPixelStart + ", end = " + mPixelEnd);
    }

    public FocalLength getFocalLength() {
        return mFocalLength;
    }

    @Deprecated
    public static IrisSDK getInstance(Context context) {
        // Throws on a null context, but the instance still gets its context only through init.
        if (context == null)
            throw new IllegalArgumentException("Context is null,please input it.");
        if (sIrisSDK == null) {
            synchronized (IrisSDK.class) {
                if (sIrisSDK == null) {
                    sIrisSDK = new IrisSDK();
                }
            }
        }
        return sIrisSDK;
    }

    /**
     * Copies the bytes before the first zero byte and decodes them with the platform default
     * charset. Example: {65, 66, 0, 67} gives "AB". A null array throws from the length read.
     */
    public static String byteToString(byte[] byBin) {
        int i;
        int nBlen = byBin.length;
        int nLen = 0;
        for (i = 0; i < nBlen; i++) {
            if (byBin[i] == 0) {
                nLen = i;
                break;
            }
        }
        // nLen is still 0 both when the first byte is zero and when no zero byte exists, so both
        // cases return an empty string.
        if (nLen < 1) return "";
        byte[] byBuf = new byte[nLen];
        System.arraycopy(byBin, 0, byBuf, 0, nLen);
        return new String(byBuf);
    }

    /**
     * 获取特征模板的长度
     *
     * @return singleTemplateLength 特征模板的长度
     */
    public int getSingleTemplateLength() {
        return singleTemplateLength;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * 配置用户的ID号
     */
    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    /**
     * 判断初始化是否成功<br/>
     *
     * @return true 初始成功, false 初始化失败
     */
    public boolean isInitOK() {
        return isInitOK;
    }

    /**
     * 设置激活码<br/>
     *
     * @param activationCode 激活码
     */
    public void setActivationCode(String activationCode) {
        this.mActivationCode = activationCode;
    }

    /**
     * 获取返回码<br/>
     *
     * @return getReturnCode
     */
    public String getReturnCode() {
        return mReturnCode;
    }

    public byte[] getSingleTemplate() {
        return singleTemplate;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * 配置当前激活的虹膜数，单眼添加为1，双眼添加为2
     *
     * @param numOfEye 虹膜数
     */
    public void setNumOfEye(int numOfEye) {
        // Takes effect only when enrollData next creates the native environment.
        this.mNumOfEye = numOfEye;
    }

    /**
     * 配置唯一标识的类型
     *
     * @param type 获取型号类型
     */
    public void setUniqueType(UniqueType type) {
        this.mUniqueType = type;
    }

    public int getPixelStart() {
        return mPixelStart;
    }

    public void setPixelStart(int pixelStart) {
        mPixelStart = pixelStart;
    }

    public int getPixelEnd() {
        return mPixelEnd;
    }

    public void setPixelEnd(int pixelEnd) {
        mPixelEnd = pixelEnd;
    }

    /**
     * 配置抠取大图像素最小值
     *
     * @param getImagePixelMin 最小值
     */
    public void setGetImagePixelMin(int getImagePixelMin) {
        mGetImagePixelMin = getImagePixelMin;
    }

    public int getGetImagePixelMin() {
        return mGetImagePixelMin;
    }

    /**
     * 配置抠取大图像素最大值
     *
     * @param getImagePixelMax 最大值
     */
    public void setGetImagePixelMax(int getImagePixelMax) {
        mGetImagePixelMax = getImagePixelMax;
    }

    public int getGetImagePixelMax() {
        return mGetImagePixelMax;
    }

    /**
     * 初始化激活授权
     *
     * @param context
     * @param appId
     * @param callback
     */
    public void init(Context context, String appId, IrisSDKCallback callback) {
        // Must run before any callback can fire, because successCallback and errorCallback post
        // through mHandler. Binding the handler to the main looper means callbacks always run on
        // the main thread.
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
        mAppId = appId;
        mCallback = callback;
        // Twenty-char buffer filled by the library; the NUL characters are stripped so that
        // mVersion holds only the text.
        char[] versionChar = new char[20];
        int ret = TesoV400.nativeTcMobiVersn(mContext, 0, versionChar);
        String version =  new String(versionChar).replace("\0","");
        this.mVersion = version;
        Logs.i(TAG, "Version：" + version);
        // Overwrites ret from the first query. Only this selector-6 result decides whether init
        // succeeds without scanning USB.
        ret = TesoV400.nativeTcMobiVersn(mContext, 6, new char[20]);
        Logs.i(TAG, "nativeTcMobiVersn:" + ret);
        if (ret > 0) {
            successCallback();
            return;
        }

        // Reached only when the selector-6 query returns zero or less; the result then arrives
        // asynchronously through the callback.
        auth();
    }

    private void auth() {
        // Runs on an ExecutorUtil thread, so init returns before the USB scan and licence call
        // finish.
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                // Starts at -1 so that finding no matching device leads to error -4.
                int ret = -1;
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                for (UsbDevice usbDevice : deviceList.values()) {
                    String manufacturerName = usbDevice.getManufacturerName();
                    // Because && binds tighter than ||, a device matches either by a manufacturer
                    // name ending in "102 L" or "322 L", or by the vendor/product ID pair. Only
                    // the first match is used, because of the break.
                    if (!TextUtils.isEmpty(manufacturerName) && (manufacturerName.endsWith("102 L") || manufacturerName.endsWith("322 L"))
                            || (usbDevice.getVendorId() == 0x735f && usbDevice.getProductId() == 0x2254)) {
                        ret = getRet(ret, usbManager, usbDevice);
                        break;
                    }
                }
                // getRet returns the incoming -1 when permission is missing or openDevice fails,
                // so those cases also end in error -4 rather than a separate code.
                if (ret >= 0) {
                    successCallback();
                } else {
                    errorCallback(-4, "Iris device not found!");
                }
            }
        });
    }

    /**
     * Returns ret unchanged unless the app holds USB permission and the device opens; otherwise
     * the result is hRet[0] as written by nativeECLic.
     */
    private int getRet(int ret, UsbManager usbManager, UsbDevice usbDevice) {
        if (usbManager.hasPermission(usbDevice)) {
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
                String name = usbDevice.getDeviceName();
                // Android USB device names end in bus and device numbers, e.g.
                // "/dev/bus/usb/001/004" splits so that parseInt gives busnum 1 and devnum 4. An
                // empty name leaves both at 0.
                String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
                int busnum = 0,devnum = 0;
                if (v != null) {
                    busnum = Integer.parseInt(v[v.length - 2]);
                    devnum = Integer.parseInt(v[v.length - 1]);
                }
                int fd = connection.getFileDescriptor();
                long start = System.currentTimeMillis();
                Logs.i(TAG, usbDevice.getManufacturerName() + ", Obtain USB permissions, fd = " + fd + ", busnum = " + busnum + ", devnum = " + devnum);
                int[] hRet = new int[]{0};
                // Packs a configuration constant with the open descriptor and the bus and device
                // numbers for the native licence call.
                int[] hCfg = new int[]{0x00FD0003, fd, busnum, devnum};
                // The directory path gets an explicit trailing NUL before it crosses into native
                // code.
                String result = TesoV400.nativeECLic(0, mContext.getExternalFilesDir("EcIris").getAbsolutePath() + "\0", hCfg, hRet);
                ret = hRet[0];
                Logs.i(TAG, "nativeECLic: " + ret + ", " + result + ", " + (System.currentTimeMillis() - start) + "ms");
                // The connection closes right after the licence call, so the descriptor passed in
                // hCfg is valid only during that call.
                connection.close();
            }
        }
        return ret;
    }

    /**
     * Sets isInitOK before posting, so it becomes true even when no callback was registered.
     */
    private void successCallback() {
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

    /**
     * Leaves isInitOK unchanged, so a failed auth keeps its earlier value.
     */
    private void errorCallback(final int code, final String message) {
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
     * 提取单眼或双眼特征
     * state[0] = uPrg, state[1] = hint
     * uPrg  : 单眼采集进度（0-15）
     * hint  : 操作提示
     * 1. 返回 1 或其他负值，继续注册
     * 2. 返回 0 ，调用 getSingleTemplate 获得模板，一个模板，左眼或右眼
     *
     * @param imageData 采集到的图像数据 (mWidth * mHeight) 灰度数据
     * @param state     状态信息参数
     * @return 返回 1 或其他负值，继续注册
     * 返回 0 ，调用 getSingleTemplate 获得模板，一个模板，左眼或右眼
     */
    public synchronized int enrollData(byte[] imageData, int[] state) {
        // Uses the configured frame size and the enrollment pixel range.
        return enrollData(imageData, mWidth, mHeight, state, mPixelStart, mPixelEnd);
    }

    /**
     * 提取单眼或双眼特征
     *
     * @param imageData 采集到的图像数据 (mWidth * mHeight) 灰度数据
     * @param width     输入图像宽度
     * @param height    输入图像高度
     * @param state     状态信息参数 state[0] = uPrg, state[1] = hint
     *                  uPrg  : 单眼采集进度（0-15）
     *                  hint  : 操作提示
     *                  1. 返回 1 或其他负值，继续注册
     *                  2. 返回 0 ，调用 getSingleTemplate 获得模板，一个模板，左眼或右眼
     * @return 返回 1 或其他负值，继续注册
     * 返回 0 ，调用 getSingleTemplate 获得模板，一个模板，左眼或右眼
     */
    public synchronized int enrollData(byte[] imageData, int width, int height, int[] state, int pixelMin, int pixelMax) {
        // The environment is created on the first frame only. Width, height, pixel range and eye
        // count are then fixed until dInit, even if later frames pass different values.
        if (phEnvSet == 0) {
            long[] phEnvSets = new long[1];
            TesoV400.nativeTcMobiDinit(phEnvSets, width, height, 0, pixelMin, pixelMax, mNumOfEye);
            phEnvSet = phEnvSets[0];
        }

        int m_bContinue = 0;
        int ret = TesoV400.nativeTcMobiFrame(imageData, 0, m_bContinue, phEnvSet);


        // The first element, 12, equals this buffer's size in bytes (3 ints × 4); likewise 16
        // below equals 4 × 4 for the progress buffer.
        int[] tagStV4hHint = new int[3]; // 操作提示
        tagStV4hHint[0] = 12;
        int nRetNF = TesoV400.nativeTcMobiIsoGo(V4H.V4H_HINT.ordinal(), tagStV4hHint, 0, 0, phEnvSet);
        Logs.i(TAG, "position：" + nRetNF + " state = " + tagStV4hHint[1]);

        int[] tagStV4hProg = new int[4]; // 采集进度
        tagStV4hProg[0] = 16;
        TesoV400.nativeTcMobiIsoGo(V4H.V4H_EPRG.ordinal(), tagStV4hProg, 0, 0, phEnvSet);
        Logs.i(TAG, "progress：" + nRetNF + " state = " + tagStV4hProg[2]);

        int[] tagStV4hIeye = new int[28]; // 眼睛状态
        initEyeInfoT(tagStV4hIeye);
        int nRetIsoGo = TesoV400.nativeTcMobiIsoGo(V4H.V4H_IEYE.ordinal(), tagStV4hIeye, 0, 0, phEnvSet);
        Logs.i(TAG, "eye：" + nRetIsoGo);
        Logs.i(TAG, "eyeInfo[1]=" + tagStV4hIeye[1] + ", eyeInfo[2]=" + tagStV4hIeye[2] + ", eyeInfo[15]=" + tagStV4hIeye[15] + ", eyeInfo[16]=" + tagStV4hIeye[16]);

        // The caller's state array needs at least two slots: progress comes from element 2 of its
        // buffer and the hint from element 1 of its buffer.
        state[0] = tagStV4hProg[2];
        state[1] = tagStV4hHint[1];
        // A return of 1 keeps the environment open so the next frame continues the same
        // enrollment.
        if (ret != 1) {
            /**
             * enrollState
             * 1 采集未结束
             * 0 采集可以终止
             * -1 所有特征放入数据库
             * -2 特征库空间不足
             * -3 特征环境参数设置错
             * -4 无效的特征环境变量
             * -5 左右眼均质量不佳
             * -6 采集眼数与指定环境不一致
             */
            if (ret == 0) {
                // 5680 / 4 = 1420 ints; the byte length 5680 is what the native call receives.
                int singleTemplateLength_quarter = singleTemplateLength / 4;
                int[] temphGoDat = new int[singleTemplateLength_quarter];
                int goResult = TesoV400.nativeTcMobiIsoGo(V4H.V4H_GTPL.ordinal(), temphGoDat, singleTemplateLength, 0, phEnvSet);
                // singleTemplate is replaced only when extraction succeeds; otherwise it keeps any
                // earlier template, and the environment is released either way.
                if (goResult >= 0) {
                    singleTemplate = int2byte(temphGoDat);
                    Logs.i(TAG, "singleTemplate.len = " + singleTemplate.length);
                }
                dInit();
            } else if (ret < 0) {
                // Releasing on every negative result makes the next enrollData call start a fresh
                // environment.
                dInit();
            }
        }
        return ret;
    }

    /**
     * 根据输入的单图像提取虹膜特征
     *
     * @param imageData 一副图像数据
     * @return 特征数据
     */
    public byte[] getFeature(byte[] imageData) {
        // Returns the whole 5680-byte buffer, not a copy trimmed to the size the native call
        // reports, or null on a negative result.
        byte[] feature = new byte[singleTemplateLength];
        int ret = getFeature(imageData, feature);
        if (ret >= 0) {
            return feature;
        }
        return null;
    }

    /**
     * 根据输入的单图像提取虹膜特征
     *
     * @param imageData      一副图像数据，(mWidth * mHeight) 灰度数据
     * @param featureCapcity 存放特征数据的单元
     * @return 返回值为特征实际大小, 若提取过程出错返回负数
     */
    public int getFeature(byte[] imageData, byte[] featureCapcity) {
        return getFeature(imageData, mWidth, mHeight, featureCapcity);
    }


    /**
     * 根据输入的单图像提取虹膜特征
     *
     * @param imageData      一副图像数据，灰度数据
     * @param width          输入图像宽度
     * @param height         输入图像高度
     * @param featureCapcity 存放特征数据的单元
     * @return 返回值为特征实际大小, 若提取过程出错返回负数
     */
    public int getFeature(byte[] imageData, int width, int height, byte[] featureCapcity) {
        // Widens the enrollment range by 10 on each side; with the CM_30 defaults, 120–180 becomes
        // 110–190.
        return getFeature(imageData, width, height, featureCapcity, mPixelStart - 10, mPixelEnd + 10);
    }

    public int getFeature(byte[] imageData, int width, int height, byte[] featureCapcity, int pixelMin, int pixelMax) {
        // Argument errors return -100, -101 or -102 before the library is called; any other value
        // is the native result passed through.
        if (imageData == null) return -100;
        if (featureCapcity == null) return -101;
        if (featureCapcity.length < singleTemplateLength) return -102;
        int ret = TesoV400.nativeTcMobipFea(featureCapcity, featureCapcity.length, imageData, width, height, pixelMin, pixelMax, 0);
        return ret;
    }

    /**
     * 比对两副虹膜图像数据或特征数据
     *
     * @param verifyFea     待验证源图像或特征
     * @param templateImage 对比目标图像源或特征
     * @return 返回相似度比分
     * 返回 0 输入参数为空
     */
    public int compare(byte[] verifyFea, byte[] templateImage) {
        // Returns 0 without calling the library when either array is null, and passes 0 for the
        // last native argument.
        if (verifyFea != null && templateImage != null)
            return TesoV400.nativeTcMobiComp(verifyFea, templateImage, 0, 0);
        else
            return 0;
    }

    /**
     * Same as the two-argument form, but forwards samChk as the last native argument.
     */
    public int compare(byte[] verifyFea, byte[] templateImage, int samChk) {
        if (verifyFea != null && templateImage != null)
            return TesoV400.nativeTcMobiComp(verifyFea, templateImage, 0, samChk);
        else
            return 0;
    }

    /**
     * 从采集到的完整的外接摄像头图像中切割出虹膜图片
     *
     * @param imageData 虹膜输入图像数据
     * @param L_Iris    左虹膜图片缓冲数据
     * @param R_Iris    右虹膜图片缓冲数据
     * @param LR_size   L_Iris,R_Iris数据有效长度
     * @param type      0：送识别图像\n。
     * @param pic       输出图像类型
     * @return 失败时错误码\n。>0扣图合格<br>
     * -1  参数错误<br>
     * -2  抠图合格，无双目<br>
     * -5  未扣到虹膜<br>
     * -15 扣图失败<br>
     */
    public int split(byte[] imageData, byte[] L_Iris, byte[] R_Iris, int[] LR_size, int type, Pic pic) {
        // Maps Pic to the native picture type: BMP 1, JPG 2, JP2 3.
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
        // Receives the per-eye scores, which this overload discards.
        int[] out_lr_score = new int[6];
        int code;
        code = TesoV400.nativeTcGetImage(L_Iris, R_Iris, LR_size, out_lr_score, imageData, mWidth, mHeight,
                mGetImagePixelMin, mGetImagePixelMax, type, picType, 50);
        Logs.i(TAG, "split:" + code);
        // Negative codes other than -1, -2, -5 and -15 collapse to -15, so callers see only those
        // four errors. Example: -7 is returned as -15.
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
     * Same as the overload above, except that the caller chooses the quality.
     */
    public int split(byte[] imageData, byte[] L_Iris, byte[] R_Iris, int[] LR_size, int type, Pic pic, int quality) {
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
        int code;
        code = TesoV400.nativeTcGetImage(L_Iris, R_Iris, LR_size, out_lr_score, imageData, mWidth, mHeight,
                mGetImagePixelMin, mGetImagePixelMax, type, picType, quality);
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
     * 从采集到的完整的外接摄像头图像中切割出虹膜图片
     *
     * @param imageData 虹膜输入图像数据
     * @param L_Iris    左虹膜图片缓冲数据
     * @param R_Iris    右虹膜图片缓冲数据
     * @param LR_size   L_Iris,R_Iris数据有效长度
     * @param type      0：送识别图像\n。
     * @param pic       输出图像类型
     * @return 失败时错误码\n。>0扣图合格<br>
     * -1  参数错误<br>
     * -2  抠图合格，无双目<br>
     * -5  未扣到虹膜<br>
     * -15 扣图失败<br>
     */
    public int split(byte[] imageData, byte[] L_Iris, byte[] R_Iris, int[] LR_size, int[] out_lr_score, int type, Pic pic, int quality) {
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
        // Unlike the other split overloads, this one writes the scores into the caller's array.
        int code = TesoV400.nativeTcGetImage(L_Iris, R_Iris, LR_size, out_lr_score, imageData, mWidth, mHeight,
                mGetImagePixelMin, mGetImagePixelMax, type, picType, quality);
        // For type 0 with a non-negative code, L_Iris is overwritten with a BMP of the full input
        // frame and LR_size[0] becomes its length. L_Iris must therefore hold the whole BMP, or
        // arraycopy throws.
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
     * 判断图像是否为虹膜图像
     *
     * @param imageData 输入图像数据大小（mWidth * mHeight）
     * @param imgInfo   图像状态
     *                  param_Uint32 虹膜图像质量，0～5 分为六个等级，5为最好质量
     *                  param_Uint32 双目（0），左（1），右（2）
     *                  param_Uint32 红眼（0），白眼（1）
     *                  param_Uint32 CIS摄像头（0），CMOS摄像头（1）
     *                  param_Uint32 光致发光拍照正常（0）、瞳孔无强反射点，是非眼（-2）、瞳孔中左边有强反射点（-3）、瞳孔中上边有强反射点（-4）
     *                  param_Uint32 里虹膜图像（0）、外虹膜图像（1）
     *                  param_Uint32 图像宽度
     *                  param_Uint32 图像高度
     *                  param_Uint32 扣大图
     *                  param_Uint32 0在部分类型产品中表示扫描图像。其他为预留项。
     * @return sucess 0
     * Failure -1
     */
    public int judgeImage(byte[] imageData, int[] imgInfo) {
        // Uses the configured frame size and the split pixel range; the native result is returned
        // unchanged.
        int ret = TesoV400.nativeTcImgJudge(imageData, mWidth, mHeight,
                mGetImagePixelMin, mGetImagePixelMax, imgInfo, 0);
        return ret;
    }

    /**
     * 获取虹膜在图片的坐标值
     *
     * @param image
     * @param wid
     * @param hei
     * @return 返回坐标对象，注意检查元素是否为空
     */
    public IrisPosition[] getIrisPosition(byte[] image, int wid, int hei) {
        // The native call returns the eye count. Each six-int array holds pupil y, x and radius
        // followed by iris y, x and radius, so index 0 is a Y value and index 1 an X value.
        IrisPosition leftPos = new IrisPosition();
        IrisPosition rightPos = new IrisPosition();

        int[] left = new int[]{0, 0, 0, 0, 0, 0};
        int[] right = new int[]{0, 0, 0, 0, 0, 0};
        int ret = TesoV400.nativeTcMobiCor(image, wid, hei, left, right, 0);
        Logs.i(TAG, "nativeTcMobiCor:" + ret);
        // A count of 1 fills and returns only the left position; a count of 2 returns both.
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
        // Returned for any other count, including 0 and negative values.
        return null;
    }

    /**
     * 检测ISO色卡
     *
     * @param image  虹膜图片
     * @param width  宽度
     * @param height 高度
     * @return score 检测得分
     * image 图片数据
     */
    public synchronized ColorCardDetectResult detectColorCard(byte[] image, int width, int height) {
        ColorCardDetectResult result = new ColorCardDetectResult();
        // Output buffer of width × height + 2048 bytes; for example 640 × 480 gives 309,248 bytes.
        // The image is then trimmed to size[0].
        byte[] temp = new byte[width * height + 2048];
        int[] size = new int[]{0};
        int score = TesoV400.nativeTcStdCard(image, width, height, 0, temp, size);
        Logs.i(TAG, "score = " + score + ", bmp size = " + size[0]);
        result.setScore(score);
        // The image is attached only when the library reports a positive size; otherwise the
        // result carries only the score.
        if (size[0] > 0) {
            byte[] bmp = new byte[size[0]];
            System.arraycopy(temp, 0, bmp, 0, bmp.length);
            result.setImage(bmp);
        }
        return result;
    }

    /**
     * Safe to call repeatedly, because the zero check prevents a second release. Being
     * synchronized like enrollData keeps a release from interleaving with frame processing.
     */
    public synchronized void dInit() {
        if (phEnvSet != 0) {
            Logs.e(TAG, "dInit，env = " + phEnvSet);
            TesoV400.nativeTcMobiDexit(phEnvSet);
            phEnvSet = 0;
        }
    }

    /**
     * Tries the eth1 interface and then wlan0, returning a fixed fallback string when neither
     * exists or a SocketException occurs. Otherwise it formats each hardware-address byte as two
     * uppercase hex digits joined by colons.
     */
    private String getLocalMacAddressFromWifiInfo(Context context) {
        String macAddress = null;
        StringBuffer buf = new StringBuffer();
        NetworkInterface networkInterface;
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
            // Removes the trailing colon left by the loop.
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
     * Writes to the private preferences file named after TAG, using commit so that the write
     * finishes before returning.
     */
    private void saveString(String key, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads from the same preferences file as saveString and returns an empty string for a missing
     * key.
     */
    private String getString(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    /**
     * Unpacks each int little-endian into four bytes; for example 0x11223344 becomes 44 33 22 11.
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
     * Zeroes all 28 ints and puts 56 (14 × 4) at indexes 0 and 14, which is the byte size of each
     * 14-int half of the buffer. enrollData calls it before every eye-info query.
     */
    private void initEyeInfoT(int[] tagStV4hIeye) {
        for (int tagi = 0; tagi < 28; tagi++)
            tagStV4hIeye[tagi] = 0;
        tagStV4hIeye[0] = 4 * 14;
        tagStV4hIeye[14] = 4 * 14;
    }

    /**
     * Both methods are invoked on the main thread through the handler that init creates.
     */
    public interface IrisSDKCallback {
        void onSuccess();

        void onError(int errorCode, String msg);
    }
}
