package com.veldelia.brite.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Null is matched as an empty string, which fails the pattern.
     */
    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email == null ? "" : email).matches();
    }

    /**
     * The device's ANDROID_ID, used as the prefix of uploaded file names.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
