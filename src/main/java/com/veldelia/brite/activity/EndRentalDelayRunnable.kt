/*
 * Runs the activity's endRental(8); posted 3000 ms after some unlocks.
 */
package com.veldelia.brite.activity

class EndRentalDelayRunnable constructor(private val runnable: OnLockStateChangedRunnable) : Runnable {
    override fun run() = runnable.activity.endRental(8)
}
