package com.veldelia.brite.activity

/**
 * Closing the open-lock guide of an OMNI lock reruns the connection checks from the start.
 */
class OnLockConnectedOmniGuide constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() = runnable.run()
}
