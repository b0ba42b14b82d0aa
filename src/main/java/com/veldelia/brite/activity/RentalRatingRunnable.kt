package com.veldelia.brite.activity

import com.veldelia.brite.App
import com.veldelia.brite.api.API
import com.veldelia.brite.api.RatingRequest

class RentalRatingRunnable(
    private val listener: RentalSummaryRatingListener,
    private val ratingRequest: RatingRequest
) : Runnable {

    /**
     * Runs on the Handler after the delay. The response goes to RentalSummaryCallback, with the
     * listener's activity and summary fragment.
     */
    override fun run() {
        App.retrofit.create(API.Rental::class.java).rateRental(ratingRequest).enqueue(RentalSummaryCallback(listener.activity, listener.fragment))
    }
}
