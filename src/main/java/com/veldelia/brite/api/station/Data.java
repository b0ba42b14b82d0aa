/*
 * Wraps the stations array of a station list response. The list is null when the key is absent.
 */
package com.veldelia.brite.api.station;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("stations")
    @Expose
    public List<Station> stations = null;

}
