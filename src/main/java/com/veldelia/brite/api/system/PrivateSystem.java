/*
 * Response wrapper holding a status and a single BikeSystem under data, whereas SystemsList holds
 * a list.
 */
package com.veldelia.brite.api.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrivateSystem {

    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public BikeSystem data;

}
