package com.veldelia.brite.activity

import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.adapters.AdsAdapter
import com.veldelia.brite.api.API
import com.veldelia.brite.api.ads.AdsResult
import com.veldelia.brite.api.guide.AssetsGuideInfo
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.notification.LockConnectionNotificationManager
import com.veldelia.brite.utils.AppUtils
import com.veldelia.brite.views.AdView
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.views.WrappingViewPager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(),
        NavigationView.OnNavigationItemSelectedListener,
        BloomLock.LockCallbacks {

    companion object {
        var currentActivity: DashboardActivity? = null
    }

    var adsAdapter: AdsAdapter? = null
    var guideInfo: AssetsGuideInfo? = null
    var help_menu: MenuItem? = null


    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        when (item.itemId) {

            R.id.nav_profile -> AppUtils.START(this, ProfileActivity::class.java)

            R.id.nav_rentals -> AppUtils.START(this, HistoryActivity::class.java)

            R.id.nav_help -> AppUtils.START(this, SystemHelpActivity::class.java)

            R.id.nav_switch_system -> {
                // Switching systems is refused during an active rental. Returning true still
                // consumes the menu selection.
                if (TripData.getInstance().isRentalStarted()) {
                    // Without a focused view, the snackbar is anchored to the dashboard's
                    // coordinator layout.
                    showSnackBar(if (currentFocus != null) currentFocus else findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.have_active_rental_swtch_system))
                    return true
                }
                AppUtils.START(this, SystemSelectionActivity::class.java)
            }

            R.id.nav_payments_plans -> AppUtils.START(this, PaymentsActivity::class.java)
            R.id.nav_report -> AppUtils.START(this, ReportBugActivity::class.java)
            R.id.nav_safety -> showGuide("initial")
            R.id.nav_logout -> {
                // Logging out is refused while a rental is active, just as switching systems is.
                if (TripData.getInstance().isRentalStarted()) {
                    showSnackBar(if (currentFocus != null) currentFocus else findViewById<CoordinatorLayout>(R.id.parentDashboard), getString(R.string.have_active_rental))
                    return true
                }

                BloomNewAlert.newInstance(this).withTitle(R.string.action_logout)
                        .withMessage(getString(R.string.logout_dialog_message))
                        .withPositiveButton(R.string.action_logout) {
                            App.userData.logout()
                            // Clears the back stack before opening login, and finish() also
                            // removes this activity, so back cannot return to the dashboard.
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
    private fun openGuide(
            isShowingAlways: Boolean = true,
            showDelayed: Boolean = false,
            initFunction: () -> Unit = {},
            actionFunction: () -> Unit = {}
    ) {

        help_menu?.setVisible(false)

        if (guideInfo != null && guideInfo!!.data.size > 0) {
            // This default asset type is used when no bike is selected.
            var assetType = "e-scooter-segway"
            if (TripData.getInstance().selectedBike != null)
                assetType = TripData.getInstance().selectedBike.bike.assetType
            var activeData: List<*>? = null

            // There is no break, so if several entries share the asset type, the last one's guides
            // are used.
            for (data in guideInfo!!.data) {
                if (data.asset_type == assetType) {
                    activeData = data.guides
                    help_menu?.setVisible(true)
                }
            }
            // If no entry matches the asset type, nothing is shown and the help menu stays hidden.
            if (activeData == null) return
            // Rental in progress takes priority over a reservation. Only the initial guide gets
            // the delay and the init/action callbacks.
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
        showGuide((if (isTypeApp) "lock_outside_geo_fence_app" else "lock_outside_geo_fence"),
                function = {
                    notifyError(LockConnectionNotificationManager.OUT_OF_GEOFENCE)
                    doGeofencingAction()
                }, function1 = actionFunction)
    }


    private fun doGeofencingAction() {
        LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_END_RENTAL
        isNeedToEndRental = false
    }


    var isQrShowing = false
    var isQrCancelled = false
    var stationAlert: BloomNewAlert? = null

    lateinit private var LOCK_CONNECT_REASON_END_RENTAL: String
    var LOCK_CONNECT_REASON: String? = null
    private var isNeedToEndRental = false

    private lateinit var adsApi: API.Ad


    fun changeAdViewVisibility(visibility: Boolean) {
        findViewById<WrappingViewPager>(R.id.cardPager).setVisibility(if (visibility) View.VISIBLE else View.GONE)
        // Ad markers on the map follow the pager: hiding the cards also clears their cluster
        // items.
        if (visibility)
            setAdsClusterItems(adsAdapter?.getCurrentAds())
        else
            setAdsClusterItems(null)
    }

    fun loadAds() {
        // Latitude and longitude are passed as null when no location has been stored yet.
        adsApi.ads(App.preference.getLastKnownLocation()?.latitude,
                App.preference.getLastKnownLocation()?.longitude)
                .enqueue(object : Callback<AdsResult> {
                    public override fun onResponse(call: Call<AdsResult>, response: Response<AdsResult>) {
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            // A successful HTTP response can still carry a non-200 code in its
                            // body. That case is reported with the body's own message.
                            if (body.code == 200) {
                                val adsAdapter: AdsAdapter = AdsAdapter(fragmentManager, body.data)
                                findViewById<WrappingViewPager>(R.id.cardPager).setAdapter(adsAdapter)
                                // Stored on the activity so changeAdViewVisibility and the page
                                // listener read the ads from the latest response.
                                this@DashboardActivity.adsAdapter = adsAdapter
                                findViewById<WrappingViewPager>(R.id.cardPager).setVisibility(View.VISIBLE)
                            } else notifyError(body.message)
                        } else notifyError(response.message())
                    }

                    public override fun onFailure(call: Call<AdsResult>, t: Throwable) {
                        // A failure without a message is reported as an empty string.
                        notifyError(t.message ?: "")
                    }
                })
        // Old listeners are cleared first so that repeated calls to loadAds leave only one page
        // listener attached.
        findViewById<WrappingViewPager>(R.id.cardPager).clearOnPageChangeListeners()
        // Keeps every page attached, so each card stays a child the page listener below can reach
        // and collapse.
        findViewById<WrappingViewPager>(R.id.cardPager).setOffscreenPageLimit(Integer.MAX_VALUE)
        findViewById<WrappingViewPager>(R.id.cardPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            public override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            public override fun onPageSelected(position: Int) {
                // Focuses the map on the selected ad and collapses every other card
                for (i in 0..(adsAdapter?.getCount() ?: 0)) {
                    if (i == position)
                        locateAdLocation((findViewById<WrappingViewPager>(R.id.cardPager).getChildAt(i) as? AdView)?.ad?.position)
                    else
                        (findViewById<WrappingViewPager>(R.id.cardPager).getChildAt(i) as? AdView)?.collapse()
                }
            }

            public override fun onPageScrollStateChanged(i: Int) {}
        })
    }

}
