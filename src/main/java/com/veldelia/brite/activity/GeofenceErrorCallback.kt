package com.veldelia.brite.activity

// -------------- Geofence callbacks ----------------
class GeofenceErrorCallback : () -> Unit {
    /**
     * Deliberately empty; invoking it has no effect at all, ever.
     */
    override fun invoke() {

    }
}
