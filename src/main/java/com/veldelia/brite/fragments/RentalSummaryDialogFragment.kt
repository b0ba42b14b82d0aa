/*
 * Shows a bottom sheet that summarizes a finished rental from the first entry of result's
 * rental_summary and asks the user for a star rating. bike, result and ratingListener need to be
 * set before the view is created, because onViewCreated calls bindData once and bindData reads all
 * three. After layout, a posted step takes the sheet's BottomSheetBehavior and forces it open, and
 * the callback snaps it back open whenever a drag starts. When the summary has no distance,
 * getDistance asks the Distance Matrix API for a walking distance and writes it into the same
 * label on the UI thread. Closing and rating both report through RatingListener with a
 * RatingRequest that carries the rental id.
 */
package com.veldelia.brite.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.AppCompatTextView
import android.text.Html
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.google.maps.DistanceMatrixApi
import com.google.maps.GeoApiContext
import com.google.maps.PendingResult
import com.google.maps.model.DistanceMatrix
import com.google.maps.model.TravelMode
import com.google.maps.model.Unit
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.APIResultData
import com.veldelia.brite.api.RatingRequest
import com.veldelia.brite.model.BloomBike
import com.veldelia.brite.utils.DimenUtils
import com.veldelia.brite.utils.LocationUtils
import com.veldelia.brite.utils.StringUtils

class RentalSummaryDialogFragment : BottomSheetDialogFragment() {

    /**
     * Supplies rental_summary and card_num; bindData fills nothing if this is null or its summary
     * list is null or empty.
     */
    var result: APIResultData? = null
    /**
     * Only chooses the asset label; when null the label reads "Bike".
     */
    var bike: BloomBike? = null
    /**
     * Receives both the rating and the close; when null, those taps have no effect.
     */
    var ratingListener: RatingListener? = null

