// Stand-in for com.google.android.gms.location.LocationSettingsResponse (play-services-location needs Google Play services): the result of a settings check that passed.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
