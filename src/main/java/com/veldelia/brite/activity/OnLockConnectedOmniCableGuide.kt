package com.veldelia.brite.activity

/**
 * Closing the open-lock guide of an OMNI_CABLE lock reruns the connection checks from the start.
 */
class OnLockConnectedOmniCableGuide constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() = runnable.run()
}
