/*
 * Shows one history entry, either a rental or a plan purchase, inside a LinearLayout. init(type)
 * inflates the ride layout for 1 or the plan layout for 2. It must run before bind, because bind
 * writes to views from those layouts and the branch bind takes must match the layout that was
 * inflated. Rentals fill in bike, date, time, duration and distance, and show price and plan name
 * only when there is something to charge. Other entries fill in plan name, description, date, a
 * price string and a masked card number.
 */
package com.veldelia.brite.views

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.history.History
import com.veldelia.brite.utils.DateUtils
import com.veldelia.brite.utils.StringUtils
import com.veldelia.brite.utils.roundTo2DecimalPlaces
import kotlinx.android.synthetic.main.free_system_item_history.view.*
import kotlinx.android.synthetic.main.layout_item_newplan.view.*

class HistoryViewNew @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // Any type other than 1 or 2 inflates nothing, so bind would find no views.
    fun init(type: Int) {
        if (type == 1) {
            inflate(context, R.layout.free_system_item_history, this)
            setBackground(null)
        }else if (type == 2) {
            inflate(context, R.layout.layout_item_newplan, this)
            setBackground(null)
        }
    }

    fun bind(history: History) {
        if (history.type.equals("rental")) {
            text_bike.text = StringUtils.capitalize(if (history.asset_type.contains("e-scooter")) "e-scooter" else history.asset_type);

            textBikeNumber.text = history.bikeName
            // startTime is in seconds; multiplying by 1000 gives the milliseconds DateUtils takes.
            textDate.text = DateUtils.getDate(history.startTime * 1000, "dd-MM-yyyy")
            textRelativeDate.text = DateUtils.getDate(history.startTime * 1000, "hh:mm a")
            // Duration is the minute difference between start and end, both converted to
            // milliseconds.
            textDuration.text = String.format("%s", DateUtils.getDIfferenceInMinute(history.startTime * 1000, history.endTime * 1000))
            textDistance.text = history.distance

            // && binds tighter than ||, so the price shows when the amount is neither "0.00" after
            // any currency sign nor "Free", or whenever the system is paid.
            if (!history.chargeAmount.matches(Regex("\\D*0\\.00")) && !history.chargeAmount.contains("Free") || App.userData.isSystemPaid) {
                // On API 24 and up, fromHtml takes a mode flag, here 0; older releases only have
                // the one-argument form. Either way, the "$" in the formatted text is then swapped
                // for the user's currency.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    price.text = Html.fromHtml(String.format(resources.getString(R.string.history_rent_text), history.chargeAmount), 0).toString().replace("$", App.userData.currency)
                } else {
                    price.text = Html.fromHtml(String.format(resources.getString(R.string.history_rent_text), history.chargeAmount)).toString().replace("$", App.userData.currency)
                }
                plan_name.text = history.plan_name
                price.visibility = View.VISIBLE
                plan_name.visibility = View.VISIBLE
            } else {
                price.visibility = View.GONE
                plan_name.visibility = View.GONE
            }
        } else {
            textPlanName.text = history.name
            textPlanDescription.text = history.description
            textDatePlan.text = DateUtils.getDate(history.startTime * 1000, "dd-MM-yyyy")
            val currency = App.userData.currency
            // Price precedence: the free label wins, then display_text, and only when display_text
            // is null the first nonzero of cost, rentalRate and rentalBasePrice. Amounts are
            // scaled by 0.01, so a cost of 250 becomes 2.5 before rounding, and a rentalIncrement
            // of 1800 shows as "/30 min".
            pricePlan.text = if (history.isCompletelyFree) context.getString(R.string.text_free) else history.display_text
                    ?: if (history.cost != 0.0) {
                        "${currency}${(history.cost * 0.01).roundTo2DecimalPlaces()}"
                    } else if (history.rentalRate != 0.0) {
                        "${currency}${(history.rentalRate * 0.01).roundTo2DecimalPlaces()} /${(history.rentalIncrement / 60)} min"
                    } else {
                        "${currency}${(history.rentalBasePrice * 0.01).roundTo2DecimalPlaces()}"
                    }
            // Only the stored card digits are shown, after a fixed masked prefix.
            cardno.text = "xxxxx " + history.card_num
        }
    }
}
