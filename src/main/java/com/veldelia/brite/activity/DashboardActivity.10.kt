package com.veldelia.brite.activity

import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v7.widget.CardView
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.fragments.RentalSummaryDialogFragment
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.views.SwipePlayButton
import com.veldelia.brite.views.SwipeStopButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(),
        NavigationView.OnNavigationItemSelectedListener,
        BloomLock.LockCallbacks {

    private var isNeedToEndRental = false
    private var needToshowReserve: Boolean = false
    var rentalSummary: RentalSummaryDialogFragment? = null


    fun setRentalViewToEScooterStop() {
        // Without a selected bike no view changes and no swipe listener is attached.
        if (TripData.getInstance().selectedBike != null) {
            findViewById<FloatingActionButton>(R.id.fabReserve)?.visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabVoice)?.visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabQR)?.visibility = View.GONE
            findViewById<CardView>(R.id.cardView)?.visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.fabLocation)?.visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabCancelReservation)?.visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabCancelReservationEscooter)?.visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.buttonGetMeThere)?.visibility = View.GONE
            findViewById<TextView>(R.id.tag_paused)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layEScooterRental)?.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layAmt)?.visibility = View.VISIBLE

            // The Elvis throw makes a non-null assetType a precondition here. contains() matches
            // both "e-scooter" and "e-scooter-cable", so cable scooters take this branch too.
            if (TripData.getInstance().selectedBike?.bike?.assetType?.contains("e-scooter") ?: throw NullPointerException()) {
                findViewById<ImageView>(R.id.img_bat)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.txt_miles)?.visibility = View.VISIBLE

                findViewById<ImageView>(R.id.img_bat)?.setImageResource(getEScooterBatteryIcon())
                findViewById<TextView>(R.id.txt_miles)?.text = TripData.getInstance().selectedBike?.bike?.remaining_distance
            } else {
                findViewById<ImageView>(R.id.img_bat)?.visibility = View.GONE
                findViewById<TextView>(R.id.txt_miles)?.visibility = View.GONE
            }

            findViewById<SwipePlayButton>(R.id.swipePlayButton)?.visibility = View.GONE
            findViewById<SwipeStopButton>(R.id.swipeStopButton)?.visibility = View.VISIBLE
            findViewById<SwipeStopButton>(R.id.swipeStopButton)?.isEnabled = true
            // The button is reset before the listener is attached, so it starts from its unswiped
            // position.
            findViewById<SwipeStopButton>(R.id.swipeStopButton)?.reset()

            findViewById<SwipeStopButton>(R.id.swipeStopButton)
                    ?.setSwipeCompleteListener(object : SwipeStopButton.SwipeCompleteListener {
                override fun onSwipeCompeted() {
                    // The error-dialog flags change before the button resets and the end/pause
                    // flow runs.
                    changeErrorDialogFlags()
                    findViewById<SwipeStopButton>(R.id.swipeStopButton)?.reset()

                    // Any "e-scooter" type, cable or not, gets the pause/end choice. Other assets
                    // go straight to onClickEndRental(). A null assetType throws here as well.
                    if (TripData.getInstance().selectedBike?.bike?.assetType?.contains("e-scooter") ?: throw NullPointerException()) {
                        showPauseOrEndIfNeededForEScooter()
                    } else {
                        onClickEndRental()
                    }
                }

            })
        }

    }

    fun resetEScooterViews() {
        needToshowReserve = false
        findViewById<RelativeLayout>(R.id.layEScooterRental)?.visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabVoice)?.visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabLocationEscooter)?.visibility = View.GONE
    }


    /**
     * Nothing happens unless a rental has started. isStart only picks the progress text. The
     * response is not read, so success and failure both just close the dialog.
     */
    fun checkEScooterStatus(bike: Bike, isStart: Boolean) {
        if (TripData.getInstance().isRentalStarted) {
            showProgressDialog(getString(if (isStart) R.string.unlocking_escooter else R.string.locking_escooter))

            App.retrofit?.create(API.System::class.java)
                    ?.getEScooterStatus(bike)
                    ?.enqueue(object : Callback<APIResult> {
                        override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                            dismissProgressDialog()
                        }

                        override fun onFailure(call: Call<APIResult>, t: Throwable) {
                            dismissProgressDialog()
                        }
                    })
        }

    }

    /**
     * Unlike checkEScooterStatus, this shows its dialog whether or not a rental has started.
     */
    fun checkCableEScooterPinStatus(bike: Bike) {
        showProgressDialog(getString(R.string.checking_pin_lock_escooter))

        App.retrofit?.create(API.System::class.java)
                ?.getEScooterCablePinStatus(bike)
                ?.enqueue(object : Callback<APIResult> {
                    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                        dismissProgressDialog()
                    }

                    override fun onFailure(call: Call<APIResult>, t: Throwable) {
                        dismissProgressDialog()
                    }
                })
    }

    fun playEscooterVoice(bike: Bike?) {
        // A null bike returns before any dialog is shown, so no dialog is left open.
        bike ?: return
        showProgressDialog(getString(R.string.beeping_escooter))

        App.retrofit?.create(API.System::class.java)
                ?.playEscooterVoice(bike)
                ?.enqueue(object : Callback<APIResult> {
                    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                        dismissProgressDialog()
                    }

                    override fun onFailure(call: Call<APIResult>, t: Throwable) {
                        dismissProgressDialog()
                    }
                })
    }

    // Retries the request until the server accepts it
    fun lockEScooter(bike: Bike) {
        if (bike.assetType == "e-scooter-cable") {
            showProgressDialog(getString(R.string.lock_cable_escooter))
        }

        showProgressDialog(getString(R.string.locking_escooter))


        App.retrofit?.create(API.System::class.java)
                ?.lockEScooter(bike)
                ?.enqueue(object : Callback<APIResult> {
                    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                        // On success the dialog is dismissed and the status check runs with
                        // isStart = false, which only shows its own dialog when a rental has
                        // started.
                        if (response.isSuccessful) {
                            dismissProgressDialog()
                            checkEScooterStatus(bike, false)
                        } else {
                            // A non-2xx reply or a network failure re-enters lockEScooter, which
                            // shows the progress dialog again before resending.
                            lockEScooter(bike)
                        }
                    }

                    override fun onFailure(call: Call<APIResult>, t: Throwable) {
                        lockEScooter(bike)
                    }
                })
    }


    // Retries the request until the server accepts it
    fun unlockEScooter(bike: Bike) {
        showProgressDialog(getString(R.string.unlocking_escooter))

        App.retrofit?.create(API.System::class.java)
                ?.unlockEScooter(bike)
                ?.enqueue(object : Callback<APIResult> {
                    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                        if (response.isSuccessful) {
                            // The QR view is hidden only after the server accepts the unlock. The
                            // failure paths leave it as it was.
                            setQrShowing(false)
                            dismissProgressDialog()
                            checkEScooterStatus(bike, true)
                        } else {
                            unlockEScooter(bike)
                        }
                    }

                    override fun onFailure(call: Call<APIResult>, t: Throwable) {
                        unlockEScooter(bike)
                    }
                })
    }


    fun showPausedAlert() {
        BloomNewAlert.newInstance(this)
                .withTitle(getString(R.string.ride_paused))
                .withMessage(getString(R.string.we_are_holding_your_ride))
                .withPositiveButton(getString(R.string.ok_got_caps))
                .setCancelable(false)
                .show()
    }


    fun showPauseOrEndIfNeededForEScooter() {
        // With an error condition no alert appears, and the swipe has no further effect.
        if (hasErrorCondition(true)) return

        // With pause enabled the dialog offers Pause or End. Otherwise it only confirms ending,
        // and No does nothing.
        if(App.userData.isPauseEnabled){
            BloomNewAlert.newInstance(this)
                    .withTitle(getString(R.string.escooter_end_ride_head))
                    .withMessage(Html.fromHtml(getString(R.string.escooter_end_ride_pause_msg)).toString())
                    .withPositiveButton(getString(R.string.str_pause)) {
                        checkCableEScooterAndEndRide(isPause = true)
                    }
                    .withNegativeButton(getString(R.string.str_end_ride)) {
                        checkCableEScooterAndEndRide()
                    }
                    .show()
        }else{
            BloomNewAlert.newInstance(this)
                    .withTitle(getString(R.string.escooter_end_ride_head))
                    .withMessage(getString(R.string.escooter_end_ride_end_msg))
                    .withPositiveButton(getString(R.string.str_yes)) {
                        checkCableEScooterAndEndRide()
                    }
                    .withNegativeButton(getString(R.string.str_no))
                    .show()
        }
    }

    fun checkCableEScooterAndEndRide(isPause: Boolean = false) {
            // This is an exact match, so only "e-scooter-cable" waits 1000 ms (one second). Plain
            // "e-scooter" pauses or ends at once. Handler() posts to the looper of the calling
            // thread.
            if (TripData.getInstance().selectedBike.bike.assetType == "e-scooter-cable") {
                // Cable e-scooters get a short delay before the ride is paused or ended
                Handler().postDelayed({
                    if (isPause) pauseEScooterRide()
                    else endEScooterRide()
                }, 1000)
            } else {
                if (isPause) pauseEScooterRide()
                else endEScooterRide()
            }
    }

    private fun pauseEScooterRide() {
        // Clearing isNeedToEndRental first keeps a pause from being treated as an end of rental.
        isNeedToEndRental = false
        changePauseState(true)
    }

    private fun endEScooterRide() {
        showStationQrt(View.GONE)
    }

    companion object {
        /**
         * This holds a strong reference to the activity until setCurrentActivity(null) clears it.
         */
        private var currentActivity: DashboardActivity? = null

        fun getCurrentActivity(): DashboardActivity? {
            return currentActivity
        }

        fun setCurrentActivity(activity: DashboardActivity?) {
            currentActivity = activity
        }
    }

}
