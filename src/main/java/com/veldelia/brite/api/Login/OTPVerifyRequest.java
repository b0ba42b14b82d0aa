/*
 * Gson request body for checking a one-time code against a phone number, with device fields
 * attached.
 */
package com.veldelia.brite.api.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OTPVerifyRequest {
    @SerializedName("phone_number")
    @Expose
    public String phoneNumber;
    @SerializedName("otp")
    @Expose
    public String otp;
    @SerializedName("device_id")
    @Expose
    public String deviceID;
    @SerializedName("device_token")
    @Expose
    public String deviceToken;

    {
        // The instance initializer gives both device fields non-null defaults, so they hold a
        // value even when callers never set them.
        deviceID = "1234";
        deviceToken = "";
    }
}
