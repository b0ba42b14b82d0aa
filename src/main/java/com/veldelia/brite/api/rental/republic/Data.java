/*
 * Holds one device record that Gson decodes from JSON, each public field filled from the key in
 * its @SerializedName annotation, and it sits under data in UnlockCodeResult. @Expose only matters
 * for a Gson instance built to skip fields without it.
 */
package com.veldelia.brite.api.rental.republic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("active")
    @Expose
    public Boolean active;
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
    @SerializedName("mac_address")
    @Expose
    public String macAddress;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("repair_active")
    @Expose
    public Boolean repairActive;
    @SerializedName("station")
    @Expose
    public String station;
    /**
     * Gson matches key names case-sensitively, so only an upper-case SYSTEM key fills this field
     * and a lower-case one leaves it null.
     */
    @SerializedName("SYSTEM")
    @Expose
    public Integer system;
    @SerializedName("unlock_code")
    @Expose
    public String unlockCode;
    /**
     * A boxed Double stays null when the key is missing.
     */
    @SerializedName("latitude")
    @Expose
    public Double latitude;
    @SerializedName("longitude")
    @Expose
    public Double longitude;

}
