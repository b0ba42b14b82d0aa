/*
 * Opens the payments screen without the isBike extra, callable as a no-argument function or
 * through openPayments.
 */
package com.veldelia.brite.base

import android.content.Intent

import com.veldelia.brite.activity.PaymentsActivity

internal class EscooterPaymentsAction(
    private val activity: BaseMapActivityKotlin
) : () -> Unit {
    override fun invoke() {
        openPayments()
    }

    fun openPayments() {
        val intent = Intent(activity, PaymentsActivity::class.java)
        activity.startActivity(intent)
    }
}
