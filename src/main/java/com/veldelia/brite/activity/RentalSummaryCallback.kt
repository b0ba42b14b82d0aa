/*
 * Handles the server's reply to a rental summary request for the dashboard. On a network failure
 * it clears the progress dialog and shows a toast, leaving the summary dialog open. On any HTTP
 * response it clears the dashboard's stored rentalSummary, may show a store-rating prompt and then
 * closes the summary dialog. The prompt appears only when the user has not yet rated in the store
 * and the reply's data sets rate_in_store to true.
 */
package com.veldelia.brite.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.fragments.RentalSummaryDialogFragment
import com.veldelia.brite.views.BloomNewAlert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RentalSummaryCallback(private val activity: DashboardActivity, private val summaryDialog: RentalSummaryDialogFragment) : Callback<APIResult> {
    override fun onFailure(call: Call<APIResult>, t: Throwable) {
        activity.dismissProgressDialog()
        activity.showToast(activity.getString(R.string.network_error))
    }

    /**
     * Retrofit calls this for every HTTP status, so an error reply also clears the summary and
     * closes the dialog; its body is null then, so no prompt appears.
     */
    override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {

        activity.dismissProgressDialog()

        activity.rentalSummary = null

        if (!App.userData.rated_in_store) {
            val result = response.body()

            var isRateInStore: Boolean? = null
            if (result != null && result.data != null)
                isRateInStore = result.data.rate_in_store

            // Compared with true because the flag stays null when the body or its data is missing.
            if (isRateInStore == true) {

                BloomNewAlert.newInstance(activity)
                        .withTitle(activity.getString(R.string.rate_heading))
                        .withMessage(activity.getString(R.string.rate_message))
                        .withNegativeButton(activity.getString(R.string.rate_skip_btn))
                        .withPositiveButton(activity.getString(R.string.rate_rate_btn)) {
                            val appPackageName = activity.packageName

                            try {
                                // The market scheme opens the store app; if no activity can handle
                                // it, the same package page is opened as a web URL instead.
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
                            } catch (anfe: ActivityNotFoundException) {
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
                            }
                        }.show()


            }
        }
        // Runs after the prompt is shown, whether or not the prompt appeared.
        summaryDialog.dismiss()
    }
}
