/*
 * Handles the rating and close actions of the rental summary dialog. A rating shows progress and,
 * after one second, sends the request through RentalRatingRunnable, whose callback uses this
 * object's activity and fragment. Closing sends the same rating request one second later and
 * ignores the response. It also clears the activity's rentalSummary and dismisses the dialog at
 * once.
 */
package com.veldelia.brite.activity

import android.os.Handler
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.APIResultData
import com.veldelia.brite.api.RatingRequest
import com.veldelia.brite.fragments.RentalSummaryDialogFragment
import com.veldelia.brite.model.BloomBike
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RentalSummaryRatingListener(
    val fragment: RentalSummaryDialogFragment,
    val activity: DashboardActivity,
    private val result: APIResultData,
    private val bike: BloomBike
) : RentalSummaryDialogFragment.RatingListener {

    override fun onRatingClicked(ratingRequest: RatingRequest) {
        activity.showProgressDialog(activity.getString(R.string.rating_rental))
        Handler().postDelayed(RentalRatingRunnable(this, ratingRequest), 1000)
    }

    override fun onCloseClicked(ratingRequest: RatingRequest) {
        Handler().postDelayed({
            App.retrofit.create(API.Rental::class.java).rateRental(ratingRequest).enqueue(object : Callback<APIResult> {
                override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {}
                override fun onFailure(call: Call<APIResult>, t: Throwable) {}
            })
        }, 1000)

        // These run right away, before the delayed request fires, so the dialog is gone by the
        // time it is sent.
        activity.rentalSummary = null
        fragment.dismiss()
    }
}
