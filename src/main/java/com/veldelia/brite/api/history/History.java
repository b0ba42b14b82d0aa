/*
 * Gson model of one past rental as the server reports it, covering timing, pricing, places, bike
 * and card details. When a key is missing, the primitive fields default to 0 or false, while
 * Boolean rentalEnded and the String fields stay null.
 */
package com.veldelia.brite.api.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class History {
    @SerializedName("asset_type")
    @Expose
    public String asset_type = "bike";
    @SerializedName("created")
    @Expose
    public long startTime;
    @SerializedName("ended")
    @Expose
    public long endTime;
    @SerializedName("rental_ended")
    @Expose
    public Boolean rentalEnded;
    @SerializedName("is_completely_free")
    @Expose
    public boolean isCompletelyFree;
    @SerializedName("plan_name")
    @Expose
    public String plan_name;
    @SerializedName("rental_rate")
    @Expose
    public double rentalRate;
    @SerializedName("rental_base_price")
    @Expose
    public double rentalBasePrice;
    @SerializedName("rental_id")
    @Expose
    public String rentalId;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("type")
    @Expose
    public String type;
    /**
     * cost is a double while chargeAmount is a String, so comparing or combining them needs
     * parsing first.
     */
    @SerializedName("cost")
    @Expose
    public double cost;
    @SerializedName("distance")
    @Expose
    public String distance;
    @SerializedName("start_location")
    @Expose
    public String startLocation;
    @SerializedName("end_location")
    @Expose
    public String endLocation;
    @SerializedName("bike_name")
    @Expose
    public String bikeName;
    @SerializedName("rental_increment")
    @Expose
    public long rentalIncrement;
    /**
     * The JSON key card_last4 is read into card_num.
     */
    @SerializedName("card_last4")
    @Expose
    public String card_num;
    @SerializedName("display_text")
    @Expose
    public String display_text;
    @SerializedName("charge_amount")
    @Expose
    public String chargeAmount;
}
