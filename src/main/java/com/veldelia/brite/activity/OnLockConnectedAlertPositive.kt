/*
 * Alert positive-button action that starts the rental on the runnable's activity.
 */
package com.veldelia.brite.activity

class OnLockConnectedAlertPositive constructor(private val runnable: OnLockConnectedRunnable): () -> Unit {
    override fun invoke() {
        runnable.activity.startRental()
    }
}
