package com.veldelia.brite.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.NavigationView
import android.support.v7.widget.CardView
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.adapters.AdsAdapter
import com.veldelia.brite.api.API
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.bike.BikeListResult
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.notification.LockConnectionNotificationManager
import com.veldelia.brite.utils.PermissionUtil
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.vision.VisionFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {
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

    private var isQRForSystemCode = false
    private var isQrShowing = false



    internal var adsAdapter: AdsAdapter? = null

    private var getNearbyBikes: Call<BikeListResult>? = null
    internal lateinit var bikesApi: API.Bikes

    internal val OPEN_CAMERA = 0
    internal val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked, so a request for several permissions is judged
        // by its first entry alone.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
                getImageFromCamera(OPEN_CAMERA)
            }else if (requestCode == 123) {
               // Both flags are cleared before showStationQrt, so a later grant under code 123
               // opens the scanner unless isQRForSystemCode is set again.
               if (isQRForSystemCode) {
                   isQrShowing = false
                   isQRForSystemCode = false
                   showStationQrt(16)
               } else
                   showQRDialog()
           }

        } else {
           // A denial under code 123 shows nothing; only request code 0 gets the denied toast.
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
        // Only system-paid users are prompted. A missing card takes precedence over a missing
        // plan, and an empty msg means nothing is missing.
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
                            // The button opens the same screen with isCard set to true, whether
                            // the prompt was about a card or a plan.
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
        super.onLocationChanged(location)
        // Nearby bikes are fetched only before a trip starts and while no bike is selected.
        if (!TripData.getInstance().isTripInitiated) {
            if (TripData.getInstance().selectedBike == null) {
                getNearByBikes()
            }
        }

        if (TripData.getInstance().isTripInitiated && TripData.getInstance().isBikeReserved) {
            if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                if (TripData.getInstance().getLockType() === Bike.LockType.MECHANICAL) {
                    if (isLockNearby()) {
                        showMechanicalLockDetails()
                    }
                }
            }
        }

        if (TripData.getInstance().isRentalStarted) {
            adsAdapter?.updateLocation()
            setAdsClusterItems(adsAdapter?.currentAds)
        }

        // Zone checks run in a fixed order: service area, no-parking, entering control zone,
        // leaving control zone. Each one that fires returns, so at most one guide is shown per
        // update. Each shown flag is set only in the guide's callback, so the guide is offered
        // again on later updates until that callback runs.
        if (isUserOutOfService) {
            if (TripData.getInstance().isRentalStarted && !shownLeavingServiceAreaGuide) {
                showGuide("leaving_service_area", false, false,
                        { notifyError(LockConnectionNotificationManager.OUT_OF_SERVICE_AREA)
                            shownLeavingServiceAreaGuide = true
                        })
                return
            }
        }
        if (isUserInNoPaking) {
            if (TripData.getInstance().isRentalStarted && !shownEnteringNoParkingAreaGuide) {
                showGuide("entering_no_parking", false, false, {
                    showInNoParking()
                    notifyError(LockConnectionNotificationManager.IN_NO_PARK)
                    shownEnteringNoParkingAreaGuide = true
                })
                return
            }
        }
        if (isUserInControlZone) {
            if (TripData.getInstance().isRentalStarted && !shownEnteringControlZoneGuide) {
                if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                    if (!shownEnteringControlZoneNotif) {
                        showOrHideControlZoneIcon()
                        shownEnteringControlZoneNotif = true
                    }
                    showGuide("entering_control_zone", false, false, {
                        shownEnteringControlZoneGuide = true
                    })
                }
                // This returns even when the bike is not an e-scooter, so the checks below are
                // skipped while inside the zone.
                return
            }
        }
        if (!isUserInControlZone) {
            // The leaving guide needs the entering guide to have been shown first.
            if (TripData.getInstance().isRentalStarted && shownEnteringControlZoneGuide && !shownLeavingControlZoneGuide) {
                if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                    if (!shownLeavingControlZoneNotif) {
                        showOrHideControlZoneIcon()
                        shownLeavingControlZoneNotif = true
                    }
                    showGuide("leaving_control_zone", false, false,
                            { shownLeavingControlZoneGuide = true })
                }
                return
            }
        }
        // Because this is an else-if chain, only one flag group is reset per update. For example,
        // after leaving a control zone with both guides shown, the entering flags clear on this
        // update and the leaving flags clear on the next one. Only after both updates can the
        // cycle start again.
        if (!isUserInNoPaking && shownEnteringNoParkingAreaGuide) {
            shownEnteringNoParkingAreaGuide = false
        } else if (!isUserInControlZone && shownEnteringControlZoneGuide) {
            shownEnteringControlZoneNotif = false
            shownEnteringControlZoneGuide = false
        } else if (!isUserInControlZone && shownLeavingControlZoneGuide) {
            shownLeavingControlZoneNotif = false
            shownLeavingControlZoneGuide = false
        } else if (!isUserOutOfService && shownLeavingServiceAreaGuide) {
            shownLeavingServiceAreaGuide = false
        } else if (!isUserOutOfService && !isUserInControlZone) {
            // The null check comes first because this branch can run with no selected bike.
            if (TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
                showServiceAreaSpeed()
            }
        } else if (isUserInNoPaking) {
            showInNoParking()
        }
    }

    fun getNearByBikes() {
        // A non-null getNearbyBikes marks a request in flight, so repeated location updates do not
        // start a second one.
        if (getNearbyBikes == null && location != null) {
            getNearbyBikes = bikesApi.getBikes(location?.latitude,location?.longitude)
            getNearbyBikes?.enqueue(object : Callback<BikeListResult> {
                override fun onResponse(call: Call<BikeListResult>, response: Response<BikeListResult>) {
                    // The card is hidden on every response, successful or not, but not on failure.
                    findViewById<CardView>(R.id.cardView).visibility = View.INVISIBLE
                    if (response.isSuccessful && response.body() != null) {

                        val response = response.body()!!

                        // Only the first bikeData entry is read, so the body must hold at least
                        // one entry.
                        if (response.bikeData[0].bikes.size > 0) {
                            displayBikes(response.bikeData[0].bikes)
                        } else {
                            configureFABForNoBikes()
                            showSnackBar(currentFocus
                                    ?: findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.no_bike_near))
                        }
                    } else showInfoDialog(getApiError(response), BloomAnimations.TRY_AGAIN)

                    // Cleared after handling so the next location update can fetch again.
                    getNearbyBikes = null
                }

                override fun onFailure(call: Call<BikeListResult>, t: Throwable) {
                    // Cleared before the retry, otherwise the in-flight guard would block the new
                    // call; the retry starts at once.
                    getNearbyBikes = null
                    getNearByBikes()
                }
            })
        }
    }

    companion object {
        fun getCurrentActivity(): DashboardActivity? {
            return currentActivity
        }

        fun setCurrentActivity(currentActivity: DashboardActivity?) {
            DashboardActivity.currentActivity = currentActivity
        }
    }

}
