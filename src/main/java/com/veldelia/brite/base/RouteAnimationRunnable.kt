/*
 * Animates the decoded route on the activity's map through MapAnimator.getInstance(). It does
 * nothing when googleMap is still null.
 */
package com.veldelia.brite.base

import com.google.android.gms.maps.model.LatLng
import com.veldelia.brite.utils.map.MapAnimator

internal class RouteAnimationRunnable(
    private val callback: DirectionsCallback,
    private val routePoints: List<LatLng>,
) : Runnable {

    override fun run() {
        if (callback.activity.googleMap != null) {
            MapAnimator.getInstance().animateRoute(
                callback.activity.googleMap, routePoints
            )
        }
    }
}
