package com.veldelia.brite.activity

internal class CheckPaymentsAction(private val callback: AssetsGuideCallback) : () -> Any? {

    /**
     * Calls checkPaymentsAndPlans on the activity held by the callback.
     */
    override fun invoke() {
        callback.activity.checkPaymentsAndPlans()
    }
}
