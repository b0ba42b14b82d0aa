/*
 * Request body with one JSON field, "plan_id". It is a primitive int, so it is never null and
 * defaults to 0.
 */
package com.veldelia.brite.api.plan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestPurchasePlan {

    @SerializedName("plan_id")
    @Expose
    public int planId;

    public RequestPurchasePlan(int planId) {
        this.planId = planId;
    }

}
