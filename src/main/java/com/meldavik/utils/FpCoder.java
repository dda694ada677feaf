/*
 * Static, stateless helpers for byte order, checksums, printable encodings and bitmap masks. The
 * integer packers split an int into 2 or 4 bytes in little- or big-endian order, and the readers
 * rebuild unsigned 16-bit or signed 32-bit values. XorChk, the 0x30 nibble codec, Base64 and hex
 * converters turn buffers into checksums or text. The two bitmap methods threshold the blue and
 * green channels of a copied image and rebuild the pixels as an ALPHA_8 mask.
 */
package com.meldavik.utils;

import android.graphics.Bitmap;
import android.util.Base64;

public class FpCoder {
    private static final String TAG = FpCoder.class.getSimpleName();

    // big-endian
    public static byte[] Int2Byte(int nVal)
    {
        // Example: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}. The top byte needs no mask because
        // the cast keeps only 8 bits.
        byte[] targets = new byte[4];
        targets[3] = (byte) (nVal & 0xff);
        targets[2] = (byte) ((nVal >> 8) & 0xff);
        targets[1] = (byte) ((nVal >> 16) & 0xff);
        targets[0] = (byte) (nVal >>> 24);
        return  targets;
    }

    // little-endian
    public static byte[] intTo4Byte(int n) {
        // Example: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((n >> 24) & 0xFF);
        bytes[2] = (byte) ((n >> 16) & 0xFF);
        bytes[1] = (byte) ((n >> 8) & 0xFF);
        bytes[0] = (byte) ((n >> 0) & 0xFF);
        return bytes;
    }

    // little-endian
    public static byte[] intTo2Byte(int n) {
        // Only the low 16 bits are kept, so 0x12345 gives {0x45, 0x23} and drops the 0x1.
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((n >> 0) & 0xFF);
        bytes[1] = (byte) ((n >> 8) & 0xFF);
        return bytes;
    }

