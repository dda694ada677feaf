/*
 * Checks FpCoder's static helpers with hand-built byte arrays: integer and byte conversions in
 * both byte orders, an XOR checksum, two text encodings, hex strings, and bitmap masks that keep
 * dark pixels. Native graphics mode makes the bitmap pixels come from real drawing.
 */
package com.meldavik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FpCoderTest {

    /**
     * Takes ints so values above 0x7F need no casts; each is narrowed to its low byte.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void byteOrderConversions() {
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78), FpCoder.Int2Byte(0x12345678));
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78), FpCoder.intTo4ByteBig(0x12345678));
        assertArrayEquals(bytes(0x78, 0x56, 0x34, 0x12), FpCoder.intTo4Byte(0x12345678));
        assertArrayEquals(bytes(0x34, 0x12), FpCoder.intTo2Byte(0x1234));
        // Only the low 16 bits are kept, so 0x51234 gives 0x12, 0x34.
        assertArrayEquals(bytes(0x12, 0x34), FpCoder.intTo2ByteBig(0x51234));
        assertEquals(0xFF01, FpCoder.twoByteToInt(bytes(0x01, 0xFF)));
        assertEquals(0x01FF, FpCoder.twoByteToIntBig(bytes(0x01, 0xFF)));
        assertEquals(0x80000001, FpCoder.fourByteToInt(bytes(0x01, 0, 0, 0x80)));
        assertEquals(0x80000001, FpCoder.fourByteToIntBig(bytes(0x80, 0, 0, 0x01)));
        // Only the last two of the eleven bytes are non-zero, and they are expected to read back
        // as 0xABCD.
        assertEquals(0xABCD, FpCoder.Byte2Int(bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0xAB, 0xCD)));
    }

    @Test
    public void checksumAndTextEncodings() {
        // XOR of 2 bytes starting at index 1: 0x01 ^ 0x03 = 0x02, with the 0x09 at index 0 left
        // out.
        assertEquals(0x02, FpCoder.XorChk(bytes(0x09, 0x01, 0x03), 1, 2));
        // Each nibble becomes one character, nibble + 0x30: 0xA7 gives 0x3A 0x37 and 0x01 gives
        // 0x30 0x31. When decoding a length of 5, the unpaired fifth byte is ignored.
        assertArrayEquals(bytes(0x3A, 0x37, 0x30, 0x31), FpCoder.EncodeX30(bytes(0xA7, 0x01), 0, 2));
        assertArrayEquals(bytes(0xA7, 0x01), FpCoder.DecodeX30(bytes(0x3A, 0x37, 0x30, 0x31, 0x3F), 0, 5));
        // Only the first 4 bytes are encoded, so the trailing 9 is not in the output.
        assertEquals("AQID/w==", new String(FpCoder.EncodeB64(bytes(1, 2, 3, 0xFF, 9), 4)));
        assertArrayEquals(bytes(1, 2, 3, 0xFF), FpCoder.DecodeB64("AQID/w==", 4));
        assertEquals("0aff", FpCoder.byte2String(bytes(0x0A, 0xFF), 0, 2));
        assertEquals("80", FpCoder.byte2String((byte) 0x80));
        assertEquals("00ff7f", FpCoder.bytesToHexString(bytes(0, 0xFF, 0x7F)));
        // An empty array gives null, not an empty string; in the reverse direction a trailing odd
        // digit is dropped and a blank string gives an empty array.
        assertNull(FpCoder.bytesToHexString(new byte[0]));
        assertArrayEquals(bytes(0, 0xFF, 0x7F), FpCoder.hexStringToBytes("00ff7f1"));
        assertArrayEquals(new byte[0], FpCoder.hexStringToBytes(" "));
    }

    @Test
    public void bitmapMasksKeepDarkPixels() {
        // One dark and one light opaque pixel.
        Bitmap print = Bitmap.createBitmap(new int[]{0xFF102030, 0xFFF0F0F0}, 2, 1, Bitmap.Config.ARGB_8888);
        Bitmap red = FpCoder.getRedTransparentBitmap(print);
        // The red mask is ALPHA_8, opaque on the dark pixel and transparent on the light one. The
        // tinted mask gives the dark pixel alpha 0xCF. Neither mask changes the source bitmap.
        assertEquals(Bitmap.Config.ALPHA_8, red.getConfig());
        assertEquals(255, Color.alpha(red.getPixel(0, 0)));
        assertEquals(0, Color.alpha(red.getPixel(1, 0)));
        Bitmap tinted = FpCoder.getTransparentBitmap(print, 0xFF00FF00);
        assertEquals(0xCF, Color.alpha(tinted.getPixel(0, 0)));
        assertEquals(0, Color.alpha(tinted.getPixel(1, 0)));
        assertEquals(0xFF102030, print.getPixel(0, 0));
    }
}
