package com.meldavik.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Device configuration used by the licence calls.
 */
public class EcConfig {

    /**
     * The device's unique id: its ANDROID_ID, the default UniqueType.
     */
    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
