/*
 * Plays one-shot vibration patterns and skips devices without a vibrator service.
 */
package com.veldelia.brite.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Short vibration patterns for success and error.
 */
public final class BloomVibrator {

    private BloomVibrator() {
    }

    public static void VibrateError(Context context) {
        // Starts at once, then plays three 150 ms pulses separated by 100 ms pauses; success is a
        // single 80 ms pulse.
        vibrate(context, new long[]{0, 150, 100, 150, 100, 150});
    }

    public static void VibrateSuccess(Context context) {
        vibrate(context, new long[]{0, 80});
    }

    private static void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The repeat index -1 plays the pattern once.
        if (vibrator != null) vibrator.vibrate(pattern, -1);
    }
}
