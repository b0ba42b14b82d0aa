/*
 * A slide-to-confirm control: a background holder with centered text, plus an image head on the
 * left that the user drags to the right. The touch listener moves the head during a drag and fades
 * the text. On release, the head either returns to the start or, if it got far enough, grows to
 * the full width and notifies swipeCompleteListener. The active flag is set only after that growth
 * ends, and it makes the next release shrink the head back instead. reset() runs the same shrink
 * and return from code.
 */
package com.veldelia.brite.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.veldelia.brite.R
import com.veldelia.brite.utils.DimenUtils

import kotlin.jvm.JvmOverloads

class SwipeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    private var centerText: TextView? = null
    private var slidingButton: ImageView? = null
    /**
     * Taken from the head's x on a MOVE event whenever it is still 0f, so it holds the head's
     * resting left position.
     */
    private var initialX = 0f
    /**
     * Saved at release before expanding, so collapseButton can shrink the head back to its
     * original width.
     */
    private var initialButtonWidth = 0
    /**
     * While true, a release collapses the head instead of testing how far it was swiped.
     */
    private var active = false
    var swipeCompleteListener: SwipeCompleteListener? = null

    init {
        val holder = RelativeLayout(context)
        val holderParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        holderParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        holder.background = ContextCompat.getDrawable(context, R.drawable.pause_screen_swipe_background)
        this.addView(holder, holderParams)

        centerText = TextView(context)
        centerText?.gravity = Gravity.CENTER
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        centerText?.text = context.getString(R.string.slide_to_break)
        centerText?.setTextColor(Color.parseColor("#000000"))
        holder.addView(centerText, layoutParams)

        slidingButton = ImageView(context)
        val leftParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL)
        slidingButton?.background = ContextCompat.getDrawable(context, R.drawable.pause_screen_swipe_head)
        slidingButton?.setImageResource(R.drawable.ic_slider_pause)
        slidingButton?.setColorFilter(resources.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP)
        val padding = DimenUtils.dpToPx(20)
        slidingButton?.setPadding(padding, padding, padding, padding)
        this.addView(slidingButton, leftParams)
        // The listener is set on the whole layout, so event.x is measured in this view's
        // coordinates, not the head's.
        this.setOnTouchListener(getButtonTouchListener())
    }

    private fun getButtonTouchListener(): View.OnTouchListener {
        return object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    // Returning true here is what makes the later MOVE and UP events of the
                    // gesture arrive.
                    MotionEvent.ACTION_DOWN -> {
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (active) {
                            collapseButton()
                        } else {
                            // Read here, while the head still has its unexpanded width.
                            initialButtonWidth = slidingButton?.width ?: 0

                            // The swipe counts as complete once the button's right edge passes 85% of the width
                            if (slidingButton?.x!! + slidingButton?.width!! > this@SwipeButton.width * 0.85) {
                                // Example: in a 1000 px view, a 150 px head at x = 720 ends at
                                // 870, which is past 850, so it expands. At x = 690 it ends at 840
                                // and goes back.
                                expandButton()
                                swipeCompleteListener?.onSwipeCompleted()
                            } else {
                                moveButtonBack()
                            }
                        }
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val width = slidingButton?.width ?: 0
                        val x = slidingButton?.x ?: 0f
                        if (initialX == 0f) {
                            initialX = x
                        }
                        // The head follows only while the finger is more than half a head width
                        // right of initialX and the head still fits inside the view. The head is
                        // centered on the finger, and width / 2 is integer division.
                        if (event.x > initialX + width / 2 && (event.x + width / 2) < this@SwipeButton.width) {
                            slidingButton?.x = event.x - width / 2
                            // width / this.width is integer division, so it is 0 while the head is
                            // narrower than the view. Alpha is then 1 - 1.3 * x / viewWidth, for
                            // example 0.61 at x = 300 of 1000. x is the position before this move.
                            centerText?.alpha = 1 - (width / this@SwipeButton.width + 1.3f * x / this@SwipeButton.width)
                        }
                        // Dragging the finger back within half a head width of the left edge snaps
                        // the head to the start.
                        if (event.x < width / 2 && x > 0) {
                            slidingButton?.x = 0f
                        }
                        return true
                    }
                    else -> return false
                }
            }
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun moveButtonBack() {
        // The head eases back to x = 0 over 200 ms. The text returns to full opacity in parallel,
        // using the animator's default duration.
        val buttonAnimator = ValueAnimator.ofFloat(slidingButton?.x ?: 0f, 0f)
        buttonAnimator.interpolator = AccelerateDecelerateInterpolator()
        buttonAnimator.addUpdateListener {
            val newPos = it.animatedValue as Float
            slidingButton?.x = newPos
        }
        val textAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1f)
        buttonAnimator.duration = 200
        val set = AnimatorSet()
        set.playTogether(textAnimator, buttonAnimator)
        set.start()
    }

    private fun expandButton() {
        val buttonAnimator = ValueAnimator.ofFloat(slidingButton?.x ?: 0f, 0f)
        buttonAnimator.addUpdateListener {
            val newPos = it.animatedValue as Float
            slidingButton?.x = newPos
        }

        // Width grows to the full view while x goes to 0, so the head ends up covering the whole
        // track.
        val widthAnimator = ValueAnimator.ofInt(slidingButton?.width ?: 0, this.width)
        widthAnimator.addUpdateListener {
            val params = slidingButton?.layoutParams
            params?.width = it.animatedValue as Int
            slidingButton?.layoutParams = params
        }

        val set = AnimatorSet()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Set only at the end, so a release during the expansion still goes through the
                // swipe test.
                active = true
            }
        })
        set.playTogether(buttonAnimator, widthAnimator)
        set.start()
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun collapseButton() {
        // Only width is animated, because expansion already left x at 0.
        val widthAnimator = ValueAnimator.ofInt(slidingButton?.width ?: 0, initialButtonWidth)
        widthAnimator.addUpdateListener {
            val params = slidingButton?.layoutParams
            params?.width = it.animatedValue as Int
            slidingButton?.layoutParams = params
        }
        widthAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                active = false
            }
        })
        val textAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1f)
        val set = AnimatorSet()
        set.playTogether(textAnimator, widthAnimator)
        set.start()
    }

    /**
     * When expanded, the collapse and the move back both start at once. Otherwise only the move
     * back runs.
     */
    fun reset() {
        if (active) {
            collapseButton()
        }
        moveButtonBack()
    }

    /**
     * Called on release once the threshold is passed, before the expand animation finishes.
     */
    interface SwipeCompleteListener {
        fun onSwipeCompleted()
    }
}
