/*
 * Forwards any tap on its view to the Escooter payments action's openPayments.
 */
package com.veldelia.brite.base

import android.view.View

internal class EscooterPurchaseClickTop(
    val paymentsAction: EscooterPaymentsAction,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        paymentsAction.openPayments()
    }
}
