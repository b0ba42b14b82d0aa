package com.veldelia.brite.activity

import android.content.Intent
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.NavigationView
import android.support.v7.widget.AppCompatButton
import android.text.Html
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.APIResultData
import com.veldelia.brite.api.rental.EndRentalRequest
import com.veldelia.brite.api.rental.PauseRentalRequest
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.notification.LockConnectionNotificationManager
import com.veldelia.brite.receiver.MyFirebaseMessagingService
import com.veldelia.brite.utils.BloomVibrator
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert
import retrofit2.Call
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {

    companion object {
        var currentActivity: DashboardActivity? = null
    }

    public var mechanicalLockView: BottomSheetBehavior<View>? = null
    private val api = App.retrofit.create(API.Rental::class.java)
    private var stationAlert: BloomNewAlert? = null
    internal var qrDismissButton: ImageView? = null
    var qrShowngFromEndRental = false

    private val isMechanicalDetailsShowing: Boolean
        get() = mechanicalLockView != null && mechanicalLockView!!.state == BottomSheetBehavior.STATE_EXPANDED


    private var isLocking = false
    var isUnlocking = false
    internal var lock: BloomLock? = null //Nullable
    var lockImage: String? = null
    private var systemQRData: String? = null
    var isForceEnd = false
    var isRequestingRental = false
    var isEndingRental = false
    var end_method: String? = null
    var end_comment: String? = null
    var isPopupShown = false


    internal fun showPauseDialog(isFromLockLocked: Boolean) {
        // This stops alerts from stacking when lock callbacks repeat.
        if (isPopupShown) {
            return
        }
        // Without a locked lock, the locking dialog is shown instead of the end or pause choice.
        if (!isFromLockLocked) {
            showLockingDialog()
            return
        } else {
            if (App.userData.isPauseEnabled()) {
                isPopupShown = true

                var alert = BloomNewAlert.newInstance(this)
                alert = alert.withTitle(getString(R.string.escooter_end_ride_head))
                alert = alert.withMessage(Html.fromHtml(getString(R.string.escooter_end_ride_pause_msg)).toString())
                alert = alert.withPositiveButton(getString(R.string.str_pause)) {
                    isPopupShown = false
                    changePauseState(true)
                }
                alert = alert.withNegativeButton(getString(R.string.str_end_ride)) {
                    LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_END_RENTAL
                    isPopupShown = false
                    endRental(20)
                }
                // With the close button hidden, the user must choose pause or end.
                alert = alert.setCloseButtonHide()
                alert.show()
            } else {
                isPopupShown = true
                var alert: BloomNewAlert = BloomNewAlert.newInstance(this)
                alert = alert.withTitle(getString(R.string.escooter_end_ride_head))
                alert = alert.withMessage(getString(R.string.escooter_end_ride_end_msg))
                alert = alert.withPositiveButton(getString(R.string.str_yes)) {
                    isPopupShown = false
                    endRental(21)
                }
                alert = alert.withNegativeButton(getString(R.string.str_no))
                alert.show()
            }
        }
    }

    internal val LOCK_CONNECT_REASON_END_RENTAL = "end_rental"
    internal val LOCK_CONNECT_REASON_CONNECT = "connect_request"
    internal val LOCK_CONNECT_REASON_DONE = "done"

    var LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_DONE



    internal fun onClickLeaveFreeFloat() {
        showAlert(getString(R.string.free_float_leave_message), getString(R.string.str_leave), {
            endRental(4)
            stopPinging()
            stopCheckLockConnection()
            // The service is stopped 500 ms after the ping and lock checks have been told to stop.
            Handler().postDelayed({ stopService(Intent(this, PingService::class.java)) }, 500)
        }, getString(R.string.str_stay), null
        )
    }


    private fun initMechanicalLockDetailScreen() {
        mechanicalLockView = BottomSheetBehavior.from<View>(findViewById<LinearLayout>(R.id.bottom_sheet_mechanical_lock))
        // A peek height of 0 means the collapsed sheet shows nothing.
        mechanicalLockView?.setPeekHeight(0)


        findViewById<ImageView>(R.id.dismissMechanicalLockView).setOnClickListener { hideMechanicalLockDetails() }
    }


    override fun onConnectionRecovered() {
        Log.v("Republic lock Recovered - $LOCK_CONNECT_REASON")
        Log.v("Republic connected reason $LOCK_CONNECT_REASON")
        // Only the toast runs on the UI thread. The branching below runs on the thread that
        // delivered the callback.
        runOnUiThread {
            if (TripData.getInstance().isRentalStarted) {
                showToast(getString(R.string.bike_connected))
            } else {
                showToast(getString(R.string.easylock_connected))
                LockConnectionNotificationManager.enableSystemLockTitle(this)
            }
        }
        stopBluetoothTimer()
        // The reason is compared by reference (===), so LOCK_CONNECT_REASON must only ever hold
        // one of the three constants above. An equal string built elsewhere would match neither
        // branch.
        if (LOCK_CONNECT_REASON === LOCK_CONNECT_REASON_CONNECT) {
            LockConnectionNotificationManager.dismissNotification(this)
            if (TripData.getInstance().isRentalStarted) {
                // While a rental is started, the order is: photo of the lock first, then the
                // system QR, and only when both exist is the rental ended.
                if (this.lockImage == null) {
                    takeLockPic()
                    return
                } else {
                    if (systemQRData != null) {
                        endRental()
                        return
                    } else {
                        showSystemLockQR(false)
                        return
                    }
                }
            } else {
                val scanIntent = Intent(this, PinCodeActivity2::class.java)
                scanIntent.putExtra("lock_id", mPressedStationLockId)
                startActivity(scanIntent)
            }
        } else if (LOCK_CONNECT_REASON === LOCK_CONNECT_REASON_END_RENTAL) {
            if (!isBackground) {
                showToast(getString(R.string.leaving_free_float) + "...")
            }
            // The pause dialog opens 500 ms after the "leaving" toast.
            Handler().postDelayed({
                showPauseDialog(true)
            }, 500)
        }
    }

    override fun onLockCreditChanged(credit: Int) {
        Log.v("Republic : lock credit changed $credit")
    }

    internal fun showPauseScreen() {
        val pauseLayoutView = findViewById<ViewGroup>(R.id.pauseLayoutView)
        pauseLayoutView.visibility = View.VISIBLE
        // The container is made visible first, then the transition starts, so the inner layout
        // changes below animate.
        TransitionManager.beginDelayedTransition(pauseLayoutView, AutoTransition())
        findViewById<View>(R.id.pausing_ride_layout).visibility = View.VISIBLE
        // While paused, the ride data panel is not shown, and the cyclometer location is cleared.
        if (!TripData.getInstance().isPaused()) {
            findViewById<View>(R.id.pause_ride_data_layout).visibility = View.VISIBLE
        }

        if (TripData.getInstance().isPaused()) {
            TripData.getInstance().clearCyclometerLocation()
        }
    }

    internal fun hidePauseScreen() {
        val pauseLayoutView = findViewById<ViewGroup>(R.id.pauseLayoutView)
        // The transition starts before GONE is set, so the hide animates.
        TransitionManager.beginDelayedTransition(pauseLayoutView, AutoTransition())
        pauseLayoutView.visibility = View.GONE
        findViewById<View>(R.id.pausing_ride_layout).visibility = View.INVISIBLE
        findViewById<View>(R.id.pause_ride_data_layout).visibility = View.INVISIBLE
    }

    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        hidePauseScreen()
        // Any connection error switches the reason to CONNECT, so the next recovery takes the
        // connect path instead of the end-rental path.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_CONNECT
        runOnUiThread {
            dismissProgressDialog()
            isUnlocking = false
            isLocking = false


            when (error) {
                // For these two errors only the flags are reset and the progress dialog dismissed.
                // The lock stays as it is and no timer is started.
                BloomLock.Exceptions.INVALID_MAC, BloomLock.Exceptions.SEARCH_TIMEOUT -> {
                }
                BloomLock.Exceptions.CONNECTION_TIMEOUT -> {
                    showProgressDialog(getString(R.string.lock_connection_failed), BloomAnimations.TRY_AGAIN)
                    // The failure message stays for 3 s before it is dismissed.
                    dismissProgressDialogDelayed(3000)
                }
                BloomLock.Exceptions.CONNECTION_ERROR -> {
                    lock?.disconnect()
                    showInfoDialog(error.readableError, BloomAnimations.TRY_AGAIN)
                }
                else -> {
                    lock?.disconnect()
                    // The retry timer started here is stopped in onConnectionRecovered.
                    startBluetoothTimer()
                }
            }

            Log.v("Republic lock connection error ")
            Log.v("Republic error : " + error.readableError)

        }
    }

    internal fun showMechanicalLockDetails() {
        findViewById<View>(R.id.bottom_sheet_mechanical_lock).visibility = View.VISIBLE
        mechanicalLockView?.setState(BottomSheetBehavior.STATE_EXPANDED)
        (findViewById<View>(R.id.textViewLockCodeHint) as TextView).text = TripData.getInstance().selectedBike.bike.description
        if (TripData.getInstance().isRentalStarted) {
            (findViewById<View>(R.id.textViewLockCode) as TextView).visibility = View.INVISIBLE
            displayLockCode(TripData.getInstance().selectedBike.bike.unlockCode)
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).setOnClickListener(View.OnClickListener { onClickEndRental() })
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).text = getString(R.string.mech_end_rental)
        } else {
            (findViewById<View>(R.id.textViewLockCode) as TextView).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).text = getString(R.string.mech_start_rental)
            // The placeholder keeps the real code hidden until the rental starts.
            displayLockCode("*****")
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).setOnClickListener(View.OnClickListener {
                showProgressDialog(getString(R.string.mech_starting_ride))
                startRental()
            })
        }
    }

    private fun hideMechanicalLockDetails() {
        findViewById<View>(R.id.bottom_sheet_mechanical_lock).visibility = View.GONE
        mechanicalLockView?.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    internal fun displayLockCode(unlockCode: String?) {
        (findViewById<View>(R.id.textCode1) as TextView).text = unlockCode
    }

    internal fun onClickEndRental() {
        Handler().postDelayed({
            LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_END_RENTAL
            endRental()
        }, if (isMechanicalDetailsShowing) 500 else 0)
    }

    internal fun endRental(reason: Int = 20) {
        Log.v("END RENTAL REASON - $reason")
        val isRentalStarted = TripData.getInstance().isRentalStarted

        // The guard allows one end request at a time and only during a started rental. A second
        // tap while a request is pending does nothing.
        if (isRentalStarted && !isEndingRental) {
            isEndingRental = true
            showProgressDialog(getString(if (App.userData.isSystemInstant) R.string.updating_bike_data else R.string.ending_your_ride))


            val request = EndRentalRequest()

            request.rentalId = TripData.getInstance().rentalID
            // If location is null, this sends the text "null" rather than a number.
            request.lat = this.location?.latitude.toString()
            request.lng = this.location?.longitude.toString()
            request.systemQR = this.systemQRData
            request.lockImage = this.lockImage
            request.isForceEnd = isForceEnd
            request.end_method = end_method
            request.end_comment = end_comment
            request.reason = reason


            api.endRental(request).enqueue(object : retrofit2.Callback<APIResult> {
                override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                    dismissProgressDialog()

                    // A successful status with an empty body is treated as an error.
                    if (response.isSuccessful && response.body() != null) {
                        processEndRental(response.body()?.data)

                    } else {

                        BloomVibrator.VibrateError(this@DashboardActivity)

                        if (isBackground) {
                            LockConnectionNotificationManager.notifyMessage(this@DashboardActivity, getApiError(response))
                        }


                        // If nothing has focus, the error is attached to the dashboard root view.
                        showAPIError(response, currentFocus ?: findViewById<CoordinatorLayout>(R.id.parentDashboard))
                    }

                    // These flags are reset after every response, success or error. onFailure
                    // resets only isEndingRental.
                    isEndingRental = false
                    isQrShowing = false
                    isForceEnd = false
                }

                override fun onFailure(call: Call<APIResult>, t: Throwable) {
                    isEndingRental = false
                    dismissProgressDialog()
                    // isEndingRental is cleared just above so this call gets past the guard in
                    // endRental. Each network failure sends a new request with reason 1, and this
                    // repeats for as long as failures continue.
                    endRental(1)
                    showToast(getString(R.string.server_error))
                }
            })
        } else if (findViewById<RelativeLayout>(R.id.layEScooterRental).visibility == View.VISIBLE) {
            processEndRental(null)
        }
    }


    private fun processEndRental(result: APIResultData? = null) {

        // The bike is captured before clear() so the delayed summary still gets the bike of the
        // ride that just ended.
        val bike = TripData.getInstance().selectedBike
        TripData.getInstance().clear()

        dismissProgressDialog()

        // For example, a chargeAmount of "$4.50" with currency "€" gives "€4.50". A missing amount
        // gives "", and the dialog then shows for 3000 ms instead of 5000 ms.
        val finalCharge = (result?.chargeAmount ?: "").replace("$", App.userData.currency)
        showInfoDialog(getString(R.string.ride_ended) + " " + finalCharge, BloomAnimations.DONE, if (finalCharge.isNotEmpty()) 5000L else 3000L)


        if (isBackground) {
            LockConnectionNotificationManager.notifyMessage(this, getString(R.string.ride_ended) + " " + finalCharge)
        } else {
            LockConnectionNotificationManager.dismissNotification(this)
        }

        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_DONE
        this@DashboardActivity.lock?.disconnect()


        refreshViews()
        stopPinging()
        stopCheckLockConnection()
        BloomVibrator.VibrateSuccess(this@DashboardActivity)

        hideMechanicalLockDetails()
        App.userData.tripDistance = ""
        MyFirebaseMessagingService.dismissNotification()
        stationAlert = null
        systemQRData = null

        //Rental summary
        if (result != null) {
            // The summary opens only when the server returned data. It waits 3 s so it follows the
            // "ride ended" dialog.
            Handler().postDelayed({
                if (bike != null) {
                    showRentalSummary(result, bike)
                }
            }, 3000)
        }
    }

    internal fun changePauseState(isPaused: Boolean) {
        if (!isBackground) {
            // The progress dialog is shown only in the foreground. The request is sent either way.
            showProgressDialog(if (isPaused) "Pausing ride" else "Resuming ride")
        }


        val request = PauseRentalRequest()
        request.pause = isPaused
        request.rentalId = TripData.getInstance().rentalID

        api.changePauseState(request).enqueue(object : retrofit2.Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                dismissProgressDialog()
                if (response.isSuccessful) {

                    // The reason is set to DONE before disconnecting, so a disconnect while paused
                    // is not handled as an end-rental connection.
                    if (isPaused) {
                        Log.v("Republic detected lock connection got disconnected don't panic just pause ride.  because ride is finished ")
                        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_DONE
                        TripData.getInstance().setPaused(isPaused)
                        lock?.disconnect()
                    } else {
                        TripData.getInstance().setPaused(isPaused)
                    }


                    // The pause state is saved to user data after either change, and only after
                    // the server accepts it.
                    App.userData.setRentalStartData(TripData.getInstance())

                } else {
                    showAPIError(response)
                }
            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                dismissProgressDialog()
                showToast(getString(R.string.server_error))
            }
        })
    }
}
