/*
 * Implements a swipe-to-stop control: a RelativeLayout holding a background with centered prompt
 * text, plus an image head that the user drags from the left edge toward the right. One touch
 * listener on the whole layout drives it, so every event x is in this view's coordinates. Moves
 * drag the head and fade the prompt. Lifting the finger reports a completed swipe or not, and
 * either way animates the head back and restores the prompt. The active flag and
 * initialButtonWidth are shared between the touch handling and the width animations, which resize
 * the head through its layout params.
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

class SwipeStopButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : android.widget.RelativeLayout(context, attrs, defStyleAttr) {
    private var centerText: TextView? = null

    private var slidingButton: ImageView? = null

    /**
     * Set true only when the expand animation ends; while true, lifting the finger collapses the
     * head instead of judging the swipe.
     */
    private var active = false

    /**
     * Head x at the first move event, taken once while this is still 0.
     */
    private var initialX: Float = 0f

    /**
     * Head width captured on each non-active release; collapseButton shrinks back to this width.
     */
    private var initialButtonWidth: Int = 0

    var swipeCompleteListener: SwipeCompleteListener? = null

    /**
     * A getter, so each read builds a new listener; init reads it once.
     */
    private val buttonTouchListener: View.OnTouchListener
        get() = object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    // Claiming the down event lets this view receive the following move and up
                    // events.
                    MotionEvent.ACTION_DOWN -> return true
                    MotionEvent.ACTION_MOVE -> {
                        val width = slidingButton?.width ?: 0
                        val x = slidingButton?.x ?: 0f
                        if (initialX == 0f) initialX = x
                        // The head follows only once the finger is right of its starting center,
                        // e.g. a 120 px head starting at 0 needs event.x above 60.
                        if (event.x > initialX + (width / 2)) {
                            // Keeps the head's right edge inside the view while it is centered on
                            // the finger.
                            if (event.x + width / 2 < getWidth()) {
                                slidingButton?.x = event.x - width / 2
                                // Uses x read before this move, and width / getWidth() is Int
                                // division, so it adds 0 while the head is narrower than the view;
                                // with x 300 and view width 1000 the alpha is 1 - 0.39 = 0.61.
                                centerText?.alpha = 1 - (1.3f * x / getWidth() + width / getWidth())
                            }
                        }
                        // Dragging back left of half a head width snaps the head to the left edge.
                        if (event.x < width / 2 && x > 0)
                            slidingButton?.x = 0f

                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (active)
                            collapseButton()
                        else {
                            initialButtonWidth = slidingButton?.width ?: 0
                            // The swipe counts as complete once the button's right edge passes 85% of the view
                            if (slidingButton!!.x + slidingButton!!.width > width * 0.85) {
                                // The listener fires first; the head is animated back on both
                                // branches.
                                swipeCompleteListener?.onSwipeCompleted()
                                moveButtonBack()
                            } else
                                moveButtonBack()
                        }
                        return true
                    }
                    else -> return false
                }
            }
        }

    init {
        // Spans the full layout width and is added first, so the head added later draws above it.
        val background = RelativeLayout(context)
        val sbParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        sbParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        background.background = ContextCompat.getDrawable(context, R.drawable.start_screen_swipe_background)
        addView(background, sbParams)

        centerText = TextView(context)
        centerText?.gravity = Gravity.CENTER
        val lpWrap = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lpWrap.addRule(RelativeLayout.CENTER_IN_PARENT)
        lpWrap.marginStart = context.resources.getDimension(R.dimen._20sdp).toInt()
        centerText?.text = context.getString(R.string.swipe_to_end)
        centerText?.setTextColor(context.resources.getColor(R.color.guide_text_title))
        // The text is a child of the background, so it is centered within it.
        background.addView(centerText, lpWrap)

        slidingButton = ImageView(context)
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        slidingButton?.background = ContextCompat.getDrawable(context, R.drawable.pause_screen_swipe_head)
        slidingButton?.setImageResource(R.drawable.ic_swipe_stop)

        val padding = DimenUtils.dpToPx(20)
        slidingButton?.setPadding(padding, padding, padding, padding)

        addView(slidingButton, lp)

        setOnTouchListener(buttonTouchListener)
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun moveButtonBack() {
        // Slides the head to x 0 over 200 ms; the alpha animator keeps the default duration, so
        // the prompt may finish fading in after the head stops.
        val posAnim = ValueAnimator.ofFloat(slidingButton?.x ?: 0f, 0f)
        posAnim.interpolator = AccelerateDecelerateInterpolator()
        posAnim.addUpdateListener { animation -> slidingButton?.x = posAnim.animatedValue as Float }
        val alphaAnim = ObjectAnimator.ofFloat(centerText, "alpha", 1f)
        posAnim.duration = 200
        val animSet = AnimatorSet()
        animSet.playTogether(alphaAnim, posAnim)
        animSet.start()
    }

    private fun expandButton() {
        val posAnim = ValueAnimator.ofFloat(slidingButton?.x ?: 0f, 0f)
        posAnim.addUpdateListener { animation -> slidingButton?.x = posAnim.animatedValue as Float }

        // Grows the head to this view's full width while sliding it to 0; reassigning layoutParams
        // each frame makes the new width take effect.
        val widthAnim = ValueAnimator.ofInt(slidingButton?.width ?: 0, width)
        widthAnim.addUpdateListener {
            val params = slidingButton?.layoutParams
            params?.width = widthAnim.animatedValue as Int
            slidingButton?.layoutParams = params
        }
        val animSet = AnimatorSet()
        animSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                active = true
            }
        })
        animSet.playTogether(posAnim, widthAnim)
        animSet.start()
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun collapseButton() {
        // Shrinks the head to the width saved on the last release and clears active when done.
        val widthAnim = ValueAnimator.ofInt(slidingButton?.width ?: 0, initialButtonWidth)
        widthAnim.addUpdateListener {
            val params = slidingButton?.layoutParams
            params?.width = widthAnim.animatedValue as Int
            slidingButton?.layoutParams = params
        }
        widthAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                active = false
            }
        })
        val alphaAnim = ObjectAnimator.ofFloat(centerText, "alpha", 1f)
        val animSet = AnimatorSet()
        animSet.playTogether(alphaAnim, widthAnim)
        animSet.start()
    }

    fun reset() {
        // Collapse only applies after an expand; the head is always slid home and the prompt
        // restored.
        if (active) collapseButton()
        moveButtonBack()
    }

    interface SwipeCompleteListener {
        fun onSwipeCompleted()
    }
}
