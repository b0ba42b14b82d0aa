/*
 * Handles the ads response for the dashboard by building an AdsAdapter whose card clicks open
 * bicycling directions to each ad's location. It then shows the pager with the adapter held by the
 * dashboard. A failed call asks the dashboard to load ads again.
 */
package com.veldelia.brite.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import com.veldelia.brite.R
import com.veldelia.brite.adapters.AdsAdapter
import com.veldelia.brite.api.ads.AdsResult
import com.veldelia.brite.utils.DimenUtils
import com.veldelia.brite.views.AdView
import com.veldelia.brite.views.WrappingViewPager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AdsCallback(val dashboard: DashboardActivity):Callback<AdsResult> {

    /**
     * Calls loadAds again straight away, with no delay applied here.
     */
    override fun onFailure(call: Call<AdsResult>?, t: Throwable?) {
        dashboard.loadAds()
    }

    override fun onResponse(call: Call<AdsResult>?, response: Response<AdsResult>?) {
        if(response?.isSuccessful == true){
            dashboard.adsAdapter = AdsAdapter(
                    dashboard,
                    response.body()?.data,
                    object : AdView.AdClickEvents {
                        override fun onClickNavigation(location: LatLng?) {
                            try {
                                // The destination is latitude then longitude, so a location of
                                // 52.1, 4.3 gives destination=52.1,4.3 in a BICYCLING directions
                                // link.
                                val mapIntent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                               "https://www.google.com/maps/dir/?&travelmode=BICYCLING&api=1&" +
                                                       "destination=${location?.latitude},${location?.longitude}"
                                        )
                                )
                                dashboard.startActivity(mapIntent)
                            } catch (e: ActivityNotFoundException) {
                                // No app can open the directions link
                            }
                        }
                    })
        }
        // These steps run for every response, so after an unsuccessful one the pager shows
        // whatever adapter the dashboard already held.
        dashboard.changeAdViewVisibility(true)
        dashboard.findViewById<WrappingViewPager>(R.id.cardPager).adapter = dashboard.adsAdapter
        // A negative margin of 50 dp pulls neighbouring pages over the current one, so adjacent
        // cards stay partly visible.
        dashboard.findViewById<WrappingViewPager>(R.id.cardPager).pageMargin = -DimenUtils.dpToPx(50)
    }

}
