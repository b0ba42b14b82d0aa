/*
 * Response envelope for plans: data holds the decoded SystemPlan list and stays null if the key is
 * absent.
 */
package com.veldelia.brite.api.plan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlansResult {

    @SerializedName("data")
    @Expose
    public List<SystemPlan> data = null;

    @SerializedName("status")
    @Expose
    public Integer status;

}
