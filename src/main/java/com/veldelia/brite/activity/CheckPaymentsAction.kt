package com.veldelia.brite.activity

internal class CheckPaymentsAction(private val callback: AssetsGuideCallback) : () -> Unit {

    /**
     * Calls checkPaymentsAndPlans on the activity held by the callback.
     */
    override fun invoke() {
        callback.dashboard.checkPaymentsAndPlans()
    }
}
