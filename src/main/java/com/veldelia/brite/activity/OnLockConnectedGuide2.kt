package com.veldelia.brite.activity

/**
 * Closing the second open-lock guide reruns the connection checks from the start.
 */
class OnLockConnectedGuide2 constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() = runnable.run()
}
