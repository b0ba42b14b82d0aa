/*
 * Request body with one JSON field, "card_id", filled from the constructor argument and sent as a
 * string.
 */
package com.veldelia.brite.api.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestUpdateCard {

    @SerializedName("card_id")
    @Expose
    public String cardId;


    public RequestUpdateCard(String cardId) {
        this.cardId = cardId;
    }

}
