/*
 * Gson model for a guide response that lists Data entries directly, without the category level
 * AssetsGuideInfo adds.
 */
package com.veldelia.brite.api.guide;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GuideInfo {
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public List<Data> data = null;
}
