/*
 * Gson model of one bike record returned by a location update, with its identity, lock, station,
 * state flags and position.
 */
package com.veldelia.brite.api.locationupdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Datum {
    /**
     * Mapped from the uppercase key SYSTEM, unlike the lowercase keys in the rest of this class,
     * so a change in that key's case leaves it null.
     */
    @SerializedName("SYSTEM")
    @Expose
    public Integer system;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("lock_type")
    @Expose
    public String lockType;
    /**
     * Every field uses a wrapper type, so a missing key reads as null rather than false or 0, and
     * callers that unbox must check for null first.
     */
    @SerializedName("repair_active")
    @Expose
    public Boolean repairActive;
    @SerializedName("longitude")
    @Expose
    public Double longitude;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("active")
    @Expose
    public Boolean active;
    @SerializedName("station")
    @Expose
    public String station;
    @SerializedName("latitude")
    @Expose
    public Double latitude;
    @SerializedName("lock")
    @Expose
    public Integer lock;
    @SerializedName("mac_address")
    @Expose
    public String macAddress;
    @SerializedName("id")
    @Expose
    public Integer id;
}
