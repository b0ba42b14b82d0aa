package com.veldelia.brite.activity

import android.net.Uri
import android.os.CountDownTimer
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.NavigationView
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.adapters.AdsAdapter
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.bike.BikeListResult
import com.veldelia.brite.api.guide.AssetsGuideInfo
import com.veldelia.brite.api.rental.BluetoothFailedRequest
import com.veldelia.brite.api.reservation.ReservationResult
import com.veldelia.brite.api.startup.OutSideFenceData
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.fragments.AssetGuideScreenDialogFragment
import com.veldelia.brite.fragments.RentalSummaryDialogFragment
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.lock.BloomLock.LockCallbacks
import com.veldelia.brite.lock.top.TopLock
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.views.SwipeButton
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import kotlin.properties.Delegates
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, LockCallbacks {

    companion object {
        var currentActivity: DashboardActivity? = null
    }

    private var isUnlockFromQR: Boolean by Delegates.observable(false) { _, _, _ -> }
    private lateinit var adsAdapter: AdsAdapter
    private lateinit var tempPath: String
    private var help_menu: MenuItem? = null
    private var assetGuideScreenDialogFragment: AssetGuideScreenDialogFragment? = null
    private var guideInfo: AssetsGuideInfo? = null
    var isQRForSystemCode: Boolean = false
    var isLockUnlocked: Boolean = false
    var isLockLocked: Boolean = false
    private var isUnlocking: Boolean = false
    private var showingError: Boolean = false
    private var isLocking: Boolean = false
    private var needToshowReserve: Boolean = false
    var isNeedToEndRental: Boolean = false
    var isPopupShown: Boolean = false
    private var selectedImage: String? = null
    private lateinit var systemQRData: String
    private lateinit var reservationCall: Call<ReservationResult>
    var isEndingRental = false
    private var lockImage: String? = null
    private var imageUri: Uri? = null
    private var rentalSummary: RentalSummaryDialogFragment? = null
    private var mechanicalLockView: BottomSheetBehavior<View>? = null
    internal var lock: BloomLock? = null
    private var isRequestingRental: Boolean = false
    private var end_comment: String? = null
    private var isForceEnd: Boolean = false

    var isPausePopupShown: Boolean = false
    var isQrShowing: Boolean = false

    private var connectTimer: Timer? = null
    var bluetoothTimerStarted: Boolean = false
    private var bluetoothTimer: Timer = Timer()

    // Pause screen countdown: while more than two seconds remain it shows the seconds left,
    // otherwise the pause ends and the lock or end-of-rental flow continues
    val timer: CountDownTimer = object : CountDownTimer(8000L, 1000L) {
        override fun onFinish() {
            Log.v("CountDownTimer", "onFinish")
        }

        override fun onTick(millisUntilFinished: Long) {
            Log.v("CountDownTimer", "onTick $millisUntilFinished")
            val offset = 2000L
            // Only a tick under 2000 ms runs the end flow; onFinish only logs, so the pause ends
            // on the last tick, not at zero.
            if (millisUntilFinished < offset || millisUntilFinished > 8000) {
                val swipeButton = findViewById<SwipeButton>(R.id.swipeButton)
                swipeButton.isEnabled = false
                swipeButton.reset()
                if (lock is TopLock) {
                    if ((lock as TopLock).isVersion2()) {
                        lock?.getLockState()
                    }
                }
                isNeedToEndRental = true
                Log.v("CountDownTimer", "else")
                hidePauseScreen()
                // A LINKA lock that already reports LOCKED skips the locking dialog and goes
                // straight to the station QR step.
                if (lock?.isLockType(Bike.LockType.LINKA) == true
                        && lock?.getLockState() == LockCallbacks.LockState.LOCKED) {
                    if (isNeedToEndRental) {
                        // On an error condition the flag is cleared so the end-of-rental flow does
                        // not continue later.
                        if (hasErrorCondition()) {
                            isNeedToEndRental = false
                            return
                        }
                        showStationQrt(5)
                    }
                    return
                }
                // An unlocked lock must be locked first; otherwise a progress dialog is shown,
                // unless the QR screen is already up.
                if (isLockUnlocked) {
                    showLockingDialog()
                } else if (!isQrShowing) {
                    showProgressDialog("")
                }
            } else {
                val timerText = findViewById<TextView>(R.id.textCountDownTimer)
                // Shows the seconds left before the 2000 ms offset, e.g. 6500 ms left gives (6500
                // - 2000) / 1000 = 4, shown as "04".
                timerText.text = DecimalFormat("00").format(((millisUntilFinished - offset) / 1000).toInt())
            }
        }
    }
    private val api = App.retrofit.create(API.Rental::class.java)
    val OPEN_CAMERA = 101
    val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001
    private var ENABLE_BLUETOOTH_REQUEST = 666
    private lateinit var descriptionTimeout: TimerTask
    private var cancelAlert: BloomNewAlert? = null
    var readyAlert: BloomNewAlert? = null
    private var stationAlert: BloomNewAlert? = null
    private var isQrCancelled: Boolean = false
    private var pingTimer: Timer? = null
    private var getNearbyBikes: Call<BikeListResult>? = null

    private var shownServiceAreaGuide: Boolean = false
    private var shownLeavingServiceAreaGuide: Boolean = false
    private var shownNoParkingAreaGuide: Boolean = false
    private var shownEnteringNoParkingAreaGuide: Boolean = false
    private var shownEnteringControlZoneGuide: Boolean = false
    private var shownEnteringControlZoneNotif: Boolean = false
    private var shownLeavingControlZoneGuide: Boolean = false
    private var shownLeavingControlZoneNotif: Boolean = false
    private var pauseScreenbehavior: BottomSheetBehavior<View>? = null
    private var outside_geofence: OutSideFenceData? = null
    private var end_method: String? = null
    private var needToShowLockNotFoundErrorFromQR: Boolean = true
    private var elapsedTimeTask = Timer()
    private var bikesApi = App.retrofit.create(API.Bikes::class.java)
    val LOCK_CONNECT_REASON_END_RENTAL = "reason_end_rental"
    val LOCK_CONNECT_REASON_UNLOCK = "reason_unlock"
    val LOCK_CONNECT_REASON_LOCK = "reason_lock"
    val LOCK_CONNECT_REASON_CONNECT = "reason_connect"
    val LOCK_CONNECT_REASON_DONE = "reason_done"
    var LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_CONNECT
    private val adsApi = App.retrofit.create(API.Ad::class.java)

    override fun getLockUnlocked(): Boolean = isLockUnlocked

    fun onClickEndRental() {
        if (TripData.getInstance().selectedBike != null) {
            // Only non-e-scooter assets need a lock object; with no selected bike this check
            // passes and the lock calls below become no-ops.
            if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                if (lock == null) return
            }
        }
        isLocking = false
        if (hasErrorCondition(true)) {
            return
        }

        // MECHANICAL locks are not driven over Bluetooth here, so ending goes straight to the
        // station QR step.
        if (lock?.isLockType(Bike.LockType.MECHANICAL) == true) {
            showStationQrt(2)
            return
        }
        showPauseDialog(false)
        isLockLocked = false
        // The disconnect handler checks this reason to decide whether to end the rental.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_END_RENTAL
        if (lock?.isLockType(Bike.LockType.REPUBLIC) == true) {
            // REPUBLIC locks are queried for their state instead of being told to lock.
            lock?.getLockState()
        } else if (lock?.isLockType(Bike.LockType.MECHANICAL_BLE) == true) {
            showProgressDialog(getString(R.string.ending_your_ride))
            lock?.connect()
        } else {
            lock?.lock()
        }
    }

    private fun onClickUnlock() {
        showUnlockingDialog()
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_UNLOCK
        if (lock != null) {
            lock?.unlock()
        }
    }

    override fun onLockConnected() {
        // Once a lock has connected, the QR lock-not-found error is no longer shown.
        needToShowLockNotFoundErrorFromQR = false
        // Lock callbacks may arrive off the main thread, so UI work is posted with runOnUiThread.
        runOnUiThread(LockConnectedRunnable(this))
        stopBluetoothTimer()
    }

    override fun onLockDisconnected() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Once ending is underway, later disconnects are ignored so endRental is not
                // reached twice.
                if (isEndingRental) {
                    return
                }
                if (LOCK_CONNECT_REASON == LOCK_CONNECT_REASON_END_RENTAL) {
                    dismissProgressDialog()
                    // The rental ends only if the lock reports LOCKED; otherwise the dialog is
                    // dismissed and the rental stays open.
                    if(lock?.getLockState() == LockCallbacks.LockState.LOCKED){
                        endRental(2)
                    }
                }

                Log.v("Republic lock disconnected ")
                readyAlert = null
            }

        })
    }

    private fun stopBluetoothTimer() {
        bluetoothTimer.cancel()
        bluetoothTimerStarted = false
    }

    private fun startBluetoothTimer() {
        // The flag keeps one schedule active; stopBluetoothTimer clears it so the timer can be
        // started again.
        if (bluetoothTimerStarted) {
            return
        }
        bluetoothTimerStarted = true
        // A cancelled java.util.Timer cannot schedule new tasks, so a fresh instance is created
        // each time.
        bluetoothTimer.cancel()
        bluetoothTimer = Timer()
        // The first run is immediate, then every 120000 ms (two minutes).
        bluetoothTimer.schedule(BluetoothTimerTask(this), 0, 60000L * 2)
    }

    fun bluetoothFailed() {
        val bluetoothFailedRequest = BluetoothFailedRequest()
        bluetoothFailedRequest.rentalId = TripData.getInstance().rentalID
        api.bluetoothFailed(bluetoothFailedRequest).enqueue(object : Callback<APIResult> {
            override fun onFailure(call: Call<APIResult>?, t: Throwable?) {
                Log.v("ONFAILED", "")
                // The periodic task stops on failure as well as on success.
                stopBluetoothTimer()
            }

            override fun onResponse(call: Call<APIResult>?, response: Response<APIResult>?) {
                stopBluetoothTimer()
                try {
                    // The response or its body may be null; the resulting exception is swallowed
                    // because the status is only logged.
                    Log.v("ONFAILED", "" + response!!.body()!!.status)
                } catch (e: Exception) {

                }
            }
        })
    }

    private fun hidePauseScreen() {
        // Posted to the UI thread so the pause screen can be hidden from any caller, including the
        // countdown.
        runOnUiThread(object : Runnable {
            override fun run() {
                setStatusBarThemeDark()
                if (pauseScreenbehavior != null) {
                    pauseScreenbehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
            }
        })
    }

    override fun onLockStateChanged(state: LockCallbacks.LockState) {
        Log.v(state.name)
        runOnUiThread(LockStateChangedRunnable(this, state))
    }

    private fun initPauseScreen() {
        val timerText: TextView = findViewById<View>(R.id.textCountDownTimer) as TextView
        timerText.setText("00")
        pauseScreenbehavior = BottomSheetBehavior.from(findViewById<View>(R.id.pauseScreenSheet))
        // A zero peek height makes the collapsed state hide the sheet completely.
        pauseScreenbehavior?.setPeekHeight(0)
        pauseScreenbehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        pauseScreenbehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The pause screen cannot be dragged away
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    pauseScreenbehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })
    }
}
