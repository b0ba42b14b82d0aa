package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EndRentalReason {
    /**
     * id is a primitive, so a missing key reads as 0.
     */
    @SerializedName("id")
    @Expose
    public int id;

    @SerializedName("reason")
    @Expose
    public String reason;
}
