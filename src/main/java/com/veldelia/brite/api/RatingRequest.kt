/*
 * Body for Rental.rateRental; with no @SerializedName, the JSON keys are id and rating.
 */
package com.veldelia.brite.api

class RatingRequest (var id: Int?, var rating: Int?)
