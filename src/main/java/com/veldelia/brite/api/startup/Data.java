/*
 * Startup payload that Gson decodes into system settings, account flags such as card_added and
 * plan_purchased, the selected plans, and three zone lists built from Station entries.
 */
package com.veldelia.brite.api.startup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veldelia.brite.api.plan.SystemPlan;
import com.veldelia.brite.api.station.Station;

import java.util.List;

public class Data {

    /**
     * Inside this package, the simple name System refers to the package's own System class rather
     * than java.lang.System.
     */
    @SerializedName("system")
    @Expose
    public System system;
    @SerializedName("ride_escooter")
    @Expose
    public boolean ride_escooter;
    @SerializedName("ride_escooter_message")
    @Expose
    public String ride_escooter_message;
    @SerializedName("card_added")
    @Expose
    public boolean cardAdded;
    @SerializedName("plan_purchased")
    @Expose
    public boolean planPurchased;
    @SerializedName("registered_to_system")
    @Expose
    public boolean registered_to_system;

    /**
     * Starts as null, and Gson leaves it null when the key is absent. The zone lists below also
     * end up null when their keys are missing.
     */
    @SerializedName("selected_plans")
    @Expose
    public List<SystemPlan> selected_plans = null;

    @SerializedName("control_zone")
    @Expose
    public List<Station> control_zone;

    @SerializedName("no_parking_area")
    @Expose
    public List<Station> no_parking_area;

    @SerializedName("service_area")
    @Expose
    public List<Station> service_area;

}
