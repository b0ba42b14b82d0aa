/*
 * Passes each message to android.util.Log at the level of the method called, but only while
 * BuildConfig.logEnabled is true; otherwise every call returns without writing anything.
 */
package com.veldelia.brite.utils.logger;

import com.veldelia.brite.BuildConfig;

/**
 * android.util.Log for the app: writes only when BuildConfig.logEnabled is set, and takes null
 * messages.
 */
public final class Log {

    /**
     * Tag used by the one-argument v(msg), which forwards to v(TAG, msg).
     */
    private static final String TAG = "Brite";

    private Log() {
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so android.util.Log never
        // receives null.
        if (BuildConfig.logEnabled) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.logEnabled) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.logEnabled) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.logEnabled) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.logEnabled) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (BuildConfig.logEnabled) android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
