package com.veldelia.brite.activity

class OutOfServiceAreaErrorCallback : () -> Unit {
    /**
     * Deliberately empty; invoking it has no effect at all, ever.
     */
    override fun invoke() {

    }
}
