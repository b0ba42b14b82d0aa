/*
 * Registration state with an active flag and a message, both null when their keys are missing.
 */
package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Status {

    @SerializedName("is_active")
    @Expose
    public Boolean isActive;
    @SerializedName("message")
    @Expose
    public String message;

}
