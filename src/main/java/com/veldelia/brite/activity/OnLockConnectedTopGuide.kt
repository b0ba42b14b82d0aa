package com.veldelia.brite.activity

/**
 * Closing the open-lock guide of a TOP lock reruns the connection checks from the start.
 */
class OnLockConnectedTopGuide constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() = runnable.run()
}
