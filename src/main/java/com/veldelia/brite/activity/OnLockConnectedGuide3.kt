package com.veldelia.brite.activity

/**
 * Closing the third open-lock guide reruns the connection checks from the start.
 */
class OnLockConnectedGuide3 constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() = runnable.run()
}
