/*
 * Request body whose only JSON field is "token", set through the constructor.
 */
package com.veldelia.brite.api.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestAddCard {

    @SerializedName("token")
    @Expose
    public String token;

    public RequestAddCard(String token) {
        this.token = token;
    }


}
