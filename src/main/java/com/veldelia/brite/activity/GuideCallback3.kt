package com.veldelia.brite.activity

class GuideCallback3 : () -> Unit {
    /**
     * Deliberately empty; invoking it has no effect at all, ever.
     */
    override fun invoke() {

    }
}
