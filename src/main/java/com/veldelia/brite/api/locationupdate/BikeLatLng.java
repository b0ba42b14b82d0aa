/*
 * Gson request body for one bike sighting: the lock's MAC address, its position, the signal
 * strength and a trip duration.
 */
package com.veldelia.brite.api.locationupdate;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BikeLatLng {

    @SerializedName("mac_address")
    @Expose
    public String macAddress;

    @SerializedName("lat")
    @Expose
    public String lat;

    @SerializedName("lng")
    @Expose
    public String lng;

    @SerializedName("rssi")
    @Expose
    public int rssi;

    /**
     * The JSON key is duration, while the field is named lastTripDuration.
     */
    @SerializedName("duration")
    @Expose
    public String lastTripDuration;


    /**
     * Coordinates are stored via String.valueOf, so 12.5 becomes "12.5"; a null latlng throws
     * NullPointerException here.
     */
    public BikeLatLng(String macAddress, LatLng latlng, int rssi, String duration) {
        this.lat = String.valueOf(latlng.latitude);
        this.lng = String.valueOf(latlng.longitude);
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.lastTripDuration = duration;
    }
}
