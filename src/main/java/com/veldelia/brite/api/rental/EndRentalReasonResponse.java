/*
 * Response envelope listing EndRentalReason entries. status is a primitive int, so a missing key
 * reads as 0, not null.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EndRentalReasonResponse {

    @SerializedName("data")
    @Expose
    public List<EndRentalReason> data;

    @SerializedName("status")
    @Expose
    public int status;
}
