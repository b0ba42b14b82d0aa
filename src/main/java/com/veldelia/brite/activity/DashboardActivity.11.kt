package com.veldelia.brite.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.support.design.widget.NavigationView
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResultData
import com.veldelia.brite.api.guide.AssetsGuideInfo
import com.veldelia.brite.api.guide.Data
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.fragments.AssetGuideScreenDialogFragment
import com.veldelia.brite.fragments.RentalSummaryDialogFragment
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.model.BloomBike1
import com.veldelia.brite.notification.LockConnectionNotificationManager
import com.veldelia.brite.utils.AppUtils
import com.veldelia.brite.utils.BloomVibrator
import com.veldelia.brite.views.BloomNewAlert
import kotlin.properties.Delegates
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {

    companion object {
        var currentActivity: DashboardActivity? = null
    }

    internal var isUnlockFromQR: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
    }

    private var systemQRData: String? = null
    var showingError = false
    private var isQrShowing = false
    private var isQrCancelled = false


    private var rentalSummary: RentalSummaryDialogFragment? = null

    /**
     * A null result is ignored. While rentalSummary is set, later calls neither replace nor
     * re-show the summary.
     */
    private fun showRentalSummary(result: APIResultData?, bike: BloomBike1?) {
        if (result == null) return
        if (rentalSummary == null) {
            rentalSummary = RentalSummaryDialogFragment()
            rentalSummary?.result = result
            rentalSummary?.bike = bike
            rentalSummary?.ratingListener = object : RentalSummaryDialogFragment.RatingListener {
                override fun onRated(result: Boolean, bike: BloomBike1) {
                    if (result) {
                        // A positive rating opens feedback for the activity's bike field, not the
                        // bike passed to the callback.
                        FeedbackDialogFragment.showFeedback(this@DashboardActivity, this@DashboardActivity.bike)
                    } else {
                        App.event("Rated",
                                bike.bike_type,
                                "",
                                result,
                                null,
                                bike,
                                null,
                                this@DashboardActivity)
                    }
                }
            }
            rentalSummary?.show(supportFragmentManager, "RentalSummary")
        }

    }

    internal fun showDrivingLicenseError() {
        BloomNewAlert.newInstance(this)
                .withTitle(getString(R.string.driving_licence))
                .withMessage(App.userData.ride_escooter_message)
                .withNegativeButton(getString(R.string.str_cancel))
                .withPositiveButton(getString(R.string.str_ok), {
                    // OK opens the profile only when no licence number is stored. Otherwise the
                    // dialog just closes.
                    if (App.userData.licenceNumber.isNullOrEmpty())
                        AppUtils.START(this, ProfileActivity::class.java)
                }).show()

    }

    /**
     * Starts the service only while the activity is not in the background.
     */
    private fun startServiceInBackground(intent: Intent?) {
        if (!isBackground)
            startService(intent)
    }

    fun getAssetsGuideData() {
        App.retrofit.create(API.System::class.java)
                .getGuideScreens()
                .enqueue(object : Callback<AssetsGuideInfo> {
                    // Failures are ignored and guideInfo keeps its previous value. Until a
                    // response arrives, showGuide returns false.
                    override fun onFailure(call: Call<AssetsGuideInfo>?, t: Throwable?) {
                    }

                    override fun onResponse(call: Call<AssetsGuideInfo>?, response: Response<AssetsGuideInfo>?) {
                        if (response != null && response.isSuccessful) {
                            // May be null even on success, in which case no guides are available.
                            guideInfo = response.body()
                        }
                    }
                })
    }

    private var guideInfo: AssetsGuideInfo? = null
    var assetGuideScreenDialogFragment: AssetGuideScreenDialogFragment? = null

    /**
     * Does nothing for an empty guide, or while the activity is backgrounded, finishing or
     * destroyed. Only one guide dialog exists at a time. initFunction runs only when a dialog is
     * actually created, just before it is shown.
     */
    private fun showAssetGuide(data: Data, initFunction: () -> Unit = {}, actionFunction: () -> Unit = {}, dismissActionFunction: () -> Unit = {}) {
        if (data.guides.size > 0 && !isBackground && !isFinishing && !isDestroyed) {
            if (assetGuideScreenDialogFragment == null) {
                assetGuideScreenDialogFragment = AssetGuideScreenDialogFragment()
                assetGuideScreenDialogFragment?.guides = data
                assetGuideScreenDialogFragment?.listener = object : AssetGuideScreenDialogFragment.AssetGuideListener {
                    override fun onDismissed() {
                        // Clearing the reference here is what lets the next guide be shown.
                        assetGuideScreenDialogFragment = null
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

    /**
     * Returns true whenever a guide with this state key and at least one page exists, even when
     * showIt is false, so callers can test for a guide without showing it. The asset type is
     * "bike" unless a bike is selected.
     */
    private fun showGuide(key: String, showIt: Boolean = true, showDelayed: Boolean = false, initFunction: () -> Unit = {}, actionFunction: () -> Unit = {}, dismissActionFunction: () -> Unit = {}): Boolean {
        if (guideInfo != null && guideInfo!!.data.size > 0) {
            var type = "bike"
            var guides: List<Data>? = null
            if (TripData.getInstance().selectedBike != null)
                type = TripData.getInstance().selectedBike.bike.assetType
            // There is no break, so if several entries share the asset type, the last one wins.
            for (guide in guideInfo!!.data) {
                if (guide.asset_type == type)
                    guides = guide.guides
            }

            if (guides != null) {
                for (i in 0 until guides.size) {
                    if (guides[i].state == key && guides[i].guides.size > 0) {
                        // Any open guide is dismissed before the new one is shown. The reference
                        // is cleared even if dismiss throws, so showAssetGuide will not treat a
                        // stale dialog as still open.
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
                                // Waits 1000 ms before showing. showAssetGuide checks again then
                                // whether the activity is still in the foreground and alive.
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
        // The flag is set in initFunction and cleared on dismiss. This stops the same guide being
        // stacked while one is open. If no guide matches the key, initFunction never runs and the
        // flag stays false.
        if (!shownServiceAreaGuide) {
            showGuide(if (isTypeApp) "lock_outside_service_area_app" else "lock_outside_service_area", initFunction = {
                notifyError(LockConnectionNotificationManager.OUT_OF_SERVICE_AREA)
                setShownServiceAreaGuide(true)
            }, actionFunction = actionFunction, dismissActionFunction = {
                setShownServiceAreaGuide(false)
            })
        }
    }

    private var shownServiceAreaGuide = false

    private var shownNoParkingAreaGuide = false

    private fun showNoParkingAreaError(isTypeApp: Boolean, actionFunction: () -> Unit = {}) {
        if (!shownNoParkingAreaGuide) {
            showGuide(if (isTypeApp) "lock_inside_no_parking_app" else "lock_inside_no_parking", initFunction = {
                notifyError(LockConnectionNotificationManager.IN_NO_PARK)
                setShownNoParkingAreaGuide(true)
            }, actionFunction = actionFunction, dismissActionFunction = {
                setShownNoParkingAreaGuide(false)
            })
        }
    }

    /**
     * Conditions are checked in a fixed priority: no-parking zone, then geofence (only for systems
     * that are not stationless), then out of service area. The result is true as soon as one
     * applies, whether or not its guide could be shown. isTypeApp selects the "_app" variant of
     * the guide key.
     */
    private fun hasErrorCondition(isTypeApp: Boolean = false): Boolean {
        if (showingError)
            return true
        // Runs when the user accepts a guide. It clears the same flags as changeErrorDialogFlags
        // so another scan can proceed.
        val errorAction = {
            showingError = false
            isQrCancelled = false
            isQrShowing = false
        }
        if (isUserInNoPaking() && !showingError) {
            showNoParkingAreaError(isTypeApp, errorAction)
            return true
        } else if (!App.userData.isSystemStationless && isUserOutOfGeofence()) {
            if (!showingError)
                showGeofenceError(isTypeApp, errorAction)
            return true
        } else if (isUserOutOfService() && !showingError) {
            showOutOfServiceAreaError(isTypeApp, actionFunction = errorAction)
            return true
        }
        return false
    }

    internal fun changeErrorDialogFlags() {
        isQrCancelled = false
        showingError = false
        isQrShowing = false
    }

    /**
     * Strings without "://" are ignored rather than handed to ACTION_VIEW.
     */
    private fun launchUrl(urlStr: String?) {
        if (!urlStr.isNullOrEmpty() && urlStr!!.contains("://")) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlStr)
            startActivity(intent)
        }
    }

    /**
     * Accepts only http or https links whose host is exactly bikeshare.example or one of its
     * subdomains, compared in lower case. The leading dot in the suffix check means a host like
     * "xbikeshare.example" is rejected. Null, empty, or scheme-less and host-less input returns
     * false.
     */
    private fun isBikeshareUrl(qr: String?): Boolean {
        if (qr.isNullOrEmpty()) return false
        val uri = Uri.parse(qr)
        val scheme = uri.scheme?.toLowerCase() ?: return false
        val host = uri.host?.toLowerCase() ?: return false
        return (scheme == "https" || scheme == "http") &&
                (host == "bikeshare.example" || host.endsWith(".bikeshare.example"))
    }

    private fun notifyError(message: String) {
        BloomVibrator.VibrateError(this)
        LockConnectionNotificationManager.notifyMessage(this, message)
    }

    fun updateSystemData(responseData: com.veldelia.brite.api.startup.Data?) {
        if (responseData != null) {
            App.userData.saveSystemData(responseData)
            App.service_area = responseData.service_area
            App.no_parking_area = responseData.no_parking_area
            App.control_zone = responseData.control_zone
            App.system_plans = responseData.selected_plans
            setPlanTexts()
            // Plan texts and zones are redrawn only after every App field has been replaced. Null
            // data leaves everything unchanged.
            reDrawZones()
        }
    }

    inner class QRReceiver(): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts that arrive while the activity is finishing are dropped.
            if(isFinishing)
                return
            when (intent?.action) {
                "Goodbits.brite.Barcode"    -> {
                    val data = intent.getStringExtra("data")
                    if(data.isNotEmpty()){
                        // Parsing happens after a 600 ms delay and reads the extra again from the
                        // intent.
                        handler.postDelayed({
                            val result = App.gson.fromJson(intent.getStringExtra("data"), APIResultData::class.java)
                            isQrCancelled = false
                            setQrShowing(false)
                            if(result.status == "success") {
                                if(checkUserInRide(result)) {
                                    UnlockDialogFragment().also { unlockDialogFragment ->
                                        unlockDialogFragment.setAlertData(alert = event?.quest?.alert,
                                            bitmap = if(event != null) guestImg else null,
                                            data = result,
                                            bikeId = result.bike,
                                            station_id = intent?.getStringExtra("station_id") ?: "")

                                        unlockDialogFragment.mListener =
                                            object : UnlockDialogFragment.UnLockListener {

                                                override fun onFeedbackDismissed() {
                                                    resetState()
                                                }

                                                override fun onStartRide(apiData: APIResultData?) {
                                                    pushBloomEvent(RIDE_STARTED)
                                                    setRideData(apiData?.id)
                                                    // The bike type is copied from the selected bike
                                                    // before the ride notification is built.
                                                    apiData?.bike_type =
                                                        TripData.getInstance().selectedBike.bike.bike_type
                                                    BloomNotificationBuilder.showRideNotification(
                                                        this@DashboardActivity,
                                                        apiData
                                                    )
                                                }

                                                // QR flags are reset and the ride data cancelled
                                                // before the error check. That check uses the app
                                                // variants of the guide messages.
                                                override fun onError() {
                                                    isQrCancelled = false
                                                    setQrShowing(false)
                                                    cancelRideData()
                                                    hasErrorCondition(true)
                                                    pushBloomEvent(RIDE_FAILED)
                                                }

                                                override fun onCanceledUnlock() {
                                                    finishfromQR()
                                                }

                                                // Only links that pass isBikeshareUrl ever reach
                                                // launchUrl, so the scan result never opens any
                                                // other host.
                                                override fun onScanQR(qr: String?): Boolean {
                                                    val scan = isBikeshareUrl(qr)
                                                    if (scan)
                                                        launchUrl(qr)
                                                    return scan//return false to hide scan btn
                                                }

                                            }
                                        unlockDialogFragment.show(
                                            this@DashboardActivity.supportFragmentManager,
                                            "UnlockFragment"
                                        )
                                        // The partner id is also compared against the literal text
                                        // "null", so a serialized null is logged as "Rental".
                                        if(result.partner_id != null && result.partner_id != "null")
                                            App.event(
                                                "Unlock",
                                                App.userData.user.email,
                                                "Attendance",
                                                result.bike
                                            )
                                        else
                                            App.event(
                                                "Unlock",
                                                App.userData.user.email,
                                                "Rental",
                                                result.bike
                                            )
                                    }
                                }
                            }
                            else{
                                hasErrorCondition()
                            }
                        }, 600)
                    }
                }
                "Goodbits.brite.MechanicalSystemCode" -> {
                    systemQRData = intent?.getStringExtra("data")
                    // An empty code clears the pending station data and alert. Only asset types
                    // containing "e-scooter" reopen the station QR prompt.
                    if(systemQRData!!.isNotEmpty()){
                        validateStationQr()
                    }
                    else {
                        setQrShowing(false)
                        systemQRData = null
                        setStationAlert(null)
                        if(TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter"))
                            showStationQrt(1)
                    }
                }

                else   -> {}
            }
        }
    }

}
