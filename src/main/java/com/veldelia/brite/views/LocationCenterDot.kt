/*
 * Draws a filled pink dot with a 5dp radius and a slight dark-gray shadow for the map's location
 * centre. The centre uses half the shorter side on both axes, so a 40x20 view puts the dot at
 * (10,10).
 */
package com.veldelia.brite.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.veldelia.brite.utils.DimenUtils

class LocationCenterDot @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var radius: Int = 0
    private var paintCenterDot = Paint()
    init {
        // In init the view is not laid out yet, so width and height are both 0 here.
        radius = Math.min(width, height) / 2
        paintCenterDot.setAntiAlias(true);
        paintCenterDot.setStyle(Paint.Style.FILL_AND_STROKE);
        paintCenterDot.setColor(Color.parseColor("#f11376"));
        paintCenterDot.setShadowLayer(3f, -0.5f, 0.5f, Color.DKGRAY);
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val center = (Math.min(width, height) / 2).toFloat()
        canvas.drawCircle(center, center, DimenUtils.dpToPx(5).toFloat(), paintCenterDot)

    }
}
