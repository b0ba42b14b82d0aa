/*
 * Vertex of a bike system boundary. Its boxed coordinates stay null when missing, and being
 * Serializable lets BikeSystem serialise its list.
 */
package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PolygonData implements Serializable {

    @SerializedName("lat")
    @Expose
    public Double lat;
    @SerializedName("lng")
    @Expose
    public Double lng;

}
