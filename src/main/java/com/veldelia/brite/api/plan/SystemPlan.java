/*
 * Gson model of one plan in a PlansResult list. All fields are primitives or Strings, so a missing
 * numeric or boolean key reads as 0 or false rather than null. Callers therefore cannot tell an
 * absent value from a real zero or false.
 */
package com.veldelia.brite.api.plan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SystemPlan {

    @SerializedName("admin_approval_required")
    @Expose
    public boolean adminApprovalRequired;
    /**
     * The JSON key "category" is stored in a field named assetType, so a search by wire key must
     * use "category".
     */
    @SerializedName("category")
    @Expose
    public String assetType;
    @SerializedName("cost")
    @Expose
    public double cost;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("display_text")
    @Expose
    public String displayText;
    @SerializedName("duration")
    @Expose
    public long duration;
    @SerializedName("expiration_date")
    @Expose
    public long expirationDate;
    @SerializedName("free_periods_per_trip")
    @Expose
    public int freePeriodsPerTrip;
    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("is_completely_free")
    @Expose
    public boolean isCompletelyFree;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("pending")
    @Expose
    public boolean pending;
    @SerializedName("purchased")
    @Expose
    public boolean purchased;
    @SerializedName("rejected")
    @Expose
    public boolean rejected;
    @SerializedName("rental_base_price")
    @Expose
    public double rentalBasePrice;
    @SerializedName("rental_increment")
    @Expose
    public long rentalIncrement;
    @SerializedName("rental_rate")
    @Expose
    public double rentalRate;
    /**
     * The false initializer runs because Gson builds this class through its no-argument
     * constructor; the "selected" key, when present, then overwrites it.
     */
    @SerializedName("selected")
    @Expose
    public boolean selected = false;


    public SystemPlan() {

    }

}
