/*
 * Gson model that groups guide entries under one category; the JSON key category is read into
 * asset_type.
 */
package com.veldelia.brite.api.guide;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssetsData {
    @SerializedName("category")
    @Expose
    public String asset_type;

    @SerializedName("guides")
    @Expose
    public List<Data> guides = null;
}
