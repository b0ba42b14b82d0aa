/*
 * Shows a list of guides as a full-screen, non-cancelable dialog of swipeable pages, one
 * AssetGuideFragment per guide, with a row of indicator bulbs. The caller sets guides before
 * showing the dialog; across re-creation it is saved as JSON with Gson. onViewCreated turns each
 * guide into a pager page and a bulb view, kept in bulbs by the same index. Selecting a page
 * lights its bulb and shows the got-it button only on the last page. Pressing that button notifies
 * the listener and dismisses, and every dismissal also reports onDismissed.
 */
package com.veldelia.brite.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.gson.Gson
import com.veldelia.brite.R
import com.veldelia.brite.api.guide.Data
import com.veldelia.brite.base.BaseFragment

class AssetGuideScreenDialogFragment : DialogFragment() {

    var guides: Data? = null
    /**
     * Bulb views in page order: index i belongs to pager position i, which onPageSelected relies
     * on when lighting one bulb and dimming the rest.
     */
    var bulbs: ArrayList<View>? = ArrayList()
    var listener: AssetGuideListener? = null
    /**
     * Stretches the window over the whole screen with a fully transparent background, so only the
     * layout draws. setCancelable(false) stops back presses and outside taps from closing it,
     * which leaves the got-it button as the way out.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))
            dialog.setCancelable(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog re-created by the system gets its guides back from the saved state.
        if (guides == null) guides = Gson().fromJson(savedInstanceState?.getString("guides"), Data::class.java)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("guides", Gson().toJson(guides))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_lock_guide_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = PagerAdapter(childFragmentManager)
        // Empties the bulb row in the layout before one bulb per guide is added below.
        requireView().findViewById<LinearLayout>(R.id.bulb_parent).removeAllViews()
        // guides must be set by now, either by the caller or from the saved state.
        for (guide in guides!!.guides) {
            val fragment = AssetGuideFragment()
            fragment.image = guide.image
            fragment.titleString = guide.title
            fragment.messageString = guide.message
            adapter.addFragment(fragment)
            // Each bulb is as wide as its content and as tall as the row.
            val layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            val bulb = activity!!.layoutInflater.inflate(R.layout.view_guide_bulb, null)
            bulb.setLayoutParams(layoutParams)
            requireView().findViewById<LinearLayout>(R.id.bulb_parent).addView(bulb)
            bulbs!!.add(bulb)

        }

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // With 3 guides getSize() is 3, so the button shows only at position 2 and is
                // hidden again when the user swipes back.
                requireView().findViewById<View>(R.id.got_it).visibility = if (position == adapter.getSize() - 1) View.VISIBLE else View.INVISIBLE
                bulbs!!.forEachIndexed { index, _ ->
                    if (position == index) {
                        bulbs!![index].findViewById<ImageView>(R.id.bulb).setImageResource(R.drawable.bulb_white)
                    } else {
                        bulbs!![index].findViewById<ImageView>(R.id.bulb).setImageResource(R.drawable.circle_white)
                    }
                }
            }
        })
        // The initial bulb and button state are set by hand at the end of this method rather than
        // through this listener.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        requireView().findViewById<AppCompatButton>(R.id.got_it).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.gotItClicked()
                dismiss()
            }
        })

        // Hidden at first. A single guide has no page to swipe to, so in that case the button
        // shows at once and the bulb row is removed from the layout.
        requireView().findViewById<AppCompatButton>(R.id.got_it).visibility = View.INVISIBLE
        if (guides!!.guides.size == 1) {
            requireView().findViewById<AppCompatButton>(R.id.got_it).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.bulb_parent).visibility = View.GONE
        }
        // Lights the first bulb to match the page shown first.
        if (!guides!!.guides.isNullOrEmpty()) {
            bulbs.let {
                if (!it.isNullOrEmpty()) {
                    bulbs!![0].findViewById<ImageView>(R.id.bulb).setImageResource(R.drawable.bulb_white)
                }
            }
        }
    }

    /**
     * Runs on every dismissal, including right after gotItClicked when the button is pressed.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        listener?.onDismissed()
        super.onDismiss(dialog)
    }

    /**
     * Serves pages from a list filled in order by addFragment; getItem returns the instance stored
     * at that position. getCount and getSize both report the list length, and every page gets an
     * empty title.
     */
    private inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        private val mFragmentList = ArrayList<BaseFragment>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        fun addFragment(fragment: BaseFragment) {
            mFragmentList.add(fragment)
        }

        fun getSize(): Int {
            return mFragmentList.size
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return ""
        }
    }

    /**
     * Host callbacks: gotItClicked when the button is pressed, before dismissal, and onDismissed
     * whenever the dialog goes away.
     */
    interface AssetGuideListener{
        fun gotItClicked()
        fun onDismissed()
    }
}
