/*
 * Gson model for one state and the guides shown for it; guides stays null if the key is missing.
 */
package com.veldelia.brite.api.guide;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {
    @SerializedName("state")
    @Expose
    public String state;
    @SerializedName("guides")
    @Expose
    public List<Guide> guides = null;
}
