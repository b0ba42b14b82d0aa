/*
 * Payload of ActiveRentalsResult that groups the reservations, rentals and payments lists with two
 * boxed flags. Each of these stays null when its key is missing from the response.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("active_rental")
    @Expose
    public Boolean activeRental;
    @SerializedName("end_rental_request")
    @Expose
    public Boolean end_rental_request;
    @SerializedName("reservations")
    @Expose
    public List<Reservation> reservations = null;
    @SerializedName("rentals")
    @Expose
    public List<Rental> rentals = null;
    @SerializedName("payments")
    @Expose
    public List<Payment> payments = null;

}
