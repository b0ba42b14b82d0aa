/*
 * Gson model for a guide response whose data is a list of category groups, each one an AssetsData.
 */
package com.veldelia.brite.api.guide;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssetsGuideInfo {
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public List<AssetsData> data = null;
}
