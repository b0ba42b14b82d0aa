package com.veldelia.brite.api.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the profile update. A null field is left out of the body.
 */
public class ProfileUpdateRequest {
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("first_name")
    @Expose
    public String firstName;
    @SerializedName("last_name")
    @Expose
    public String lastName;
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
