/*
 * Shows the payment plans for one asset category in two lists and lets the user buy a plan or make
 * one the default. Plans are loaded through Retrofit, filtered by category and split by
 * displayPlans: plans needing admin approval that are not selected go to a collapsible second
 * list, and the rest go to the main list with selected ones first. Buying or selecting calls the
 * API, shows a snackbar with the result, then updates the adapters or reloads the list. Each
 * request is kept in a field while it is in flight, so a repeated tap does not send a second call.
 */
package com.veldelia.brite.fragments

import android.animation.LayoutTransition
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.activity.DashboardActivity
import com.veldelia.brite.activity.PaymentsActivity
import com.veldelia.brite.adapters.PlansAdapter
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.plan.PlansResult
import com.veldelia.brite.api.plan.RequestPurchasePlan
import com.veldelia.brite.api.plan.RequestSelectPlan
import com.veldelia.brite.api.plan.SystemPlan
import com.veldelia.brite.base.BaseActivity
import com.veldelia.brite.base.BaseFragment
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.views.PlanView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the available plans and lets the user purchase one or choose the default one.
 */
class PlansFragment : BaseFragment(), PlanView.PlanClickEvents {
    /**
     * One Retrofit service for the fragment; all three requests below are made from it.
     */
    private val plansApi = App.retrofit.create(API.Plans::class.java)
    /**
     * Each Call field is non-null while its request is running and is set back to null in the
     * callbacks, so isExecuted on a non-null call means a request is already in flight.
     */
    private var getPlansRequest: Call<PlansResult>? = null
    private var selectPlanRequest: Call<APIResult>? = null
    private var purchasePlanRequest: Call<APIResult>? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var plansAdapter: PlansAdapter? = null
    private var adminApprovalPlansAdapter: PlansAdapter? = null
    /**
     * Loaded plans are kept only when their assetType equals this value; a null category keeps
     * only plans whose assetType is also null.
     */
    var category: String? = "bike"
    /**
     * Receives the whole category list on every refresh, before it is split into the two adapters.
     */
    var listener: PaymentsActivity.PaymentsListener.PlansListener? = null

