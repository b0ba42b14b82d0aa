/*
 * Forwards a tap on its view to the bike payments action's openPayments.
 */
package com.veldelia.brite.base

import android.view.View

internal class BikePurchaseClickTop(
    private val bikePaymentsAction: BikePaymentsAction,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        bikePaymentsAction.openPayments()
    }
}
