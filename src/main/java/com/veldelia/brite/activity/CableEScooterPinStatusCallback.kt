/*
 * Handles the server's answer about a cable e-scooter's pin. Status 0 asks the rider to confirm
 * the pin is inserted: OK checks the pin again and cancel unlocks the scooter. Status 1 shows the
 * paused alert if TripData marks the trip paused, and otherwise ends the rental. Any other answer
 * loops back into the pin check.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.R
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.views.BloomNewAlert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CableEScooterPinStatusCallback(private val activity: DashboardActivity, private val bike: Bike) : Callback<APIResult> {

    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
        // The progress dialog closes before any branch runs, including the retry path.
        activity.dismissProgressDialog()
        if (response.isSuccessful && response.body()?.data?.status == 0) {
            BloomNewAlert.newInstance(activity)
                    .withTitle(activity.getString(R.string.escooter_end_ride_head))
                    .withMessage(activity.getString(R.string.escooter_cable_confirm_insert_pin_message))
                    .withPositiveButton(activity.getString(R.string.str_ok)) {
                        activity.checkCableEScooterPinStatus(bike)
                    }.withNegativeButton(activity.getString(R.string.str_cancel)) {
                        activity.unlockEScooter(bike)
                    }.show()
        } else if (response.isSuccessful && response.body()?.data?.status == 1) {
            // A paused trip is not ended here; the rider gets the paused alert instead.
            if (TripData.getInstance().isTripPaused) {
                activity.showPausedAlert()
            } else {
                activity.endRental(6)
            }
        } else {
            // Any other response re-runs the pin check right away; a network failure is shown
            // instead.
            activity.checkCableEScooterPinStatus(bike)
        }
    }

    override fun onFailure(call: Call<APIResult>, t: Throwable) {
        activity.showInfoDialog(activity.getString(R.string.internet_error), BloomAnimations.TRY_AGAIN)
    }
}
