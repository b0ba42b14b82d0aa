/*
 * One polygon vertex decoded by Gson, and getLocation turns it into a Maps LatLng.
 */
package com.veldelia.brite.api.station;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PolygonData {

    @SerializedName("lat")
    @Expose
    public double lat;
    @SerializedName("lng")
    @Expose
    public double lng;

    /**
     * Returns a new LatLng on every call. LatLng clamps latitude to the range -90 to 90, and
     * missing keys give 0.0.
     */
    public LatLng getLocation() {
        return new LatLng(lat, lng);
    }
}