    override fun getLayout(): Int {
        return R.layout.fragment_payments
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val plansRecyclerView = requireView().findViewById<RecyclerView>(R.id.plansList)
        // Both lists sit inside a NestedScrollView, so their own nested scrolling is turned off
        // and the outer view scrolls everything as one page.
        plansRecyclerView.isNestedScrollingEnabled = false
        val adminApprovalPlansRecyclerView = requireView().findViewById<RecyclerView>(R.id.adminApprovalPlansList)
        adminApprovalPlansRecyclerView.isNestedScrollingEnabled = false

        // Loading starts before the header and the container are set up; the callback runs later
        // on the main thread, after these views are ready.
        getPlans()

        // set animation when admin approval recycler is shown or hidden
        val recyclerViewsContainer = requireView().findViewById<LinearLayout>(R.id.recycler_views_container)
        // CHANGING animates the container's own size change when the admin approval list is shown
        // or hidden.
        recyclerViewsContainer.layoutTransition
            .enableTransitionType(LayoutTransition.CHANGING)

        // set click listener to show or hide admin approval needed plans
        val header = requireView().findViewById<RelativeLayout>(R.id.header)
        header.setOnClickListener {
            val arrow = requireView().findViewById<ImageView>(R.id.arrow_up_or_down)
            // The rotation is picked before the visibility flips: a visible list is about to
            // collapse, so the arrow goes to 0, and a hidden one is about to open, so it goes to
            // 180.
            arrow.rotation = if (requireView().findViewById<RecyclerView>(R.id.adminApprovalPlansList).visibility == View.VISIBLE) 0f else 180f
            requireView().findViewById<RecyclerView>(R.id.adminApprovalPlansList).visibility =
                if (requireView().findViewById<RecyclerView>(R.id.adminApprovalPlansList).visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // The 100 ms delay lets the list that was just shown lay out before the scroll
            // position is read.
            Handler().postDelayed({
                // The screen may be gone by now.
                if (this@PlansFragment.view == null) return@postDelayed
                try {
                    val nestedScrollView = requireView().findViewById<NestedScrollView>(R.id.nested_scroll)
                    // getChildAt returns null when the list has no laid-out child, for example
                    // when it is empty or was just hidden, and reading bottom then throws.
                    val lastChild = requireView().findViewById<RecyclerView>(R.id.adminApprovalPlansList).getChildAt(0)
                    nestedScrollView.smoothScrollTo(0, lastChild.bottom)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The fallback scrolls to the bottom of the list view itself instead of its
                    // first row.
                    val nestedScrollView = requireView().findViewById<NestedScrollView>(R.id.nested_scroll)
                    val lastChild = requireView().findViewById<RecyclerView>(R.id.adminApprovalPlansList)
                    nestedScrollView.smoothScrollTo(0, lastChild.bottom)
                }
            }, 100)
        }
    }

    private fun getPlans() {
        // The loading dialog is shown before the in-flight check below.
        showProgressDialog(getString(R.string.text_loading))

        if (getPlansRequest != null && getPlansRequest!!.isExecuted) {
            return
        }

        getPlansRequest = plansApi.getPlans()
        getPlansRequest!!.enqueue(object : Callback<PlansResult> {
            override fun onResponse(call: Call<PlansResult>,
                                    response: Response<PlansResult>) {
                dismissProgressDialog()

                // A response that arrives after the fragment has left its activity is dropped
                // before any view is touched.
                if (activity == null) return
                getPlansRequest = null

                if (response.isSuccessful) {
                    // The body and its data are forced non-null, so a successful response without
                    // data throws here.
                    displayPlans(response.body()!!.data!!.filter { it.assetType == category })
                } else {
                    val snackBar = Snackbar.make(requireView().findViewById(R.id.plansList), "", Snackbar.LENGTH_LONG)
                    snackBar.show()
                }
            }

            override fun onFailure(call: Call<PlansResult>,
                                   t: Throwable) {
                t.printStackTrace()
                dismissProgressDialog()

                if (activity == null) return
                getPlansRequest = null
            }
        })
    }

    /**
     * A null plan name leaves the generic question; otherwise the name is added to the prompt,
     * e.g. "<text> Gold?".
     */
    override fun onClickPurchase(
        plan_id: Int?,
        plan_name: String?
    ) {
        var message = getString(R.string.would_u_like_to_pur)
        if (plan_name != null) {
            message = getString(R.string.would_u_like_to_pur_text) + " " + plan_name + "?"
        }

        val newAlert = BloomNewAlert.newInstance(activity as BaseActivity)
            .withTitle(R.string.plans_activity_purchase_plan).withMessage(
                message
            )
            .withPositiveButton(R.string.base_purchase) { purchasePlan(plan_id ?: 0) }
        newAlert.withNegativeButton(getString(R.string.str_cancel)).show()
    }

    override fun onClickDefault(plan_id: Int?) {
        // A null id is sent to the server as plan 0.
        chooseDefaultPlan(plan_id ?: 0)
    }

    private fun displayPlans(plans: List<SystemPlan>) {
        if (activity == null) return

        val selectedPlan = plans.filter {
            it.selected
        }

        // The listener gets every plan in the category, including those that will only appear in
        // the admin approval list.
        listener?.onPlansListRefreshed(plans)

        // The two filters split the plans so that each one lands in exactly one adapter. Example:
        // A (selected, needs approval), B (needs approval), C (neither) gives main list [A, C] and
        // admin list [B]. sortedBy puts false before true and is stable, so selected plans come
        // first and keep their order.
        val plansAdapterData = plans.filter {
            !(it.adminApprovalRequired && !it.selected)
        }.sortedBy {
            // selected plans are put on top
            !it.selected
        }

        plansAdapter = PlansAdapter(activity as BaseActivity, plansAdapterData)
        plansAdapter!!.setPlanClickEvents(this)

        adminApprovalPlansAdapter = PlansAdapter(activity as BaseActivity, plans.filter {
            it.adminApprovalRequired && !it.selected
        })
        adminApprovalPlansAdapter!!.setPlanClickEvents(this)

        requireView().findViewById<RecyclerView>(R.id.plansList).adapter = plansAdapter
        requireView().findViewById<RecyclerView>(R.id.adminApprovalPlansList).adapter = adminApprovalPlansAdapter
        runLayoutAnimation(requireView().findViewById(R.id.plansList))

        // The hint and the arrow depend on any plan needing approval, including a selected one
        // that sits in the main list. So they can be shown while the admin list itself is empty.
        requireView().findViewById<AppCompatTextView>(R.id.textAdminApprovalHint)
            .visibility = if (plans.any { it.adminApprovalRequired }) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.arrow_up_or_down)
            .visibility = if (plans.any { it.adminApprovalRequired }) View.VISIBLE else View.GONE
        // Each refresh scrolls back to the top of the main list.
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).scrollTo(0, requireView().findViewById<RecyclerView>(R.id.plansList).top)