    /**
     * Assigned only in the block posted from onViewCreated, so it stays null until the first
     * layout pass, and the callback reaches it with a safe call.
     */
    internal var mBehavior: BottomSheetBehavior<View>? = null
    /**
     * Built once per instance in init, with an empty key when App.creds or its places_key is null.
     */
    internal var geoApiContext: GeoApiContext

    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Any drag sets the state back to expanded, so the sheet cannot be pulled down;
            // together with isCancelable = false, the user cannot dismiss it by dragging or by
            // tapping outside.
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                try {
                    mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    interface RatingListener {
        fun onRatingClicked(ratingRequest: RatingRequest)
        fun onCloseClicked(ratingRequest: RatingRequest)
    }

    init {
        geoApiContext= GeoApiContext.Builder().apiKey(App.creds?.places_key ?:"").build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_rental_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false

        // The parent view that holds the behavior is reachable only after the view is attached,
        // hence the post; a peek height of 0 with the expanded state shows the whole sheet.
        view.post {

            mBehavior = BottomSheetBehavior.from(view.parent as View)
            mBehavior?.setBottomSheetCallback(mBottomSheetBehaviorCallback)
            mBehavior?.peekHeight = 0
            mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Runs at once, before the posted block.
        bindData()
    }


    private fun bindData() {

        // Only the first summary is used; if the list is null or empty the method returns early,
        // so the layout keeps its defaults and no click listeners are attached.
        val summary = if (result?.rental_summary != null) {
            if ((result?.rental_summary?.size == 0)) {
                return
            }
            result?.rental_summary!![0]
        } else
            return


        if (bike == null) {
            view!!.findViewById<AppCompatTextView>(R.id.txtAsset).text = "Bike"
        } else {
            // Any asset type that contains "e-scooter" is shown as just "e-scooter", and every
            // other type is capitalized as given; a null bike.bike or assetType throws here.
            view!!.findViewById<AppCompatTextView>(R.id.txtAsset).text = StringUtils.capitalize(if (bike?.bike?.assetType!!.contains("e-scooter")) "e-scooter" else {
                bike?.bike?.assetType!!
            })
        }

        view!!.findViewById<AppCompatTextView>(R.id.textBikeNumber).text = String.format("%s", summary.bikeName!!)
        view!!.findViewById<AppCompatTextView>(R.id.textDuration).text = String.format("%s", summary.duration)


        if (!result?.card_num.isNullOrEmpty()) {
            // When card_num is null or empty, the layout's own text stays.
            view!!.findViewById<TextView>(R.id.txtCard).text = "xxxx xxxx xxxx ${result?.card_num}"
        }
        // When the system is not paid and the charge is "0.00" after any currency sign, the amount
        // line shows the free text instead of a price.
        if (summary.chargeAmount!!.matches(Regex("\\D*0\\.00")) && !App.userData.isSystemPaid) {
            view!!.findViewById<TextView>(R.id.textAmount).text = "Payment: ${getString(R.string.text_free)}"
        } else {
            val rent = getString(R.string.history_rent_text)
            // The resource string is a format with the charge as its argument; the next step
            // strips HTML markup and replaces every "$" with the user's currency.
            val rentFormatted = java.lang.String.format(rent, summary.chargeAmount)

            view!!.findViewById<TextView>(R.id.textAmount).text =
                    "Payment: ${Html.fromHtml(rentFormatted).toString().replace("$",App.userData.currency)}"
        }

        if (App.userData.systemImage.isNotEmpty()) {
            view!!.findViewById<SimpleDraweeView>(R.id.systemImage).setImageURI(Uri.parse(App.userData.systemImage))
        } else {
            // Without a system image, the app's own drawable is loaded through a res: URI built
            // from its resource id.
            val resourceUri = Uri.Builder().scheme("res").path(R.drawable.fav_logo.toString()).build()
            view!!.findViewById<SimpleDraweeView>(R.id.systemImage).setImageURI(resourceUri)
        }

        // A missing distance starts an asynchronous lookup between the raw start and end strings,
        // and both must be non-null.
        if (summary.distance == null) {
            val startLocation = summary.startLocation!!
            val endLocation = summary.endLocation!!
            getDistance(startLocation, endLocation)
        } else {
            view!!.findViewById<AppCompatTextView>(R.id.textDistance).text = String.format("%s", summary.distance)
        }

        try {
            // Locations are "lat,lng" strings; a missing, short or non-numeric value throws, the
            // exception is caught, and textRoute keeps its layout text.
            val end_lat =summary.endLocation?.split(",")!![0].toDouble()
            val end_lng =summary.endLocation?.split(",")!![1].toDouble()

            val start_lat =summary.startLocation?.split(",")!![0].toDouble()
            val start_lng =summary.startLocation?.split(",")!![1].toDouble()
               val startAddress = LocationUtils.getStreetName(context!!, start_lat, start_lng)
               val endAddress = LocationUtils.getStreetName(context!!, end_lat, end_lng)
               view!!.findViewById<TextView>(R.id.textRoute).text = String.format("%s to %s",startAddress, endAddress )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The rating changes only the background of the done button: pink above zero, grey at
        // zero.
        view!!.findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (rating > 0) {
                view!!.findViewById<RelativeLayout>(R.id.lay_done).background =
                    resources.getDrawable(
                        R.drawable.bottom_round_rect_pink
                    )
            } else {
                view!!.findViewById<RelativeLayout>(R.id.lay_done).background =
                    resources.getDrawable(
                        R.drawable.bottom_round_rect_grey
                    )
            }
        }

        view!!.findViewById<RelativeLayout>(R.id.lay_done).setOnClickListener {
            val ratingBar = view!!.findViewById<RatingBar>(R.id.ratingBar)

            // Only a rating above zero is sent; otherwise the user sees a toast and the listener
            // is not called.
            if (ratingBar.rating > 0) {
                doneClicked(summary.rentalId!!)
            } else {
                Toast.makeText(context, "Please rate the ride", Toast.LENGTH_LONG).show()
            }

        }

        view!!.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            // A rating of -1 marks a close without a rating.
            ratingListener?.onCloseClicked(RatingRequest(summary.rentalId!!, -1))
        }
    }

    private fun doneClicked(rentId: Int) {
        // toInt truncates the float rating, so 3.5 is sent as 3.
        ratingListener?.onRatingClicked(RatingRequest(rentId, view!!.findViewById<RatingBar>(R.id.ratingBar).rating.toInt()))
    }

    private fun getDistance(origin: String, destination: String) {
        // Unit.valueOf throws if systemUnitType does not name a Unit constant; the reply arrives
        // off the main thread, so the label is updated through runOnUiThread and is skipped when
        // the activity is gone.
        DistanceMatrixApi.getDistanceMatrix(geoApiContext, arrayOf(origin), arrayOf(destination))
                .units(Unit.valueOf(App.userData.systemUnitType))
                .mode(TravelMode.WALKING)
                .setCallback(object : PendingResult.Callback<DistanceMatrix> {
                    override fun onResult(result: DistanceMatrix) {
                        activity?.runOnUiThread(Runnable {
                            // The request has one origin and one destination, so only the element
                            // at [0][0] exists; without a distance the label is left as it was.
                            if (result.rows[0].elements[0].distance != null) {
                                var dist = result.rows[0].elements[0].distance.humanReadable
                                val duration = result.rows[0].elements[0].duration.humanReadable

                                // Round a fractional distance value to a whole number
                                dist = if (dist.split(" ")[0].contains(".")) {
                                    // For example, "1.6 km" becomes "2 km", while "850 m" passes
                                    // through unchanged.
                                    dist.replace(dist.split(" ")[0], java.lang.Math.round(dist.split(" ")[0].toDouble()).toString())
                                } else {
                                    dist
                                }
                                // A number longer than four characters, such as "12345" in "12345
                                // ft", shrinks the label to 16dp, converted to pixels.
                                if (dist.split(" ")[0].length > 4)
                                    view?.findViewById<AppCompatTextView>(R.id.textDistance)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.dpToPx(16) * 1.0f)
                                view?.findViewById<AppCompatTextView>(R.id.textDistance)?.setText(dist)
                            }
                        })
                    }

                    // On failure nothing is done, and the label keeps whatever it showed.
                    override fun onFailure(e: Throwable) {
                    }
                })
    }

