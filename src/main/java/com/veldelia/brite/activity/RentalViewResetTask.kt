/*
 * Timer task that, on the UI thread, moves the dashboard to the e-scooter start view when TripData
 * still shows a reserved bike, then cancels itself.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.constant.TripData
import java.util.TimerTask


class RentalViewResetTask
(private val mActivity: DashboardActivity) : TimerTask() {
    override fun run() {

        mActivity.runOnUiThread {

            if (TripData.getInstance().isBikeReserved) {
                mActivity.setRentalViewToEScooterStart()
            }

        }
        // Cancels future runs right after posting the UI work, so a repeating schedule fires at
        // most once more.
        this@RentalViewResetTask.cancel()
    }
}
