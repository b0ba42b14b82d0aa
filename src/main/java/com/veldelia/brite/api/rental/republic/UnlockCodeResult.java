/*
 * Response wrapper: Gson reads status and decodes the nested data object into Data.
 */
package com.veldelia.brite.api.rental.republic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnlockCodeResult {

    @SerializedName("data")
    @Expose
    public Data data;
    @SerializedName("status")
    @Expose
    public Integer status;

}
