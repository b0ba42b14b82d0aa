/*
 * Gson model of one entry in the active-rentals payments list. It repeats many lock, location and
 * station fields that also appear in Rental and Reservation. Every field is boxed or a String, so
 * any absent key leaves null.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Payment {

    @SerializedName("active")
    @Expose
    public Boolean active;
    @SerializedName("charge_amount")
    @Expose
    public String chargeAmount;
    @SerializedName("description")
    @Expose
    public String description;
    /**
     * Times are Integer here while Rental.startTime is a primitive long, so the two models do not
     * share a type for time values.
     */
    @SerializedName("end_time")
    @Expose
    public Integer endTime;
    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("latitude")
    @Expose
    public Double latitude;
    @SerializedName("lock")
    @Expose
    public Integer lock;
    @SerializedName("lock_type")
    @Expose
    public String lockType;
    @SerializedName("lock_type_display")
    @Expose
    public String lockTypeDisplay;
    @SerializedName("lock_type_version")
    @Expose
    public String lockTypeVersion;
    @SerializedName("longitude")
    @Expose
    public Double longitude;
    @SerializedName("mac_address")
    @Expose
    public String macAddress;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("on_rental")
    @Expose
    public Boolean onRental;
    @SerializedName("paused")
    @Expose
    public Boolean paused;
    /**
     * rentalId is an Integer here but a String in RentalResultData and in the request bodies.
     */
    @SerializedName("rental_id")
    @Expose
    public Integer rentalId;
    @SerializedName("repair_active")
    @Expose
    public Boolean repairActive;
    @SerializedName("start_time")
    @Expose
    public Integer startTime;
    @SerializedName("station")
    @Expose
    public String station;
    @SerializedName("station_id")
    @Expose
    public String stationId;
    /**
     * Gson matches keys case-sensitively, so only an uppercase "SYSTEM" key fills this field.
     */
    @SerializedName("SYSTEM")
    @Expose
    public Integer system;
    @SerializedName("system_name")
    @Expose
    public String systemName;
    @SerializedName("unlock_code")
    @Expose
    public String unlockCode;

}
