package com.veldelia.brite.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Starts screens.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static void START(Context context, Class<?> activity) {
        context.startActivity(new Intent(context, activity));
    }

    /**
     * Starts the screen as the only one of a new task, so back leaves the app.
     */
    public static void CLEAR_START(Context context, Class<?> activity) {
        context.startActivity(new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
