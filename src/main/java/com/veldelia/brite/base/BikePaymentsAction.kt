/*
 * Opens the payments screen with the isBike extra set to true, callable as a no-argument function
 * or through openPayments.
 */
package com.veldelia.brite.base

import android.content.Intent

import com.veldelia.brite.activity.PaymentsActivity

internal class BikePaymentsAction(
    private val activity: BaseMapActivityKotlin,
) : () -> Unit {
    override fun invoke() {
        openPayments()
    }

    fun openPayments() {
        val intent = Intent(activity, PaymentsActivity::class.java)
        intent.putExtra("isBike", true)
        activity.startActivity(intent)
    }
}
