/*
 * One reason entry: a numeric id and its text, both read from JSON by Gson.
 */
package com.veldelia.brite.api.rental;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EndRentalReason {
    @SerializedName("id")
    @Expose
    public int id;

    @SerializedName("reason")
    @Expose
    public String reason;
}
