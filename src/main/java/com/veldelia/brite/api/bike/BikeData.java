package com.veldelia.brite.api.bike;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of the nearby-bikes reply.
 */
public class BikeData {
    @SerializedName("bikes")
    @Expose
    public List<Bike> bikes = null;
}
