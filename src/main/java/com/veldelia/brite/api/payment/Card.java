/*
 * Gson model of one stored card. Every field is boxed or a String, so any key missing from the
 * JSON leaves that field null.
 */
package com.veldelia.brite.api.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Card {

    @SerializedName("brand")
    @Expose
    public String brand;
    @SerializedName("default")
    @Expose
    public Boolean _default;
    @SerializedName("exp_month")
    @Expose
    public Integer expMonth;
    @SerializedName("exp_year")
    @Expose
    public Integer expYear;
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("last4")
    @Expose
    public String last4;
    @SerializedName("name")
    @Expose
    public String name;

}
