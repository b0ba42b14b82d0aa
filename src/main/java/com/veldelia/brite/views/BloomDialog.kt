/*
 * Shows a full-screen, transparent dialog with a Lottie animation and a line of text, used as a
 * loading or status overlay. The companion factories put the text and animation name into the
 * arguments bundle, and onCreate reads them back into fields. onStart stretches the window, and
 * onViewCreated applies the animation settings and text. Once the view exists, updateText and
 * updateAnimation change the shown dialog in place, using the same per-animation rules: QR_HINT
 * adds a visible exit button, and DONE plays once at half speed.
 */
package com.veldelia.brite.views

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.veldelia.brite.R
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.utils.logger.Log

class BloomDialog : DialogFragment() {

    private val TAG = "FullScreenDialog"
    /**
     * Cached inflated layout, reused by onCreateView if the fragment's view is created again.
     */
    private var contentView: View? = null
    /**
     * Overwritten in onCreate from the arguments; stays empty when no arguments are set.
     */
    private var text = ""
    private var animation: BloomAnimations = BloomAnimations.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The string resource default is used only when the key is missing. newInstance always
            // stores the key, writing an empty string for null text, so that text then shows
            // empty.
            text = arguments!!.getString(ARG_LOADING_TEXT, getString(R.string.text_loading))
            // valueOf throws IllegalArgumentException if the stored name matches no
            // BloomAnimations constant; the factories only store constant names.
            animation = BloomAnimations.valueOf(
                arguments!!.getString(
                    ARG_LOADING_ANIMATION,
                    BloomAnimations.DEFAULT.name
                )
            )

        }
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // Runs after the dialog window exists and assumes it is non-null. MATCH_PARENT in both
            // directions plus a fully transparent background lets the layout cover the screen
            // without the default dialog frame.
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.v("animation ${animation.value}")
        this.view!!.findViewById<LottieAnimationView>(R.id.animation_view)
            .setAnimation(animation.value)
        // QR_HINT lets the animation take the full width at its own height and wires the exit
        // button to dismiss; other animations keep the layout's sizes and hide the button.
        if (animation == BloomAnimations.QR_HINT) {
            this.view!!.findViewById<LottieAnimationView>(R.id.animation_view).layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            this.view!!.findViewById<LottieAnimationView>(R.id.animation_view).layoutParams.width =
                ViewGroup.LayoutParams.MATCH_PARENT
            this.view!!.findViewById<Button>(R.id.buttonExit).setOnClickListener {
                dismiss()
            }
        }
        this.view!!.findViewById<Button>(R.id.buttonExit).visibility =
            if (animation == BloomAnimations.QR_HINT) View.VISIBLE else View.GONE
        // DONE plays once at half speed; every other animation loops at normal speed.
        this.view!!.findViewById<LottieAnimationView>(R.id.animation_view).speed =
            if (animation == BloomAnimations.DONE) 0.5f else 1f
        this.view!!.findViewById<LottieAnimationView>(R.id.animation_view)
            .loop(animation != BloomAnimations.DONE)
        this.view!!.findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
        this.view!!.findViewById<TextView>(R.id.loadingText).text = text
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating through the activity's inflater needs the fragment to be attached, because
        // activity!! throws otherwise.
        if (contentView == null) contentView =
            activity!!.layoutInflater.inflate(R.layout.custom_dialog_with_anim, container, false)
        return contentView
    }


    fun updateText(title: String) {
        // Call only after onViewCreated; before that, or after the view is destroyed, view!!
        // throws.
        view!!.findViewById<TextView>(R.id.loadingText).text = title

    }

    /**
     * Same rules as onViewCreated, but a null animation falls back to DEFAULT's asset and hides
     * the exit button. Sizes set for QR_HINT stay in place when switching to another animation,
     * since nothing here resets them.
     */
    fun updateAnimation(animation: BloomAnimations?) {
        if (animation == BloomAnimations.QR_HINT) {
            view!!.findViewById<LottieAnimationView>(R.id.animation_view).layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            view!!.findViewById<LottieAnimationView>(R.id.animation_view).layoutParams.width =
                ViewGroup.LayoutParams.MATCH_PARENT
            view!!.findViewById<Button>(R.id.buttonExit).setOnClickListener {
                dismiss()
            }
        }
        view!!.findViewById<Button>(R.id.buttonExit).visibility =
            if (animation == BloomAnimations.QR_HINT) View.VISIBLE else View.GONE
        view!!.findViewById<LottieAnimationView>(R.id.animation_view)
            .setAnimation(animation?.value ?: BloomAnimations.DEFAULT.value)

        view!!.findViewById<LottieAnimationView>(R.id.animation_view).speed =
            if (animation == BloomAnimations.DONE) 0.5f else 1f
        view!!.findViewById<LottieAnimationView>(R.id.animation_view)
            .loop(animation != BloomAnimations.DONE)
        view!!.findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Exceptions thrown by the superclass here are caught and printed to standard output
        // instead of propagating.
        try {
            super.onActivityCreated(savedInstanceState)
        } catch (e: Exception) {
            print("errror in doalod " + e.toString())
            e.stackTrace;
        }
    }

    companion object {
        /**
         * Bundle keys are prefixed with the class name to keep them distinct within the arguments.
         */
        private const val ARG_LOADING_TEXT = "BloomDialog.ARG_LOADING_TEXT"
        private const val ARG_LOADING_ANIMATION = "BloomDialog.ARG_LOADING_ANIMATION"

        /**
         * No animation key is stored, so onCreate keeps the DEFAULT animation.
         */
        fun newInstance(loadingText: String?): BloomDialog {
            val fragment = BloomDialog()
            val args = Bundle()
            args.putString(ARG_LOADING_TEXT, loadingText ?: "")
            fragment.arguments = args
            return fragment
        }

        fun newInstance(loadingText: String?, animation: BloomAnimations?): BloomDialog {
            val fragment = BloomDialog()
            val args = Bundle()
            args.putString(ARG_LOADING_TEXT, loadingText ?: "")
            // A null animation is stored under DEFAULT's name.
            args.putString(ARG_LOADING_ANIMATION, animation?.name ?: BloomAnimations.DEFAULT.name)
            fragment.arguments = args
            return fragment
        }

        fun getInstance(): BloomDialog {
            // Uses fixed English text, not the text_loading resource.
            return newInstance("Loading...")
        }
    }
}
