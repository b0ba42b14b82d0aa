/*
 * Shows one guide page from Android resource ids: an image, a title, a first message and an
 * optional second message. newInstance packs the four ids into the arguments bundle under the
 * companion keys, and onViewCreated reads them back. A fragment created any other way has no
 * arguments, and the `!!` on them fails.
 */
package com.veldelia.brite.fragments

import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.view.View
import com.veldelia.brite.R
import com.veldelia.brite.base.BaseFragment

class GuideFragment: BaseFragment(){

    override fun getLayout() = R.layout.fragment_guide

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.guide_image).setImageResource(arguments!!.getInt(KEY_IMG_RES))
        requireView().findViewById<AppCompatTextView>(R.id.title).setText(arguments!!.getInt(KEY_TITLE_RES))
        requireView().findViewById<AppCompatTextView>(R.id.message_1).setText(arguments!!.getInt(KEY_MSG_RES))
        // Android never uses 0 as a resource id, so 0 means no second message, and message_2 keeps
        // whatever the layout gives it.
        if (arguments!!.getInt(KEY_MSG_2_RES) != 0) {
            requireView().findViewById<AppCompatTextView>(R.id.message_2).setText(arguments!!.getInt(KEY_MSG_2_RES))
        }
    }

    companion object {
        val KEY_IMG_RES = "img_res"
        val KEY_TITLE_RES = "title_res"
        val KEY_MSG_RES = "msg_res"
        val KEY_MSG_2_RES = "msg_2_res"

        /**
         * Pass 0 as messageResource2Id to leave out the second message, for example
         * newInstance(img, title, msg, 0).
         */
        fun newInstance(imageResourceId: Int, titleResourceId: Int, messageResourceId: Int, messageResource2Id: Int):  GuideFragment{
            val fragment = GuideFragment()
            val args = Bundle()
            args.putInt(KEY_IMG_RES, imageResourceId)
            args.putInt(KEY_TITLE_RES, titleResourceId)
            args.putInt(KEY_MSG_RES, messageResourceId)
            args.putInt(KEY_MSG_2_RES, messageResource2Id)
            fragment.arguments = args
            return fragment
        }
    }
}
