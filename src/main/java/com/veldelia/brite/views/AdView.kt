/*
 * Shows one ad from AdsResult.Ad as a card that switches between a compact row and an expanded
 * view with a description and a navigate button, and reports navigate taps to an AdClickEvents
 * listener. bind fills the texts and image, puts the header into the compact horizontal layout,
 * wires the tap handlers and writes the distance from the last known location in the user's unit
 * system. collapse and expand set the same layout properties to opposite values. The header
 * orientation serves as the record of which state is shown.
 */
package com.veldelia.brite.views

import android.animation.LayoutTransition
import android.content.Context
import android.os.Handler
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.model.LatLng
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.ads.AdsResult
import com.veldelia.brite.base.BaseActivity
import com.veldelia.brite.utils.MapUtils
import com.veldelia.brite.utils.roundToDecimalPlaces

class AdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    /**
     * Last bound ad; null until bind is first called, and returned by getAd.
     */
    private var card: AdsResult.Ad? = null
    /**
     * Listener for navigate taps; while null, taps on the navigate button do nothing.
     */
    var adClickEvents: AdClickEvents? = null

    internal var handler: Handler
    private var activity: BaseActivity

    init {
        handler = Handler()
        View.inflate(context, R.layout.ad_view, this)
        // The view must be created with a BaseActivity context; any other context makes this cast
        // throw.
        activity = context as BaseActivity
        gravity = Gravity.CENTER
    }

    fun bind(card: AdsResult.Ad) {
        this.card = card
        //set values via card
        findViewById<TextView>(R.id.textAdName).setText(card.title)
        findViewById<TextView>(R.id.textAdCaption).setText(card.offer)
        findViewById<SimpleDraweeView>(R.id.adImage).setImageURI(card.icon)
        findViewById<TextView>(R.id.textAdDescription).setText(card.description)
        // Starting horizontal matters because the tap handler below reads this orientation to
        // decide whether the card is expanded.
        findViewById<LinearLayout>(R.id.adHeaderLayout).orientation = LinearLayout.HORIZONTAL
        findViewById<LinearLayout>(R.id.adContainerLayout).gravity = Gravity.START

        findViewById<LinearLayout>(R.id.cardDetailContainer).setOnClickListener {
            // A vertical header means expanded, so a tap collapses it; any other orientation
            // expands it.
            if (findViewById<LinearLayout>(R.id.adHeaderLayout).orientation == LinearLayout.VERTICAL) {
                collapse()
            } else {
                expand()
            }
        }

        findViewById<AppCompatButton>(R.id.buttonNavigate).setOnClickListener {
            // A missing latitude or longitude is sent as 0.0, so the listener always gets a
            // non-null LatLng.
            adClickEvents?.onClickNavigation(LatLng(card.latitude ?: 0.0, card.longitude ?: 0.0))
        }

        val distance = MapUtils.DistanceTo(
            card.latitude,
            card.longitude,
            App.preference.lastKnownLocation?.latitude,
            App.preference.lastKnownLocation?.longitude,
            MapUtils.UNIT_M
        )

        // The distance is scaled as metres by the unit factor, and at 500 or more of the display
        // unit it is shown in miles instead. Example in imperial: 1200 m becomes 3937 ft, which
        // passes 500, so it is recomputed as 0.7456 mi and shown as 0.7 after rounding.
        var d = getUnitConversionValue() * distance
        var u = getUnitDisplayText()

        if (d >= 500) {
            d = 0.000621371 * distance
            u = "mi"
        }

        // Joins the value and the unit, then appends the localized away text, for example "0.7 mi
        // " followed by that string.
        findViewById<TextView>(R.id.textAdDistance).setText(
            String.format(
                "%s %s " + context.getString(R.string.text_away),
                d.roundToDecimalPlaces(1),
                u
            )
        )
    }

    private fun getUnitConversionValue(): Double {
        // Unit.valueOf throws IllegalArgumentException when systemUnitType is not exactly a Unit
        // constant name. METRIC gives the metre-to-kilometre factor; every other unit gives the
        // metre-to-foot factor.
        return if (com.google.maps.model.Unit.valueOf(App.userData.systemUnitType) == com.google.maps.model.Unit.METRIC) {
            0.001
        } else {
            3.28084
        }
    }

    private fun getUnitDisplayText(): String {
        // Must agree with getUnitConversionValue: km pairs with 0.001 and ft with 3.28084.
        return if (com.google.maps.model.Unit.valueOf(App.userData.systemUnitType) == com.google.maps.model.Unit.METRIC) {
            "km"
        } else {
            "ft"
        }
    }

    fun collapse() {
        // CHANGING is off by default in LayoutTransition; enabling it animates the layouts
        // resizing as children are hidden. Both layouts need a LayoutTransition, because a null
        // one throws here.
        findViewById<LinearLayout>(R.id.adContainerLayout).layoutTransition.enableTransitionType(
            LayoutTransition.CHANGING
        )
        findViewById<LinearLayout>(R.id.adHeaderLayout).layoutTransition.enableTransitionType(
            LayoutTransition.CHANGING
        )
        findViewById<LinearLayout>(R.id.adContainerLayout).gravity = Gravity.START
        findViewById<LinearLayout>(R.id.adHeaderLayout).orientation = LinearLayout.HORIZONTAL
        // Hiding the description and button and going single-line is what shrinks the card to one
        // row.
        findViewById<TextView>(R.id.textAdDescription).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.buttonNavigate).visibility = View.GONE
        findViewById<TextView>(R.id.textAdCaption).isSingleLine = true
        findViewById<TextView>(R.id.textAdName).isSingleLine = true
    }

    fun getAd(): AdsResult.Ad? {
        return card
    }

    fun expand() {
        findViewById<LinearLayout>(R.id.adContainerLayout).layoutTransition.enableTransitionType(
            LayoutTransition.CHANGING
        )
        findViewById<LinearLayout>(R.id.adHeaderLayout).layoutTransition.enableTransitionType(
            LayoutTransition.CHANGING
        )
        // Mirror of collapse: every property set there is reversed here, so a change to one needs
        // the matching change in the other.
        findViewById<LinearLayout>(R.id.adContainerLayout).gravity = Gravity.CENTER
        findViewById<LinearLayout>(R.id.adHeaderLayout).orientation = LinearLayout.VERTICAL
        findViewById<TextView>(R.id.textAdDescription).visibility = View.VISIBLE
        findViewById<AppCompatButton>(R.id.buttonNavigate).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textAdCaption).isSingleLine = false
        findViewById<TextView>(R.id.textAdName).isSingleLine = false
    }


    interface AdClickEvents {
        /**
         * Receives the ad's coordinates; AdView always passes a non-null value even though the
         * type allows null.
         */
        fun onClickNavigation(location: LatLng?)
    }
}
