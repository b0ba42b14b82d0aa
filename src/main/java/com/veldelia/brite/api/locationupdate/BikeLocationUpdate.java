/*
 * Gson model for the reply to a location update: a status and a list of Datum bike records.
 */
package com.veldelia.brite.api.locationupdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BikeLocationUpdate {

    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public List<Datum> data = null;

}
