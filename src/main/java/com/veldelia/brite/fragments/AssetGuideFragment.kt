package com.veldelia.brite.fragments

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.veldelia.brite.R
import com.veldelia.brite.base.BaseFragment

/**
 * Shows one guide page. The caller assigns image, titleString and messageString after
 * construction, and they are read once, when the view is created.
 */
class AssetGuideFragment : BaseFragment() {

    var image: String? = null
    var titleString: String? = null
    var messageString: String? = null

    override fun getLayout() = R.layout.fragment_new_asset_guide

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SimpleDraweeView>(R.id.guide_image).setImageURI(Uri.parse(image))
        requireView().findViewById<AppCompatTextView>(R.id.title).text = titleString
        requireView().findViewById<AppCompatTextView>(R.id.message).text = messageString
    }
}
