/*
 * Forwards each level to android.util.Log with the caller's tag. The one-argument e is the
 * exception and uses the fixed MeldaVik tag, and HexOut logs a byte range as hex at info level.
 */
package com.meldavik.util;

import android.util.Log;

/**
 * Log output of the library, over android.util.Log.
 */
public class Logs {

    private static final String TAG = "MeldaVik";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Logs len bytes of data from start as space-separated hex.
     */
    public static void HexOut(String tag, byte[] data, int start, int len) {
        StringBuilder sb = new StringBuilder();
        // Stops at the array end, so a len running past it logs only the bytes that exist.
        for (int i = start; i < start + len && i < data.length; i++) {
            // %02X prints a negative byte as its unsigned value, so -1 gives FF.
            sb.append(String.format("%02X ", data[i]));
        }
        // trim drops the trailing space, and an empty range logs an empty string.
        Log.i(tag, sb.toString().trim());
    }
}