    public static byte[] intTo2ByteBig(int n) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) ((n >> 0) & 0xFF);
        bytes[0] = (byte) ((n >> 8) & 0xFF);

        return bytes;
    }

    public static byte[] intTo4ByteBig(int n) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((n >> 24) & 0xFF);
        bytes[1] = (byte) ((n >> 16) & 0xFF);
        bytes[2] = (byte) ((n >> 8) & 0xFF);
        bytes[3] = (byte) ((n >> 0) & 0xFF);
        return bytes;
    }

    // reads a big-endian 16-bit value from bytes 9 and 10
    public static int Byte2Int(byte[] res)
    {
        // The array needs at least 11 bytes. Masking after the shift stops a negative byte from
        // sign-extending, so the result stays in 0..65535.
        int targets = (res[10]&0xff)|((res[9]<<8)&0xff00);

        return targets;
    }

    public static int twoByteToInt(byte[] bytes) {
        // Both bytes are masked to unsigned values, so {0x34, 0x12} gives 0x1234 and {0xFF, 0xFF}
        // gives 65535, never a negative number.
        int nu = ((bytes[1] << 8) & 0xff00) + (bytes[0] & 0xff);
        return nu;
    }

    public static int twoByteToIntBig(byte[] bytes) {
        int nu = ((bytes[0] << 8) & 0xff00) + (bytes[1] & 0xff);
        return nu;
    }

    public static int fourByteToInt(byte[] bytes) {
        // The masked parts do not overlap, so adding them is the same as OR-ing them. A top byte
        // of 0x80 or more gives a negative int: {0, 0, 0, 0x80} gives Integer.MIN_VALUE.
        int nu = ((bytes[3] << 24) & 0xff000000) + ((bytes[2] << 16) & 0xff0000) + ((bytes[1] << 8) & 0xff00)
                + (bytes[0] & 0xff);
        return nu;
    }

    public static int fourByteToIntBig(byte[] bytes) {
        int nu = ((bytes[0] << 24) & 0xff000000) + ((bytes[1] << 16) & 0xff0000) + ((bytes[2] << 8) & 0xff00)
                + (bytes[3] & 0xff);
        return nu;
    }

    public static int XorChk(byte[] bufData,int nStartPos,int nDatLen)
    {
        int nChkVal = 0;
        for (int i=0; i < nDatLen; i++)
        {
            // Each byte is taken unsigned, so the result is in 0..255, and a zero length returns
            // 0. Example: 0x12 ^ 0x34 = 0x26.
            nChkVal ^= bufData[nStartPos + i]&0xFF;
        }
        return nChkVal;
    }

    // splits each byte into two nibbles, each stored as 0x30 | nibble
    public static byte[] EncodeX30(byte[] bufData,int nStartPos,int nDatLen)
    {
        // The output is twice as long, high nibble first. 0xA5 becomes {0x3A, 0x35}, so nibbles
        // 0-9 map to ASCII digits and 10-15 to the characters after '9'.
        byte[] bRet = new byte[nDatLen*2];

        for(int i = 0; i< nDatLen; i++ )
        {
            bRet[i*2]=(byte) (((bufData[nStartPos+i]>>>4)&0x0F)|0x30);
            bRet[i*2+1]=(byte) ((bufData[nStartPos+i]&0x0F)|0x30);
        }

        return bRet;
    }

    // joins pairs of 0x30-encoded nibbles back into bytes
    public static byte[] DecodeX30(byte[] bufData,int nStartPos,int nDatLen)
    {
        byte[] bRet = new byte[nDatLen/2];
        for(int i=0; i<nDatLen/2; i++ )
        {
            // Only the low nibble of each input byte is used, so the 0x30 tag drops out. With an
            // odd nDatLen the last byte is skipped.
            bRet[i] = (byte)((((bufData[nStartPos+2*i]&0x0F)<<4) | (bufData[nStartPos+2*i+1]&0x0F)) & 0xFF);
        }

        return bRet;
    }

    public static byte[] EncodeB64(byte[] bArray, int nArrayLen){
        byte[] bRet = Base64.encode(bArray, 0, nArrayLen, Base64.NO_WRAP);
        return bRet;
    }
    public static byte[] DecodeB64(String szB64Val, int nArrayLen){
        byte[] bRet = android.util.Base64.decode(szB64Val, Base64.NO_WRAP);
        return bRet;
    }

    public static String byte2String(byte nByte)
    {
        byte[] bTemp = new byte[1];
        bTemp[0] = nByte;
        return byte2String(bTemp, 0, 1);
    }

    public static String byte2String(byte[] bBuf, int nStartPos, int nDatLen)
    {
        String szTemp="";
        // Adding 0x100 turns a negative byte into its unsigned value: -1 becomes 255 and prints
        // "ff". Output is lowercase and zero-padded, and a zero length returns "".
        for(int i=nStartPos;i<nStartPos+nDatLen;i++)
        {
            String szOne;
            if(bBuf[i]<0)
                szOne = Integer.toHexString(bBuf[i]+0x100);
            else
                szOne = Integer.toHexString(bBuf[i]);
            if(szOne.length()==1) {
                szOne = "0" + szOne;
            }
            szTemp+=(szOne+"");
        }

        return szTemp;
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Unlike byte2String, null or empty input returns null rather than "".
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static byte[] hexStringToBytes(String str){
        if (str == null || str.trim().equals("")) {
            return new byte[0];
        }

        // Each character pair becomes one byte, so "ff" becomes -1 after the cast. An odd trailing
        // character is dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            String subStr = str.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }

        return bytes;
    }

    public static Bitmap getTransparentBitmap(Bitmap bmFinger,int color){
        // The mutable ARGB_8888 copy gives getPixels a known 32-bit layout, whatever format the
        // source has.
        Bitmap sourceImg = bmFinger.copy(Bitmap.Config.ARGB_8888, true);
        int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];

        sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0,
                sourceImg.getWidth(), sourceImg.getHeight());
        int threshold = 0xEE;//238
        int threshold1 = 0xEE << 8;
        for (int i = 0; i < argb.length; i++) {
            // The low byte is blue and the next byte is green. Because the bitmap is rebuilt as
            // ALPHA_8, only each value's top byte survives. Matching pixels get the top byte of
            // color minus the blue value shifted into that byte; all other pixels get alpha 0 and
            // become transparent.
            if ((argb[i]&0xFF)<= threshold
                    && (argb[i]&0xFF00) <= threshold1)
                argb[i] = color- (argb[i] << 24);
                    else
                argb[i] = 0 | (argb[i] & 0x00FF0000);
        }
        sourceImg = Bitmap.createBitmap(argb, sourceImg.getWidth(),
                sourceImg.getHeight(), Bitmap.Config.ALPHA_8);

        return sourceImg;
    }

    public static Bitmap getRedTransparentBitmap(Bitmap bmFinger)  {
        Bitmap sourceImg = bmFinger.copy(Bitmap.Config.ARGB_8888, true);
        int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];

        sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0,
                sourceImg.getWidth(), sourceImg.getHeight());
        int threshold = 0x96;//150
        int threshold1 = 0x96 << 8;
        for (int i = 0; i < argb.length; i++) {
            // Pixels whose blue and green are both at most 150 become opaque; all others become
            // transparent. Example: 0xFF808080 has blue 0x80 and green 0x80, so it becomes opaque.
            if ((argb[i]&0xFF)<= threshold
                    && (argb[i]&0xFF00) <= threshold1)
                argb[i] = ((255<< 24)|(argb[i] & 0x00FF0000));
            else
                argb[i] = 0 | (argb[i] & 0xFF0000);
        }
        sourceImg = Bitmap.createBitmap(argb, sourceImg.getWidth(),
                sourceImg.getHeight(), Bitmap.Config.ALPHA_8);

        return sourceImg;
    }
}
