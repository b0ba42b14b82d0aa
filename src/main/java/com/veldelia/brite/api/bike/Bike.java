/*
 * Gson model of one bike as the server sends it, plus two fields the client fills in, and a method
 * that turns the server's free-text lock type into a fixed enum. getLockType normalizes the text
 * and picks the matching constant, so callers can branch on lock hardware without comparing
 * strings.
 */
package com.veldelia.brite.api.bike;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bike {

    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("model")
    @Expose
    public String model;
    @SerializedName("station")
    @Expose
    public String stationName;
    /**
     * A primitive int, so a missing key leaves it at 0 rather than null.
     */
    @SerializedName("battery_percentage")
    @Expose
    public int battery_percentage;
    @SerializedName("remaining_distance")
    @Expose
    public String remaining_distance;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("asset_type")
    @Expose
    public String assetType;
    /**
     * Primitive doubles, so a missing coordinate reads as 0.0.
     */
    @SerializedName("latitude")
    @Expose
    public double latitude;
    @SerializedName("longitude")
    @Expose
    public double longitude;
    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("lock_type")
    @Expose
    public String lockType;
    @SerializedName("lock_type_version")
    @Expose
    public String lockTypeVersion;


    public String unlockCode;

    public String macAddress;

    /**
     * A null lock type gives UNKNOWN. Example: "Mech-BLE" becomes "mechble" and maps to
     * MECHANICAL_BLE, and "BL_10" becomes "bl10" and maps to BL_10.
     */
    public LockType getLockType() {
        if (lockType == null) {
            return LockType.UNKNOWN;
        }
        // Underscores and dashes are stripped before matching
        switch (lockType.replace("_", "").replace("-", "").toLowerCase()) {

            case "linka":
                return LockType.LINKA;
            case "mech":
                return LockType.MECHANICAL;
            case "mechble":
                return LockType.MECHANICAL_BLE;
            case "republic":
                return LockType.REPUBLIC;
            case "noke":
                return LockType.NOKE;
            case "top":
                return LockType.TOP;
            case "omni":
                return LockType.OMNI;
            case "bl10":
                return LockType.BL_10;

            // Stripping runs first, so "bloom_2_omni" and "bloom-2-omni" also reach this case.
            case "bloom2omni":
                return LockType.OMNI_CABLE;
            default:
                return LockType.UNKNOWN;
        }
    }

    /**
     * The set of lock kinds getLockType can return; UNKNOWN covers both a null and an unrecognized
     * server value.
     */
    public enum  LockType {
        LINKA,
        MECHANICAL,
        REPUBLIC,
        NOKE,
        UNKNOWN,
        TOP,
        MECHANICAL_BLE,
        OMNI,
        BL_10,
        OMNI_CABLE
    }
}
