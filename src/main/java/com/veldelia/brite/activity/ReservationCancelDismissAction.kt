/*
 * Sends the same request as the plain cancel action: cancelReservationRequest(false).
 */
package com.veldelia.brite.activity

class ReservationCancelDismissAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.cancelReservationRequest(false)
    }
}
