/*
 * Polls an e-scooter's status until it matches the request. After a start, status 0 resumes a
 * paused trip and switches the view to the stop state. After a stop, status 1 ends the rental. For
 * a cable e-scooter it first schedules a pin check 4 seconds later.
 */
package com.veldelia.brite.activity

import android.os.Handler
import com.veldelia.brite.R
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EScooterStatusCallback(private val activity: DashboardActivity, private val isStart: Boolean, private val bike: Bike) : Callback<APIResult> {

    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
        // The progress dialog closes only on a matching status, so it stays up while the checks
        // repeat.
        if (response.isSuccessful && isStart && response.body()?.data?.status == 0) {
            activity.dismissProgressDialog()
            if (TripData.getInstance().isTripPaused) {
                activity.changePauseState(false)
            }
            activity.setRentalViewToEScooterStop()
            return
        }

        if (response.isSuccessful && !isStart && response.body()?.data?.status == 1) {
            activity.dismissProgressDialog()
            // Only this exact asset type string takes the pin path; any other type ends the rental
            // directly with 12.
            if (bike.assetType == "e-scooter-cable") {
                activity.showProgressDialog(activity.getString(R.string.checking_pin_lock_escooter))
                val handler = Handler()
                handler.postDelayed({ activity.checkCableEScooterPinStatus(bike) }, (4 * 1000).toLong())
            } else
                activity.endRental(12)
            return
        }

        // Every other answer repeats the same status check; a network failure is shown instead.
        activity.checkEScooterStatus(bike, isStart)
    }

    override fun onFailure(call: Call<APIResult>, t: Throwable) {
        activity.showInfoDialog(activity.getString(R.string.internet_error), BloomAnimations.TRY_AGAIN)
    }
}
