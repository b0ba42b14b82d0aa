/*
 * Response wrapper for a reservation: Gson reads status and decodes data into the reservation Data
 * record.
 */
package com.veldelia.brite.api.reservation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReservationResult {

    @SerializedName("data")
    @Expose
    public Data data;
    @SerializedName("status")
    @Expose
    public Integer status;

}
