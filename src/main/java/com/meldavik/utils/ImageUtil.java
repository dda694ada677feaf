package com.meldavik.utils;

/**
 * Image helpers: grey frames as 8-bit BMP files, and YUV420 semi-planar rotation.
 */
public class ImageUtil {

    /**
     * 14-byte file header, 40-byte info header and a 256-entry grey palette.
     */
    public static final int BMP_HEADER_SIZE = 14 + 40 + 256 * 4;

    private byte[] mBmpImgBuf;

    /**
     * Keeps an 8-bit greyscale BMP of the first width * height bytes of raw; getBmpImgBuf returns it.
     */
    public void saveRawAsBmpBuf(byte[] raw, int width, int height) {
        int rowSize = (width + 3) & ~3;
        int imageSize = rowSize * height;
        byte[] bmp = new byte[BMP_HEADER_SIZE + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, BMP_HEADER_SIZE);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        putInt(bmp, 26, 1 | (8 << 16)); // one plane, 8 bits per pixel
        putInt(bmp, 34, imageSize);
        putInt(bmp, 46, 256);
        for (int i = 0; i < 256; i++) {
            int p = 54 + i * 4;
            bmp[p] = bmp[p + 1] = bmp[p + 2] = (byte) i;
        }
        // BMP rows run bottom-up.
        for (int y = 0; y < height; y++) {
            System.arraycopy(raw, y * width, bmp, BMP_HEADER_SIZE + (height - 1 - y) * rowSize, width);
        }
        mBmpImgBuf = bmp;
    }

    public byte[] getBmpImgBuf() {
        return mBmpImgBuf;
    }

    private static void putInt(byte[] buf, int pos, int value) {
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
        buf[pos + 2] = (byte) (value >> 16);
        buf[pos + 3] = (byte) (value >> 24);
    }

    /**
     * Turns a YUV420 semi-planar frame (width * height luma bytes, then width * height / 2
     * interleaved chroma bytes) by 180 degrees into dst.
     */
    public static void rotateSP180Fast(byte[] src, byte[] dst, int width, int height) {
        int lumaSize = width * height;
        for (int i = 0; i < lumaSize; i++) {
            dst[i] = src[lumaSize - 1 - i];
        }
        int pairs = lumaSize / 4;
        for (int i = 0; i < pairs; i++) {
            int from = lumaSize + (pairs - 1 - i) * 2;
            dst[lumaSize + i * 2] = src[from];
            dst[lumaSize + i * 2 + 1] = src[from + 1];
        }
    }
}
