/*
 * Result payload with a message and a rental id read as a String, unlike Rental.rentalId, which is
 * an Integer.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RentalResultData {

    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("rental_id")
    @Expose
    public String rentalId;

}
