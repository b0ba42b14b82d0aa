/*
 * Function object that makes the dashboard held by the AssetsGuideCallback run
 * checkPaymentsAndPlans.
 */
package com.veldelia.brite.activity

internal class CheckPaymentsAction(private val callback: AssetsGuideCallback) : () -> Unit {

    override fun invoke() {
        callback.dashboard.checkPaymentsAndPlans()
    }
}
