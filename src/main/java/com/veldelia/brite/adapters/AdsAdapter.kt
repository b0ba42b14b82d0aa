/*
 * Pages ads in a PagerAdapter, creating a new AdView for each page. adsList keeps every ad, while
 * shownAds holds only those whose radius covers the last known location. updateLocation sets
 * shownAds when the adapter is built, and at most once every two minutes after that; the time is
 * kept in App.preference, so all instances share it. Because getItemPosition returns
 * POSITION_NONE, notifyDataSetChanged rebuilds every page.
 */
package com.veldelia.brite.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.model.LatLng
import com.veldelia.brite.App
import com.veldelia.brite.api.ads.AdsResult
import com.veldelia.brite.utils.MapUtils
import com.veldelia.brite.views.AdView

class AdsAdapter(
    var context: Context,
    var adsList: List<AdsResult.Ad>?,
    var events: AdView.AdClickEvents?
) : PagerAdapter() {

    /**
     * Starts as the full list, so pages still show when the two-minute check makes updateLocation
     * return early.
     */
    var shownAds: List<AdsResult.Ad>? = adsList

    init {
        updateLocation()
    }


    override fun getCount(): Int {
        return if (shownAds != null && !shownAds!!.isEmpty()) shownAds!!.size else 0
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val adView = AdView(context)
        container.addView(adView)
        // position is below getCount, so it indexes shownAds directly.
        adView.bind(shownAds!![position])
        adView.adClickEvents = events
        // The view is added first because addView gives it default layout params, which this line
        // then changes.
        adView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT
        return adView
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }


    fun updateLocation() {
        // Example: with the last update at time t and now at t+90000 ms, the saved time is greater
        // than now−120000, so nothing is filtered.
        if (App.preference.getAdUpdatedTime() > System.currentTimeMillis() - 2*60 * 1000) {
            return//Updated within the last two minutes
        }
        App.preference.saveAdUpdatedTime(System.currentTimeMillis())
        // Keep only ads whose radius covers the last known location
        shownAds = adsList?.filter {
            MapUtils.DistanceToDouble(
                App.preference.lastKnownLocation,
                LatLng(it.latitude ?: 0.0, it.longitude ?: 0.0),
                MapUtils.UNIT_M
            ) < (it.addRadius ?: 3000.0)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the filtered list, not adsList.
     */
    fun getCurrentAds()=shownAds
}