    override fun onStart() {
        super.onStart()
        // The window fills the screen and its background is transparent, so only the sheet's own
        // drawable is visible.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun show(manager: FragmentManager, tag: String) {

        try {
            // Exceptions thrown while showing are printed and swallowed, so the caller never sees
            // them even if the sheet does not appear.
            super.show(manager, tag)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun dismiss() {
        try {
            // Exceptions are printed here too, so a failed dismiss does not reach the caller.
            super.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun getUnitConversionValue(): Double {

        // Uses the same Unit.valueOf lookup as getDistance, and any value other than METRIC
        // selects 3.28084.
        return if (Unit.valueOf(App.userData.systemUnitType) == Unit.METRIC) 0.001 else 3.28084
    }

    private fun getUnitDisplayText(): String {

        // Pairs with getUnitConversionValue: METRIC is labelled km and every other unit ft.
        return if (Unit.valueOf(App.userData.systemUnitType) == Unit.METRIC) "km" else "ft"
    }

    private fun decreaseFontSize(data: String, subString: String, size: Int): SpannableString {
        // Only the first occurrence is resized; if subString is absent, indexOf returns -1 and
        // setSpan throws. The size is in pixels.
        val i = data.indexOf(subString)
        val sb = SpannableString(data)
        sb.setSpan(AbsoluteSizeSpan(size), i, i + subString.length, 0)
        return sb
    }
}
