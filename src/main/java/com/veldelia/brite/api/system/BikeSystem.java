/*
 * Describes one bike system, with its boundary held as a list of PolygonData vertices, and it is
 * returned both in SystemsList and in PrivateSystem. It implements Serializable, which also needs
 * its PolygonData elements to be serializable.
 */
package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BikeSystem implements Serializable {

    @SerializedName("active")
    @Expose
    public Boolean active;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("phone")
    @Expose
    public String phone;
    @SerializedName("system_image")
    @Expose
    public String systemImage;
    /**
     * Uses this package's Serializable PolygonData, not the station one.
     */
    @SerializedName("polygon_data")
    @Expose
    public List<PolygonData> polygonData = null;
    @SerializedName("privacy_policy_required")
    @Expose
    public Boolean privacyPolicyRequired;
    @SerializedName("additional_info")
    @Expose
    public String additionalInfo;
    /**
     * This primitive keeps its false initialiser when the key is missing, while the boxed
     * privacyPolicyRequired above stays null instead.
     */
    @SerializedName("is_license_required")
    @Expose
    public boolean is_license_required=false;

}
