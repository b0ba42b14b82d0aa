/*
 * Request body to start a rental. All five fields are Strings, including the coordinates and the
 * duration.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RentalRequest {

    @SerializedName("bike_id")
    @Expose
    public String bikeId;
    /**
     * The wire key is "pre_lock_code" although the field is named unlockCode.
     */
    @SerializedName("pre_lock_code")
    @Expose
    public String unlockCode;
    @SerializedName("lat")
    @Expose
    public String lat;
    @SerializedName("lng")
    @Expose
    public String lng;
    @SerializedName("duration")
    @Expose
    public String duration;

}
