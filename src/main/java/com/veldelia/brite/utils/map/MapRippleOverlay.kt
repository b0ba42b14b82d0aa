/*
 * Draws a location dot marker on a GoogleMap with a pulsing circle around it.
 * startRippleMapAnimation posts a runnable that adds the circle and starts an endlessly repeating
 * animator. The animator grows the circle's radius from 0 to distance while fading its fill and
 * stroke. stopRippleMapAnimation cancels that work and removes the circle. onCameraIdle derives a
 * new radius from the visible map width, which the animator adopts at its next repeat, and
 * changeLocation moves both the marker and the circle.
 */
package com.veldelia.brite.utils.map

import android.animation.Animator
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Handler
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.veldelia.brite.R
import com.veldelia.brite.utils.ImageUtils

class MapRippleOverlay(context: Context, private val googleMap: GoogleMap?, private var latLng: LatLng?) : GoogleMap.OnCameraIdleListener {

    /**
     * Handler() binds to the looper of the thread that constructs it; startRippleMapAnimation
     * replaces it with one for its own calling thread.
     */
    private var handler: Handler? = Handler()
    private var isAnimationRunning = false
    private var vAnimator: ValueAnimator? = ValueAnimator()

    /**
     * Radius in meters that the running ripple cycle grows to; newDistance holds the value
     * measured by onCameraIdle until the next repeat copies it here.
     */
    @Volatile private var distance = 12000.00
    @Volatile private var newDistance = 12000.00
    private val rippleDuration: Long = 3500
    private var circle : Circle? = null

    /**
     * When googleMap is null the safe call skips the options, so latLng is not read; otherwise a
     * null latLng throws during construction.
     */
    private val myLocationDot: Marker? = googleMap?.addMarker(
            MarkerOptions()
                    .draggable(false)
                    .position(latLng!!)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.createDrawableFromView(context, (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_current_location_dot, null).apply {
                        isDrawingCacheEnabled = true
                    })))
    )

    private val runnable = Runnable {
       val circleOptions=CircleOptions().center(latLng).zIndex(101f).radius(distance);
        circle = googleMap?.addCircle(circleOptions);
        circle?.isClickable=false
        circle?.setZIndex(101f);
        circle?.setStrokeWidth(2f)

        startAnimation()
    }


    init {
        myLocationDot?.setFlat(true)
        myLocationDot?.setPosition(latLng)
        myLocationDot?.setAnchor(0.5f, 0.5f)
        myLocationDot?.setZIndex(101f)
    }



    private fun startAnimation() {

        vAnimator = ValueAnimator.ofFloat(0f, distance.toFloat())
        vAnimator?.repeatCount = ValueAnimator.INFINITE
        vAnimator?.repeatMode = ValueAnimator.RESTART
        vAnimator?.duration = rippleDuration
        vAnimator?.setEvaluator(FloatEvaluator())
        vAnimator?.interpolator = AccelerateDecelerateInterpolator()
        vAnimator?.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            circle?.radius = value.toDouble()
            circle?.center =latLng

            // Fill alpha stays at 50 for the first 70% of growth, then fades linearly to 0; with
            // distance 12000 and value 10800, the remaining 1200 of the 3600 band gives alpha 16.
            if (distance - value < distance * 0.3) {
                val ratioDistance = ((distance - value)* 50 / (distance * 0.3)).toInt()
                if (ratioDistance in 0..50) {
                    circle?.fillColor= Color.argb(ratioDistance,241,19,118)
                }
            } else {
                circle?.fillColor= Color.argb(50,241,19,118)
            }
            // Stroke alpha falls from 100 at radius 0 to 0 at full radius, so 6000 of 12000 gives
            // 50.
            circle?.strokeColor= Color.argb(100 - (value / distance * 100).toInt(),241,19,118)

        }
        vAnimator?.addListener(object : Animator.AnimatorListener {


            override fun onAnimationRepeat(animation: Animator) {
                // A size change is applied only between cycles: the animator is restarted with the
                // new end radius, so a ripple never jumps mid-growth.
                if (newDistance != distance) {
                    distance = newDistance;
                    vAnimator?.end();
                    vAnimator?.setFloatValues(0f, distance.toFloat());
                    vAnimator?.start();
                    circle?.center=latLng
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
        vAnimator?.start()
    }


    fun changeLocation(latLng: LatLng?) {
        // The update listener re-reads latLng on every frame, so the circle keeps following the
        // new point.
        this.latLng = latLng;

        circle?.center = latLng;

        myLocationDot?.setPosition(latLng);
    }

    fun stopRippleMapAnimation() {
        if (isAnimationRunning) {
            // Removing the callbacks also covers a stop that arrives before the posted runnable
            // has added the circle.
            handler?.removeCallbacks(runnable)
            vAnimator?.removeAllListeners()
            vAnimator?.cancel()
            circle?.remove()
        }
        isAnimationRunning = false;
    }

    fun startRippleMapAnimation() {
        if (!isAnimationRunning) {
            handler = Handler()
            handler?.post(runnable)
        }
        isAnimationRunning = true;
    }

    override fun onCameraIdle() {
        // The ripple radius follows a sixth of the visible map's bottom edge width
        var distanceFrom = FloatArray(5)
        Location.distanceBetween(googleMap?.projection?.visibleRegion?.nearLeft?.latitude
                ?: 0.0, googleMap?.projection?.visibleRegion?.nearLeft?.longitude ?: 0.0,
                googleMap?.projection?.visibleRegion?.nearRight?.latitude ?: 0.0,
                googleMap?.projection?.visibleRegion?.nearRight?.longitude ?: 0.0, distanceFrom)
        // A viewport 6000 m wide gives a 1000 m ripple; with no projection all coordinates fall
        // back to 0.0, so the radius becomes 0.
        newDistance = (distanceFrom[0] / 6).toDouble()
    }
}
