package com.veldelia.brite.api.startup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StartupData {

    /**
     * Status is a primitive int, so a missing key reads as 0, not null.
     */
    @SerializedName("status")
    @Expose
    public int status;
    @SerializedName("data")
    @Expose
    public Data data;

}
