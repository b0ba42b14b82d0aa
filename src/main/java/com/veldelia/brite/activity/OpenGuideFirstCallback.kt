/*
 * Singleton function object whose invocation does nothing when called.
 */
package com.veldelia.brite.activity

object OpenGuideFirstCallback: () -> Unit {
    override fun invoke() {}
}
