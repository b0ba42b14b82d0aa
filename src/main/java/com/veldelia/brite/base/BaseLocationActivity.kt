/*
 * Base activity that gets the fine-location permission, pushes the user to turn device location
 * on, and asks the fused provider for high-accuracy updates that are delivered to a broadcast
 * receiver rather than to a callback. onPostCreate starts two flows at once: the permission and
 * updates path in startLocationServices, and an asynchronous settings check in
 * locationOnOrOffSettings. Permission results and settings-screen results come back through
 * onRequestPermissionsResult and onActivityResult, and both re-enter startLocationServices.
 * Positions reach subclasses through onLocationChanged only when the PREF_LAST_KNOWN_LOCATION key
 * changes in default shared preferences, and only while the listener is registered between onStart
 * and onStop.
 */
package com.veldelia.brite.base

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.widget.Toast

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.constant.AppPreference
import com.veldelia.brite.location.LocationRequestHelper
import com.veldelia.brite.location.LocationResultHelper
import com.veldelia.brite.location.LocationUpdatesBroadcastReceiver
import com.veldelia.brite.utils.LocationUtils
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert

import java.util.concurrent.atomic.AtomicReference

abstract class BaseLocationActivity : BaseActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Gate flag: while it is true, startLocationServices returns at once and locationOnOrOff
     * reports false; the LOCATION_TOGLE result clears it.
     */
    internal var isLocationPermossionShowing = false
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private val TAG = BaseLocationActivity::class.java.name
    /**
     * Request code for the system location-source settings screen; its result clears the gate flag
     * and retries startLocationServices.
     */
    internal val LOCATION_TOGLE: Int = 246
    /**
     * Request code for the resolution dialog launched by locationOnOrOffSettings, matched in
     * onActivityResult.
     */
    val REQUEST_CHECK_SETTINGS = 1

    /**
     * A new PendingIntent is built on each access, but the receiver class, action, request code 0
     * and FLAG_UPDATE_CURRENT are the same each time, so removeLocationUpdates can cancel the
     * registration made by requestLocationUpdates.
     */
    private val pendingIntent: PendingIntent
        get() {
            val intent = Intent(App.getInstance(), LocationUpdatesBroadcastReceiver::class.java)
            intent.action = "com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES"
            return PendingIntent.getBroadcast(App.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    /**
     * Receives the stored last known location, or LatLng(0.0, 0.0) when the preference yields
     * null.
     */
    abstract fun onLocationChanged(location: LatLng)

    /**
     * Called right after the update request is submitted, before any fix has arrived.
     */
    abstract fun onLocationServicesReady()


    /**
     * The stored location is read twice; reverse geocoding runs only when it is non-null, on an
     * AsyncTask whose onPostExecute only calls super.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == AppPreference.PREF_LAST_KNOWN_LOCATION) {
            onLocationChanged(App.preference.lastKnownLocation ?: LatLng(0.0, 0.0))
            App.preference.lastKnownLocation?.let { FetchLocationDetails(this).execute(it) }
        }
    }

    /**
     * Updates are removed before super so the fused client stops broadcasting once the activity is
     * gone; any location notification is cancelled too.
     */
    override fun onDestroy() {
        removeLocationUpdates()
        super.onDestroy()
    }

    /**
     * Runs after onCreate has finished, so subclass setup is done before onLocationServicesReady
     * can fire.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        startLocationServices()
        locationOnOrOffSettings()
    }

    override fun refresh() {

    }

    /**
     * Must stay paired with the unregister in onStop, or a stopped activity would keep receiving
     * onLocationChanged.
     */
    override fun onStart() {
        super.onStart()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    /**
     * Entry point that is re-run after every permission or settings result. createLocationRequest
     * rebuilds the request and client on each call. When permission is granted but a provider is
     * off, nothing happens here, and the settings flow later calls back in.
     */
    private fun startLocationServices() {
        if (isLocationPermossionShowing) {
            return
        }
        val fineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        createLocationRequest()
        // Both the fine-location grant and both providers being on are required. Without the grant
        // the permission flow runs; with providers off the settings check started in onPostCreate
        // asks for them, and its result comes back here.
        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && locationOnOrOff()) {
            requestLocationUpdates()
        } else if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions()
        }
    }

    override fun onResume() {
        super.onResume()
        LocationRequestHelper.getRequesting(this)
    }

    /**
     * Used when the user refuses the permission; the activity closes instead of running without
     * location.
     */
    private fun requestLocationNegativeAction() {
        Toast.makeText(this, getString(R.string.need_location_permission), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Uses request code 34, which onRequestPermissionsResult matches.
     */
    private fun requestLocationPositiveAction() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)
    }


    /**
     * Opens this package's app-details page so a denied permission can be granted by hand. It is
     * started without a result, so nothing re-runs when the user returns.
     */
    private fun requestLocationResolutionPositiveAction() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", "com.veldelia.brite", null)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The rationale check is true after an earlier denial without "don't ask again"; in that case
     * an uncancelable explanation dialog comes before the system prompt.
     */
    private fun requestLocationPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            BloomNewAlert.newInstance(this)
                    .withMessage(getString(R.string.need_location))
                    .withTitle(getString(R.string.text_permission))
                    .setCancelable(false)
                    .withNegativeButton(android.R.string.cancel) { requestLocationNegativeAction() }
                    .withPositiveButton(android.R.string.ok) { requestLocationPositiveAction() }
                    .show()

        } else ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)

    }

    /**
     * Only grantResults[0] is checked because just one permission is requested. An empty array, as
     * when the prompt is interrupted, is treated as a denial and leads to the app-settings dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.i(TAG, "onRequestPermissionResult")
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationServices()
            } else {
                BloomNewAlert.newInstance(this)
                        .withMessage(getString(R.string.need_location))
                        .withTitle(getString(R.string.text_permission))
                        .setCancelable(false)
                        .withNegativeButton(android.R.string.cancel) { requestLocationNegativeAction() }
                        .withPositiveButton(android.R.string.ok) { requestLocationResolutionPositiveAction() }
                        .show()
            }
        }
    }

    /**
     * Zero interval, fastest interval and displacement ask for fixes as often as the provider
     * gives them; maxWaitTime 0 means fixes are not batched.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = 0L
        mLocationRequest!!.fastestInterval = 0L
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.smallestDisplacement = 0f
        mLocationRequest!!.maxWaitTime = 0L

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(App.getInstance())
    }

    /**
     * The persisted requesting flag is set before the request and reset to false if a
     * SecurityException shows the permission is missing. The activity-scoped lastLocation listener
     * saves a cached fix when one exists; location is null when none is cached.
     */
    fun requestLocationUpdates() {
        try {
            Log.i(TAG, "Starting location updates")
            LocationRequestHelper.setRequesting(App.getInstance(), true)
            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest, pendingIntent)
            mFusedLocationClient!!.lastLocation.addOnSuccessListener(this, { location ->
                if (location != null) App.preference.saveLocation(location)
            })
            onLocationServicesReady()
        } catch (e: SecurityException) {
            LocationRequestHelper.setRequesting(App.getInstance(), false)
            e.printStackTrace()
        }
    }

    /**
     * If createLocationRequest never ran, the client is null and only the flag and notification
     * steps take effect.
     */
    fun removeLocationUpdates() {
        Log.i(TAG, "Removing location updates")
        LocationRequestHelper.setRequesting(App.getInstance(), false)
        mFusedLocationClient?.removeLocationUpdates(pendingIntent)
        LocationResultHelper(App.getInstance()).cancelNotification()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With RESULT_OK the mode is checked again, and anything other than high accuracy re-runs
        // the settings check. Any other result re-runs it too, so the dialog repeats until it is
        // accepted.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // getInt throws when the setting is absent; the exception is caught and
                    // startLocationServices still runs.
                    if (Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                        locationOnOrOffSettings()

                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                startLocationServices()

            } else locationOnOrOffSettings()

        }
        if (requestCode == LOCATION_TOGLE) {
            isLocationPermossionShowing = false
            startLocationServices()
        }
    }

    /**
     * Both GPS and network providers must be enabled, and a provider that throws counts as off.
     * For example, GPS on with network off returns false, so no updates are requested.
     */
    internal fun locationOnOrOff(): Boolean {
        if (isLocationPermossionShowing) return false
        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        var networkEnabled = false
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        return gpsEnabled && networkEnabled
    }

    private fun enableLocationPositiveAction() {
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_TOGLE)
    }

    /**
     * The 30 s and 5 s intervals here only describe the needs to the settings check; the actual
     * updates use createLocationRequest. setAlwaysShow(true) asks for the dialog to be shown even
     * when the user has dismissed it before.
     */
    fun locationOnOrOffSettings() {
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = (30 * 1000).toLong()
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)
        val mLocationClient = LocationServices.getSettingsClient(this)
        val task = mLocationClient.checkLocationSettings(builder.build())

        // Success does nothing. RESOLUTION_REQUIRED opens the system dialog, whose answer returns
        // as REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE shows an alert whose only button
        // finishes the activity. Other status codes are ignored.
        task.addOnCompleteListener(object : OnCompleteListener<LocationSettingsResponse> {
            override fun onComplete(task: Task<LocationSettingsResponse>) {
                try {
                    task.getResult(ApiException::class.java)
                } catch (exception: ApiException) {
                    when (exception.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                            try {
                                val resolvable = exception as ResolvableApiException
                                resolvable.startResolutionForResult(this@BaseLocationActivity, REQUEST_CHECK_SETTINGS)
                            } catch (e: Exception) {

                            }

                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            BloomNewAlert.newInstance(this@BaseLocationActivity)
                                    .withMessage("We cannot continue without location , Please turn on location manually and try again")
                                    .withTitle("Location Required")
                                    .withNegativeButton("Cancel", { finish() })
                                    .show()
                        }
                    }
                }

            }
        })
    }


    /**
     * Reverse-geocodes a single position; only location[0] is read, and the context is kept in an
     * AtomicReference for the background thread.
     */
    private class FetchLocationDetails internal constructor(context: Context) : AsyncTask<LatLng, Void, String>() {
        internal val context = AtomicReference<Context>()

        init {
            this.context.set(context)
        }

        override fun doInBackground(vararg location: LatLng): String {
            return LocationUtils.getPlaceName(context.get(), location[0].latitude, location[0].longitude)
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
        }
    }

    /**
     * REQUEST_PERMISSIONS_REQUEST_CODE is 34 at both permission-request sites. The interval values
     * derive as 1000 / 2 = 500 ms and 1000 * 3 = 3000 ms.
     */
    companion object {
        private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
        private var UPDATE_INTERVAL = (1 * 1000).toLong()
        private val FASTEST_UPDATE_INTERVAL = UPDATE_INTERVAL / 2
        private val MAX_WAIT_TIME = UPDATE_INTERVAL * 3
    }

}
