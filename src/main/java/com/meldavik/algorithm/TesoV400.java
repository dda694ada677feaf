/*
 * Declares the Java entry points into a native iris library as static native methods, with no Java
 * logic of their own. The static initializer loads the library when the class is first
 * initialized, so every call below depends on that load succeeding. Array parameters are passed by
 * reference, so the native side can write results into them as well as return an int. The handle
 * that nativeTcMobiDinit writes into phDevice[0] is, per its comment, the one nativeTcMobiDexit
 * releases.
 */
package com.meldavik.algorithm;

/**
 * JNI bindings to the native iris algorithm library.
 */
public class TesoV400 {

    static {
        // Runs once, during class initialization. If the library cannot be found, this throws
        // UnsatisfiedLinkError and the class fails to initialize, so none of the native methods
        // can be used.
        System.loadLibrary("SslyIris");
    }

    public native static int nativeTcMobiSmall(int iMode, byte[] frameData, byte[] output, long pWrapper);

    public native static int nativeMeldaVikEnter(int iUniqueType, String szLicence, String szUniqueID, String szLabel,
                                                byte[] lpCreateResult);

    public native static String nativeECLic(int iUniqueType, String szLicence, int[] iUnique, int[] iResult);

    /**
     * @param phDevice receives the native handle in phDevice[0]
     */
    public native static int nativeTcMobiDinit(long[] phDevice, int iMaxTemplates, int iFlags, int iScenes,
                                               int timeOut, int extraParam1, int extraParam2);

    public native static int nativeTcMobiFrame(byte[] pRGBData, int nRGBWidth, int nRGBHeight, long extendData);

    public native static int nativeTcMobiIsoGo(int iExtractMode, int[] pRect, int nWidth,
                                               int nHeigt, long pWrapper);

    /**
     * Releases the native handle.
     */
    public native static int nativeTcMobiDexit(long pWrapper);

    public native static int nativeTcMobiVersn(Object obj, int iVersion, char[] sValue);

    public native static int nativeTcMobipFea(byte[] frameData, int width, byte[] pIrisData, int nEyeCount,
                                              final int nLeftInitAreaX, final int nLeftInitAreaY,
                                              final int nLeftInitAreaWidth, final int nLeftInitAreaHeight);

    /**
     * Compares two feature buffers.
     */
    public native static int nativeTcMobiComp(byte[] feature1, byte[] feature2, int nFeatureCount, int nComparisonType);

    public native static int nativeTcMobiCam(byte[] iImageData, int iImageWidth, int iImageHeight);

    /**
     * nWidth and nHeight are arrays rather than plain ints, so the native side can write values
     * back through them.
     */
    public native static int nativeTcGetImage(byte[] frameData, byte[] output, int[] nWidth, int[] nHeight, byte[] pExt,
                                              int nABSx, int nABSy, int nABSWidth, int nABSHeight, int nRatio, int nQuality,
                                              int isFormat);

    public native static int nativeTcImageTran(byte[] frameData, int nWidth, int nHeight, int nTranType);

    public native static int nativeTcMobiCor(byte[] frameData, int nWidth, int nHeight, int[] pEyeCenterX,
                                             int[] pEyeCenterY, int nEyeCount);

    /**
     * pNewLength is an array for the same reason, letting the native side report a length
     * alongside the int it returns.
     */
    public native static int nativeTcStdCard(byte[] lpSourceBuf, int nWidth, int nHeight, int nFormat, byte[] pNewBuffer,
                                             int[] pNewLength);

    public native static int nativeTcImgJudge(byte[] iImageData, int nWidth, int nHeight, int nFullWidth, int nFullHeight,
                                              int[] pIntputImageType, int nIrisRadiusMin);
}
