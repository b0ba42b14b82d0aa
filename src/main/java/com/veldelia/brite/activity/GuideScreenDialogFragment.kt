/*
 * Shows a full-screen dialog with a four-page swipeable guide. Each page is a GuideFragment built
 * from an image and string resources, and a pager adapter holds them in a list in the order they
 * are added. A page-change listener then lights one of four indicator images and shows the "got
 * it" button only on the last page. Pressing that button dismisses the dialog.
 */
package com.veldelia.brite.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.veldelia.brite.R
import com.veldelia.brite.base.BaseFragment
import com.veldelia.brite.fragments.GuideFragment

class GuideScreenDialogFragment : DialogFragment() {

    /**
     * The dialog window only exists once the dialog is started, so sizing it here makes the dialog
     * fill the screen instead of wrapping its content.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            dialog.window!!.run {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // An argb value with alpha 0 gives a fully transparent background, so only the
                // inflated layout is drawn.
                setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_guide_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child fragment manager ties the guide pages to this dialog's lifecycle rather than
        // to the hosting activity's.
        val adapter = PagerAdapter(childFragmentManager)
        // Pages appear in the order they are added here. Only the first page passes a second text
        // resource; the others pass 0.
        adapter.addFragment(GuideFragment.newInstance(R.drawable.guide_screen_image_4, R.string.want_to_join_a_pvt_system, R.string.guide_text_4, R.string.guide_text_4_2))
        adapter.addFragment(GuideFragment.newInstance(R.drawable.guide_screen_image_1, R.string.scan_the_qr, R.string.guide_text_1, 0))
        adapter.addFragment(GuideFragment.newInstance(R.drawable.guide_screen_image_2, R.string.joining_a_system, R.string.guide_text_2, 0))
        adapter.addFragment(GuideFragment.newInstance(R.drawable.guide_screen_image_3, R.string.need_help, R.string.guide_text_3, 0))
        (view.findViewById(R.id.viewPager) as ViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Indicator images are hardcoded for four pages, one per index. For example, position
            // 3 lights bulb_4 and, since getSize() - 1 is 3, shows the button.
            override fun onPageSelected(position: Int) {
                (view.findViewById(R.id.got_it) as AppCompatButton).visibility =  if (position == adapter.getSize() - 1) View.VISIBLE else View.INVISIBLE
                (view.findViewById(R.id.bulb_1) as AppCompatImageView).setImageResource(if (position == 0) R.drawable.bulb_white else R.drawable.circle_white)
                (view.findViewById(R.id.bulb_2) as AppCompatImageView).setImageResource(if (position == 1) R.drawable.bulb_white else R.drawable.circle_white)
                (view.findViewById(R.id.bulb_3) as AppCompatImageView).setImageResource(if (position == 2) R.drawable.bulb_white else R.drawable.circle_white)
                (view.findViewById(R.id.bulb_4) as AppCompatImageView).setImageResource(if (position == 3) R.drawable.bulb_white else R.drawable.circle_white)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        (view.findViewById(R.id.viewPager) as ViewPager).adapter = adapter
        (view.findViewById(R.id.got_it) as AppCompatButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })
        // ViewPager does not call onPageSelected for the page first shown, so the button is hidden
        // here until the user reaches the last page.
        view.findViewById<View>(R.id.got_it).visibility = View.INVISIBLE
    }

    /**
     * Returns the stored fragments by index; getCount and getSize both report the list length.
     */
    private inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val mFragmentList = ArrayList<BaseFragment>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        fun addFragment(fragment: BaseFragment) {
            mFragmentList.add(fragment)
        }

        fun getSize() = mFragmentList.size

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Every page reports an empty title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return ""
        }
    }
}
