/*
 * Response envelope whose "data" object is decoded into rentalResultData, which carries a message
 * and a rental id as a string.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RentalResult {

    @SerializedName("data")
    @Expose
    public RentalResultData rentalResultData;
    @SerializedName("status")
    @Expose
    public Integer status;

}
