package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Heartbeat sent while a rental runs: the rider's position and whether the lock is connected.
 */
public class HeartBeatPulsRequest {
    @SerializedName("latitude")
    @Expose
    public String latitude;
    @SerializedName("longitude")
    @Expose
    public String longitude;
    @SerializedName("trip_id")
    @Expose
    public String trip_id;
    @SerializedName("connection_status")
    @Expose
    public boolean connection_status;
}
