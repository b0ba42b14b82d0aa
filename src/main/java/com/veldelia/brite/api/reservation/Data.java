/*
 * Vehicle record that Gson decodes from the data part of a reservation response, with each field
 * read from the JSON key named in its annotation.
 */
package com.veldelia.brite.api.reservation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("lock")
    @Expose
    public Integer lock;
    @SerializedName("lock_type")
    @Expose
    public String lockType;
    @SerializedName("lock_type_version")
    @Expose
    public String lockTypeVersion;
    @SerializedName("mac_address")
    @Expose
    public String macAddress;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("name")
    @Expose
    public String name;
    /**
     * Declared as Object, so Gson stores whatever value arrives in its generic form, for example a
     * map for a JSON object, a Double for a number or a String for text.
     */
    @SerializedName("station")
    @Expose
    public Object station;
    @SerializedName("system")
    @Expose
    public Integer system;
    @SerializedName("unlock_code")
    @Expose
    public String unlockCode;
    /**
     * Primitive doubles and the int below read as 0 when the key is missing or null, where the
     * boxed fields would be null.
     */
    @SerializedName("latitude")
    @Expose
    public double latitude;
    @SerializedName("longitude")
    @Expose
    public double longitude;
    @SerializedName("battery_percentage")
    @Expose
    public int battery_percentage;
    @SerializedName("remaining_distance")
    @Expose
    public String remaining_distance;
    @SerializedName("asset_type")
    @Expose
    public String assetType;
    /**
     * Boxed Boolean, so a response without on_rental leaves this null rather than false.
     */
    @SerializedName("on_rental")
    @Expose
    public Boolean isInRental;

}
