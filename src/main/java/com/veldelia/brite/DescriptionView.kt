/*
 * A FrameLayout that inflates description_view and fills it from a Bike through bind. The
 * unlock-code rows are shown only for mechanical locks. Clicks on the close button go to whatever
 * onCloseClick holds at click time.
 */
package com.veldelia.brite

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.veldelia.brite.activity.SystemRegisterActivity
import com.veldelia.brite.api.bike.Bike
import kotlinx.android.synthetic.main.description_view.view.*

class DescriptionView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.description_view, this)
    }

    // Defaults to a no-op. The click listener reads it only when clicked, so setOnClose works
    // whether it is called before or after bind.
    var onCloseClick: () -> Unit = {}

    fun bind(bike: Bike) {
        systemImage.setImageURI(App.userData.systemImage)
        textBikeNumber.text = bike.name
        textUnlockCode.text = bike.unlockCode

        // This is a case-sensitive substring check: "mechanical" shows the unlock-code rows, while
        // "Mech" hides them.
        val isMechanicalLock = bike.lockType.contains("mech")
        dividerUnlockCode.visibility = if (isMechanicalLock) VISIBLE else GONE
        hintUnlockCode.visibility = if (isMechanicalLock) VISIBLE else GONE
        textUnlockCode.visibility = if (isMechanicalLock) VISIBLE else GONE

        closeDescription.setOnClickListener { onCloseClick() }
        textBikeDescription.text = bike.description
        // Justification runs after the description text has been set.
        SystemRegisterActivity.justify(textBikeDescription)
    }

    fun setOnClose(function: () -> Unit) {
        onCloseClick = function
    }
}
