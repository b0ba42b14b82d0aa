/*
 * Takes a directions response, decodes the first route's overview polyline into map points and
 * posts them to the UI thread for animation; a null result or a failure draws nothing.
 */
package com.veldelia.brite.base

import com.google.maps.PendingResult
import com.google.maps.model.DirectionsResult

class DirectionsCallback(
    val activity: BaseMapActivityKotlin,
) : PendingResult.Callback<DirectionsResult> {

    override fun onResult(result: DirectionsResult?) {
        if (result == null) {
            return
        }

        val points = result.routes[0].overviewPolyline.decodePath()
        // Converts to the Android maps LatLng type that the animator takes.
        val routePoints = points.map { com.google.android.gms.maps.model.LatLng(it.lat, it.lng) }

        activity.runOnUiThread(RouteAnimationRunnable(this, routePoints))
    }

    override fun onFailure(e: Throwable) {}
}
