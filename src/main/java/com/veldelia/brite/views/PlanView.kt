/*
 * Card that shows one plan and handles taps on its purchase button. bind stores the plan and fills
 * the name, the description, a price label and the button text, and it also shows a default-plan
 * marker. Taps reach the listener only after setPlanClickEventListener has been called, and they
 * need a bound plan to choose an action. A purchased plan that is not selected goes to
 * onClickDefault, an unpurchased plan goes to onClickPurchase, and a plan that is purchased and
 * selected triggers nothing.
 */
package com.veldelia.brite.views

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View

import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.plan.SystemPlan
import com.veldelia.brite.utils.roundTo2DecimalPlaces

import kotlinx.android.synthetic.main.view_list_item_plan_new.view.*

import kotlin.jvm.JvmOverloads

class PlanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Stays null until bind runs; onClick reads it through safe calls, so taps before bind send
     * nothing.
     */
    private var plan: SystemPlan? = null
    private var planCost = ""
    private var events: PlanClickEvents? = null

    init {
        inflate(context, R.layout.view_list_item_plan_new, this)
        // Clears the card's own background; setBg later paints the inner root view instead.
        background = null
    }

    fun bind(plan: SystemPlan) {
        this.plan = plan

        textPlanName.text = plan.name
        textPlanDescription.text = plan.description

        val currency = App.userData.currency

        // The first matching branch wins, and amounts are scaled by 0.01, so a cost of 1250.0
        // becomes 12.5 before rounding. A rental rate is shown per increment, with the increment
        // divided by 60 to give minutes, and the base price is the fallback.
        planCost = when {
            plan.isCompletelyFree -> context.getString(R.string.text_free)
            plan.cost != 0.0 -> currency + (plan.cost * 0.01).roundTo2DecimalPlaces()
            plan.rentalRate != 0.0 ->
                currency + (plan.rentalRate * 0.01).roundTo2DecimalPlaces() + " /${plan.rentalIncrement / 60} min"
            else ->
                currency + (plan.rentalBasePrice * 0.01).roundTo2DecimalPlaces()
        }

        buttonPurchase.setOnClickListener(this)
        // A pending approval outranks every other state. A selected plan gets empty text, an
        // unpurchased plan shows its displayText or else the computed price, and a purchased but
        // unselected plan offers to become the default.
        buttonPurchase.text = when {
            (plan.adminApprovalRequired && plan.pending) -> context.getString(R.string.pending_approval)
            plan.selected -> ""
            !plan.purchased -> plan.displayText.ifEmpty { planCost }
            else -> context.getString(R.string.make_default_plan)
        }

        // The empty-text check limits the marker to the selected branch above, so a selected plan
        // that is still pending approval shows no marker.
        defaultPlanIndicator.visibility =
            if (plan.selected && buttonPurchase.text.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onClick(view: View) {
        // prevent consecutive clicks
        view.isEnabled = false
        // The button is enabled again 1000 ms later.
        handler.postDelayed({ view.isEnabled = true }, 1000)

        events ?: return

        when {
            view.id == buttonPurchase.id -> {
                // A purchased plan that is also selected falls into the else branch, where the
                // unpurchased check fails, so nothing is sent.
                if (plan?.purchased == true && plan?.selected != true) {
                    events?.onClickDefault(plan?.id)
                } else {
                    if (plan?.purchased == false) {
                        events?.onClickPurchase(
                            plan?.id,
                            if(plan?.name?.isNotEmpty() == true){
                                plan?.name!!
                            }else{
                                context?.getString(R.string.text_plan)!!
                            }
                        )
                    }
                }
            }
        }
    }

    fun setBg(@DrawableRes drawable: Int) {
        cardRootView.setBackgroundResource(drawable)
    }

    interface PlanClickEvents {
        fun onClickPurchase(id: Int? = 0, plan_name: String?)

        fun onClickDefault(id: Int? = 0)

    }

    fun setPlanClickEventListener(events: PlanClickEvents) {
        this.events = events
    }
}
