/*
 * Formats the current moment in the default time zone, building a fresh SimpleDateFormat on every
 * call so no formatter is shared between threads.
 */
package com.tortatix.sdk.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Util {
    private Util() {
    }

    /** Today as yyyy-MM-dd. */
    public static String getCurrentDate() {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Now as HH:mm:ss. */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }
}
