/*
 * Request body for ending a rental: rental id, image string, station QR value, coordinates, force
 * flag, method, reason id and comment.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EndRentalRequest {

    @SerializedName("rental_id")
    @Expose
    public String rentalId;

    @SerializedName("locked_bike_image")
    @Expose
    public String lockImage;

    @SerializedName("station_qr_code")
    @Expose
    public String systemQR;

    /**
     * Coordinates are sent as strings, so callers must format them as text before setting them.
     */
    @SerializedName("lat")
    @Expose
    public String lat;
    @SerializedName("lng")
    @Expose
    public String lng;

    @SerializedName("force_end")
    @Expose
    public Boolean isForceEnd;

    @SerializedName("end_method")
    @Expose
    public String end_method;

    /**
     * reason is a primitive int, so it is always written and is 0 when never set.
     */
    @SerializedName("reason")
    @Expose
    public int reason;

    @SerializedName("end_comment")
    @Expose
    public String end_comment;

}
