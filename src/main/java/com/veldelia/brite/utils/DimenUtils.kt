/*
 * Converts dp to whole pixels with the system display density; for example, 16 dp at density 2.5
 * gives 40 px.
 */
package com.veldelia.brite.utils

import android.content.Context
import android.content.res.Resources

object DimenUtils {

    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
