/*
 * Gson model for the code-check response, holding a numeric status and a Data payload.
 */
package com.veldelia.brite.api.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OTPVerifyResult {
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public Data data;
}
