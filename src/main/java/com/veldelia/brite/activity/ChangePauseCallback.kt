/*
 * Applies the server's reply to a pause or resume request. On success the new flag is stored in
 * TripData. When pausing, the lock connection reason is marked done before the lock disconnects,
 * and the rental view switches to the e-scooter start state. A cable e-scooter then gets a
 * progress dialog and a pin check 4 seconds later. Other assets show the paused alert only when
 * pausing with the activity in the foreground.
 */
package com.veldelia.brite.activity

import android.os.Handler
import com.veldelia.brite.R
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.utils.logger.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePauseCallback(private val activity: DashboardActivity, private val isPaused: Boolean) : Callback<APIResult> {

    override fun onResponse(call: Call<APIResult>?, response: Response<APIResult>?) {
        activity.dismissProgressDialog()

        // On a null or unsuccessful response the error is shown, closing the progress with it, and
        // TripData is left as is.
        if (response == null || !response.isSuccessful) {
            activity.showInfoDialog(if (response == null) activity.getString(R.string.internet_error) else activity.getApiError(response), BloomAnimations.TRY_AGAIN)
        } else {
            Log.v("Pause state changed : " + isPaused)
            TripData.getInstance().isTripPaused = isPaused

            if (isPaused) {
                Log.v("Republic detected lock connection got disconnected don't panic just pause ride.  because ride is finished ")
                // The reason is set before disconnect() so that any disconnect handling reads
                // LOCK_CONNECT_REASON_DONE.
                activity.LOCK_CONNECT_REASON = activity.LOCK_CONNECT_REASON_DONE
                activity.lock?.disconnect()
            }

            if (isPaused)
                activity.setRentalViewToEScooterStart()

            // The !! throws if TripData has no selected bike or asset type when the reply arrives.
            when (TripData.getInstance()?.selectedBike?.bike?.assetType!!) {
                "e-scooter-cable" -> {
                    activity.showProgressDialog(activity.getString(R.string.checking_pin))
                    // Handler() takes the Looper of the thread running this callback. The delay is
                    // 4 * 1000 = 4000 ms, converted to Long.
                    val handler = Handler()
                    handler.postDelayed({ activity.checkCableEScooterPinStatus(TripData.getInstance().selectedBike.bike) }, (4 * 1000).toLong())
                }
                else -> {
                    if (!activity.isBackground && isPaused) {
                        activity.showPausedAlert()
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<APIResult>?, t: Throwable?) {
        Log.v("Pause update error")
        // TripData still holds the unchanged state; the progress closes with the error shown.
        activity.showInfoDialog(activity.getString(R.string.internet_error), BloomAnimations.TRY_AGAIN)
    }
}
