/*
 * Lists SystemPlan entries in a RecyclerView, one PlanView per row, with backgrounds cycling
 * through three drawables. The purchased, pending and selected states are kept as flags on the
 * plan objects, which the methods here change in place. setPlanClickEvents must be called before
 * any row binds, because onBindViewHolder requires the listener to be set. setData and replaceAll
 * swap in a new list and refresh, while removePlan only replaces the reference.
 */
package com.veldelia.brite.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.veldelia.brite.R
import com.veldelia.brite.api.plan.SystemPlan
import com.veldelia.brite.views.PlanView

class PlansAdapter(
    internal var context: Context,
     planList: List<SystemPlan>?
) : RecyclerView.Adapter<PlansAdapter.PlanViewHolder>() {
    private var planClickEvents: PlanView.PlanClickEvents?=null

    var plans: List<SystemPlan>? = planList
        private set

    /**
     * Returns the first plan with purchased set, or null when there is no list or no such plan.
     */
    fun getPurchasedPlan():SystemPlan?{
        if(plans!=null)for (plan in plans!!) {
            if(plan.purchased)return plan
        }
        return null
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val planView = PlanView(context)
        val lp = ViewGroup.LayoutParams(parent.layoutParams)
        lp.width=ViewGroup.LayoutParams.MATCH_PARENT
        lp.height=ViewGroup.LayoutParams.WRAP_CONTENT
        planView.layoutParams=lp
        return PlanViewHolder(planView)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        val planView = holder.planView
        planView.bind(plans!![position])
        // Needs setPlanClickEvents to have been called first.
        planView.setPlanClickEventListener(planClickEvents!!)
        planView.setBg(
            when(position%3) {
                0->R.drawable.plan_view_bg_one
                1->R.drawable.plan_view_bg_two
                else->R.drawable.plan_view_bg_three
            }
        )
    }

    override fun getItemCount(): Int {
        return plans?.size?:0
    }

    inner class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
          var planView: PlanView = itemView as PlanView
    }

    fun setPlanClickEvents(planClickEvents: PlanView.PlanClickEvents) {
        this.planClickEvents = planClickEvents
    }

    fun purchasedPlan(planId: Int) {
        if(plans!=null) {
            for (plan in plans!!) {
                if(plan.id==planId) {
                    plan.purchased=true
                    // A purchase stays pending exactly when the plan requires admin approval.
                    plan.pending=plan.adminApprovalRequired
                }
            }
        }
        notifyDataSetChanged()
    }

    fun setData(planList: List<SystemPlan>?) {
        plans=planList
        notifyDataSetChanged()
    }
    private fun haveAnySelectedPlan(): Boolean {

        // Requires plans to be non-null.
        for (plan in plans!!) {
            if(plan.selected)return true
        }
        return false
    }
    fun setDefaultPlan(planId: Int) {
        if(plans!=null) {
            for (plan in plans!!) {
                // Marks exactly the plans with planId as selected; an unknown id leaves none
                // selected.
                if(plan.id==planId) {
                    plan.selected=true
                }else {
                    plan.selected=false
                }
            }
        }
        notifyDataSetChanged()

    }

    fun appendSelectedPlan(plan: SystemPlan?) {
    }

    /**
     * False when plans is null.
     */
    fun hasPlan(planId: Int): Boolean =
        plans?.any{it.id==planId}?:false


    /**
     * Takes the first plan with selected set, such as the one marked by setDefaultPlan.
     */
    fun getDefaultPlan()= plans?.filter {
        it.selected
    }?.get(0)

    fun removePlan(planId: Int) {
    // Builds a new list without planId and leaves the old list object unchanged.
    plans=plans?.filter {
    it.id!=planId
    }
    }

    fun replaceAll(models: List<SystemPlan>) {
       // Same as setData, but takes a non-null list.
       plans= models
        notifyDataSetChanged()
    }


}
