package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * These coordinates are boxed and stay null when missing, so unboxing them throws
 * NullPointerException.
 */
public class PolygonData {

    @SerializedName("lat")
    @Expose
    public Double lat;
    @SerializedName("lng")
    @Expose
    public Double lng;

}
