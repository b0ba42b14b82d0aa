/*
 * Gson model for a history response: a status and a list of History rentals, left null if absent.
 */
package com.veldelia.brite.api.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryResult {
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public List<History> data = null;
}
