/*
 * Gson model for a bike-list response: a status and a list of BikeData, left null when the data
 * key is absent.
 */
package com.veldelia.brite.api.bike;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BikeListResult {
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public List<BikeData> bikeData = null;
}
