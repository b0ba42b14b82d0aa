/*
 * Hosts a two-page pager: a plans list at index 0 and a cards list at index 1, kept in step with a
 * two-button radio group. Each page's fragment gets a listener back into this activity. The plans
 * fragment reports how many plans it loaded, and that count decides where the screen goes after
 * the cards fragment adds a card. The intent extras "isCard" and "isBike" pick the starting page
 * and the plan category.
 */
package com.veldelia.brite.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.RadioGroup
import com.veldelia.brite.R
import com.veldelia.brite.api.plan.SystemPlan
import com.veldelia.brite.base.BaseActivity
import com.veldelia.brite.fragments.CardsFragment
import com.veldelia.brite.fragments.PlansFragment
import kotlinx.android.synthetic.main.activity_payments.*

class PaymentsActivity : BaseActivity() {

    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    class PaymentsListener {
        interface PlansListener {
            fun onPlansListRefreshed(plans: List<SystemPlan>?)
        }

        interface CardListener {
            fun onCardAdded()
        }
    }

    // Stays 0 until the plans fragment reports a refreshed list; a null list also counts as 0.
    private var planCount = 0
    private var cardListener = object : PaymentsListener.CardListener {
        // With more than one plan, the user goes to the plans page. Otherwise a screen opened
        // straight onto cards with "isCard" closes, and any other case also goes to the plans
        // page.
        override fun onCardAdded() {
            if (planCount > 1) {
                container.setCurrentItem(0)
            } else if (intent.getBooleanExtra("isCard", false)) {
                onBackPressed()
            } else {
                container.setCurrentItem(0)
            }
        }
    }

    private var plansListener = object: PaymentsListener.PlansListener {
        override fun onPlansListRefreshed(plans: List<SystemPlan>?) {
            planCount = plans?.size ?: 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setHomeButtonEnabled(true)
        }
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        // FragmentPagerAdapter calls getItem only for pages not already held by the fragment
        // manager, so listeners are attached when a page's fragment is first created.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        container.adapter = mSectionsPagerAdapter
        container.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Keeps the radio buttons in step when the user swipes, and rebuilds the menu because
            // its items depend on which page is checked.
            override fun onPageSelected(position: Int) {
                radioPlansEscooter.isChecked = position == 0
                radioCards.isChecked = position == 1
                invalidateOptionsMenu()
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })

        radioGroup.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Any checked id other than the plans button selects the cards page.
                container.setCurrentItem(if (checkedId == radioPlansEscooter.id) 0 else 1, true)
            }

        })

        // The pager starts on page 0, so only an "isCard" launch moves it to the cards page.
        if (intent.getBooleanExtra("isCard", false)) {
            container.setCurrentItem(1)
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Position 0 is the plans list limited to the "bike" category when opened with "isBike", to
         * the "e-scooter" one otherwise; any other position is the cards list.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                val f = PlansFragment()
                f.category = if (intent.getBooleanExtra("isBike", false)) "bike" else "e-scooter"
                f.listener = plansListener
                return f
            }
            val f = CardsFragment()
            f.listener = cardListener
            return f
        }

        /**
         * Fixed at two pages, matching the two radio buttons and the two branches of getItem.
         */
        override fun getCount(): Int {
            return 2
        }
    }

    /**
     * Menu Part
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear()
        // Clearing first keeps items from piling up across invalidateOptionsMenu calls. The
        // payments menu appears only while the cards page is checked.
        if (radioCards.isChecked) {
            menuInflater.inflate(R.menu.menu_payments, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed() // to handle the back arrow press
            }
        }

        // The home case handles the press yet still falls through to the superclass, and its
        // result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun refresh() {

    }

}
