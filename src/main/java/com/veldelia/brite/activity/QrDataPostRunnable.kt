/*
 * Gets the dashboard from the QR receiver and, on its UI thread, posts a reservation request
 * carrying the intent's "data" extra.
 */
package com.veldelia.brite.activity

import android.content.Intent

internal class QrDataPostRunnable(
        private val receiver: DashboardActivity.QRReceiver,
        private val intent: Intent) : Runnable {

    override fun run() {
        val activity = receiver.activity
        activity.runOnUiThread { activity.postReservationRequest(intent.getStringExtra("data")) }
    }
}
