/*
 * Gson model for the data part of API responses, with each field bound to a JSON key through
 * @SerializedName. Because every property has an initializer, Gson's no-arg construction keeps
 * these defaults when a key is missing. For example, {"message":"x"} leaves status at 1, the
 * coordinates at 0.0 and both booleans false. @Expose only matters if the Gson instance is built
 * to exclude unannotated fields.
 */
package com.veldelia.brite.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.veldelia.brite.api.rental.Rental
import com.veldelia.brite.api.startup.Data

class APIResultData
{
    // The Kotlin names add an escooter_ prefix, but the JSON keys are plain latitude and
    // longitude.
    @SerializedName("latitude")
    @Expose
    var escooter_latitude:Double = 0.0

    @SerializedName("longitude")
    @Expose
    var escooter_longitude:Double = 0.0

    @SerializedName("status")
    @Expose
    var status: Int? = 1


    @SerializedName("message")
    @Expose
    var message: String? = null


    @SerializedName("rentals")
    @Expose
    var activeRentals: List<Rental>? = null

    @SerializedName("last4")
    @Expose
    var card_num: String? = null


    @SerializedName("brand")
    @Expose
    var brand: String? = null


    @SerializedName("charge_amount")
    @Expose
    var chargeAmount: String? = null


    // The JSON key "rental" holds a list of Summary entries, not a single rental.
    @SerializedName("rental")
    @Expose
    var rental_summary: ArrayList<Summary>? = null

    @SerializedName("is_rental_ended")
    @Expose
    var is_rental_ended: Boolean = false


    @SerializedName("rate_in_store")
    @Expose
    var rate_in_store = false

    // Uses the Data type from the startup package.
    @SerializedName("plan_data")
    @Expose
    var plan_data: Data? = null
}
