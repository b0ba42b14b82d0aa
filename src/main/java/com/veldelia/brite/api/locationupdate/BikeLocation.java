/*
 * Gson request body that wraps a list of BikeLatLng sightings under the bike_lat_lngs key.
 */
package com.veldelia.brite.api.locationupdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BikeLocation {

    @SerializedName("bike_lat_lngs")
    @Expose
    public List<BikeLatLng> bikeLatLngs = null;
}
