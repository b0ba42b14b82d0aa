/*
 * Request body that Gson serialises with the keys bike_id, option and pre_lock_code, all sent as
 * strings.
 */
package com.veldelia.brite.api.rental.republic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestUnlockCode {
    @SerializedName("bike_id")
    @Expose
    public String bikeId;
    @SerializedName("option")
    @Expose
    public String option;
    @SerializedName("pre_lock_code")
    @Expose
    public String preLockCode;
}
