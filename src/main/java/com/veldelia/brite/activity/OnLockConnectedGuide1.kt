package com.veldelia.brite.activity

/**
 * Closing the first open-lock guide reruns the connection checks from the start.
 */
class OnLockConnectedGuide1 constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() = runnable.run()
}
