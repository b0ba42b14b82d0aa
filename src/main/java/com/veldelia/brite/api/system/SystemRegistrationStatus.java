/*
 * Registration response wrapper: Gson reads status and decodes data into a Status holding the
 * active flag and message.
 */
package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SystemRegistrationStatus {

    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public Status data;

}
