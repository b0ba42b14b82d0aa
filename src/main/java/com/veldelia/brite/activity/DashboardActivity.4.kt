package com.veldelia.brite.activity

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.NavigationView
import android.support.v7.widget.AppCompatTextView
import android.view.View
import com.veldelia.brite.App
import com.veldelia.brite.DescriptionView
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.reservation.ReservationRequest
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.lock_old.LocationUpdateService
import com.veldelia.brite.utils.DimenUtils
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {
    private val api: API.Rental = App.retrofit.create(API.Rental::class.java)

    var cancelAlert: BloomNewAlert? = null
    private var readyAlert: BloomNewAlert? = null

    private lateinit var elapsedTimeTask: Timer
    private var ENABLE_BLUETOOTH_REQUEST: Int = 0

    private var isLocking: Boolean = false
    internal var isUnlocking = false
    internal var isNeedToEndRental = false

    internal var lock: BloomLock? = null
    private var descriptionTimeout: TimerTask? = null

    internal val LOCK_CONNECT_REASON_DONE = ""
    internal lateinit var LOCK_CONNECT_REASON: String

    companion object {
        /**
         * Holds the visible dashboard in a static field, reachable from outside the activity.
         */
        private var currentActivity: DashboardActivity? = null

        fun getCurrentActivity(): DashboardActivity? {
            return currentActivity
        }

        fun setCurrentActivity(activity: DashboardActivity?) {
            currentActivity = activity
        }
    }

    @Synchronized
    private fun cancelReservation() {
        // Only one cancel dialog at a time; both buttons reset cancelAlert so it can be shown
        // again.
        if (cancelAlert == null) {
            cancelAlert = BloomNewAlert.newInstance(this)
                    .withTitle(getString(R.string.cancel_resv))
                    .withMessage(getString(R.string.cancel_resv_message))
                    .withNegativeButton(getString(R.string.str_no)) {
                        cancelAlert = null
                    }
                    .withPositiveButton(getString(R.string.str_yes)) {
                        cancelReservationRequest(true)
                        if (lock != null && lock!!.isLockType(Bike.LockType.MECHANICAL)) {
                            hideMechanicalLockDetails()
                        } else if (lock != null && lock!!.isLockType(Bike.LockType.MECHANICAL_BLE)) {
                            hideMechanicalLockDetails()
                        }
                        cancelAlert = null
                    }
                    .setCancelable(false)
            cancelAlert!!.show()
        }
    }

    fun cancelReservationRequest(needToShowDialog: Boolean) {
        val call = api.cancelReservation(TripData.getInstance().selectedBike.bike.id.toInt().toString())
        if (needToShowDialog) {
            showProgressDialog(getString(R.string.cancelling_resv))
        }
        call.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                // The progress dialog is dismissed only if this call showed it.
                if (needToShowDialog) {
                    dismissProgressDialog()
                }
                if (response.isSuccessful) {
                    // Cleared before refreshViews so the views are rebuilt from the emptied trip
                    // state.
                    TripData.getInstance().clear()
                    hideMechanicalLockDetails()
                    resetEScooterViews()
                    refreshViews()
                    stopPinging()
                    stopCheckLockConnection()
                    if (needToShowDialog) {
                        showInfoDialog(getString(R.string.cancelled_resv), BloomAnimations.DONE)
                    }
                } else {
                    // The error dialog appears even when needToShowDialog is false.
                    showInfoDialog(getApiError(response), BloomAnimations.TRY_AGAIN)
                }
            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                if (needToShowDialog) {
                    dismissProgressDialog()
                }
                Log.v(t.localizedMessage)
                // Falls back to the dashboard's CoordinatorLayout when no view has focus.
                showSnackBar(currentFocus ?: findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.internet_error))
            }
        })
    }

    private fun executeReservationAction(view: View) {
        // A view tagged "qr" opens the scanner; any other view reserves the selected bike
        // directly.
        if (view.tag == "qr") {
            showQRDialog()
        } else {
            postReservationRequest(null)
        }
    }

    private fun enableBTIfNotEnabled(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!mBluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST)
            return false
        }
        return true
    }

    override fun postReservationRequest(qrCodeKey: String?) {
        // With Bluetooth off, the enable prompt is launched and nothing is posted.
        if (!enableBTIfNotEnabled()) {
            return
        }
        // The licence check covers only map-selected bikes; a QR reservation skips it.
        if (qrCodeKey == null && TripData.getInstance().selectedBike != null) {
            val assetType = TripData.getInstance().selectedBike.bike.assetType
            // Any asset type containing "e-scooter" counts as a scooter.
            if (assetType.contains("e-scooter")) {
                if (App.userData.isLicenseRequired() && !App.userData.canRideEscooter) {
                    showDrivingLicenseError()
                    return
                }
            }
        }

        val request = ReservationRequest()
        if (qrCodeKey != null) {
            request.qrCodeKey = qrCodeKey
        } else if (qrCodeKey == null && TripData.getInstance().selectedBike != null) {
            request.lat = TripData.getInstance().selectedBike.position.latitude
            request.lng = TripData.getInstance().selectedBike.position.longitude
            request.bikeId = TripData.getInstance().selectedBike.bike.id
        }
        showProgressDialog(getString(R.string.requesting_ride))
        // The request goes out one second after the progress dialog appears.
        Handler().postDelayed(PostReservationRequestTask(this, request, qrCodeKey), 1000)
    }

    internal fun showUnlockingDialog() {
        // Repeated calls show nothing while isUnlocking is set.
        if (isUnlocking) {
            return
        }

        isUnlocking = true
        showProgressDialog(getString(R.string.unlocking_bike) + " " + TripData.getInstance().selectedBike?.bike?.name, lock?.unlockingAnimation)
    }

    internal fun showLockingDialog() {
        // Repeated calls show nothing while isLocking is set.
        if (isLocking) {
            return
        }

        isLocking = true

        // LINKA locks show a locking message; other locks ask the rider to close the lock, to
        // pause or to end the rental.
        showProgressDialog(getString(if (lock != null && lock!!.isLockType(Bike.LockType.LINKA)) {
            R.string.locking_bike
        } else if (!isNeedToEndRental) {
            R.string.close_to_pause_bike
        } else {
            R.string.close_to_end_bike
        }), lock?.lockingAnimation)

        // After five seconds the dialog is dismissed and the connect reason marked done, whatever
        // the lock has reported.
        Handler().postDelayed({
            LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_DONE
            dismissProgressDialog()
        }, 5000)
    }

    internal fun refreshViews() {
        // Throws if tripStatus is null.
        when (TripData.getInstance().tripStatus!!) {
            TripData.Status.NONE -> {
                resetEScooterViews()
                changeAdViewVisibility(false)
                changeMapMode(NavigationMode.MODE_NORMAL)
                stopTimer()
                getNearByBikes()
                hideDescriptionView()
                // Disconnects before the reference is dropped, so no connection is left without an
                // owner.
                lock?.disconnect()
                lock = null
                readyAlert = null
                hidePauseScreen()
                startServiceInBackground(Intent(this, LocationUpdateService::class.java))
            }
            TripData.Status.TRIP_RESERVED -> {
                changeAdViewVisibility(false)
                stopService(Intent(this, LocationUpdateService::class.java))

                changeMapMode(NavigationMode.MODE_BIKE_SELECTED)
                // Connects only when the lock is nearby.
                if (isLockNearby()) {
                    lock?.connect()
                }

                hideDescriptionView()
                hidePauseScreen()
            }
            TripData.Status.TRIP_STARTED -> {
                changeAdViewVisibility(true)
                stopService(Intent(this, LocationUpdateService::class.java))
                changeMapMode(NavigationMode.MODE_IN_TRIP)
                startTimer()
                showBikeDescriptionView()
            }
            else -> {
            }
        }
        // Runs for every trip status.
        openGuide(false)
    }

    private fun showBikeDescriptionView() {
        // No description view for an empty description or a mechanical lock.
        if (TripData.getInstance().selectedBike.bike.description.isNullOrEmpty() || TripData.getInstance().selectedBike.bike.lockType == Bike.LockType.MECHANICAL) {
            hideDescriptionView()
        } else {
            changeAdViewVisibility(false)
            // Cancels the earlier timeout so it cannot hide the view just shown.
            if (descriptionTimeout != null) descriptionTimeout!!.cancel()
            findViewById<DescriptionView>(R.id.descriptionView).visibility = View.VISIBLE
            findViewById<DescriptionView>(R.id.descriptionView).bind(TripData.getInstance().selectedBike.bike)
            findViewById<DescriptionView>(R.id.descriptionView).setOnClose { hideDescriptionView() }
            // The description closes by itself after ten seconds
            val timer = Timer()
            descriptionTimeout = ShowBikeDescriptionViewTask(this)
            timer.schedule(descriptionTimeout, 10000)
            goToCurrentLocation()
        }
    }

    private fun showEscooterDescriptionView() {
        if (TripData.getInstance().selectedBike.bike.description.isNullOrEmpty() || TripData.getInstance().selectedBike.bike.lockType == Bike.LockType.MECHANICAL) {
            hideDescriptionView()
        }
    }

    internal fun hideDescriptionView() {
        if (descriptionTimeout != null) descriptionTimeout!!.cancel()
        findViewById<DescriptionView>(R.id.descriptionView).visibility = View.GONE
        // Ads come back only while a rental is running.
        if (TripData.getInstance().isRentalStarted) loadAds()
    }

    private fun stopTimer() {
        elapsedTimeTask.cancel()
    }

    private fun getUnitConversionValue(): Double {
        return if (com.google.maps.model.Unit.valueOf(App.userData.getSystemUnitType()) == com.google.maps.model.Unit.METRIC) 0.001 else 3.28084
    }

    private fun getUnitDisplayText(): String {
        return if (com.google.maps.model.Unit.valueOf(App.userData.getSystemUnitType()) == com.google.maps.model.Unit.METRIC) "km" else "ft"
    }

    private fun startTimer() {
        // tripDistance is scaled by 0.001 for metric or 3.28084 otherwise, so it is read as
        // metres.
        var distance = TripData.getInstance().tripDistance * getUnitConversionValue()
        var unit = getUnitDisplayText()
        // The 500 threshold applies in whichever unit was chosen, so 500 km as well as 500 ft
        // switches to miles, recomputed from the raw trip distance in metres.
        if (distance >= 500) {
            distance = TripData.getInstance().tripDistance * 0.000621371
            unit = "mi"
        }
        var distanceStr = DecimalFormat("0.0").format(distance) + " " + unit
        // Show the distance value rounded to a whole number
        if (distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].contains(".")) {
            // Rounds the number to a whole value, e.g. 100 m in feet gives "328.1 ft", then "328
            // ft"; 200 m metric gives "0.2 km", then "0 km".
            distanceStr = distanceStr.replace(distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0], Math.round(distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toDouble()).toString())
        }
        findViewById<AppCompatTextView>(R.id.textDistance).text = decreaseFontSize(distanceStr, distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1], DimenUtils.dpToPx(12))
        if (distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size > 3) {
            findViewById<AppCompatTextView>(R.id.textDuration).text = decreaseFontSize(distanceStr, distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[3], DimenUtils.dpToPx(12))
        }

        // Cancels the previous timer so only one StartTimerTask ticks each second; the new one
        // runs at once.
        elapsedTimeTask.cancel()
        elapsedTimeTask = Timer()
        elapsedTimeTask.schedule(StartTimerTask(this), 0, 1000)
    }

}
