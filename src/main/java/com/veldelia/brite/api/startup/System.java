/*
 * Per-system configuration that Gson decodes from the startup response: contact details and links,
 * feature switches, unit and currency text, charge text, and the outside_geofence block kept as
 * raw JSON. The class name matches java.lang.System, so code in this package gets this class from
 * the simple name System and must use the full name to reach the JDK class.
 */
package com.veldelia.brite.api.startup;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class System {

    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("phone")
    @Expose
    public String phone;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("website_url")
    @Expose
    public String website_url;
    @SerializedName("facebook_url")
    @Expose
    public String facebook_url;
    @SerializedName("instagram_url")
    @Expose
    public String instagram_url;
    @SerializedName("system_image")
    @Expose
    public String systemImage;
    @SerializedName("additional_info")
    @Expose
    public String additionalInfo;
    /**
     * The boolean flags in this class are primitives, so a missing key reads as false.
     */
    @SerializedName("pause_needed")
    @Expose
    public boolean isPauseNeeded;
    @SerializedName("top_lock_beep_enabled")
    @Expose
    public boolean topLockBeepEnabled;
    @SerializedName("system_type")
    @Expose
    public String systemType;
    @SerializedName("unit_type")
    @Expose
    public String unitType;
    @SerializedName("system_plan")
    @Expose
    public String system_plan;
    @SerializedName("capture_locked_bike_image")
    @Expose
    public boolean captureLockedBikeImage;
    @SerializedName("capture_system_qr_code")
    @Expose
    public boolean captureSystemQrCode;
    @SerializedName("reserve_enabled")
    @Expose
    public boolean reserveEnabled;
    /**
     * Filled from the currency_symbol key.
     */
    @SerializedName("currency_symbol")
    @Expose
    public String currency;

    @SerializedName("charge")
    @Expose
    public String charge;

    @SerializedName("station_less")
    @Expose
    public boolean stationLess;

    /**
     * Held as an untyped Gson JsonObject, so its contents are not checked when the response is
     * decoded. OutSideFenceData has the shape of an object with unlocked and locked keys.
     */
    @SerializedName("outside_geofence")
    @Expose
    public JsonObject outside_geofence;
    @SerializedName("privacy_policy_required")
    @Expose
    public boolean privacy_policy_required;
    /**
     * Gson builds this class through its implicit no-argument constructor, so this false
     * initialiser stays in place when the key is absent.
     */
    @SerializedName("is_license_required")
    @Expose
    public boolean is_license_required=false;
}
