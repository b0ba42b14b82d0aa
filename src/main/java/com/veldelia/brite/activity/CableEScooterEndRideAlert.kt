/*
 * Shows a cable e-scooter alert worded for pausing or for ending the ride. Its positive button
 * calls the matching dashboard action, and cancel only closes the alert.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.R
import com.veldelia.brite.views.BloomNewAlert

internal class CableEScooterEndRideAlert(private val activity: DashboardActivity, private val isPause: Boolean) : Runnable {

    override fun run() {
        BloomNewAlert.newInstance(activity)
                .withTitle(activity.getString(R.string.str_alert))
                .withMessage(activity.getString(if (isPause) R.string.escooter_cable_insert_pin_pause_message else R.string.escooter_cable_insert_pin_message))
                .withPositiveButton(activity.getString(if (isPause) R.string.str_pause else R.string.str_end_ride)) {
                    // The one isPause flag picks the message, the button label and the action, so
                    // the three always match.
                    if (isPause) {
                        activity.pauseEScooterRide()
                    } else {
                        activity.endEScooterRide()
                    }
                }.withNegativeButton(activity.getString(R.string.str_cancel)).show()
    }
}
