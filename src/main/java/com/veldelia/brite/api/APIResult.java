/*
 * Gson model for a response envelope that holds a numeric status and an APIResultData payload.
 */
package com.veldelia.brite.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIResult {
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public APIResultData data;
}
