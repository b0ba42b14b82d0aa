/*
 * Response envelope for the card list: Gson fills data with Card objects and status with the
 * numeric code.
 */
package com.veldelia.brite.api.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListCardsResult {

    @SerializedName("data")
    @Expose
    public List<Card> data = null;
    @SerializedName("status")
    @Expose
    public Integer status;

}
