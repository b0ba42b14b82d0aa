/*
 * Receives the rental-start result and moves DashboardActivity into the ride. On success it stores
 * the rental id and then branches on lock type. Mechanical locks get their unlock code shown and
 * an end-rental button. Other assets that are not e-scooters open their lock through
 * activity.lock. The trip is then marked started, views are refreshed and pinging begins.
 * E-scooters also get a status check and the in-ride guide. An error response shows the API error,
 * and isRequestingRental is cleared after either response branch.
 */
package com.veldelia.brite.activity

import android.os.Handler
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.TextView
import com.veldelia.brite.R
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.rental.RentalResult
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.utils.BloomVibrator
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles rental start api result response
 */
class RentalResponseCallback(private val activity: DashboardActivity) : Callback<RentalResult> {
    override fun onResponse(call: Call<RentalResult>, response: Response<RentalResult>) {
        activity.dismissProgressDialog()
        BloomVibrator.VibrateSuccess(activity)
        if (response.isSuccessful && response.body() != null) {
            // Appending "" turns the id into a String for rentalID; a null body never gets here
            // because of the check above.
            TripData.getInstance().rentalID = response.body()!!.rentalResultData.rentalId.toString() + ""
            // The null check is repeated in each operand because && binds tighter than ||;
            // MECHANICAL or MECHANICAL_BLE takes the code-display path.
            if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.MECHANICAL) || activity.lock != null && activity.lock!!.isLockType(
                    Bike.LockType.MECHANICAL_BLE)
            ) {
                activity.dismissProgressDialog()
                val mechLockCodeText = activity.findViewById<TextView>(R.id.textViewLockCode)
                mechLockCodeText.visibility = View.INVISIBLE
                activity.displayLockCode(TripData.getInstance().selectedBike.bike.unlockCode)
                val endRentalButton = activity.findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock)
                endRentalButton.setOnClickListener { activity.onClickEndRental() }
                activity.setRentalViewToEScooterStop()
                endRentalButton.text = activity.getString(R.string.mech_end_rental)
            } else {
                // E-scooters skip the lock here and are handled by the status check further down.
                if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                    activity.showUnlockingDialog()
                    activity.LOCK_CONNECT_REASON = activity.LOCK_CONNECT_REASON_UNLOCK
                    activity.lock?.unlock()
                    activity.isUnlockFromQR = false // used the button
                }
            } 
            TripData.getInstance().setTripStarted()
            activity.refreshViews()
            activity.startPinging()

            /*
        * If e-scooter is selected, display the options to lock/unlock,
        * and start checking the status of the unlock
        *
         */
            if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                // Determine which type of lock, then proceed accordingly.
                val bike = TripData.getInstance().selectedBike?.bike!!

                // Bike have cable lock
                if (bike.assetType == "e-scooter-cable") {
                    activity.showProgressDialog("Unlocking cable")
                    // Cable scooters wait 2000 ms on a Handler of the calling thread, with
                    // progress text, before the status check; other e-scooters are checked at
                    // once.
                    Handler().postDelayed({
                        activity.showProgressDialog("Cable unlocked")
                        activity.checkEScooterStatus(TripData.getInstance().selectedBike.bike, true)
                    }, 2000)
                } else {
                    activity.checkEScooterStatus(TripData.getInstance().selectedBike.bike, true)
                }

                // Show the tutorial explaining the different interactions, after
                // scanning the QR code.
                activity.showGuide("in_ride", false, true)
            }
        } else {
            activity.showInfoDialog(activity.getApiError(response), BloomAnimations.TRY_AGAIN)
        }
        // This runs after both the success and the error branch, so another rental request can be
        // made.
        activity.isRequestingRental = false
    }

    override fun onFailure(call: Call<RentalResult>, t: Throwable) {
        // A network failure is shown, and the progress closes with it; the rider starts again
        // when ready, so the flag is cleared.
        activity.isRequestingRental = false
        activity.showInfoDialog(activity.getString(R.string.internet_error), BloomAnimations.TRY_AGAIN)
    }
}
