/*
 * Gson model for one rental summary entry, as found in APIResultData.rental_summary. Every field
 * is nullable with a null default, so any key missing from the JSON stays null. Values are kept in
 * their wire types: amounts, locations, distance and duration are strings, while times and ids are
 * integers.
 */
package com.veldelia.brite.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Summary
{
    @SerializedName("charge_amount")
    @Expose
    var chargeAmount: String? = null
    @SerializedName("end_location")
    @Expose
    var endLocation: String? = null

    @SerializedName("start_location")
    @Expose
    var startLocation: String? = null

    @SerializedName("distance")
    @Expose
    var distance: String? = null

    // endTime and startTime are Int, so an epoch value stored here must fit in 32 bits.
    @SerializedName("end_time")
    @Expose
    var endTime: Int? = null

    @SerializedName("end_mode")
    @Expose
    var endMode: String? = null

    @SerializedName("duration")
    @Expose
    var duration: String? = null


    @SerializedName("start_time")
    @Expose
    var startTime: Int? = null

    // bike_name is parsed as an Int despite its name, so a non-numeric name would fail to parse.
    @SerializedName("bike_name")
    @Expose
    var bikeName: Int? = null


    @SerializedName("asset_type")
    @Expose
    var assetType: String? = null


    @SerializedName("rental_id")
    @Expose
    var rentalId: Int? = null

    // Stays null when the key is absent, unlike APIResultData.is_rental_ended, which defaults to
    // false.
    @SerializedName("rental_ended")
    @Expose
    var rentalEnded: Boolean?= null

}
