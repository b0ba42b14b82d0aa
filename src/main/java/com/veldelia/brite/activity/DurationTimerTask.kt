/*
 * Refreshes the trip duration label on DashboardActivity's UI thread when the timer fires. It
 * builds the label from TripData's elapsed time with the second word shrunk through
 * decreaseFontSize. If the shown text has more than three words, it shrinks the fourth word too.
 */
package com.veldelia.brite.activity

import android.support.v7.widget.AppCompatTextView
import com.veldelia.brite.R
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.utils.DimenUtils
import java.util.TimerTask

class DurationTimerTask(private val activity: DashboardActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            val textDuration = activity.findViewById<AppCompatTextView>(R.id.textDuration)
            // elapsedTime must contain at least one space, or split(" ")[1] throws.
            textDuration.text = activity.decreaseFontSize(
                TripData.getInstance().elapsedTime,
                TripData.getInstance().elapsedTime.split(" ")[1],
                DimenUtils.dpToPx(12)
            )
            val shownText = activity.findViewById<AppCompatTextView>(R.id.textDuration).text.toString()
            // The text is read back from the view so the second pass works on what
            // decreaseFontSize produced; for a four-word text such as "a b c d", "d" is shrunk as
            // well.
            if (shownText.split(" ").size > 3) {
                textDuration.text = activity.decreaseFontSize(
                    shownText,
                    shownText.split(" ")[3],
                    DimenUtils.dpToPx(12)
                )
            }
        }
    }
}
