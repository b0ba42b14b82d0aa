/*
 * Processes the dashboard's guide-data response. A usable body is stored and leads either to the
 * first-run guide or straight to the payment and plan check. A 406 restarts into the
 * pending-activation screen, and any other response shows an API error.
 */
package com.veldelia.brite.activity

import android.support.design.widget.CoordinatorLayout
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.guide.AssetsGuideInfo
import com.veldelia.brite.utils.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the guide-data response for the dashboard; a network failure requests the data again
 * after 10 seconds.
 */
class AssetsGuideCallback(val dashboard: DashboardActivity): Callback<AssetsGuideInfo> {

    override fun onFailure(call: Call<AssetsGuideInfo>, t: Throwable) {
        dashboard.handler.postDelayed({ dashboard.getAssetsGuideData() }, 10 * 1000)
    }

    override fun onResponse(call: Call<AssetsGuideInfo>, response: Response<AssetsGuideInfo>) {
        // A successful status with a null body falls through to the error branch, since its code
        // is not 406.
        if(response.isSuccessful && response.body() != null) {
            dashboard.guideInfo = response.body()
            if (!App.userData.isGuideShown) {
                // The first parameter keeps its default value
                dashboard.openGuide(showDelayed = true, initFunction = CheckPaymentsAction(this), actionFunction = GuideShownAction)
            } else {
                dashboard.checkPaymentsAndPlans()
            }
        } else if (response.code() == 406) {
            AppUtils.CLEAR_START(dashboard,  PendingActivatonActivity::class.java)
        } else {
            // Anchors the error to the focused view, or to the dashboard's root coordinator layout
            // when nothing has focus.
            dashboard.showAPIError(response, dashboard.currentFocus?:dashboard.findViewById<CoordinatorLayout>(R.id.parentDashboard))
        }
    }

}
