package com.tortatix.sdk.core.util;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.UUID;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    /** A stable id of this device's build and model. */
    public static String getDeviceId() {
        // Same fingerprint, maker and model give the same id. So two devices of one model and
        // build share it, and a system update that changes the fingerprint changes it.
        String device = Build.FINGERPRINT + "/" + Build.MANUFACTURER + "/" + Build.MODEL;
        // A name-based (MD5) UUID of the string.
        return UUID.nameUUIDFromBytes(device.getBytes(Charset.forName("UTF-8"))).toString();
    }

    /** Maker, model and Android version, e.g. "Google Pixel, Android 15". */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
