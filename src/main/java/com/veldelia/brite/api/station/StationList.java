/*
 * Station list response wrapper: Gson reads status and decodes data into the station Data holder.
 */
package com.veldelia.brite.api.station;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StationList {

    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public Data data;

}
