/*
 * Gson request body for asking for a one-time code, carrying a phone number and a hash key.
 */
package com.veldelia.brite.api.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OTPRequest {
    @SerializedName("phone_number")
    @Expose
    public String phoneNumber;
    @SerializedName("hash_key")
    @Expose
    public String hash_key;
}
