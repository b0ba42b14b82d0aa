/*
 * Reservation request body that Gson serialises with a numeric bike_id, the position as lat and
 * lng, and a string qr_code_key.
 */
package com.veldelia.brite.api.reservation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReservationRequest {


    @SerializedName("bike_id")
    @Expose
    public Integer bikeId;
    @SerializedName("lat")
    @Expose
    public Double lat;
    @SerializedName("lng")
    @Expose
    public Double lng;

    @SerializedName("qr_code_key")
    @Expose
    public String qrCodeKey;

}
