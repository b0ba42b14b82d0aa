/*
 * Startup response wrapper. Because status is a primitive int, a missing key reads as 0.
 */
package com.veldelia.brite.api.startup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StartupData {

    @SerializedName("status")
    @Expose
    public int status;
    @SerializedName("data")
    @Expose
    public Data data;

}
