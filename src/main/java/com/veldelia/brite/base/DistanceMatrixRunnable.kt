/*
 * Writes the first element of a distance matrix into the trip distance and duration views. The
 * distance's leading number is rounded when it is 1 or more. A view is shrunk to 16dp when its
 * number is longer than four characters. The unit words go to decreaseFontSize at 12dp. The final
 * distance text is then stored as the user's trip distance.
 */
package com.veldelia.brite.base

import android.support.v7.widget.AppCompatTextView
import android.util.TypedValue

import com.google.maps.model.DistanceMatrix
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.utils.DimenUtils

internal class DistanceMatrixRunnable(
    private val callback: DistanceMatrixCallback,
    private val result: DistanceMatrix,
) : Runnable {

    override fun run() {
        // Only row 0, element 0 is read; when it has no distance, no view is touched.
        if (result.rows[0].elements[0].distance != null) {
            var distance = result.rows[0].elements[0].distance.humanReadable
            val duration = result.rows[0].elements[0].duration.humanReadable

            // Round a decimal leading number of 1 or more to a whole number
            if (distance.split(" ")[0].contains(".") && distance.split(" ")[0].toDouble() >= 1) {
                // Example: "2.6 km" becomes "3 km"; 2.5 rounds up to 3. "0.3 mi" stays.
                distance = distance.replace(distance.split(" ")[0], Math.round(distance.split(" ")[0].toDouble()).toString())
            }

            // A number longer than four characters, such as "1,234", sets the whole view to 16dp
            // converted to pixels.
            if (duration.split(" ")[0].length > 4) {
                val textView = callback.activity.findViewById(R.id.textDuration) as AppCompatTextView
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.dpToPx(16) * 1.0f)
            }

            // Same shrink rule for the distance, checked after rounding.
            if (distance.split(" ")[0].length > 4) {
                val textView = callback.activity.findViewById(R.id.textDistance) as AppCompatTextView
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.dpToPx(16) * 1.0f)
            }

            (callback.activity.findViewById(R.id.textDuration) as AppCompatTextView).text =
                callback.activity.decreaseFontSize(duration, duration.split(" ")[1], DimenUtils.dpToPx(12))

            // For two-part durations such as "1 hour 5 mins", index 3 is "mins", and this text
            // replaces the one set just above.
            if (duration.split(" ").size > 3) {
                (callback.activity.findViewById(R.id.textDuration) as AppCompatTextView).text =
                    callback.activity.decreaseFontSize(duration, duration.split(" ")[3], DimenUtils.dpToPx(12))
            }

            (callback.activity.findViewById(R.id.textDistance) as AppCompatTextView).text =
                callback.activity.decreaseFontSize(distance, distance.split(" ")[1], DimenUtils.dpToPx(12))

            // Read back from the view, so the stored value is the rounded distance text.
            App.userData.tripDistance =
                (callback.activity.findViewById(R.id.textDistance) as AppCompatTextView).text.toString()
        }
    }
}
