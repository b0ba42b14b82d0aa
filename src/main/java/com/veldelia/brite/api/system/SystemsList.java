/*
 * Response wrapper whose data is a JSON array of bike systems, decoded into a List of BikeSystem
 * that is null when absent.
 */
package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SystemsList {

    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public List<BikeSystem> data = null;

}
