/*
 * Shows one guide page: an image loaded by URI through a Fresco drawee view, a title and a
 * message. The creator sets the three fields before the fragment is attached. They are written to
 * the saved state, read back in onCreate and bound to the views in onViewCreated. So they must
 * hold their values before the view is built.
 */
package com.veldelia.brite.fragments

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.veldelia.brite.R
import com.veldelia.brite.base.BaseFragment

class AssetGuideFragment : BaseFragment() {

    var image: String? = null
    var titleString: String? = null
    var messageString: String? = null

    override fun getLayout() = R.layout.fragment_new_asset_guide

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page re-created by the system gets its guide back from the saved state.
        if (savedInstanceState != null) {
            image = savedInstanceState.getString("image")
            titleString = savedInstanceState.getString("title")
            messageString = savedInstanceState.getString("message")
        }
    }

    /**
     * Uses the same three keys that onCreate reads back, so a page re-created by the system shows
     * the same guide.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("image", image)
        outState.putString("title", titleString)
        outState.putString("message", messageString)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // image must be non-null by this point, since Uri.parse rejects a null string.
        requireView().findViewById<SimpleDraweeView>(R.id.guide_image).setImageURI(Uri.parse(image))
        requireView().findViewById<AppCompatTextView>(R.id.title).text = titleString
        requireView().findViewById<AppCompatTextView>(R.id.message).text = messageString
    }
}
