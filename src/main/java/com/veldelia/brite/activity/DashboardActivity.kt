/*
 * Runs the main map screen of a bike and e-scooter rental app and takes a trip from bike selection
 * through reservation, unlocking, pausing and ending, up to the rental summary. Lock events come
 * in through the BloomLock callbacks, scanned codes through QRReceiver, and position changes
 * through onLocationChanged. These all read and write one set of mutable flags (isLocking,
 * isEndingRental, isQrShowing, showingError, LOCK_CONNECT_REASON) and the shared TripData
 * singleton, and those decide what the next step does. Server calls go through the Retrofit API
 * interfaces. Their callbacks change TripData, and refreshViews then redraws the screen from its
 * tripStatus. Separate java.util.Timer objects run the pause countdown's helpers, the
 * bluetooth-failure report, the elapsed-time display, the server ping and the lock reconnect check
 * beside the UI thread.
 */
package com.veldelia.brite.activity

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.MediaStore
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.veldelia.brite.App
import com.veldelia.brite.DescriptionView
import com.veldelia.brite.R
import com.veldelia.brite.adapters.AdsAdapter
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.APIResultData
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.bike.BikeListResult
import com.veldelia.brite.api.guide.AssetsGuideInfo
import com.veldelia.brite.api.guide.Data
import com.veldelia.brite.api.rental.BluetoothFailedRequest
import com.veldelia.brite.api.rental.EndRentalRequest
import com.veldelia.brite.api.rental.HeartBeatPulsRequest
import com.veldelia.brite.api.rental.PauseRentalRequest
import com.veldelia.brite.api.rental.RentalRequest
import com.veldelia.brite.api.reservation.ReservationRequest
import com.veldelia.brite.api.reservation.ReservationResult
import com.veldelia.brite.api.startup.OutSideFenceData
import com.veldelia.brite.api.system.CredsResponse
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.fragments.AssetGuideScreenDialogFragment
import com.veldelia.brite.fragments.RentalSummaryDialogFragment
import com.veldelia.brite.location.LocationRequestHelper
import com.veldelia.brite.location.LocationResultHelper
import com.veldelia.brite.location.LocationUpdatesIntentService
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.lock.BloomLock.LockCallbacks
import com.veldelia.brite.lock.concox_bl_10.BL10Lock
import com.veldelia.brite.lock.linka.LinkaLock
import com.veldelia.brite.lock.mechanical.MechanicalBLELock
import com.veldelia.brite.lock.mechanical.MechanicalLock
import com.veldelia.brite.lock.omni.OmniCableLock
import com.veldelia.brite.lock.omni.OmniLock
import com.veldelia.brite.lock.republic.RepublicLock
import com.veldelia.brite.lock.top.TopLock
import com.veldelia.brite.lock_old.LocationUpdateService
import com.veldelia.brite.model.BloomBike
import com.veldelia.brite.notification.LockConnectionNotificationManager
import com.veldelia.brite.receiver.MyFirebaseMessagingService
import com.veldelia.brite.utils.AppUtils
import com.veldelia.brite.utils.BloomVibrator
import com.veldelia.brite.utils.DimenUtils
import com.veldelia.brite.utils.FileUtils
import com.veldelia.brite.utils.ImageUtils
import com.veldelia.brite.utils.PermissionUtil
import com.veldelia.brite.utils.StringUtil
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.utils.s3.FileUploadS3
import com.veldelia.brite.views.AdView
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.views.SwipeButton
import com.veldelia.brite.views.SwipePlayButton
import com.veldelia.brite.views.SwipeStopButton
import com.veldelia.brite.views.WrappingViewPager
import com.veldelia.brite.vision.VisionFragment
import java.io.File
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.activity_dashboard.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own drawer listener and the LockCallbacks receiver passed to every lock
 * constructor in createLock, so lock events arrive in the overridden onLock methods below, which
 * move their view work onto the UI thread with runOnUiThread.
 */
@Suppress("DEPRECATION")
class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {

    companion object {
        /**
         * Holds the visible dashboard in a static field, reachable from outside the activity.
         * Set in onCreate to the most recently created dashboard. It stays null until then.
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

    private var help_menu: MenuItem? = null
    private var assetGuideScreenDialogFragment: AssetGuideScreenDialogFragment? = null
    /**
     * Set by showStationQrt while a station scan or parked photo is awaited; the request-code-123
     * branches of onActivityResult and onRequestPermissionsResult read it to resume the
     * end-of-ride step instead of opening the plain QR scanner.
     */
    var isQRForSystemCode: Boolean = false
    /**
     * Read by the pause countdown to choose between the locking dialog and a plain progress
     * dialog; showStationQrt sets it back to false when it prompts for a station code.
     */
    var isLockUnlocked: Boolean = false
    var isLockLocked: Boolean = false
    /**
     * Guard for showLockingDialog so one locking attempt shows one dialog; onClickEndRental and
     * onLockConnectionError set it back to false so a new attempt can show it again.
     */
    private var isLocking: Boolean = false
    /**
     * Decides whether the locking dialog asks the rider to close the lock to end or to pause; the
     * countdown sets it to true, while pauseEScooterRide and doGeofencingAction set it to false.
     */
    var isNeedToEndRental: Boolean = false
    /**
     * Stops showPauseDialog from opening a second pause-or-end alert while one is still on screen;
     * the alert buttons set it back to false.
     */
    var isPopupShown: Boolean = false
    private var selectedImage: String? = null
    internal lateinit var reservationCall: Call<ReservationResult>
    /**
     * True while an end-rental request is in flight; endRental will not send a second one, and
     * onLockDisconnected ignores disconnects in that window. Both response paths set it back to
     * false.
     */
    var isEndingRental = false
    /**
     * File name returned by the S3 upload of the parked-vehicle photo; it is sent as lockImage in
     * the next EndRentalRequest.
     */
    private var lockImage: String? = null
    private var imageUri: Uri? = null
    private var mechanicalLockView: BottomSheetBehavior<View>? = null
    /**
     * Driver for the selected bike's lock, built by createLock and matched to its lock type.
     * refreshViews disconnects it and sets it to null when the trip status returns to NONE.
     */
    internal var lock: BloomLock? = null
    private var end_comment: String? = null
    /**
     * Sent with the end request and set back to false when that request gets a response.
     */
    private var isForceEnd: Boolean = false

    var isPausePopupShown: Boolean = false
    var isQrShowing: Boolean = false

    /**
     * Kept in step with bluetoothTimer so startBluetoothTimer schedules at most one report loop
     * until stopBluetoothTimer runs.
     */
    var bluetoothTimerStarted: Boolean = false
    private var bluetoothTimer: Timer = Timer()

    // Pause screen countdown: while more than two seconds remain it shows the seconds left,
    // otherwise the pause ends and the lock or end-of-rental flow continues
    val timer: CountDownTimer = object : CountDownTimer(8000L, 1000L) {
        // Only logs; the end-of-pause work is done in onTick, on the tick that finds less than
        // 2000 ms left.
        override fun onFinish() {
            Log.v("CountDownTimer", "onFinish")
        }

        override fun onTick(millisUntilFinished: Long) {
            Log.v("CountDownTimer", "onTick $millisUntilFinished")
            // Two seconds are kept back from the display, e.g. at 5000 ms remaining the label
            // shows (5000 - 2000) / 1000 = 03, and a tick below 2000 ms closes the pause instead
            // of showing 00.
            val offset = 2000L
            if (millisUntilFinished < offset || millisUntilFinished > 8000) {
                // The swipe button is disabled and reset so the rider cannot act again while the
                // lock or end step takes over.
                val swipeButton = findViewById<SwipeButton>(R.id.swipeButton)
                swipeButton.isEnabled = false
                swipeButton.reset()
                // A version-2 TOP lock is asked for its state before the flow goes on.
                if (lock is TopLock) {
                    if ((lock as TopLock).isVersion2) {
                        lock?.getLockState()
                    }
                }
                isNeedToEndRental = true
                Log.v("CountDownTimer", "else")
                hidePauseScreen()
                // A Linka lock that already reports LOCKED skips the locking dialog and goes
                // straight to the station step with reason 5, unless a zone error guide is shown
                // first, in which case the pending end is dropped.
                if (lock?.isLockType(Bike.LockType.LINKA) == true
                        && lock?.getLockState() == LockCallbacks.LockState.LOCKED) {
                    if (isNeedToEndRental) {
                        if (hasErrorCondition()) {
                            isNeedToEndRental = false
                            return
                        }
                        showStationQrt(5)
                    }
                    return
                }
                // Otherwise an open lock gets the close-the-lock dialog; when the lock is not open
                // and no QR prompt is on screen, an empty progress dialog is shown instead.
                if (isLockUnlocked) {
                    showLockingDialog()
                } else if (!isQrShowing) {
                    showProgressDialog("")
                }
            } else {
                val timerText = findViewById<TextView>(R.id.textCountDownTimer)
                // DecimalFormat("00") pads to two digits, so 3 seconds is shown as 03.
                timerText.text = DecimalFormat("00").format(((millisUntilFinished - offset) / 1000).toInt())
            }
        }
    }
    /**
     * Rental endpoints shared by start, end, pause, cancel-reservation and bluetooth-failure
     * calls.
     */
    private val api = App.retrofit.create(API.Rental::class.java)
    /**
     * Request code for the parked-photo camera intent, checked in onActivityResult.
     */
    val OPEN_CAMERA = 101
    /**
     * Request code for the storage permission; when it is granted, onRequestPermissionsResult
     * opens the camera for the parked photo.
     */
    val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001
    /**
     * Request code for the system Bluetooth enable prompt started by enableBTIfNotEnabled.
     */
    private var ENABLE_BLUETOOTH_REQUEST = 666
    var readyAlert: BloomNewAlert? = null
    /**
     * Non-null while the station-QR or photo alert exists; showStationQrt neither prompts again
     * nor ends the ride while it is set. It is cleared on dismiss, on a cancelled camera result,
     * on an empty station code and in processEndRental.
     */
    private var stationAlert: BloomNewAlert? = null
    /**
     * Set when the rider dismisses the station alert; it stops showStationQrt from prompting again
     * until changeErrorDialogFlags clears it.
     */
    private var isQrCancelled: Boolean = false
    /**
     * The pending nearby-bikes call also acts as an in-flight marker; getNearByBikes starts a new
     * request only while it is null.
     */
    private var getNearbyBikes: Call<BikeListResult>? = null

    private var pauseScreenbehavior: BottomSheetBehavior<View>? = null
    private var outside_geofence: OutSideFenceData? = null
    private var end_method: String? = null
    /**
     * Cleared by onLockConnected, so once a lock has connected the not-found error for a QR scan
     * is no longer wanted.
     */
    internal var needToShowLockNotFoundErrorFromQR: Boolean = true
    /**
     * Drives DurationTimerTask once a second during a ride; startTimer replaces it and stopTimer
     * cancels it.
     */
    private var elapsedTimeTask = Timer()
    internal var bikesApi = App.retrofit.create(API.Bikes::class.java)
    val LOCK_CONNECT_REASON_END_RENTAL = "reason_end_rental"
    val LOCK_CONNECT_REASON_UNLOCK = "reason_unlock"
    val LOCK_CONNECT_REASON_LOCK = "reason_lock"
    val LOCK_CONNECT_REASON_CONNECT = "reason_connect"
    val LOCK_CONNECT_REASON_DONE = "reason_done"
    /**
     * Records why the lock is being talked to. onLockDisconnected ends the ride only when the
     * value is END_RENTAL, while processEndRental and the locking dialog's timeout move it to
     * DONE.
     */
    var LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_CONNECT
    private val adsApi = App.retrofit.create(API.Ad::class.java)

    /**
     * Lets the base map activity read whether the lock was last seen unlocked.
     */
    override val lockUnlocked: Boolean get() = isLockUnlocked

    /**
     * Starts ending a ride on a lock-equipped vehicle. With a non-e-scooter bike selected but no
     * lock built, it returns at once. A zone error shows its guide and stops here, and a
     * MECHANICAL lock goes straight to the station step with reason 2. Otherwise the locking
     * dialog is shown and the lock is asked to close. A REPUBLIC lock is only asked for its state,
     * and a MECHANICAL_BLE lock is connected with an ending-your-ride message.
     */
    fun onClickEndRental() {
        if (TripData.getInstance().selectedBike != null) {
            if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                if (lock == null) return
            }
        }
        // Cleared before showPauseDialog(false) so showLockingDialog is not blocked by the flag
        // left over from an earlier attempt.
        isLocking = false
        if (hasErrorCondition(true)) {
            return
        }

        if (lock?.isLockType(Bike.LockType.MECHANICAL) == true) {
            showStationQrt(2)
            return
        }
        showPauseDialog(false)
        isLockLocked = false
        // With this reason set, a disconnect that finds the lock LOCKED ends the rental in
        // onLockDisconnected.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_END_RENTAL
        if (lock?.isLockType(Bike.LockType.REPUBLIC) == true) {
            lock?.getLockState()
        } else if (lock?.isLockType(Bike.LockType.MECHANICAL_BLE) == true) {
            showProgressDialog(getString(R.string.ending_your_ride))
            lock?.connect()
        } else {
            lock?.lock()
        }
    }

