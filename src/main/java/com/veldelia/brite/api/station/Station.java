package com.veldelia.brite.api.station;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A station or zone: its pin position, its polygon and, for speed-control zones, the speed level
 * "1", "2" or "3" (low, medium, high).
 */
public class Station {
    @SerializedName("latitude")
    @Expose
    public double latitude;
    @SerializedName("longitude")
    @Expose
    public double longitude;
    @SerializedName("polygon_data")
    @Expose
    public List<PolygonData> polygonData = null;
    @SerializedName("speed")
    @Expose
    public String speed;
}
