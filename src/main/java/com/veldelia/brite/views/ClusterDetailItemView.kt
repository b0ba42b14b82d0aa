/*
 * Shows one bike from a map cluster as a card and fills in its walking distance and station name
 * once a background lookup returns. bindData stores the bike and colours the header, labels and
 * indicator by selection state. It then sets a placeholder distance, the bike name and the
 * asset-type label. Last, it asks the Distance Matrix service for the route from the saved last
 * known location to the bike. The bike field is shared with the later UI-thread callback, which
 * uses it to detect whether the card now shows a different bike.
 */
package com.veldelia.brite.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import com.google.maps.DistanceMatrixApi
import com.google.maps.GeoApiContext
import com.google.maps.model.TravelMode
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.model.BloomBike
import com.veldelia.brite.utils.DimenUtils
import com.veldelia.brite.utils.LocationUtils
import com.veldelia.brite.utils.StringUtils
import com.veldelia.brite.utils.mapsBaseUrl
import kotlinx.android.synthetic.main.view_cluster_detail_item.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ClusterDetailItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Compared by identity in the UI callback, so it always holds the most recently bound bike.
     */
    var bike: BloomBike? = null
    /**
     * Built once per view and reused by every lookup this card starts, with the key taken from
     * App.creds.
     */
    private var distanceMatrixContext = GeoApiContext.Builder().apiKey(App.creds?.places_key ?: "").mapsBaseUrl().build()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.view_cluster_detail_item, this, true)
        // Gives the card room for its shadow by adding padding inside the view bounds.
        useCompatPadding = true
    }

    fun bindData(bike: BloomBike, isSelected: Boolean) {
        // Must be set before doAsync starts, because the callback checks this reference to drop
        // stale results.
        this.bike = bike
        if (isSelected) {
            header.setBackgroundColor(ContextCompat.getColor(context, R.color.pink))
            labelStation.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            textStationName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            selectedIndicator.setImageResource(R.drawable.cluster_item_selected)
        } else {
            header.setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            labelStation.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            textStationName.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            selectedIndicator.setImageResource(R.drawable.cluster_item_normal)
        }
        // Placeholder shown until the lookup finishes.
        textDistance.text = "~ ft"
        textBikeNumber.text = bike.bike.name
        bike_no_label.setText(StringUtils.capitalize(bike.bike.assetType) + " : ");
        // Walking distance from the last known location to the bike, resolved off the UI thread
        doAsync {
            val lastKnownLocation = App.preference.lastKnownLocation
            val distanceMatrix = DistanceMatrixApi.getDistanceMatrix(
                    distanceMatrixContext,
                    arrayOf("${lastKnownLocation?.latitude},${lastKnownLocation?.longitude}"),
                    arrayOf("${bike.bike?.latitude},${bike.bike?.longitude}"))
                    .units(com.google.maps.model.Unit.valueOf(App.userData.systemUnitType))
                    .mode(TravelMode.WALKING)
                    .await()
            // There is exactly one origin and one destination, so the only result is at row 0,
            // element 0.
            val distanceText = distanceMatrix.rows[0].elements[0].distance.humanReadable
            // An empty or null station name falls back to a place-name lookup from the bike's
            // coordinates, also on the background thread.
            val name = if (bike.bike.stationName.isNullOrEmpty()) LocationUtils.getPlaceName(context, bike.bike.latitude, bike.bike.longitude) else bike.bike.stationName
            uiThread {
                // A card rebound to another bike since then is left to that bike's own lookup.
                if (this@ClusterDetailItemView.bike !== bike) return@uiThread
                textStationName.text = name
                // The returned text already carries its unit, e.g. "1.2 km" or "500 ft".
                // The text after the first space is the unit, drawn at 12dp; "3 km" shrinks only
                // "km".
                val styledDistance = decreaseFontSize(distanceText, distanceText.split(" ")[1], DimenUtils.dpToPx(12))
                textDistance.text = styledDistance
            }
        }
    }

    private fun decreaseFontSize(data: String, subString: String, size: Int): SpannableString {
        // The span covers the first match of subString; for "3 km" and "km", i is 2 and the span
        // runs 2 to 4.
        val i = data.indexOf(subString)
        return SpannableString(data).apply {
            // Flags 0 means no explicit span inclusion mode is passed.
            setSpan(AbsoluteSizeSpan(size), i, subString.length + i, 0)
        }
    }

}
