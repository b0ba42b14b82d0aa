/*
 * Response envelope whose data object is a rental Data holding reservations, rentals and payments
 * together.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActiveRentalsResult {

    @SerializedName("data")
    @Expose
    public Data data;
    @SerializedName("status")
    @Expose
    public Integer status;

}
