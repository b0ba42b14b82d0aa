/*
 * A swipe-to-start control: a background track with a centred label, and an image button that the
 * user drags rightward across it. A touch listener on the whole view moves the button with the
 * finger and fades the label. On release it either reports a completed swipe to
 * swipeCompleteListener or just slides the button back with the label restored. The active flag is
 * set when expandButton's animation ends and cleared when collapseButton's ends; while it is true,
 * a release collapses the button to initialButtonWidth instead.
 */
package com.veldelia.brite.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.veldelia.brite.R
import com.veldelia.brite.utils.DimenUtils

import kotlin.jvm.JvmOverloads

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be built
 * in code or inflated from layout XML.
 */
class SwipePlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    private var centerText: TextView? = null
    private var slidingButton: ImageView? = null
    /**
     * Becomes true only in expandButton's end callback and false in collapseButton's, so a release
     * during either animation sees the old value.
     */
    private var active = false
    /**
     * Captured at every release while not active; collapseButton shrinks back to it, so it is 0
     * before the first release.
     */
    private var initialButtonWidth: Int = 0
    var swipeCompleteListener: SwipeCompleteListener? = null

    init {
        // The button is added to this outer layout rather than the track, so it is drawn over the
        // label and its x spans the whole view.
        val innerLayout = RelativeLayout(context)
        val outerLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        outerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE)
        innerLayout.background = ContextCompat.getDrawable(context, R.drawable.start_screen_swipe_background)
        addView(innerLayout, outerLayoutParams)

        centerText = TextView(context)
        centerText!!.gravity = Gravity.CENTER
        val centerTextParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        centerTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE)
        centerTextParams.marginStart = context.resources.getDimension(R.dimen._20sdp).toInt()
        centerText!!.text = context.getString(R.string.swipe_to_start)
        centerText!!.setTextColor(context.resources.getColor(R.color.guide_text_title))
        innerLayout.addView(centerText, centerTextParams)


        slidingButton = ImageView(context)
        val buttonParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The button rests at the left edge; from then on it is moved by setting its x directly,
        // not through these rules.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE)
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE)
        slidingButton!!.background = ContextCompat.getDrawable(context, R.drawable.pause_screen_swipe_head)
        slidingButton!!.setImageResource(R.drawable.ic_swipe_play)
        val paddingVertical = DimenUtils.dpToPx(20)
        val paddingHorizontal = DimenUtils.dpToPx(23)
        slidingButton!!.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        addView(slidingButton, buttonParams)

        // Listening on the whole view lets a drag anywhere along the track drive the button.
        setOnTouchListener(buttonTouchListener)
    }


    /**
     * Treated as unset while 0F: a move event only stores the button's x here when that x is
     * nonzero, and nothing resets it afterwards.
     */
    private var initialX: Float = 0f


    private val buttonTouchListener: OnTouchListener
        get() = object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {

                    // Consuming the down event is what makes the view receive the following move
                    // and up events.
                    MotionEvent.ACTION_DOWN -> return true

                    MotionEvent.ACTION_MOVE -> {
                        val buttonWidth = slidingButton?.width ?: 0
                        val buttonX = slidingButton?.x ?: 0F
                        if (initialX == 0F) {
                            initialX = buttonX
                        }
                        // Example: button 100 px wide, view 1000 px, initialX 0. Positions are
                        // followed only for a finger x between 50 and 950, and the button's left
                        // edge goes to finger x minus 50. The label alpha uses the button x from
                        // before this move: at 500 it is 1 - 0.65 = 0.35, and it reaches 0 near x
                        // 769.
                        if (event.x > initialX + buttonWidth / 2 && event.x + buttonWidth / 2 < width) {
                            slidingButton?.x = event.x - buttonWidth / 2
                            // buttonWidth / width is Int division, so that term is 0 unless the
                            // button is at least as wide as the view; the position is taken over
                            // the view's width.
                            centerText?.alpha = 1 - (1.3f * buttonX / width + buttonWidth / width)
                        }
                        // A finger within half a button width of the left edge snaps the button
                        // back to 0.
                        if (event.x < buttonWidth / 2 && buttonX > 0) {
                            slidingButton?.x = 0F
                        }
                        return true
                    }

                    MotionEvent.ACTION_UP ->
                        if (active) {
                            collapseButton()
                        } else {
                            // Recorded before checking the threshold, so it holds the button's
                            // unexpanded width for any later collapse.
                            initialButtonWidth = slidingButton?.width ?: 0
                            // Swipe counts as complete once the button's right edge passes 85% of the view width
                            if (slidingButton!!.x + slidingButton!!.width > width * 0.85) {
                                // The listener fires first; in both branches the button then
                                // returns to the left edge.
                                swipeCompleteListener?.onSwipeCompleted()
                                moveButtonBack()
                            } else {
                                moveButtonBack()
                            }
                        }
                    else -> return false
                }
                return true
            }
        }

    @SuppressLint("ObjectAnimatorBinding")
    private fun moveButtonBack() {
        // Slides from the current x to 0 over 200 ms while the label animates from its current
        // alpha back to fully opaque.
        val positionAnimator = ValueAnimator.ofFloat(slidingButton?.x ?: 0F, 0f)
        positionAnimator.interpolator = AccelerateDecelerateInterpolator()
        positionAnimator.addUpdateListener {
            val value = positionAnimator.animatedValue as Float
            slidingButton?.x = value
        }
        val textDisappearAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1.0f)
        positionAnimator.duration = 200
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(textDisappearAnimator, positionAnimator)
        animatorSet.start()
    }

    private fun expandButton() {
        // Moves the button to x 0 while widening it to the full view width, both at the same time.
        val buttonPosition = ValueAnimator.ofFloat(slidingButton?.x ?: 0F, 0f)
        buttonPosition.addUpdateListener {
            val animatedValue = buttonPosition.animatedValue as Float
            slidingButton?.x = animatedValue
        }
        val buttonWidthAnimator = ValueAnimator.ofInt(slidingButton?.width ?: 0, width)
        // Width is changed by reassigning layoutParams each frame, which triggers a new layout
        // pass every time.
        buttonWidthAnimator.addUpdateListener {
            val params = slidingButton?.layoutParams
            params?.width = buttonWidthAnimator.animatedValue as Int
            slidingButton?.layoutParams = params
        }
        val set = AnimatorSet()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                active = true
            }
        })
        set.playTogether(buttonPosition, buttonWidthAnimator)
        set.start()
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun collapseButton() {
        // Shrinks from the current width back to the width recorded at the last non-active
        // release.
        val buttonWidthAnimator = ValueAnimator.ofInt(slidingButton?.width ?: 0, initialButtonWidth)
        buttonWidthAnimator.addUpdateListener {
            val params = slidingButton?.layoutParams
            params?.width = buttonWidthAnimator.animatedValue as Int
            slidingButton?.layoutParams = params
        }
        buttonWidthAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                active = false
            }
        })
        val textDisappearAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1.0f)
        val set = AnimatorSet()
        set.playTogether(textDisappearAnimator, buttonWidthAnimator)
        set.start()
    }

    /**
     * Collapses only if expanded, but always slides the button home and restores the label; the
     * two animations can run together.
     */
    fun reset() {
        if (active) {
            collapseButton()
        }
        moveButtonBack()
    }

    fun setCenterText(text: String) {
        centerText?.text = text
    }

    /**
     * Called at most once per release, and only when the button's right edge has passed the
     * threshold.
     */
    interface SwipeCompleteListener {
        fun onSwipeCompleted()
    }

}