        if (selectedPlan.isNotEmpty()) {
            // Only the first selected plan is named in the explanation.
            requireView().findViewById<TextView>(R.id.txt_explain).text = String.format(
                getString(
                    R.string.plans_explain_text
                ), selectedPlan[0].name
            )
            requireView().findViewById<TextView>(R.id.txt_explain).visibility = View.VISIBLE
        } else
            requireView().findViewById<TextView>(R.id.txt_explain).visibility = View.GONE
    }

    private fun chooseDefaultPlan(planId: Int) {
        if (activity == null) return
        // A default-plan change that is still running blocks a new one; the guard is cleared in
        // both callbacks.
        if (selectPlanRequest != null && selectPlanRequest!!.isExecuted) return
        var progressMsg = getString(R.string.plans_activity_changing_default_plan)
        showProgressDialog(progressMsg)

        selectPlanRequest = plansApi.selectPlan(RequestSelectPlan(planId))
        selectPlanRequest!!.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>,
                                    response: Response<APIResult>) {
                if (activity == null) return
                dismissProgressDialog()
                selectPlanRequest = null

                if (response.isSuccessful) {

                    showSnackBar(
                        requireView().findViewById(R.id.plansList),
                        getString(R.string.plans_activity_changing_default_plan_success)
                    )
                    // The default change is not applied to the adapters locally; the whole list is
                    // reloaded from the server.
                    updatePlanSelection(planId)

                    // The dashboard is updated only if it is the current activity, and it gets the
                    // plan data returned by the server.
                    DashboardActivity.getCurrentActivity()?.updateSystemData(response.body()?.data?.plan_data)
                } else {
                    showSnackBar(requireView().findViewById(R.id.plansList), getApiError(response))
                }
            }

            override fun onFailure(call: Call<APIResult>,
                                   t: Throwable) {
                if (activity == null) return

                dismissProgressDialog()
                selectPlanRequest = null

                showSnackBar(
                    requireView().findViewById(R.id.plansList),
                    getString(R.string.internet_error)
                )
            }
        })
    }

    /**
     * Replays the drop-down animation: it sets the layout animation, refreshes the adapter, then
     * schedules the animation so it runs on the next layout pass.
     */
    private fun runLayoutAnimation(recycler: RecyclerView) {

        recycler.layoutAnimation = AnimationUtils.loadLayoutAnimation(
            recycler.context,
            R.anim.recycler_dropdown_animation
        )
        recycler.adapter?.notifyDataSetChanged()
        recycler.scheduleLayoutAnimation()
    }

    private fun updatePlanSelection(planId: Int) {
        if (activity == null) return
        getPlans()
    }

    /**
     * A purchase is applied locally without a reload; both adapters get the id, since the plan may
     * be in either list.
     */
    private fun updatePlanPurchase(planId: Int) {
        if (activity == null) return
        plansAdapter?.purchasedPlan(planId)
        adminApprovalPlansAdapter?.purchasedPlan(planId)
    }

    private fun purchasePlan(planId: Int) {
        if (activity == null) return
        if (purchasePlanRequest != null && (purchasePlanRequest!!.isExecuted)) return
        val progressMsg = getString(R.string.plans_activity_purchasing_plan)
        showProgressDialog(progressMsg)

        purchasePlanRequest = plansApi.purchasePlan(RequestPurchasePlan(planId))
        purchasePlanRequest!!.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>,
                                    response: Response<APIResult>) {
                if (activity == null) return
                dismissProgressDialog()
                purchasePlanRequest = null

                if (response.isSuccessful) {
                    // A message from the server takes precedence over the built-in success text.
                    showSnackBar(requireView().findViewById(R.id.plansList), response.body()?.data?.message
                        ?: getString(R.string.plans_activity_purchase_plan_success) )
                    updatePlanPurchase(planId)
                } else {
                    showSnackBar(requireView().findViewById(R.id.plansList), getApiError(response))
                }
            }

            override fun onFailure(call: Call<APIResult>,
                                   t: Throwable) {
                if (activity == null) return
                dismissProgressDialog()
                purchasePlanRequest = null

                showSnackBar(
                    requireView().findViewById(R.id.plansList),
                    getString(R.string.internet_error)
                )
            }
        })
    }

    interface plansListener {
        fun onDefaultPlanSelected(plan_details: SystemPlan)
    }

    companion object {
        /**
         * Argument key under which newInstance stores the category.
         */
        val CATEGORY = "ARG_CAT"

        fun newInstance(category: String): PlansFragment {
            val fragment = PlansFragment()

            val args = Bundle()
            args.putString(CATEGORY, category)
            fragment.arguments = args

            return fragment
        }
    }
}
