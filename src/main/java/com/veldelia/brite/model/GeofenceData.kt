package com.veldelia.brite.model

import com.google.android.gms.maps.model.LatLng

/**
 * The system geofence as stored in the preferences (JSON).
 */
class GeofenceData {
    var points: MutableList<LatLng?> = mutableListOf()
}
