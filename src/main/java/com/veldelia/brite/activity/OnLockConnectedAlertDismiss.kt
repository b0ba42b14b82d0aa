/*
 * Alert dismiss action that clears readyAlert, so a later connect can show another.
 */
package com.veldelia.brite.activity

class OnLockConnectedAlertDismiss constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() {
        runnable.activity.readyAlert = null
    }
}
