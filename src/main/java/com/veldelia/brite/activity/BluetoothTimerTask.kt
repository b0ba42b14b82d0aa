/*
 * Reports a Bluetooth failure to DashboardActivity on its UI thread when the timer fires.
 */
package com.veldelia.brite.activity

import java.util.TimerTask

class BluetoothTimerTask(private val activity: DashboardActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread{
            activity.bluetoothFailed()
        }
    }
}
