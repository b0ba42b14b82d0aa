package com.veldelia.brite.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.startup.OutSideFenceData
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.location.LocationRequestHelper
import com.veldelia.brite.location.LocationResultHelper
import com.veldelia.brite.location.LocationUpdatesIntentService
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.lock.concox_bl_10.BL10Lock
import com.veldelia.brite.lock.linka.LinkaLock
import com.veldelia.brite.lock.mechanical.MechanicalBLELock
import com.veldelia.brite.lock.mechanical.MechanicalLock
import com.veldelia.brite.lock.omni.OmniCableLock
import com.veldelia.brite.lock.omni.OmniLock
import com.veldelia.brite.lock.republic.RepublicLock
import com.veldelia.brite.lock.top.TopLock
import com.veldelia.brite.lock_old.LocationUpdateService
import com.veldelia.brite.notification.LockConnectionNotificationManager
import com.veldelia.brite.utils.BloomVibrator
import com.veldelia.brite.utils.PermissionUtil
import com.veldelia.brite.utils.logger.Log

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {

    companion object {
        /**
         * Set in onCreate to the most recently created dashboard. It stays null until then.
         */
        var currentActivity : DashboardActivity? = null
    }

    /** -------------------------------------------------------------
     * LOCK STUFF
     ------------------------------------------------------------- */

    internal var lock : BloomLock? = null
    var outside_geofence: OutSideFenceData? = null

    /**
     * Picks the lock class from the selected bike's lock type. If the current lock is already that
     * class it is kept, so calling this again does not replace a live connection. Only LINKA
     * accepts a null MAC address. Every other type throws a NullPointerException on a null
     * address, and that is not caught here.
     */
    internal fun createLock(){
        try {
            val tripData = TripData.getInstance()
            when(tripData.selectedBike.bike.lockType){
                Bike.LockType.LINKA -> {
                    if(lock is LinkaLock) return
                    lock = LinkaLock(tripData.macAddress, this)
                }

                Bike.LockType.REPUBLIC -> {
                    if(lock is RepublicLock) return
                    lock = RepublicLock(tripData.macAddress!!, this)
                }

                Bike.LockType.TOP -> {
                    if(lock is RepublicLock) return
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
                    if (lock is MechanicalLock) return
                    lock = MechanicalBLELock(tripData.macAddress!!, this)
                }
            }
        }catch (e : BloomLock.RepublicException){
            e.printStackTrace()
        }
    }

    /** -------------------------------------------------------------
     * NAVIGATION DRAWER STUFF
     ------------------------------------------------------------- */

    override fun onStart() {
        super.onStart()
        val navHeaderFooter = findViewById<NavigationView>(R.id.nav_view_container)
        val headerFooter: View = navHeaderFooter.findViewById<NavigationView>(R.id.nav_view_footer).getHeaderView(0)
        val appVersion = headerFooter.findViewById<AppCompatTextView>(R.id.textAppVersion)
        appVersion.text = "VER : 1.0.5"
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerView: View = navigationView.getHeaderView(0)
        val systemImage = headerView.findViewById<SimpleDraweeView>(R.id.systemImage)

        systemImage.setImageURI(App.userData.systemImage)

        var string = App.userData.fbUrl
        // A link is wired only when it is non-null, non-empty and contains "://". Otherwise its
        // icon is hidden. The click handler reads the field again when tapped.
        if(string != null && string != "" && string.contains("://")){
            headerFooter.findViewById<ImageView>(R.id.ic_fb).setOnClickListener{
                launchUrl(App.userData.fbUrl)

            }
        }else{
            headerFooter.findViewById<ImageView>(R.id.ic_fb).setVisibility(View.GONE)
        }

        string = App.userData.instaUrl
        if(string != null && string != "" && string.contains("://")){
            headerFooter.findViewById<ImageView>(R.id.ic_insta).setOnClickListener{
                launchUrl(App.userData.instaUrl)
            }
        }else{
            headerFooter.findViewById<ImageView>(R.id.ic_insta).setVisibility(View.GONE)
        }

        string = App.userData.webUrl
        if(string != null && string != "" && string.contains("://")){
            headerFooter.findViewById<ImageView>(R.id.ic_web).setOnClickListener{
                launchUrl(App.userData.webUrl)
            }
        }else{
            headerFooter.findViewById<ImageView>(R.id.ic_web).setVisibility(View.GONE)
        }

        Log.v("System Image : " + App.userData.systemImage)
        title = ""

        // Bluetooth is needed only while a bike is reserved or being ridden.
        if(TripData.getInstance().isRentalStarted || TripData.getInstance().isBikeReserved)
            enableBTIfNotEnabled()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        currentActivity = this

        PermissionUtil.requestWritePermission(this, 22000)
        locationOnOrOff()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        fetchCreds()
        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener(){
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                // Dark status bar while the drawer is closed, light while it is open.
                setStatusBarThemeDark()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                setStatusBarThemeLight()
            }
        })
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // Called after the toggle is attached, so the toolbar icon matches the drawer's current
        // state.
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val navView = findViewById<NavigationView>(R.id.nav_view)

        val menuItem = navView.menu.findItem(R.id.nav_payments_plans)
        // The payments entry is shown only for paid systems.
        menuItem.isVisible = App.userData.isSystemPaid

        // Gson returns null for null input, in which case outside_geofence stays null.
        val geofenceJson = Gson().fromJson(App.userData.outsidefence, OutSideFenceData::class.java)
        outside_geofence = geofenceJson
    }

    override fun onBackPressed() {
        // Back first closes the drawer, then the mechanical lock details, and only then leaves the
        // screen.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }else if(isMechanicalDetailsShowing()){
            hideMechanicalLockDetails()
        }else{
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The lock is disconnected before the trip state is checked, so the connection is closed
        // whether or not a rental is running.
        lock?.disconnect()

        val tripData = TripData.getInstance()
        // When the dashboard is destroyed during a rental, the rider gets an error vibration and
        // an app-killed notification.
        if (tripData.isRentalStarted){
            BloomVibrator.VibrateError(this)
            LockConnectionNotificationManager.notifyMessage(this, LockConnectionNotificationManager.APP_KILLED)
        }

        stopService(Intent(this, LocationUpdateService::class.java))
        stopService(Intent(this, LocationUpdatesIntentService::class.java))

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(QRReceiver())

        removeLocationUpdates()

        stopPinging()
        stopCheckLockConnection()

        // Records that location updates are no longer being requested, so the next start does not
        // treat them as still running.
        LocationRequestHelper.setRequesting(App.getInstance(), false)
        val locationResultHelper = LocationResultHelper(App.getInstance())
        locationResultHelper.cancelNotification()

        // The parent's teardown runs last, after all the cleanup above.
        super.onDestroy()
    }


}
