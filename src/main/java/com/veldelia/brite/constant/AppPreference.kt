package com.veldelia.brite.constant

import android.content.Context
import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.veldelia.brite.api.system.PolygonData
import com.veldelia.brite.model.GeofenceData
import com.veldelia.brite.utils.logger.Log

class AppPreference(context: Context) : BasePreference(context) {

    /**
     * Reads the "lat,lng" string written by saveLocation. Trailing empty parts are dropped before
     * indexing, so "12.5,77.6" gives "12.5".
     */
    private fun getLastKnownLatitude(): String? {
        return if (getString(PREF_LAST_KNOWN_LOCATION).isEmpty()) null else {
            val list = getString(PREF_LAST_KNOWN_LOCATION).split(",")
            list.subList(0, list.indexOfLast { it.isNotEmpty() } + 1)[0]
        }
    }

    private fun getLastKnownLongitude(): String? {
        return if (getString(PREF_LAST_KNOWN_LOCATION).isEmpty()) null else {
            val list = getString(PREF_LAST_KNOWN_LOCATION).split(",")
            list.subList(0, list.indexOfLast { it.isNotEmpty() } + 1)[1]
        }
    }

    /**
     * Null only when no location has been saved; otherwise both halves must parse as Double.
     */
    fun getLastKnownLocation(): LatLng? {
        return getLastKnownLatitude()?.toDouble()?.let { lat -> return LatLng(lat, getLastKnownLongitude()!!.toDouble()) }
    }

    val lastKnownLocation: LatLng? @JvmName("lastKnownLocationValue") get() = getLastKnownLocation()

    fun getLocationBearing(): Float {
        return getFloat(PREF_LAST_KNOWN_LOCATION_BEARING)
    }

    val locationBearing: Float @JvmName("locationBearingValue") get() = getLocationBearing()

    var userSpeed: Float
        @JvmName("userSpeedValue") get() = getUserSpeed()
        @JvmName("userSpeedValue") set(speed) = setUserSpeed(speed)

    /**
     * Get speed of user while riding
     * */
    fun getUserSpeed(): Float {
        return getFloat(PREF_TRIP_SPEED)
    }

    /**
     * Save speed of user while riding
     * */
    fun setUserSpeed(speed: Float) {
        savePreference(PREF_TRIP_SPEED, speed)
    }

    /**
     * Get geofence set from system
     * */
    fun getGeofence(): MutableList<LatLng?> {
        return if (getString(PREF_SYSTEM_GEOFENCE).isEmpty()) mutableListOf() else {
            Log.v("fence data" + getString(PREF_SYSTEM_GEOFENCE))
            return Gson().fromJson(getString(PREF_SYSTEM_GEOFENCE), GeofenceData::class.java).points
        }
    }

    /**
     * get scan start time
     * */
    fun getScanStartTime(): Long {
        return getLong(PREF_SCAN_START_TIME)
    }

    /**
     * get ad updated time
     * */
    fun getAdUpdatedTime(): Long {
        return getLong(PREF_AD_UPDATED_TIME)
    }

    /**
     * return true if user is running app for the first time
     * */
    fun isFirstRun(noChange: Boolean): Boolean {
        val isFirstRun = getBoolean(PREF_APP_FIRST_RUN)
        if (!noChange) savePreference(PREF_APP_FIRST_RUN, true)
        return !isFirstRun
    }


    /**
     * set first app run flag to false
     * */
    fun clearFirstRun() {
        savePreference(PREF_APP_FIRST_RUN, false)
    }

    /**
     * save last known location,bearing and speed of user
     * */
    fun saveLocation(lastLocation: Location) {
        savePreference(PREF_LAST_KNOWN_LOCATION_BEARING, lastLocation.bearing)
        savePreference(PREF_TRIP_SPEED, lastLocation.speed)
        // Saved last: its change listeners read the bearing and speed of this fix.
        savePreference(PREF_LAST_KNOWN_LOCATION, "${lastLocation.latitude},${lastLocation.longitude}")
    }

    /**
     * save geofence data
     * */
    fun saveGeofence(polygonData: List<PolygonData>?) {
        val fenceData = GeofenceData()
        fenceData.points = mutableListOf()
        polygonData?.forEach {
            fenceData.points.add(LatLng(it.lat, it.lng))
        }
        savePreference(PREF_SYSTEM_GEOFENCE, Gson().toJson(fenceData))
    }

    /**
     * save scan start time (time stamp in millis)
     * */
    fun saveScanStartTime(time: Long) {
        savePreference(PREF_SCAN_START_TIME, time)
    }

    /**
     * save ad updated time (time stamp in millis)
     * */
    fun saveAdUpdatedTime(time: Long) {
        savePreference(PREF_AD_UPDATED_TIME, time)
    }

    companion object {
        private const val PREF_SCAN_START_TIME = "pref_scan_start_time"
        private const val PREF_AD_UPDATED_TIME = "pref_ad_updated_time"
        val PREF_LAST_KNOWN_LOCATION = "last_known_location"
        private const val PREF_LAST_KNOWN_LOCATION_BEARING = "last_known_location_bearing"
        private const val PREF_TRIP_SPEED = "trip_speed"
        private const val PREF_SYSTEM_GEOFENCE = "pref_system_geofence"
        private const val PREF_APP_FIRST_RUN = "is_first_run"

    }
}
