/*
 * Gson model of one entry in the active rentals list. It mixes boxed types, which are null when
 * missing, with primitives such as battery_percentage, latitude, longitude and startTime, which
 * read as 0 when missing.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Rental {

    @SerializedName("active")
    @Expose
    public Boolean active;
    @SerializedName("asset_type")
    @Expose
    public String assetType;
    @SerializedName("battery_percentage")
    @Expose
    public int battery_percentage;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("id")
    @Expose
    public Integer id;
    /**
     * A missing coordinate pair reads as 0.0, 0.0 rather than null, so an absent location looks
     * like a real point.
     */
    @SerializedName("latitude")
    @Expose
    public double latitude;
    @SerializedName("lock")
    @Expose
    public Integer lock;
    @SerializedName("lock_type")
    @Expose
    public String lockType;
    @SerializedName("lock_type_version")
    @Expose
    public String lockTypeVersion;
    @SerializedName("longitude")
    @Expose
    public double longitude;
    @SerializedName("mac_address")
    @Expose
    public String macAddress;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("paused")
    @Expose
    public Boolean paused;
    /**
     * remaining_distance is a String, so any arithmetic on it needs parsing first.
     */
    @SerializedName("remaining_distance")
    @Expose
    public String remaining_distance;
    @SerializedName("rental_id")
    @Expose
    public Integer rentalId;
    @SerializedName("start_time")
    @Expose
    public long startTime;
    @SerializedName("station")
    @Expose
    public String station;
    /**
     * Filled only from the uppercase "SYSTEM" key, since Gson matches names exactly.
     */
    @SerializedName("SYSTEM")
    @Expose
    public Integer system;
    @SerializedName("unlock_code")
    @Expose
    public String unlockCode;

}
