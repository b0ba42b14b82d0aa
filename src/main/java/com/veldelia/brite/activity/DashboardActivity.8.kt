package com.veldelia.brite.activity

import android.bluetooth.BluetoothAdapter
import android.graphics.PorterDuff
import android.support.design.widget.NavigationView
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.maps.model.LatLng
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.rental.HeartBeatPulsRequest
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.location.LocationResultHelper
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.utils.PermissionUtil
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.vision.VisionFragment
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {

    companion object {
        var currentActivity: DashboardActivity? = null
    }

    val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0
    val OPEN_CAMERA: Int = 0

    var stationAlert: BloomNewAlert? = null

    private var isQRForSystemCode: Boolean = false
    var isQrCancelled = false
    private var systemQRData: String? = null

    fun showStationQrt(reason: Int): Boolean {
        // The QR branch is checked before the picture branch, so when both requirements are set, a
        // station QR is asked for first. The method returns true only when ending actually starts;
        // every false return means ending is still waiting on a QR, a picture or an open dialog.
        if (App.userData.isMechanicalLockNeedQRForEnding && systemQRData == null && stationAlert == null) {
            // isQrShowing blocks a second prompt while one is pending. isQrCancelled stays set
            // after the user dismisses the alert, so the prompt is not shown again.
            if(!isQrShowing && !isQrCancelled) {
                isQrShowing = true
                isQRForSystemCode = true
                if (PermissionUtil.requestCameraPermissionIfNeeded(this)) {
                    if (stationAlert == null) {
                        dismissProgressDialog()
                        stationAlert = BloomNewAlert.newInstance(this)
                            .withTitle(getString(R.string.scan_station))
                            .withMessage(getString(R.string.scan_station_message))
                            .withPositiveButton(getString(R.string.str_ok), {
                                VisionFragment().show(getSupportFragmentManager(), "tag_scan_mechanical_system_code")
                            }).setActionOnDismiss {
                                // Clearing stationAlert lets the last branch of this method go
                                // ahead on a later call, instead of returning false.
                                isQrCancelled = true
                                stationAlert = null
                            }
                            .setCancelable(false)
                        stationAlert?.show()
                        isQRForSystemCode = false
                    }
                }


                // This runs even when the camera permission is still being requested and no alert
                // was shown.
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
            if (stationAlert != null) {
                return false
            }
            else {
                // Bikes end through endRental. E-scooters are locked first instead.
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

        api.chekSytemQrValidity(systemQRData).enqueue(object : Callback<APIResult> {
            // The callback holds the activity weakly, so a pending request does not keep a
            // finished activity alive.
            var weakActivity: WeakReference<DashboardActivity> = WeakReference(this@DashboardActivity)
            override fun onResponse(call: Call<APIResult>?, response: Response<APIResult>?) {
                val activity = weakActivity.get()!!
                activity.dismissProgressDialog()
                if (isRequestValid(activity, response, this)) {
                    val result = response!!.body()
                    if (result!!.isSuccess) {
                        activity.endRental(TripData.REASON_FOR_ENDING_RENTAL_QR_CODE)
                    } else {
                        BloomNewAlert.newInstance(this@DashboardActivity)
                                .withTitle(result.message!!)!!
                                .withPositiveButton(getString(R.string.str_ok))!!
                                .show()
                        // Clearing the scanned data lets the next showStationQrt call ask for a
                        // station QR again.
                        systemQRData = null
                    }
                } else {
                    // Resetting isQrShowing lets the prompt be shown again after an invalid
                    // response.
                    activity.isQrShowing = false
                }
            }
            override fun onFailure(call: Call<APIResult>?, t: Throwable?) {
                val activity = weakActivity.get()!!
                activity.dismissProgressDialog()
                if (isRequestFailureValid(activity, this, t)) {
                    systemQRData = null
                    activity.isQrShowing = false
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.dashboard, menu)
        help_menu = menu?.findItem(R.id.action_help)
        val icon = help_menu!!.icon
        if (icon != null) {
            // mutate() stops the pink tint from spreading to other users of the same drawable
            // resource.
            icon.mutate()
            icon.setColorFilter(resources.getColor(R.color.pink), PorterDuff.Mode.SRC_ATOP)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_help -> {
                openGuide()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private var isQrShowing = false

    private var lock: BloomLock? = null
    var isLockUnlocked: Boolean = false
    private var help_menu: MenuItem? = null
    private var needToshowReserve: Boolean = false

    override fun onStop() {
        LocationResultHelper(this).cancelNotification()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if(TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
            if (TripData.getInstance().isBikeReserved()) {
                // A reserved e-scooter shows the reserved view only when needToshowReserve is set.
                // Otherwise it shows the start view.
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
        // && binds tighter than ||. So this pings when the lock exists and is neither mechanical
        // type, or when the selected asset is an e-scooter.
        if (lock != null
                && !lock!!.isLockType(Bike.LockType.MECHANICAL)
                && !lock!!.isLockType(Bike.LockType.MECHANICAL_BLE)
                || TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
            pingTimer = Timer()
            // The first run has no delay, then it repeats every 10 seconds. TimerTask runs on the
            // Timer's own thread, not the UI thread.
            pingTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    ping()
                }
            }, 0, 10000)
        }
    }

    var connectTimer: Timer? = null

    fun startCheckLockConnection() {

        connectTimer = Timer()
        connectTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkLock()
            }
        }, 0, 10000)

    }

    private fun stopPinging() {
        if (pingTimer != null) {
            try {
                pingTimer!!.purge()
                pingTimer!!.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Nulled in finally, so the field is cleared even if purge or cancel throws.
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
        // No heartbeat is sent until a location is known and the rental has started.
        if (App.preference.getLastKnownLocation() != null && TripData.getInstance().isRentalStarted()) {
            val api = App.retrofit.create(API.Rental::class.java)
            val request = HeartBeatPulsRequest()
            request.latitude = App.preference.getLastKnownLocation()!!.latitude.toString()
            request.longitude = App.preference.getLastKnownLocation()!!.longitude.toString()
            request.trip_id = TripData.getInstance().rentalID

            try {
                // E-scooters are always reported as connected. Other locks count as connected only
                // when Bluetooth is on and the lock reports a connection.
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
                    // An ended rental takes precedence over the location update. A latitude of
                    // exactly 0.0 is treated as no e-scooter position.
                    if (response.isSuccessful() && response.body() != null && response.body()?.data!!.is_rental_ended()) {
                        processEndRental(response.body()?.data)
                    } else if (response.isSuccessful() && response.body() != null && response.body()?.data!!.getEscooter_latitude() != 0.0) {
                        setEscooterLocation(LatLng(response.body()?.data!!.getEscooter_latitude(), response.body()?.data!!.getEscooter_longitude()))
                    }
                }

                override fun onFailure(call: Call<APIResult>, t: Throwable) {
                    Log.d("ping", "failed")
                }
            })
        }
    }

    private fun checkLock() {
        // Reconnection is tried only while a trip is initiated, once per tick of connectTimer.
        if (TripData.getInstance().isTripInitiated() && lock != null) {
            if (!lock!!.isConnected()) {
                lock?.connect()
            }
        }
    }

    private fun isBtEnabled(): Boolean {
        // getDefaultAdapter returns null on devices without Bluetooth. These are treated as
        // Bluetooth off.
        var adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            return adapter.isEnabled()
        } else {
            return false
        }
    }
}
