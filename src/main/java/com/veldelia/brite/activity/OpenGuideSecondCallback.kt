/*
 * Singleton function object whose invocation does nothing when called.
 */
package com.veldelia.brite.activity

object OpenGuideSecondCallback: () -> Unit {
    override fun invoke() {}
}
