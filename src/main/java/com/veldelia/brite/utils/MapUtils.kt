/*
 * Computes the straight-line distance in meters between two coordinates, returned either rounded
 * to an Int or as a Double. The LatLng overloads unpack their points into the four-coordinate
 * overloads. Those overloads screen out null coordinates and NaN results, then delegate to
 * calculateDistance, which is built on Android's Location.distanceTo. A GeoApiContext.Builder
 * extension lets a system property redirect the Maps web service address.
 */
package com.veldelia.brite.utils

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.maps.GeoApiContext
import com.veldelia.brite.utils.logger.Log

import kotlin.math.roundToInt

object MapUtils {
    var UNIT_M = "M"

    fun DistanceTo(
        origin: LatLng?,
        destination: LatLng?,
        unit: String
    ): Int {
        return DistanceTo(
            origin?.latitude,
            origin?.longitude,
            destination?.latitude,
            destination?.longitude,
            unit
        )
    }

    fun DistanceTo(
        lat1: Double?,
        lon1: Double?,
        lat2: Double?,
        lon2: Double?,
        unit: String
    ): Int {
        // Any null coordinate returns 0 before calculateDistance is called, since its non-null
        // assertions would throw.
        if (lat1 != null && lat2 != null && lon1 != null && lon2 != null) {
            val distance = calculateDistance(lat1, lon1, lat2, lon2)
            Log.v("Distance : $distance")
            // roundToInt throws on NaN, so NaN maps to 0; a distance of 1234.5 m returns 1235.
            return if (!(distance.isNaN())) {
                distance.roundToInt()
            } else {
                0
            }
        }
        return 0
    }


    fun DistanceToDouble(
        origin: LatLng?,
        destination: LatLng?,
        unit: String
    ): Double {
        return DistanceToDouble(
            origin?.latitude,
            origin?.longitude,
            destination?.latitude,
            destination?.longitude,
            unit
        )
    }

    fun DistanceToDouble(
        lat1: Double?,
        lon1: Double?,
        lat2: Double?,
        lon2: Double?,
        unit: String
    ): Double {
        if (lat1 != null && lat2 != null && lon1 != null && lon2 != null) {
            val distance = calculateDistance(lat1, lon1, lat2, lon2)
            Log.v("Distance : $distance")
            // Same null and NaN screening as the Int version, but the fractional meters are kept.
            return if (!(distance.isNaN())) {
                distance
            } else {
                0.0
            }
        }
        return 0.0
    }

    /**
     * Each null argument throws NullPointerException at its non-null assertion; the float meters
     * from distanceTo are widened to Double.
     */
    fun calculateDistance(lat1: Double?, lon1: Double?, lat2: Double?, lon2: Double?): Double {

        val locationA = Location("Point A")
        locationA.latitude = lat1!!
        locationA.longitude = lon1!!

        val locationB = Location("Point B")
        locationB.latitude = lat2!!
        locationB.longitude = lon2!!

        return locationA.distanceTo(locationB).toDouble()

    }


}

/**
 * Points the Google Maps web services at the address of the Java system property
 * "brite.mapsBaseUrl" when it is set; the client library keeps its base address setter
 * package-private.
 */
fun GeoApiContext.Builder.mapsBaseUrl(): GeoApiContext.Builder = apply {
    // With the property unset the builder is returned unchanged; otherwise the method is looked up
    // by name, and its absence throws NoSuchMethodException.
    System.getProperty("brite.mapsBaseUrl")?.let {
        GeoApiContext.Builder::class.java.getDeclaredMethod("baseUrlOverride", String::class.java)
            .apply { isAccessible = true }.invoke(this, it)
    }
}