    private fun onClickUnlock() {
        // The unlocking dialog comes up before unlock() is called, so it is already showing when
        // the lock reports back; showUnlockingDialog ignores repeats while isUnlocking is set.
        showUnlockingDialog()
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_UNLOCK
        if (lock != null) {
            lock?.unlock()
        }
    }

    override fun onLockConnected() {
        // Set on the callback thread before the UI work is posted; OnLockConnectedRunnable does
        // the screen changes, and the bluetooth-failure report loop started by
        // onLockConnectionError is stopped.
        needToShowLockNotFoundErrorFromQR = false
        runOnUiThread(OnLockConnectedRunnable(this))
        stopBluetoothTimer()
    }

    override fun onLockDisconnected() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // A disconnect during an end request comes from the lock closing and needs no
                // handling.
                if (isEndingRental) {
                    return
                }
                // During the end-rental attempt a disconnect with the lock in LOCKED state ends
                // the ride with reason 2; any other state only dismisses the dialog.
                if (LOCK_CONNECT_REASON == LOCK_CONNECT_REASON_END_RENTAL) {
                    dismissProgressDialog()
                    if(lock?.getLockState() == LockCallbacks.LockState.LOCKED){
                        endRental(2)
                    }
                }

                Log.v("Republic lock disconnected ")
                // Dropping readyAlert lets the next connection create a fresh one.
                readyAlert = null
            }

        })
    }

    private fun stopBluetoothTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, which is why startBluetoothTimer
        // builds a new Timer each time.
        bluetoothTimer.cancel()
        bluetoothTimerStarted = false
    }

    private fun startBluetoothTimer() {
        if (bluetoothTimerStarted) {
            return
        }
        bluetoothTimerStarted = true
        bluetoothTimer.cancel()
        bluetoothTimer = Timer()
        // BluetoothTimerTask runs at once and then every 120000 ms (60000 × 2) until
        // stopBluetoothTimer cancels it.
        bluetoothTimer.schedule(BluetoothTimerTask(this), 0, 60000L * 2)
    }

    fun bluetoothFailed() {
        // Tells the server which rental lost its Bluetooth link; success and failure both stop the
        // report loop, and a response without a body only makes the log line inside the try fail.
        val bluetoothFailedRequest = BluetoothFailedRequest()
        bluetoothFailedRequest.rentalId = TripData.getInstance().rentalID
        api.bluetoothFailed(bluetoothFailedRequest).enqueue(object : Callback<APIResult> {
            override fun onFailure(call: Call<APIResult>?, t: Throwable?) {
                Log.v("ONFAILED", "")
                stopBluetoothTimer()
            }

            override fun onResponse(call: Call<APIResult>?, response: Response<APIResult>?) {
                stopBluetoothTimer()
                try {
                    Log.v("ONFAILED", "" + response!!.body()!!.status)
                } catch (e: Exception) {

                }
            }
        })
    }

    internal fun hidePauseScreen() {
        // Posted to the UI thread because it is called from the countdown and from lock callbacks;
        // the sheet is collapsed and both pause layouts are hidden.
        runOnUiThread(object : Runnable {
            override fun run() {
                setStatusBarThemeDark()
                if (pauseScreenbehavior != null) {
                    pauseScreenbehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
                val pauseLayoutView = findViewById<ViewGroup>(R.id.pauseLayoutView)
                TransitionManager.beginDelayedTransition(pauseLayoutView, AutoTransition())
                pauseLayoutView.visibility = View.GONE
                findViewById<View>(R.id.pausing_ride_layout).visibility = View.INVISIBLE
                findViewById<View>(R.id.pause_ride_data_layout).visibility = View.INVISIBLE
            }
        })
    }

    override fun onLockStateChanged(state: LockCallbacks.LockState) {
        Log.v(state.name)
        // The state is logged on the callback thread, and OnLockStateChangedRunnable applies it on
        // the UI thread.
        runOnUiThread(OnLockStateChangedRunnable(this, state))
    }

    private fun initPauseScreen() {
        val timerText = findViewById<TextView>(R.id.textCountDownTimer)
        timerText.setText("00")
        pauseScreenbehavior = BottomSheetBehavior.from(findViewById<View>(R.id.pauseScreenSheet))
        // A peek height of 0 means the collapsed sheet is fully out of sight.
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

    internal var qrDismissButton: ImageView? = null
    var qrShowngFromEndRental = false

    /**
     * Read by onBackPressed so Back first closes the mechanical-lock sheet before leaving the
     * screen.
     */
    private val isMechanicalDetailsShowing: Boolean
        get() = mechanicalLockView != null && mechanicalLockView!!.state == BottomSheetBehavior.STATE_EXPANDED


    /**
     * Guard for showUnlockingDialog; onLockConnectionError sets it back to false so the next
     * unlock shows its dialog.
     */
    var isUnlocking = false
    /**
     * Station code from the MechanicalSystemCode broadcast. While it is non-null, showStationQrt
     * skips the scan prompt. It is sent with the end request and cleared in processEndRental.
     */
    private var systemQRData: String? = null
    /**
     * Blocks startRental from sending a second request while one is in flight.
     */
    var isRequestingRental = false


    /**
     * With isFromLockLocked false this only shows the locking dialog. With true it asks the rider,
     * once the lock is closed, what to do next. When pausing is enabled the choices are Pause or
     * End ride (reason 20); otherwise Yes ends with reason 21 and No closes the alert.
     * isPopupShown keeps a second alert from opening.
     */
    internal fun showPauseDialog(isFromLockLocked: Boolean) {
        if (isPopupShown) {
            return
        }
        if (!isFromLockLocked) {
            showLockingDialog()
            return
        } else {
            if (App.userData.isPauseEnabled) {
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

    private fun initMechanicalLockDetailScreen() {
        // A peek height of 0 keeps the mechanical sheet hidden until showMechanicalLockDetails
        // expands it.
        mechanicalLockView = BottomSheetBehavior.from<View>(findViewById<LinearLayout>(R.id.bottom_sheet_mechanical_lock))
        mechanicalLockView?.setPeekHeight(0)


        findViewById<ImageView>(R.id.dismissMechanicalLockView).setOnClickListener { hideMechanicalLockDetails() }
    }

    internal fun showPauseScreen() {
        // Shows the pause overlay; hidePauseScreen hides the same three views again.
        val pauseLayoutView = findViewById<ViewGroup>(R.id.pauseLayoutView)
        pauseLayoutView.visibility = View.VISIBLE
        TransitionManager.beginDelayedTransition(pauseLayoutView, AutoTransition())
        findViewById<View>(R.id.pausing_ride_layout).visibility = View.VISIBLE
        // While paused, the ride data panel is not shown.
        if (!TripData.getInstance().isTripPaused) {
            findViewById<View>(R.id.pause_ride_data_layout).visibility = View.VISIBLE
        }
    }


    override fun onLockConnectionError(error: BloomLock.Exceptions) {
        // Runs on the calling thread before anything is posted, so the pause overlay is already
        // closing and the reason is back to CONNECT when the UI block runs.
        hidePauseScreen()
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_CONNECT
        runOnUiThread {
            dismissProgressDialog()
            // Both guards are cleared so the rider's next unlock or lock attempt shows its dialog
            // again.
            isUnlocking = false
            isLocking = false


            when (error) {
                // A bad MAC address or a search timeout only closes the dialog and clears the
                // flags.
                BloomLock.Exceptions.INVALID_MAC, BloomLock.Exceptions.SEARCH_TIMEOUT -> {
                }
                // A connection timeout shows the retry animation and closes it after 3000 ms.
                BloomLock.Exceptions.CONNECTION_TIMEOUT -> {
                    showProgressDialog(getString(R.string.lock_connection_failed), BloomAnimations.TRY_AGAIN)
                    dismissProgressDialogDelayed(3000)
                }
                // A connection error drops the link and shows the lock's readable message.
                BloomLock.Exceptions.CONNECTION_ERROR -> {
                    lock?.disconnect()
                    showInfoDialog(error.readableError, BloomAnimations.TRY_AGAIN)
                }
                else -> {
                    lock?.disconnect()
                    // The retry timer started here is stopped in onLockConnected.
                    startBluetoothTimer()
                }
            }

            Log.v("Republic lock connection error ")
            Log.v("Republic error : " + error.readableError)

        }
    }

    internal fun showMechanicalLockDetails() {
        // Before the rental starts, the code is masked as five asterisks and the button starts the
        // rental. After it starts, the unlock code is shown and the button ends the ride. Each
        // call replaces the button's click listener to match.
        findViewById<View>(R.id.bottom_sheet_mechanical_lock).visibility = View.VISIBLE
        mechanicalLockView?.setState(BottomSheetBehavior.STATE_EXPANDED)
        findViewById<TextView>(R.id.textViewLockCodeHint).text = TripData.getInstance().selectedBike.bike.description
        if (TripData.getInstance().isRentalStarted) {
            findViewById<TextView>(R.id.textViewLockCode).visibility = View.INVISIBLE
            displayLockCode(TripData.getInstance().selectedBike.bike.unlockCode)
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).setOnClickListener(View.OnClickListener { onClickEndRental() })
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).text = getString(R.string.mech_end_rental)
        } else {
            findViewById<TextView>(R.id.textViewLockCode).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).text = getString(R.string.mech_start_rental)
            displayLockCode("*****")
            findViewById<AppCompatButton>(R.id.buttonEndMechanicalLock).setOnClickListener(View.OnClickListener {
                showProgressDialog(getString(R.string.mech_starting_ride))
                startRental()
            })
        }
    }

    private fun hideMechanicalLockDetails() {
        // The sheet is hidden and collapsed together so isMechanicalDetailsShowing reads false
        // afterwards.
        findViewById<View>(R.id.bottom_sheet_mechanical_lock).visibility = View.GONE
        mechanicalLockView?.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    internal fun displayLockCode(unlockCode: String?) {
        findViewById<TextView>(R.id.textCode1).text = unlockCode
    }


    internal fun endRental(reason: Int = 20) {
        // The reason number only goes into the log and the request; values such as 2, 5, 9, 11, 20
        // and 21 come from the different callers.
        Log.v("END RENTAL REASON - $reason")
        val isRentalStarted = TripData.getInstance().isRentalStarted

        // The request is sent only while a rental is running and no end request is in flight.
        // Without a running rental, a visible e-scooter panel is tidied by processEndRental(null)
        // with no server call.
        if (isRentalStarted && !isEndingRental) {
            isEndingRental = true
            // Systems that end instantly show an updating-bike-data message instead of
            // ending-your-ride.
            showProgressDialog(getString(if (App.userData.isSystemInstant) R.string.updating_bike_data else R.string.ending_your_ride))


            val request = EndRentalRequest()

            request.rentalId = TripData.getInstance().rentalID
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

                    // A success needs both a 2xx status and a body; otherwise the error vibrates,
                    // goes to a notification when the app is in the background, and is shown
                    // against the focused view or the dashboard root.
                    if (response.isSuccessful && response.body() != null) {
                        processEndRental(response.body()?.data)

                    } else {

                        BloomVibrator.VibrateError(this@DashboardActivity)

                        if (isBackground) {
                            LockConnectionNotificationManager.notifyMessage(this@DashboardActivity, getApiError(response))
                        }


                        showAPIError(response, currentFocus ?: findViewById<CoordinatorLayout>(R.id.parentDashboard))
                    }

                    // Cleared on every response so the rider can try again after an error;
                    // isForceEnd applies to this one request.
                    isEndingRental = false
                    isQrShowing = false
                    isForceEnd = false
                }

                override fun onFailure(call: Call<APIResult>, t: Throwable) {
                    isEndingRental = false
                    dismissProgressDialog()
                    // isEndingRental is cleared just above so the rider can end the ride again once
                    // the network is back; a failure is not resent at once.
                    showToast(getString(R.string.server_error))
                }
            })
        } else if (findViewById<RelativeLayout>(R.id.layEScooterRental).visibility == View.VISIBLE) {
            processEndRental(null)
        }
    }


    /**
     * Resets the app after the ride ends, whether the server ended it or the screen did. TripData
     * is cleared, the ride-ended dialog is shown, and the lock is disconnected. The ping and
     * lock-check timers are stopped and the views are redrawn. A rating summary follows when the
     * server sent a result.
     */
    private fun processEndRental(result: APIResultData? = null) {

        // Taken before TripData.clear() because the rental summary still needs the bike after the
        // trip state is wiped.
        val bike = TripData.getInstance().selectedBike
        TripData.getInstance().clear()

        dismissProgressDialog()

        // The dollar sign is swapped for the user's currency, e.g. "$4.50" with "€" gives "€4.50";
        // with no result the charge is empty and the dialog lasts 3000 ms instead of 5000 ms.
        val finalCharge = (result?.chargeAmount ?: "").replace("$", App.userData.currency)
        showInfoDialog(getString(R.string.ride_ended) + " " + finalCharge, BloomAnimations.DONE, if (finalCharge.isNotEmpty()) 5000L else 3000L)


        if (isBackground) {
            LockConnectionNotificationManager.notifyMessage(this, getString(R.string.ride_ended) + " " + finalCharge)
        } else {
            LockConnectionNotificationManager.dismissNotification(this)
        }

        // DONE is set before disconnect, so the disconnect callback does not meet END_RENTAL and
        // call endRental(2) again.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_DONE
        this@DashboardActivity.lock?.disconnect()


        // Redraws from the cleared TripData, which brings back the nearby-bikes view.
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
            // The summary appears 3000 ms later; showRentalSummary does nothing while an earlier
            // summary fragment is still held.
            Handler().postDelayed({
                if (bike != null) {
                    showRentalSummary(result, bike)
                }
            }, 3000)
        }
    }

    internal fun changePauseState(isPaused: Boolean) {
        // The pausing or resuming text is shown only while the app is in the foreground;
        // ChangePauseCallback receives isPaused and handles the reply.
        if (!isBackground) {
            showProgressDialog(if (isPaused) "Pausing ride" else "Resuming ride")
        }


        val request = PauseRentalRequest()
        request.pause = isPaused
        request.rentalId = TripData.getInstance().rentalID

        api.changePauseState(request).enqueue(ChangePauseCallback(this, isPaused))
    }

    /**
     * Held while the cancel-reservation alert exists so cancelReservation does not build a second
     * one; both buttons set it back to null.
     */
    var cancelAlert: BloomNewAlert? = null
    /**
     * Path of the file the camera writes, which onActivityResult compresses before upload.
     */
    private var tempPath: String? = null
    /**
     * Registered in onActivityReady and unregistered in onDestroy.
     */
    private val qrReceiver = QRReceiver()


    //overriding methods
    override fun onActivityReady() {
        // Rebuilds the screen from whatever TripData holds. A non-e-scooter trip in progress gets
        // its lock rebuilt and connected, and the mechanical sheet reopens if that rental has
        // started. E-scooters get their reserved, paused or riding layout and the ping timer. The
        // QR receiver and all button listeners are registered here.
        initMechanicalLockDetailScreen()
        initEscooterView()
        getAssetsGuideData()
        startService(Intent(this, LocationUpdatesIntentService::class.java).setAction(LocationUpdatesIntentService.ACTION_PROCESS_UPDATES))
        // Trips on e-scooters are left out because they are handled through server calls, not a
        // Bluetooth lock.
        val tripStarted = TripData.getInstance().isTripInitiated && TripData.getInstance().selectedBike != null && !(TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter"))
        if (tripStarted) {
            if (!App.userData.isPauseEnabled)
                // Without pause support, a started rental reconnects with reason DONE and one not
                // yet started with CONNECT.
                LOCK_CONNECT_REASON = if (TripData.getInstance().isRentalStarted) LOCK_CONNECT_REASON_DONE else LOCK_CONNECT_REASON_CONNECT
            createLock()
            if (lock != null)
                lock!!.connect()

        }

        if (tripStarted)
            findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE


        if (tripStarted &&
                TripData.getInstance().isRentalStarted &&
                TripData.getInstance().lockType == Bike.LockType.MECHANICAL) {
            showMechanicalLockDetails()
        }

        // Both actions are local broadcasts handled by QRReceiver: a bike code to reserve and a
        // station code to end a ride.
        val filter = IntentFilter()
        filter.addAction("Goodbits.brite.MechanicalSystemCode")
        filter.addAction("Goodbits.brite.Barcode")
        LocalBroadcastManager.getInstance(this).registerReceiver(qrReceiver, filter)
        findViewById<FloatingActionButton>(R.id.fabLocation).setOnClickListener { goToCurrentLocation() }
        findViewById<FloatingActionButton>(R.id.fabLocationEscooter).setOnClickListener { goToCurrentLocation() }

        // fabQR and fabReserve share executeReservationAction, which tells them apart by the
        // view's tag.
        findViewById<FloatingActionButton>(R.id.fabQR).setOnClickListener { view -> executeReservationAction(view) }

        findViewById<FloatingActionButton>(R.id.fabReserve).visibility = if (App.userData.isReserveEnabled) View.VISIBLE else View.GONE
        findViewById<FloatingActionButton>(R.id.fabReserve).setOnClickListener { view -> executeReservationAction(view) }

        findViewById<FloatingActionButton>(R.id.fabCancelReservation).setOnClickListener { cancelReservation() }

        findViewById<FloatingActionButton>(R.id.fabDescription).setOnClickListener {
            if (findViewById<DescriptionView>(R.id.descriptionView).visibility == View.VISIBLE) {
                hideDescriptionView()
            } else {
                showBikeDescriptionView()
            }
        }
        refreshViews()
        findViewById<FloatingActionButton>(R.id.buttonGetMeThere).setOnClickListener {
            if (TripData.getInstance().isBikeReserved) {
                // Opens walking directions in Google Maps to the reserved bike's position; without
                // a reservation the tap does nothing.
                this@DashboardActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?&travelmode=walking&api=1&destination=" + TripData.getInstance().selectedBike.position.latitude.toString() + "," + TripData.getInstance().selectedBike.position.longitude.toString())))
            }
        }
        findViewById<FloatingActionButton>(R.id.fabDescriptionEscooter).setOnClickListener {
            if (findViewById<DescriptionView>(R.id.descriptionView).visibility == View.VISIBLE) {
                hideDescriptionView()
            } else {
                showBikeDescriptionView()
            }
        }

        refreshViews()
        findViewById<FloatingActionButton>(R.id.buttonGetMeThere).setOnClickListener {
            if (TripData.getInstance().isBikeReserved) {
                this@DashboardActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?&travelmode=walking&api=1&destination=" + TripData.getInstance().selectedBike.position.latitude.toString() + "," + TripData.getInstance().selectedBike.position.longitude.toString())))
            }
        }

        if (TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
            if (TripData.getInstance().isBikeReserved) {
                // needToshowReserve picks the reserved layout over the start layout;
                // setRentalViewToEScooterReserved clears it after use.
                if (needToshowReserve) {
                    setRentalViewToEScooterReserved()
                } else {
                    setRentalViewToEScooterStart()
                }
            } else {
                // A paused e-scooter trip gets the start layout so the swipe resumes it, while a
                // running one gets the stop layout; both keep pinging the server.
                if (TripData.getInstance().isTripPaused) {
                    setRentalViewToEScooterStart()
                    startPinging()
                } else {
                    setRentalViewToEScooterStop()
                    startPinging()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled photo clears the prompt state so showStationQrt can ask again.
        if (requestCode == OPEN_CAMERA && resultCode != Activity.RESULT_OK) {
            isQrShowing = false
            stationAlert = null
            return
        }
        if (requestCode == OPEN_CAMERA) {
            // The photo at tempPath is compressed before upload; a null result shows an error
            // toast instead.
            selectedImage = ImageUtils.compressImage(tempPath, false, true)
            if (selectedImage != null) {
                if (selectedImage != null) {
                    showProgressDialog("Thanks! We are uploading your parked scooter picture!")
                    val file = File(this.selectedImage)
                    val fileUploadS3 = FileUploadS3(this@DashboardActivity, object : FileUploadS3.FileUploadListener {
                        override fun onProgressUpdate(progress: Int) {

                        }

                        override fun onUploadCompleted(fileName: String) {
                            // The uploaded name goes into the end request, and bikes end with
                            // reason 11, while e-scooters are first locked through lockEScooter.
                            lockImage = fileName
                            if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter"))
                                endRental(11)
                            else
                                lockEScooter(TripData.getInstance().selectedBike.bike)
                        }

                        override fun onUploadFailed() {
                            // The photo state is cleared so the next attempt takes a new picture,
                            // and the retry animation shows for 1000 ms.
                            selectedImage = null
                            imageUri = null
                            showProgressDialog(getString(R.string.image_failed), BloomAnimations.TRY_AGAIN)
                            dismissProgressDialogDelayed(1000)
                        }
                    }, StringUtil.getDeviceId(this))
                    fileUploadS3.execute(file.path)
                }
            } else {
                showToast(getString(R.string.error_selecting_image))
            }
        }
        if (requestCode == ENABLE_BLUETOOTH_REQUEST && resultCode != Activity.RESULT_OK) {
            // Refusing Bluetooth brings up an alert whose OK asks for Bluetooth again; Cancel ends
            // the loop.
            BloomNewAlert.newInstance(this@DashboardActivity).withMessage(getString(R.string.app_name) + getString(R.string.require_bluetooth)).withPositiveButton(getString(R.string.str_ok)) {
                enableBTIfNotEnabled()
            }.withNegativeButton(getString(R.string.str_cancel)).show()
        }

        // Request code 123 repeats the station decision from onRequestPermissionsResult, but here
        // a bike re-runs onClickEndRental where that method calls showStationQrt(16); without a
        // pending station scan the QR scanner opens.
        if (requestCode == 123) {
            if (isQRForSystemCode) {
                isQrShowing = false
                isQRForSystemCode = false
                if (TripData.getInstance()?.selectedBike?.bike?.assetType!!.contains("e-scooter"))
                    showStationQrt(7)
                else
                    onClickEndRental()
            } else {
                showQRDialog()
            }
        }
    }

    //custom methods
    internal fun startRental() {
        // Builds the start request from the selected bike and the current location and adds fields
        // by lock type. REPUBLIC adds its unlock code, and TOP, OMNI and OMNI_CABLE add their
        // duration. RentalResponseCallback handles the reply. A second call while
        // isRequestingRental is set does nothing.
        if (TripData.getInstance().selectedBike != null) {
            if (isRequestingRental) {
                return
            }
            isRequestingRental = true
            showProgressDialog("Starting your ride")
            val request = RentalRequest()
            // The id passes through toInt() before it becomes text, so it is sent as a whole
            // number.
            request.bikeId = TripData.getInstance().selectedBike.bike.id.toInt().toString()
            request.lat = location?.latitude.toString()
            request.lng = location?.longitude.toString()
            if (lock != null && lock!!.isLockType(Bike.LockType.REPUBLIC)) {
                request.unlockCode = (lock as RepublicLock).unlockCode
            }
            if (lock != null && lock!!.isLockType(Bike.LockType.TOP)) {
                request.duration = (lock as TopLock).duration
            }
            if (lock != null && lock!!.isLockType(Bike.LockType.OMNI)) {
                request.duration = (lock as OmniLock).duration
            }
            if (lock != null && lock!!.isLockType(Bike.LockType.OMNI_CABLE)) {
                request.duration = (lock as OmniCableLock).duration
            }
            api.startRental(request).enqueue(RentalResponseCallback(this@DashboardActivity))
        } else {
            Toast.makeText(this, getString(R.string.please_select), Toast.LENGTH_SHORT).show()
        }
    }

    // Launches the camera app, writing the photo to a new media file shared through the FileProvider
    internal fun getImageFromCamera(requestCode: Int) {
        val outputMediaFile = FileUtils.getOutputMediaFile()
        // The authority string has to match the FileProvider declared for the app, or
        // getUriForFile throws.
        imageUri = FileProvider.getUriForFile(this, "com.veldelia.brite.provider", outputMediaFile!!)
        // Kept so onActivityResult can find and compress the file the camera wrote.
        tempPath = outputMediaFile.path
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the full-size photo to imageUri instead of returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, requestCode)
        Log.v("File : " + outputMediaFile.absolutePath)
    }

    /**
     * Pending auto-close task for the description panel; showing or hiding the panel cancels it
     * first.
     */
    private var descriptionTimeout: TimerTask? = null

    @Synchronized
    private fun cancelReservation() {
        // @Synchronized plus the null check lets only one confirmation exist at a time; Yes
        // cancels on the server and closes the mechanical sheet for either mechanical lock type.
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
        // On success TripData is cleared, the e-scooter and mechanical views are reset, and the
        // ping and lock-check timers stop. With needToShowDialog false the progress and success
        // dialogs are skipped, but a server error still shows its dialog.
        val call = api.cancelReservation(TripData.getInstance().selectedBike.bike.id.toInt().toString())
        if (needToShowDialog) {
            showProgressDialog(getString(R.string.cancelling_resv))
        }
        call.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                if (needToShowDialog) {
                    dismissProgressDialog()
                }
                if (response.isSuccessful) {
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
                    showInfoDialog(getApiError(response), BloomAnimations.TRY_AGAIN)
                }
            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                if (needToShowDialog) {
                    dismissProgressDialog()
                }
                Log.v(t.localizedMessage)
                showSnackBar(currentFocus ?: findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.internet_error))
            }
        })
    }

    private fun executeReservationAction(view: View) {
        // A FAB tagged "qr" opens the scanner; any other reserves the bike selected on the map.
        if (view.tag == "qr") {
            showQRDialog()
        } else {
            postReservationRequest(null)
        }
    }

    /**
     * Returns true when Bluetooth is on. Otherwise it starts the system enable prompt and returns
     * false so the caller stops; the answer comes back in onActivityResult under
     * ENABLE_BLUETOOTH_REQUEST.
     */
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
        // Every reservation needs Bluetooth on first, even for e-scooters.
        if (!enableBTIfNotEnabled()) {
            return
        }
        // The licence check runs only for a map-selected e-scooter; a QR reservation carries no
        // selected bike here.
        if (qrCodeKey == null && TripData.getInstance().selectedBike != null) {
            val assetType = TripData.getInstance().selectedBike.bike.assetType
            if (assetType.contains("e-scooter")) {
                if (App.userData.isLicenseRequired && !App.userData.canRideEscooter) {
                    showDrivingLicenseError()
                    return
                }
            }
        }

        val request = ReservationRequest()
        // A scanned key alone identifies the vehicle; otherwise the map-selected bike's id and
        // position are sent.
        if (qrCodeKey != null) {
            request.qrCodeKey = qrCodeKey
        } else if (qrCodeKey == null && TripData.getInstance().selectedBike != null) {
            request.lat = TripData.getInstance().selectedBike.position.latitude
            request.lng = TripData.getInstance().selectedBike.position.longitude
            request.bikeId = TripData.getInstance().selectedBike.bike.id
        }
        showProgressDialog(getString(R.string.requesting_ride))
        // The request goes out 1000 ms later through ReserveBikeRunnable, which is given both the
        // request and the key.
        Handler().postDelayed(ReserveBikeRunnable(this, request, qrCodeKey), 1000)
    }

    internal fun showUnlockingDialog() {
        if (isUnlocking) {
            return
        }

        isUnlocking = true
        // The dialog names the bike and uses the lock's own unlocking animation, or none when no
        // lock exists.
        showProgressDialog(getString(R.string.unlocking_bike) + " " + TripData.getInstance().selectedBike?.bike?.name, lock?.unlockingAnimation)
    }

    internal fun showLockingDialog() {
        if (isLocking) {
            return
        }

        isLocking = true

        // Linka locks close by command, so they get a locking message; other locks ask the rider
        // to close them, worded for pause or end by isNeedToEndRental.
        showProgressDialog(getString(if (lock != null && lock!!.isLockType(Bike.LockType.LINKA)) {
            R.string.locking_bike
        } else if (!isNeedToEndRental) {
            R.string.close_to_pause_bike
        } else {
            R.string.close_to_end_bike
        }), lock?.lockingAnimation)

        // After 5000 ms the dialog closes and the reason becomes DONE; isLocking stays set until
        // onClickEndRental or a connection error clears it.
        Handler().postDelayed({
            LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_DONE
            dismissProgressDialog()
        }, 5000)
    }

    internal fun refreshViews() {
        // Redraws the screen for the current trip status. NONE tears down the lock and restarts
        // LocationUpdateService unless the app is in the background. TRIP_RESERVED stops that
        // service and connects the lock when it is nearby. TRIP_STARTED shows ads, starts the trip
        // timer and shows the description.
        when (TripData.getInstance().tripStatus!!) {
            TripData.Status.NONE -> {
                resetEScooterViews()
                changeAdViewVisibility(false)
                changeMapMode(NavigationMode.MODE_NORMAL)
                stopTimer()
                getNearByBikes()
                hideDescriptionView()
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
                if (isLockNearby) {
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
        // With false, showGuide opens no guide but still closes an open one when a matching guide
        // exists, and the help item stays visible only if a guide for the current state exists.
        openGuide(false)
    }

    private fun showBikeDescriptionView() {
        // Hidden for bikes with no description and for MECHANICAL locks, which have their own
        // sheet.
        if (TripData.getInstance().selectedBike.bike.description.isNullOrEmpty() || TripData.getInstance().selectedBike.bike.getLockType() == Bike.LockType.MECHANICAL) {
            hideDescriptionView()
        } else {
            changeAdViewVisibility(false)
            // The pending auto-close is cancelled so the new BikeDescriptionHideTask starts a full
            // ten seconds.
            if (descriptionTimeout != null) descriptionTimeout!!.cancel()
            findViewById<DescriptionView>(R.id.descriptionView).visibility = View.VISIBLE
            findViewById<DescriptionView>(R.id.descriptionView).bind(TripData.getInstance().selectedBike.bike)
            findViewById<DescriptionView>(R.id.descriptionView).setOnClose { hideDescriptionView() }
            // The description closes by itself after ten seconds
            val timer = Timer()
            descriptionTimeout = BikeDescriptionHideTask(this)
            timer.schedule(descriptionTimeout, 10000)
            goToCurrentLocation()
        }
    }

    private fun showEscooterDescriptionView() {
        if (TripData.getInstance().selectedBike.bike.description.isNullOrEmpty() || TripData.getInstance().selectedBike.bike.getLockType() == Bike.LockType.MECHANICAL) {
            hideDescriptionView()
        }
    }

    internal fun hideDescriptionView() {
        if (descriptionTimeout != null) descriptionTimeout!!.cancel()
        findViewById<DescriptionView>(R.id.descriptionView).visibility = View.GONE
        // Ads take the panel's place again once a rental is running.
        if (TripData.getInstance().isRentalStarted) loadAds()
    }

    private fun stopTimer() {
        elapsedTimeTask.cancel()
    }

    private fun getUnitConversionValue(): Double {
        // Both factors assume tripDistance is in metres: 0.001 gives kilometres for METRIC, and
        // any other unit gets 3.28084 for feet. valueOf throws for a unit name the enum does not
        // know.
        return if (com.google.maps.model.Unit.valueOf(App.userData.systemUnitType) == com.google.maps.model.Unit.METRIC) 0.001 else 3.28084
    }

    private fun getUnitDisplayText(): String {
        return if (com.google.maps.model.Unit.valueOf(App.userData.systemUnitType) == com.google.maps.model.Unit.METRIC) "km" else "ft"
    }

    private fun startTimer() {
        var distance = TripData.getInstance().tripDistance * getUnitConversionValue()
        var unit = getUnitDisplayText()
        // Only the feet value normally reaches 500; then the raw metres become miles, e.g. 200 m
        // is 656.2 ft, so it is shown as 200 × 0.000621371 = 0.12, which is "0.1 mi".
        if (distance >= 500) {
            distance = TripData.getInstance().tripDistance * 0.000621371
            unit = "mi"
        }
        var distanceStr = DecimalFormat("0.0").format(distance) + " " + unit
        // Show a distance value of 1 or more rounded to a whole number
        if (distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].contains(".") && distance >= 1) {
            // Rounds the number to a whole value, e.g. 100 m in feet gives "328.1 ft", then "328
            // ft"; 200 m metric stays "0.2 km".
            distanceStr = distanceStr.replace(distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0], Math.round(distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toDouble()).toString())
        }
        // Part 1 of the split is the unit, which is passed with 12 dp to decreaseFontSize
        // alongside the full text.
        findViewById<AppCompatTextView>(R.id.textDistance).text = decreaseFontSize(distanceStr, distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1], DimenUtils.dpToPx(12))
        if (distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size > 3) {
            findViewById<AppCompatTextView>(R.id.textDuration).text = decreaseFontSize(distanceStr, distanceStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[3], DimenUtils.dpToPx(12))
        }

        // Cancels the previous timer so only one DurationTimerTask ticks each second; the new one
        // runs at once.
        elapsedTimeTask.cancel()
        elapsedTimeTask = Timer()
        elapsedTimeTask.schedule(DurationTimerTask(this), 0, 1000)
    }


    /**
     * The shown* flags record which zone guide has been shown, so onLocationChanged shows each
     * once per entry and clears the flag once the rider is out of that zone; the accessors let
     * other classes set them.
     */
    private var shownLeavingServiceAreaGuide: Boolean = false
    fun getShownLeavingServiceAreaGuide(): Boolean  = shownLeavingServiceAreaGuide

    fun setShownLeavingServiceAreaGuide(shownLeavingServiceAreaGuide: Boolean) {
        this.shownLeavingServiceAreaGuide = shownLeavingServiceAreaGuide
    }

    private var shownLeavingControlZoneGuide: Boolean = false
    fun getShownLeavingControlZoneGuide(): Boolean = shownLeavingControlZoneGuide

    fun setShownLeavingControlZoneGuide(shownLeavingControlZoneGuide: Boolean) {
        this.shownLeavingControlZoneGuide = shownLeavingControlZoneGuide
    }

    private var shownServiceAreaGuide: Boolean = false
    fun getShownServiceAreaGuide(): Boolean = shownServiceAreaGuide

    fun setShownServiceAreaGuide(shownServiceAreaGuide: Boolean) {
        this.shownServiceAreaGuide = shownServiceAreaGuide
    }

    private var shownNoParkingAreaGuide: Boolean = false
    fun getShownNoParkingAreaGuide(): Boolean = shownNoParkingAreaGuide

    fun setShownNoParkingAreaGuide(shownNoParkingAreaGuide: Boolean) {
        this.shownNoParkingAreaGuide = shownNoParkingAreaGuide
    }

    private var shownEnteringNoParkingAreaGuide: Boolean = false
    fun getShownEnteringNoParkingAreaGuide(): Boolean = shownEnteringNoParkingAreaGuide

    fun setShownEnteringNoParkingAreaGuide(shownEnteringNoParkingAreaGuide: Boolean) {
        this.shownEnteringNoParkingAreaGuide = shownEnteringNoParkingAreaGuide
    }

    private var shownEnteringControlZoneGuide: Boolean = false
    fun getShownEnteringControlZoneGuide(): Boolean = shownEnteringControlZoneGuide

    fun setShownEnteringControlZoneGuide(shownEnteringControlZoneGuide: Boolean) {
        this.shownEnteringControlZoneGuide = shownEnteringControlZoneGuide
    }

    /**
     * The notification flags make showOrHideControlZoneIcon run once on entering and once on
     * leaving a control zone.
     */
    private var shownEnteringControlZoneNotif: Boolean = false
    fun getShownEnteringControlZoneNotif() = shownEnteringControlZoneNotif
    fun setShownEnteringControlZoneNotif(shownEnteringControlZoneNotif: Boolean) {
        this.shownEnteringControlZoneNotif = shownEnteringControlZoneNotif
    }

    private var shownLeavingControlZoneNotif: Boolean = false
    fun getShownLeavingControlZoneNotif() = shownLeavingControlZoneNotif

    fun setShownLeavingControlZoneNotif(shownLeavingControlZoneNotif: Boolean) {
        this.shownLeavingControlZoneNotif = shownLeavingControlZoneNotif
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked, so a request for several permissions is decided by the
        // first one.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
                // Storage granted: the camera opens for the parked-vehicle photo.
                getImageFromCamera(OPEN_CAMERA)
            }else if (requestCode == 123) {
               // Request code 123 with a station scan pending goes back to showStationQrt with
               // reason 16; without one, the QR scanner opens.
               if (isQRForSystemCode) {
                   isQrShowing = false
                   isQRForSystemCode = false
                   showStationQrt(16)
               } else
                   showQRDialog()
           }

        } else {
           // A denial under code 123 shows nothing; only the storage request gets the denied toast.
           if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
               showToast(getString(R.string.camera_permission_denied))
           }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun showQRDialog() {
        //show camera for QR scanning
        if (PermissionUtil.requestCameraPermissionIfNeeded(this)) {
            val visionFragment = VisionFragment()
            visionFragment.show(supportFragmentManager, "tag_scan_qr")
        }
    }

    internal fun checkPaymentsAndPlans() {
        // For paid systems a missing card is asked for before a missing plan; the title follows
        // the same order, and Yes opens PaymentsActivity with isCard set.
        if (App.userData.isSystemPaid) {
            var msg = ""
            if (!App.userData.isCardAdded)
                msg = getString(R.string.add_a_card_message)
            else if (!App.userData.isPlanPurchased)
                msg = getString(R.string.choose_a_plan_message)

            if (msg.isNotEmpty()) {
                BloomNewAlert.newInstance(this)
                        .withTitle(if (App.userData.isCardAdded) getString(R.string.choose_a_plan) else getString(R.string.add_a_card))
                        .withMessage(msg)
                        .withPositiveButton(R.string.str_yes) {
                            val i = Intent(this@DashboardActivity, PaymentsActivity::class.java)
                            i.putExtra("isCard", true)
                            startActivity(i)
                        }
                        .withNegativeButton(R.string.str_no)
                        .show()
            }
        }
    }

    override fun onLocationChanged(location: LatLng) {
        // The zone checks below run in a fixed order: out of service area, entering no-parking,
        // entering a control zone, leaving it. The first guide shown returns early, so one guide
        // appears per update. The flag resets at the end run only when no guide was shown.
        super.onLocationChanged(location)
        // With no trip and nothing selected, every update refreshes nearby bikes; getNearByBikes
        // skips the call while one is in flight.
        if (!TripData.getInstance().isTripInitiated) {
            if (TripData.getInstance().selectedBike == null) {
                getNearByBikes()
            }
        }

        if (TripData.getInstance().isTripInitiated && TripData.getInstance().isBikeReserved) {
            if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                if (TripData.getInstance().getLockType() === Bike.LockType.MECHANICAL) {
                    // A reserved mechanical bike shows its code sheet once the rider is near it.
                    if (isLockNearby) {
                        showMechanicalLockDetails()
                    }
                }
            }
        }

        if (TripData.getInstance().isRentalStarted) {
            // Ad distances and map markers follow the rider during a rental.
            adsAdapter?.updateLocation()
            setAdsClusterItems(adsAdapter?.getCurrentAds())
        }

        if (isUserOutOfService()) {
            if (TripData.getInstance().isRentalStarted && !shownLeavingServiceAreaGuide) {
                showGuide("leaving_service_area", true, false,
                        { notifyError(LockConnectionNotificationManager.OUT_OF_SERVICE_AREA)
                            shownLeavingServiceAreaGuide = true
                        })
                return
            }
        }
        if (isUserInNoPaking()) {
            if (TripData.getInstance().isRentalStarted && !shownEnteringNoParkingAreaGuide) {
                showGuide("entering_no_parking", true, false, {
                    showInNoParking()
                    notifyError(LockConnectionNotificationManager.IN_NO_PARK)
                    shownEnteringNoParkingAreaGuide = true
                })
                return
            }
        }
        // Control-zone guides show only for e-scooters, yet the early return happens for any
        // vehicle type during a rental.
        if (isUserInControlZone()) {
            if (TripData.getInstance().isRentalStarted && !shownEnteringControlZoneGuide) {
                if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                    if (!shownEnteringControlZoneNotif) {
                        showOrHideControlZoneIcon()
                        shownEnteringControlZoneNotif = true
                    }
                    showGuide("entering_control_zone", true, false, {
                        shownEnteringControlZoneGuide = true
                    })
                }
                return
            }
        }
        if (!isUserInControlZone()) {
            if (TripData.getInstance().isRentalStarted && shownEnteringControlZoneGuide && !shownLeavingControlZoneGuide) {
                if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                    if (!shownLeavingControlZoneNotif) {
                        showOrHideControlZoneIcon()
                        shownLeavingControlZoneNotif = true
                    }
                    showGuide("leaving_control_zone", true, false,
                            { shownLeavingControlZoneGuide = true })
                }
                return
            }
        }
        // Only the first matching reset runs in each update, so flags clear one per location
        // change in this order.
        if (!isUserInNoPaking() && shownEnteringNoParkingAreaGuide) {
            shownEnteringNoParkingAreaGuide = false
        } else if (!isUserInControlZone() && shownEnteringControlZoneGuide) {
            shownEnteringControlZoneNotif = false
            shownEnteringControlZoneGuide = false
        } else if (!isUserInControlZone() && shownLeavingControlZoneGuide) {
            shownLeavingControlZoneNotif = false
            shownLeavingControlZoneGuide = false
        } else if (!isUserOutOfService() && shownLeavingServiceAreaGuide) {
            shownLeavingServiceAreaGuide = false
        } else if (!isUserOutOfService() && !isUserInControlZone()) {
            if (TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                showServiceAreaSpeed()
            }
        } else if (isUserInNoPaking()) {
            showInNoParking()
        }
    }

    fun getNearByBikes() {
        if (getNearbyBikes == null && location != null) {
            getNearbyBikes = bikesApi.getBikes(location?.latitude,location?.longitude)
            getNearbyBikes?.enqueue(object : Callback<BikeListResult> {
                override fun onResponse(call: Call<BikeListResult>, response: Response<BikeListResult>) {
                    // The card is hidden whatever the result; it shows again once a vehicle is
                    // selected or a trip resumes.
                    findViewById<CardView>(R.id.cardView).visibility = View.INVISIBLE
                    if (response.isSuccessful && response.body() != null) {

                        val response = response.body()!!

                        // Only the first bikeData group is used; an empty list sets up the buttons
                        // for no bikes and shows a snackbar.
                        if (response.bikeData[0].bikes.size > 0) {
                            displayBikes(response.bikeData[0].bikes)
                        } else {
                            configureFABForNoBikes()
                            showSnackBar(currentFocus
                                    ?: findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.no_bike_near))
                        }
                    } else showInfoDialog(getApiError(response), BloomAnimations.TRY_AGAIN)

                    getNearbyBikes = null
                }

                override fun onFailure(call: Call<BikeListResult>, t: Throwable) {
                    // Cleared so the next location update can fetch again.
                    getNearbyBikes = null
                }
            })
        }
    }


    /** -------------------------------------------------------------
     * LOCK STUFF
     ------------------------------------------------------------- */


    internal fun createLock(){
        // Builds a lock driver for the selected bike's lock type. An existing driver of the same
        // class is kept, so a repeated call does not replace a lock that may already be connected.
        // Only BloomLock.RepublicException is caught; it is printed and lock keeps its earlier
        // value.
        try {
            val tripData = TripData.getInstance()
            when(tripData.selectedBike.bike.getLockType()){
                Bike.LockType.LINKA -> {
                    if(lock is LinkaLock) return
                    lock = LinkaLock(tripData.macAddress, this)
                }

                Bike.LockType.REPUBLIC -> {
                    if(lock is RepublicLock) return
                    lock = RepublicLock(tripData.macAddress!!, this)
                }

                Bike.LockType.TOP -> {
                    if(lock is TopLock) return
                    lock = TopLock(tripData.macAddress!!, this)
                }

                Bike.LockType.OMNI -> {
                    if(lock is OmniLock) return
                    lock = OmniLock(tripData.macAddress!!, this)
                }

                Bike.LockType.OMNI_CABLE -> {
                    if(lock is OmniCableLock) return
                    lock = OmniCableLock(tripData.macAddress!!, this)
                }

                Bike.LockType.BL_10 -> {
                    if(lock is BL10Lock) return
                    lock = BL10Lock(tripData.macAddress!!, this)
                }

                Bike.LockType.MECHANICAL -> {
                    if (lock is MechanicalLock) return
                    lock = MechanicalLock(tripData.macAddress!!, this)
                }

                Bike.LockType.MECHANICAL_BLE -> {
                    if (lock is MechanicalBLELock) return
                    lock = MechanicalBLELock(tripData.macAddress!!, this)
                }

                else -> {}
            }
        }catch (e : BloomLock.RepublicException){
            e.printStackTrace()
        }
    }

    /** -------------------------------------------------------------
     * NAVIGATION DRAWER STUFF
     ------------------------------------------------------------- */

    override fun onStart() {
        // Fills the drawer header and footer each time the screen starts. This covers the system
        // image, the version label and the three social links; a link without "://" hides its
        // icon. Bluetooth is requested again while a reservation or rental is active.
        super.onStart()
        val navHeaderFooter = findViewById<NavigationView>(R.id.nav_view_container)
        val headerFooter: View = navHeaderFooter.findViewById<NavigationView>(R.id.nav_view_footer).getHeaderView(0)
        val appVersion = headerFooter.findViewById<AppCompatTextView>(R.id.textAppVersion)
        appVersion.text = "VER : 1.0.5"
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerView: View = navigationView.getHeaderView(0)
        val systemImage = headerView.findViewById<SimpleDraweeView>(R.id.systemImage)

        systemImage.setImageURI(App.userData.systemImage)

        var url = App.userData.fbUrl
        if(url != null && url != "" && url.contains("://")){
            headerFooter.findViewById<ImageView>(R.id.ic_fb).setOnClickListener{
                launchUrl(App.userData.fbUrl)

            }
        }else{
            headerFooter.findViewById<ImageView>(R.id.ic_fb).setVisibility(View.GONE)
        }

        url = App.userData.instaUrl
        if(url != null && url != "" && url.contains("://")){
            headerFooter.findViewById<ImageView>(R.id.ic_insta).setOnClickListener{
                launchUrl(App.userData.instaUrl)
            }
        }else{
            headerFooter.findViewById<ImageView>(R.id.ic_insta).setVisibility(View.GONE)
        }

        url = App.userData.webUrl
        if(url != null && url != "" && url.contains("://")){
            headerFooter.findViewById<ImageView>(R.id.ic_web).setOnClickListener{
                launchUrl(App.userData.webUrl)
            }
        }else{
            headerFooter.findViewById<ImageView>(R.id.ic_web).setVisibility(View.GONE)
        }

        Log.v("System Image : " + App.userData.systemImage)
        title = ""

        if(TripData.getInstance().isRentalStarted || TripData.getInstance().isBikeReserved)
            enableBTIfNotEnabled()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // Set right after the layout so the static getter returns this screen from here on.
        currentActivity = this

        // Request code 22000 matches neither branch of onRequestPermissionsResult, so its result
        // is not acted on here.
        PermissionUtil.requestWritePermission(this, 22000)
        locationOnOrOff()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        fetchCreds()
        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // The status bar switches to the light theme while the drawer is open and back to dark
        // when it closes.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener(){
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                setStatusBarThemeDark()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                setStatusBarThemeLight()
            }
        })
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val navView = findViewById<NavigationView>(R.id.nav_view)

        val menuItem = navView.menu.findItem(R.id.nav_payments_plans)
        // The payments entry appears only for paid systems.
        menuItem.isVisible = App.userData.isSystemPaid

        // Parsed from the stored JSON each time the screen is created.
        outside_geofence = Gson().fromJson(App.userData.outsidefence, OutSideFenceData::class.java)
    }

    override fun onBackPressed() {
        // Back closes the drawer first, then the mechanical sheet, and only then leaves the
        // screen.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }else if(isMechanicalDetailsShowing){
            hideMechanicalLockDetails()
        }else{
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // An active rental triggers an error vibration and an app-killed notification, because the
        // screen that watches the trip is going away.
        lock?.disconnect()

        val tripData = TripData.getInstance()
        if (tripData.isRentalStarted){
            BloomVibrator.VibrateError(this)
            LockConnectionNotificationManager.notifyMessage(this, LockConnectionNotificationManager.APP_KILLED)
        }

        // Both location services stop, the QR receiver is unregistered, and the ping, lock-check
        // and trip timers are cancelled.
        stopService(Intent(this, LocationUpdateService::class.java))
        stopService(Intent(this, LocationUpdatesIntentService::class.java))

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(qrReceiver)

        removeLocationUpdates()

        stopPinging()
        stopCheckLockConnection()
        stopTimer()
        // Delayed steps, such as the retries of the credentials and guide data, end with the screen.
        handler.removeCallbacksAndMessages(null)

        LocationRequestHelper.setRequesting(App.getInstance(), false)
        val locationResultHelper = LocationResultHelper(App.getInstance())
        locationResultHelper.cancelNotification()

        super.onDestroy()
    }


    /**
     * Holds the loaded ads; onLocationChanged and changeAdViewVisibility read the current ads from
     * it for the map markers.
     */
    var adsAdapter: AdsAdapter? = null
    /**
     * Guide data per asset type; when it is null or empty, openGuide and showGuide show nothing
     * and hide the help item.
     */
    var guideInfo: AssetsGuideInfo? = null


    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        when (item.itemId) {

            R.id.nav_profile -> AppUtils.START(this, ProfileActivity::class.java)

            R.id.nav_rentals -> AppUtils.START(this, HistoryActivity::class.java)

            R.id.nav_help -> AppUtils.START(this, SystemHelpActivity::class.java)

            R.id.nav_switch_system -> {
                // Switching system and logging out are refused with a snackbar while a rental is
                // active.
                if (TripData.getInstance().isRentalStarted()) {
                    showSnackBar(if (currentFocus != null) currentFocus else findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.have_active_rental_swtch_system))
                    return true
                }
                AppUtils.START(this, SystemSelectionActivity::class.java)
            }

            R.id.nav_payments_plans -> AppUtils.START(this, PaymentsActivity::class.java)
            R.id.nav_report -> AppUtils.START(this, ReportBugActivity::class.java)
            R.id.nav_safety -> showGuide("initial")
            R.id.nav_logout -> {
                if (TripData.getInstance().isRentalStarted()) {
                    showSnackBar(if (currentFocus != null) currentFocus else findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.have_active_rental))
                    return true
                }

                BloomNewAlert.newInstance(this).withTitle(R.string.action_logout)
                        .withMessage(getString(R.string.logout_dialog_message))
                        .withPositiveButton(R.string.action_logout) {
                            // Logs out, starts LoginActivity through CLEAR_START and finishes this
                            // screen.
                            App.userData.logout()
                            AppUtils.CLEAR_START(this@DashboardActivity, LoginActivity::class.java)
                            finish()
                        }
                        .withNegativeButton(getString(R.string.str_cancel))
                        .show()
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }

    // Shows the guide for the selected asset type and trip state; the help menu stays hidden when no guide is shown.
    internal fun openGuide(
            isShowingAlways: Boolean = true,
            showDelayed: Boolean = false,
            initFunction: () -> Unit = {},
            actionFunction: () -> Unit = {}
    ) {

        // The help item is hidden first and shown again only when guide data exists for the
        // current asset type and showGuide finds a guide for the trip state.
        help_menu?.setVisible(false)

        if (guideInfo != null && guideInfo!!.data.size > 0) {
            // With nothing selected, guides are looked up under the "e-scooter-segway" asset type.
            var assetType = "e-scooter-segway"
            if (TripData.getInstance().selectedBike != null)
                assetType = TripData.getInstance().selectedBike.bike.assetType
            var activeData: List<*>? = null

            for (data in guideInfo!!.data) {
                if (data.asset_type == assetType) {
                    activeData = data.guides
                    help_menu?.setVisible(true)
                }
            }
            if (activeData == null) return
            // The trip state picks the guide key: in_ride, then reserved, then initial; only the
            // initial guide gets the delay and callbacks.
            val shown = if (TripData.getInstance().isRentalStarted())
                showGuide("in_ride", isShowingAlways)
            else if (TripData.getInstance().isBikeReserved())
                showGuide("reserved", isShowingAlways)
            else
                showGuide("initial", isShowingAlways, showDelayed, initFunction, actionFunction)
            if (!shown)
                help_menu?.setVisible(false)
        } else help_menu?.setVisible(false)
    }

    private fun showGeofenceError(isTypeApp: Boolean, actionFunction: () -> Unit = {}) {
        // The "_app" key variant is used when the check came from an in-app action; opening the
        // guide notifies the rider and resets the end-rental flags.
        showGuide((if (isTypeApp) "lock_outside_geo_fence_app" else "lock_outside_geo_fence"),
                initFunction = {
                    notifyError(LockConnectionNotificationManager.OUT_OF_GEOFENCE)
                    doGeofencingAction()
                }, actionFunction = actionFunction)
    }


    private fun doGeofencingAction() {
        // The next lock disconnect may end the ride, and the locking text asks to pause, not end.
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_END_RENTAL
        isNeedToEndRental = false
    }


    fun changeAdViewVisibility(visibility: Boolean) {
        // Ad markers on the map are shown and hidden together with the ad pager.
        findViewById<WrappingViewPager>(R.id.cardPager).setVisibility(if (visibility) View.VISIBLE else View.GONE)
        if (visibility)
            setAdsClusterItems(adsAdapter?.getCurrentAds())
        else
            setAdsClusterItems(null)
    }

    fun loadAds() {
        // The last known location from preferences is used, not the live one, and AdsCallback
        // fills the pager.
        adsApi.ads(App.preference.getLastKnownLocation()?.latitude,
                App.preference.getLastKnownLocation()?.longitude)
                .enqueue(AdsCallback(this))
        // Old listeners are removed so repeated loadAds calls do not stack page-change handlers.
        findViewById<WrappingViewPager>(R.id.cardPager).clearOnPageChangeListeners()
        // Integer.MAX_VALUE keeps every ad page created, so the AdView objects stay available
        // while the rider pages through them.
        findViewById<WrappingViewPager>(R.id.cardPager).setOffscreenPageLimit(Integer.MAX_VALUE)
        findViewById<WrappingViewPager>(R.id.cardPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            public override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            public override fun onPageSelected(position: Int) {
                // Focuses the map on the selected ad and collapses every other card
                for (i in 0 until (adsAdapter?.getCount() ?: 0)) {
                    if (i == position)
                        locateAdLocation((findViewById<WrappingViewPager>(R.id.cardPager).getChildAt(i) as? AdView)?.getAd()?.position)
                    else
                        (findViewById<WrappingViewPager>(R.id.cardPager).getChildAt(i) as? AdView)?.collapse()
                }
            }

            public override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Decides the last step before a ride ends. It asks for a station QR scan when the system
     * needs one and none is stored, or for a parked photo when the system needs one. Otherwise it
     * ends the ride, through endRental(reason) for bikes and lockEScooter for e-scooters, and
     * returns true. It returns false while a prompt is open or was dismissed; isQrCancelled blocks
     * a new prompt until changeErrorDialogFlags clears it.
     */
    fun showStationQrt(reason: Int): Boolean {
        if (App.userData.isMechanicalLockNeedQRForEnding && systemQRData == null && stationAlert == null) {
            if(!isQrShowing && !isQrCancelled) {
                isQrShowing = true
                isQRForSystemCode = true
                // Without the camera permission no alert is built and isQRForSystemCode stays
                // true, which the request-code-123 handlers read to come back here.
                if (PermissionUtil.requestCameraPermissionIfNeeded(this)) {
                    if (stationAlert == null) {
                        dismissProgressDialog()
                        stationAlert = BloomNewAlert.newInstance(this)
                            .withTitle(getString(R.string.scan_station))
                            .withMessage(getString(R.string.scan_station_message))
                            .withPositiveButton(getString(R.string.str_ok), {
                                VisionFragment().show(getSupportFragmentManager(), "tag_scan_mechanical_system_code")
                            }).setActionOnDismiss {
                                isQrCancelled = true
                                stationAlert = null
                            }
                            .setCancelable(false)
                        stationAlert?.show()
                        // Cleared once the alert is up, so a later plain scan is not taken as a
                        // station scan.
                        isQRForSystemCode = false
                    }
                }


                isLockUnlocked = false
                return false
            } else {
                return false
            }
        }  else if(App.userData.isMechanicalLockNeedImageForEnding && stationAlert == null) {
            if (!isQrShowing && !isQrCancelled) {
                isQrShowing = true
                isQRForSystemCode = true
                if (PermissionUtil.requestCameraPermissionIfNeeded(this)) {
                    if (stationAlert == null) {

                        stationAlert = BloomNewAlert.newInstance(this)
                            .withTitle(getString(R.string.submit_pic))
                            .withMessage(String.format(getString(R.string.submit_pic_message), if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) "e-scooter" else TripData.getInstance().selectedBike.bike.assetType))
                            .withPositiveButton(getString(R.string.str_ok), {
                                // Without write permission the storage permission is asked first,
                                // and its grant opens the camera in onRequestPermissionsResult.
                                if (PermissionUtil.haveWritePermission(this)) {
                                    getImageFromCamera(OPEN_CAMERA)
                                } else {
                                    PermissionUtil.requestWritePermission(this, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                                }
                            }).setActionOnDismiss {
                                isQrCancelled = true
                                stationAlert = null
                            }
                            .setCancelable(false)
                        stationAlert?.show()
                    }
                }
                return false
            } else {
                return false
            }
        }
        else {
            // An open station prompt blocks the direct end even when no QR or photo is needed.
            if (stationAlert != null) {
                return false
            }
            else {
                if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter"))
                    endRental(reason)
                else {
                    lockEScooter(TripData.getInstance().selectedBike.bike)
                }
                return true
            }
        }
    }

    fun validateStationQr() {
        showProgressDialog(getString(R.string.verify_station))
        val api = App.retrofit.create(API.Rental::class.java)

        // StationQrCallback receives the verification result for the code stored in systemQRData.
        api.chekSytemQrValidity(systemQRData).enqueue(StationQrCallback(this))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.dashboard, menu)
        // The help item is kept so openGuide can show and hide it.
        help_menu = menu?.findItem(R.id.action_help)
        val icon = help_menu!!.icon
        if (icon != null) {
            // mutate() gives this icon its own drawable state, so the pink tint does not spread to
            // other users of the same drawable.
            icon.mutate()
            icon.setColorFilter(resources.getColor(R.color.pink), PorterDuff.Mode.SRC_ATOP)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_help -> {
                openGuide()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // The location result notification is cancelled whenever the screen stops.
        LocationResultHelper(this).cancelNotification()
        super.onStop()
    }

    override fun onResume() {
        // E-scooters get the reserved, paused or riding layout; anything else, including an
        // e-scooter that is not yet reserved or riding, goes through refreshViews.
        super.onResume()
        if(TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
            if (TripData.getInstance().isBikeReserved()) {
                if (needToshowReserve)
                    setRentalViewToEScooterReserved()
                else
                    setRentalViewToEScooterStart()
            } else if (TripData.getInstance().isTripPaused) {
                setRentalViewToEScooterStart()
            } else if (TripData.getInstance().isRentalStarted) {
                setRentalViewToEScooterStop()
            } else {
                refreshViews()
            }
        } else {
            refreshViews()
        }
    }

    var pingTimer: Timer? = null

    // Pings for non-mechanical locks, or for e-scooters
    fun startPinging() {
        // && binds tighter than ||, so any non-mechanical lock qualifies, and so does any selected
        // e-scooter even without a lock. A running timer is stopped first, then ping runs at once
        // and every 10000 ms.
        if (lock != null
                && !lock!!.isLockType(Bike.LockType.MECHANICAL)
                && !lock!!.isLockType(Bike.LockType.MECHANICAL_BLE)
                || TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
            stopPinging()
            pingTimer = Timer()
            pingTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    ping()
                }
            }, 0, 10000)
        }
    }

    var connectTimer: Timer? = null

    fun startCheckLockConnection() {

        // checkLock runs at once and every 10000 ms, reconnecting a dropped lock while a trip is
        // initiated.
        connectTimer = Timer()
        connectTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkLock()
            }
        }, 0, 10000)

    }

    private fun stopPinging() {
        // purge and cancel errors are only printed, and finally sets the field to null either way
        // so startPinging can create a new timer.
        if (pingTimer != null) {
            try {
                pingTimer!!.purge()
                pingTimer!!.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                pingTimer = null
            }
        }
    }

    private fun stopCheckLockConnection() {
        if (connectTimer != null) {
            try {
                connectTimer!!.purge()
                connectTimer!!.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connectTimer = null
            }
        }
    }

    private fun ping() {
        // Runs on the Timer thread and sends nothing until a location is known and a rental has
        // started.
        if (App.preference.getLastKnownLocation() != null && TripData.getInstance().isRentalStarted()) {
            val api = App.retrofit.create(API.Rental::class.java)
            val request = HeartBeatPulsRequest()
            request.latitude = App.preference.getLastKnownLocation()!!.latitude.toString()
            request.longitude = App.preference.getLastKnownLocation()!!.longitude.toString()
            request.trip_id = TripData.getInstance().rentalID

            try {
                // E-scooters report connected; bikes report the lock's isConnected only when
                // Bluetooth is on, and false otherwise.
                val isConnected: Boolean = if (TripData.getInstance().getSelectedBike().bike.assetType.contains("e-scooter")) {
                    true
                } else {
                    if (lock != null) {
                        if (isBtEnabled()) lock!!.isConnected() else false
                    } else {
                        false
                    }
                }
                request.connection_status = isConnected
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val call = api.pingToServer(request)
            call.enqueue(object : Callback<APIResult> {
                override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                    Log.d("ping", "success")
                    // The server can end the rental from its side, which runs the same cleanup as
                    // a local end.
                    if (response.isSuccessful() && response.body() != null && response.body()?.data!!.is_rental_ended) {
                        processEndRental(response.body()?.data)
                    } else if (response.isSuccessful() && response.body() != null && response.body()?.data!!.escooter_latitude != 0.0) {
                        escooterLocation = LatLng(response.body()?.data!!.escooter_latitude, response.body()?.data!!.escooter_longitude)
                    }
                }

                override fun onFailure(call: Call<APIResult>, t: Throwable) {
                    Log.d("ping", "failed")
                }
            })
        }
    }

    private fun checkLock() {
        // Reconnects only when a trip is initiated and the lock reports it is not connected.
        if (TripData.getInstance().isTripInitiated() && lock != null) {
            if (!lock!!.isConnected()) {
                lock?.connect()
            }
        }
    }

    private fun isBtEnabled(): Boolean {
        // getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
        var adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            return adapter.isEnabled()
        } else {
            return false
        }
    }

    /**
     * Makes the e-scooter layouts show the reserved view once; setRentalViewToEScooterReserved and
     * resetEScooterViews clear it.
     */
    var needToshowReserve=false

    // Keeps requesting the credentials until they have been loaded.
    fun fetchCreds(){
        if ((App.userData != null) && (App.userData.accessToken != null) && !App.userData.accessToken.isEmpty()) {
            val systemAPI = App.retrofit?.create(API.System::class.java)
            val creds = systemAPI?.getCreds(false)
            creds?.enqueue(object : Callback<CredsResponse> {
                override fun onResponse(call: Call<CredsResponse>, response: Response<CredsResponse>) {
                    if ((response.isSuccessful) && (response.body()?.status == 200) && (response.body()?.data != null)) {
                        App.creds = response.body()?.data
                    }
                    // A response without usable data retries at once, with no delay, until
                    // App.creds is set.
                    if(App.creds==null)
                        fetchCreds()
                }

                override fun onFailure(call: Call<CredsResponse>, t: Throwable) {
                    // Network failures retry after 10 seconds.
                    handler.postDelayed({ fetchCreds() }, 10 * 1000)
                }
            })
        }
    }
    fun initEscooterView(){
        // The source text views are mirrored into two copies each, so the bike and e-scooter
        // layouts show the same name, number, distance and duration; the numeric fields are copied
        // as Spannable to keep their styling.
        txtAsset.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                txtAsset1.text=txtAsset.text
                txtAsset2.text=txtAsset.text
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        textBikeNumber.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                textBikeNumber1.text=textBikeNumber.text as Spannable
                textBikeNumber2.text=textBikeNumber.text as Spannable
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        textDistance.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                textDistance1.text=textDistance.text as Spannable
                textDistance2.text=textDistance.text as Spannable
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        textDuration.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                textDuration1.text=textDuration.text as Spannable
                textDuration2.text=textDuration.text as Spannable
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Both cancel buttons share the confirmation in cancelReservation.
        fabCancelReservationEscooter.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                cancelReservation()
            }

        })
        fabVoice.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                playEscooterVoice(TripData.getInstance().selectedBike?.bike)
            }

        })
    }
    fun setRentalViewToEScooterReserved(){
        // Cleared at once so onResume and onActivityReady show this layout only once.
        this.needToshowReserve=false
        fabCancelReservation.visibility = View.VISIBLE
        fabReserve.visibility = View.GONE
        fabVoice.visibility = View.VISIBLE

        cardView.visibility = View.VISIBLE
        lay_bike_details.visibility = View.GONE
        lay_escooter_details.visibility = View.VISIBLE
        fabQR.visibility = View.GONE

        buttonGetMeThere.visibility = View.VISIBLE


        val timer = Timer()
        // RentalViewResetTask runs every 1000 ms after a 1000 ms delay on a Timer created for this
        // call.
        timer.scheduleAtFixedRate(RentalViewResetTask(this), 1000, 1000)
    }
    fun setRentalViewToEScooterStart(){

        if (TripData.getInstance().selectedBike != null) {
            isQrShowing=false
            fabReserve.visibility = View.GONE
            fabVoice.visibility = View.GONE
            fabQR.visibility=View.GONE
            cardView.visibility = View.INVISIBLE
            fabLocation.visibility = View.GONE
            fabCancelReservation.visibility = View.GONE
            buttonGetMeThere.visibility = View.GONE

            // showingError also selects the resume text and the paused tag.
            if (!TripData.getInstance().isTripPaused && !showingError){
                swipePlayButton.setCenterText(getString(R.string.swipe_to_start))
                tag_paused.visibility=View.GONE
            }
            else {
                swipePlayButton.setCenterText(getString(R.string.swipe_to_resume))
                tag_paused.visibility=View.VISIBLE
            }
            if(!TripData.getInstance().isRentalStarted)
                fabCancelReservationEscooter.visibility=View.VISIBLE
            else fabCancelReservationEscooter.visibility=View.INVISIBLE
            layEScooterRental.visibility=View.VISIBLE
            swipePlayButton.visibility = View.VISIBLE
            swipeStopButton.visibility = View.GONE
            if(TripData.getInstance().selectedBike?.bike?.assetType?.contains("e-scooter")!!){
                img_bat.visibility=View.VISIBLE
                txt_miles.visibility=View.VISIBLE
                img_bat.setImageResource(getEScooterBatteryIcon())
                txt_miles.text=TripData.getInstance().selectedBike?.bike?.remaining_distance
            }else {
                img_bat.visibility=View.GONE
                txt_miles.visibility=View.GONE
            }
            swipePlayButton.isEnabled = true
            swipePlayButton.reset()
            swipePlayButton.swipeCompleteListener = object : SwipePlayButton.SwipeCompleteListener {
                override fun onSwipeCompleted() {
                    // Before a rental starts the swipe starts one; after that it resumes, through
                    // unlockEScooter for e-scooters or, for bikes with Bluetooth on and no end in
                    // flight, through onClickUnlock.
                    if (!TripData.getInstance().isTripPaused && !TripData.getInstance().isRentalStarted) {
                        startRental()
                    }else{
                        if(TripData.getInstance().selectedBike?.bike?.assetType?.contains("e-scooter")!!){
                            unlockEScooter(TripData.getInstance().selectedBike.bike)
                        }else{
                            if (enableBTIfNotEnabled() && !isEndingRental) {
                                onClickUnlock()
                            }
                        }

                    }
                }
            }

        }

    }


    var rentalSummary: RentalSummaryDialogFragment? = null


    fun setRentalViewToEScooterStop() {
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

            // A missing asset type throws NullPointerException from the elvis operator.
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
            findViewById<SwipeStopButton>(R.id.swipeStopButton)?.reset()

            findViewById<SwipeStopButton>(R.id.swipeStopButton)
                    ?.swipeCompleteListener = object : SwipeStopButton.SwipeCompleteListener {
                override fun onSwipeCompleted() {
                    // Error flags are cleared first, so hasErrorCondition checks the zones afresh
                    // and the station prompt can show again.
                    changeErrorDialogFlags()
                    findViewById<SwipeStopButton>(R.id.swipeStopButton)?.reset()

                    if (TripData.getInstance().selectedBike?.bike?.assetType?.contains("e-scooter") ?: throw NullPointerException()) {
                        showPauseOrEndIfNeededForEScooter()
                    } else {
                        onClickEndRental()
                    }
                }

            }
        }

    }

    fun resetEScooterViews() {
        // Hides the e-scooter panel and its buttons and drops the one-time reserved flag.
        needToshowReserve = false
        findViewById<RelativeLayout>(R.id.layEScooterRental)?.visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabVoice)?.visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabLocationEscooter)?.visibility = View.GONE
    }


    /**
     * Nothing happens unless a rental has started. isStart picks the progress text and the state
     * that EScooterStatusCallback waits for.
     */
    fun checkEScooterStatus(bike: Bike, isStart: Boolean) {
        if (TripData.getInstance().isRentalStarted) {
            showProgressDialog(getString(if (isStart) R.string.unlocking_escooter else R.string.locking_escooter))

            App.retrofit?.create(API.System::class.java)
                    ?.getEScooterStatus(bike)
                    ?.enqueue(EScooterStatusCallback(this, isStart, bike))
        }

    }

    fun checkCableEScooterPinStatus(bike: Bike) {
        // CableEScooterPinStatusCallback receives the bike and acts on the pin state the server
        // reports.
        showProgressDialog(getString(R.string.checking_pin_lock_escooter))

        App.retrofit?.create(API.System::class.java)
                ?.getEScooterCablePinStatus(bike)
                ?.enqueue(CableEScooterPinStatusCallback(this, bike))
    }

    fun playEscooterVoice(bike: Bike?) {
        // A null bike does nothing; otherwise the progress dialog closes whatever the reply.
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

    // Retries the request until the server accepts it; a network failure is shown instead
    fun lockEScooter(bike: Bike) {
        // A cable e-scooter gets the cable text, followed at once by a second showProgressDialog
        // call with the locking text.
        if (bike.assetType == "e-scooter-cable") {
            showProgressDialog(getString(R.string.lock_cable_escooter))
        }

        showProgressDialog(getString(R.string.locking_escooter))


        App.retrofit?.create(API.System::class.java)
                ?.lockEScooter(bike)
                ?.enqueue(object : Callback<APIResult> {
                    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                        if (response.isSuccessful) {
                            dismissProgressDialog()
                            // Once the lock command is accepted, checkEScooterStatus with false
                            // confirms the locked state.
                            checkEScooterStatus(bike, false)
                        } else {
                            // A non-2xx reply re-enters lockEScooter, which shows the progress
                            // dialog again before resending.
                            lockEScooter(bike)
                        }
                    }

                    override fun onFailure(call: Call<APIResult>, t: Throwable) {
                        showInfoDialog(getString(R.string.internet_error), BloomAnimations.TRY_AGAIN)
                    }
                })
    }


    // Retries the request until the server accepts it; a network failure is shown instead
    fun unlockEScooter(bike: Bike) {
        showProgressDialog(getString(R.string.unlocking_escooter))

        App.retrofit?.create(API.System::class.java)
                ?.unlockEScooter(bike)
                ?.enqueue(object : Callback<APIResult> {
                    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                        if (response.isSuccessful) {
                            // The QR flag is cleared on success so a later station prompt can
                            // show, and checkEScooterStatus with true confirms the unlocked state.
                            isQrShowing = false
                            dismissProgressDialog()
                            checkEScooterStatus(bike, true)
                        } else {
                            unlockEScooter(bike)
                        }
                    }

                    override fun onFailure(call: Call<APIResult>, t: Throwable) {
                        showInfoDialog(getString(R.string.internet_error), BloomAnimations.TRY_AGAIN)
                    }
                })
    }


    fun showPausedAlert() {
        // Not cancelable, so the rider has to press the button to close it.
        BloomNewAlert.newInstance(this)
                .withTitle(getString(R.string.ride_paused))
                .withMessage(getString(R.string.we_are_holding_your_ride))
                .withPositiveButton(getString(R.string.ok_got_caps))
                .setCancelable(false)
                .show()
    }


    fun showPauseOrEndIfNeededForEScooter() {
        // A zone error shows its guide and stops before the pause-or-end choice.
        if (hasErrorCondition(true)) return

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
            if (TripData.getInstance().selectedBike.bike.assetType == "e-scooter-cable") {
                // Cable e-scooters get a short delay and the insert-the-pin alert before the ride is
                // paused or ended
                Handler().postDelayed(CableEScooterEndRideAlert(this, isPause), 1000)
            } else {
                // Other e-scooters skip the delay and pause or end at once.
                if (isPause) pauseEScooterRide()
                else endEScooterRide()
            }
    }

    internal fun pauseEScooterRide() {
        // Set to false so the locking text and the following steps treat this as a pause, not an
        // end.
        isNeedToEndRental = false
        changePauseState(true)
    }

    internal fun endEScooterRide() {
        // E-scooters end through showStationQrt with reason 9, which calls lockEScooter once no
        // station prompt is needed.
        showStationQrt(9)
    }


    internal var isUnlockFromQR: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
    }
    /**
     * While true, hasErrorCondition returns true at once; changeErrorDialogFlags clears it.
     */
    var showingError = false

    private fun showRentalSummary(result: APIResultData?, bike: BloomBike?) {
        // While rentalSummary is non-null, a new call does nothing; bike!! relies on
        // processEndRental passing a non-null bike.
        if (result == null) return
        if (rentalSummary == null) {
            rentalSummary = RentalSummaryDialogFragment()
            rentalSummary?.result = result
            rentalSummary?.bike = bike
            rentalSummary?.ratingListener = RentalSummaryRatingListener(rentalSummary!!, this, result, bike!!)
            rentalSummary?.show(supportFragmentManager, "RentalSummary")
        }

    }

    internal fun showDrivingLicenseError() {
        BloomNewAlert.newInstance(this)
                .withTitle(getString(R.string.driving_licence))
                .withMessage(App.userData.ride_escooter_message)
                .withNegativeButton(getString(R.string.str_cancel))
                .withPositiveButton(getString(R.string.str_ok), {
                    // OK opens the profile only when no licence number is stored.
                    if (App.userData.licenceNumber.isNullOrEmpty())
                        AppUtils.START(this, ProfileActivity::class.java)
                }).show()

    }

    private fun startServiceInBackground(intent: Intent?) {
        // Starts the service only while the app is in the foreground.
        if (!isBackground)
            startService(intent)
    }

    fun getAssetsGuideData() {
        // AssetsGuideCallback handles the guide screens loaded from the system endpoint.
        App.retrofit.create(API.System::class.java)
                .getGuideScreens()
                .enqueue(AssetsGuideCallback(this))
    }

    private fun showAssetGuide(data: Data, initFunction: () -> Unit = {}, actionFunction: () -> Unit = {}, dismissActionFunction: () -> Unit = {}) {
        // Nothing is shown for an empty guide list or when the activity is in the background,
        // finishing or destroyed, and a guide already held blocks a new one. initFunction runs
        // just before show, actionFunction on Got it, and dismissActionFunction after dismissal.
        if (data.guides.size > 0 && !isBackground && !isFinishing && !isDestroyed) {
            if (assetGuideScreenDialogFragment == null) {
                assetGuideScreenDialogFragment = AssetGuideScreenDialogFragment()
                assetGuideScreenDialogFragment?.guides = data
                assetGuideScreenDialogFragment?.listener = object : AssetGuideScreenDialogFragment.AssetGuideListener {
                    override fun onDismissed() {
                        // Clearing the reference here is what lets the next guide be shown; a
                        // guide replaced by showGuide is dismissed late and leaves its successor.
                        if (assetGuideScreenDialogFragment?.listener === this) assetGuideScreenDialogFragment = null
                        dismissActionFunction.invoke()
                    }

                    override fun gotItClicked() {
                        actionFunction.invoke()
                    }
                }
                initFunction.invoke()
                assetGuideScreenDialogFragment?.show(supportFragmentManager, "")
            }
        }
    }

    internal fun showGuide(key: String, showIt: Boolean = true, showDelayed: Boolean = false, initFunction: () -> Unit = {}, actionFunction: () -> Unit = {}, dismissActionFunction: () -> Unit = {}): Boolean {
        // Looks up the guides for the selected asset type, or "bike" when nothing is selected, and
        // uses the first state equal to key that has guides. Any open guide is dismissed first.
        // The method returns true when such a guide exists even if showIt is false, and false
        // otherwise.
        if (guideInfo != null && guideInfo!!.data.size > 0) {
            var type = "bike"
            var guides: List<Data>? = null
            if (TripData.getInstance().selectedBike != null)
                type = TripData.getInstance().selectedBike.bike.assetType
            for (guide in guideInfo!!.data) {
                if (guide.asset_type == type)
                    guides = guide.guides
            }

            if (guides != null) {
                for (i in 0 until guides.size) {
                    if (guides[i].state == key && guides[i].guides.size > 0) {
                        if (assetGuideScreenDialogFragment != null) {
                            try {
                                assetGuideScreenDialogFragment?.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            assetGuideScreenDialogFragment = null
                        }
                        if (showIt) {
                            if (showDelayed) {
                                val guide = guides[i]
                                val handler = Handler()
                                val r = Runnable {
                                    showAssetGuide(guide, initFunction, actionFunction, dismissActionFunction)
                                }
                                // showDelayed opens the guide 1000 ms later on a new Handler.
                                handler.postDelayed(r, 1000)
                            } else
                                showAssetGuide(guides[i], initFunction, actionFunction, dismissActionFunction)
                        }
                        return true
                    }
                }

            }
        }
        return false
    }

    private fun showOutOfServiceAreaError(isTypeApp: Boolean, actionFunction: () -> Unit = {}) {
        // The flag is set when the guide opens and cleared when it is dismissed, so one guide is
        // shown at a time.
        if (!shownServiceAreaGuide) {
            showGuide(if (isTypeApp) "lock_outside_service_area_app" else "lock_outside_service_area", initFunction = {
                notifyError(LockConnectionNotificationManager.OUT_OF_SERVICE_AREA)
                setShownServiceAreaGuide(true)
            }, actionFunction = actionFunction, dismissActionFunction = {
                setShownServiceAreaGuide(false)
            })
        }
    }

    private fun showNoParkingAreaError(isTypeApp: Boolean, actionFunction: () -> Unit = {}) {
        // Same pattern as the service-area error: set on open, cleared on dismiss, so repeated
        // checks while it is open do not stack guides.
        if (!shownNoParkingAreaGuide) {
            showGuide(if (isTypeApp) "lock_inside_no_parking_app" else "lock_inside_no_parking", initFunction = {
                notifyError(LockConnectionNotificationManager.IN_NO_PARK)
                setShownNoParkingAreaGuide(true)
            }, actionFunction = actionFunction, dismissActionFunction = {
                setShownNoParkingAreaGuide(false)
            })
        }
    }

    internal fun hasErrorCondition(isTypeApp: Boolean = false): Boolean {
        // Checks run in order: no-parking, then geofence for systems that are not stationless,
        // then out of service area. The first one that matches shows its guide and returns true.
        if (showingError)
            return true
        // Runs when the user accepts a guide: it offers to pause the ride instead, and
        // showingError stays set until changeErrorDialogFlags clears it.
        val pausePopupAction = PausePopupAction(this)
        if (isUserInNoPaking() && !showingError) {
            showNoParkingAreaError(isTypeApp, NoParkingPausePopupForwarder(pausePopupAction))
            return true
        } else if (!App.userData.isSystemStationless && isUserOutOfGeofence) {
            if (!showingError)
                showGeofenceError(isTypeApp, GeofencePausePopupForwarder(pausePopupAction))
            return true
        } else if (isUserOutOfService() && !showingError) {
            showOutOfServiceAreaError(isTypeApp, actionFunction = OutOfServiceAreaPausePopupForwarder(pausePopupAction))
            return true
        }
        return false
    }

    internal fun changeErrorDialogFlags() {
        // Resets the error and QR prompt state so the next end attempt checks zones and can prompt
        // for a station code again.
        isQrCancelled = false
        showingError = false
        isQrShowing = false
    }

    private fun launchUrl(urlStr: String?) {
        // Only strings containing "://" are opened, matching the check onStart uses to show the
        // icons.
        if (!urlStr.isNullOrEmpty() && urlStr!!.contains("://")) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlStr)
            startActivity(intent)
        }
    }

    private fun isBikeshareUrl(qr: String?): Boolean {
        if (qr.isNullOrEmpty()) return false
        val uri = Uri.parse(qr)
        val scheme = uri.scheme?.toLowerCase() ?: return false
        val host = uri.host?.toLowerCase() ?: return false
        return (scheme == "https" || scheme == "http") &&
                (host == "bikeshare.example" || host.endsWith(".bikeshare.example"))
    }

    private fun notifyError(message: String) {
        // Vibrates and posts a notification with the message.
        BloomVibrator.VibrateError(this)
        LockConnectionNotificationManager.notifyMessage(this, message)
    }

    fun updateSystemData(responseData: com.veldelia.brite.api.startup.Data?) {
        // null is ignored; otherwise the system data is saved, zones and plans are copied into App
        // fields, and plan texts and zone drawings are refreshed.
        if (responseData != null) {
            App.userData.saveSystemData(responseData)
            App.service_area = responseData.service_area
            App.no_parking_area = responseData.no_parking_area
            App.control_zone = responseData.control_zone
            App.system_plans = responseData.selected_plans
            setPlanTexts()
            reDrawZones()
        }
    }

    inner class QRReceiver(): BroadcastReceiver() {
        /**
         * An inner class, so it reads and writes the activity's QR state directly; broadcasts are
         * ignored once the activity is finishing.
         */
        val activity: DashboardActivity get() = this@DashboardActivity

        override fun onReceive(context: Context?, intent: Intent?) {
            if(isFinishing)
                return
            when (intent?.action) {
                "Goodbits.brite.Barcode"    -> {
                    val data = intent.getStringExtra("data")
                    if(!data.isNullOrEmpty()){
                        // The reservation is posted after a 600 ms delay and reads the extra again
                        // from the intent.
                        handler.postDelayed(QrDataPostRunnable(this, intent), 600)
                    }
                }
                "Goodbits.brite.MechanicalSystemCode" -> {
                    // A non-empty station code is checked with the server; an empty one clears the
                    // station state, and for e-scooters the prompt shows again with reason 1.
                    systemQRData = intent?.getStringExtra("data")
                    if(systemQRData!!.isNotEmpty()){
                        validateStationQr()
                    }
                    else {
                        isQrShowing = false
                        systemQRData = null
                        stationAlert = null
                        if(TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter"))
                            showStationQrt(1)
                    }
                }

                else   -> {}
            }
        }
    }
}
