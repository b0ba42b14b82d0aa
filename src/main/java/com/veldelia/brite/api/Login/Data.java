/*
 * Gson fills each public field from the JSON key named in its annotation. The keys are those of
 * ProfileUpdateRequest, with access_token added.
 */
package com.veldelia.brite.api.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user as returned by OTP verification and signup; absent keys stay null.
 */
public class Data {
    @SerializedName("access_token")
    @Expose
    public String accessToken;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("first_name")
    @Expose
    public String firstName;
    @SerializedName("last_name")
    @Expose
    public String lastName;
    /**
     * Only the annotated key matters to Gson, so the field's licence spelling can differ from
     * license_number.
     */
    @SerializedName("license_number")
    @Expose
    public String licenceNo;
    @SerializedName("license_front")
    @Expose
    public String licenceFront;
    @SerializedName("license_back")
    @Expose
    public String licenceBack;
}
