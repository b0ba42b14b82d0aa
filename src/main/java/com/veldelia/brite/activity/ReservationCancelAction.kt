/*
 * Cancels the reservation through the dashboard, passing false to cancelReservationRequest.
 */
package com.veldelia.brite.activity

class ReservationCancelAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.cancelReservationRequest(false)
    }
}
