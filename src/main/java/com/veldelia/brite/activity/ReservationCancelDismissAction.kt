package com.veldelia.brite.activity

/**
 * Dismissing still cancels the reservation with false, the same as the plain cancel.
 */
class ReservationCancelDismissAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.cancelReservationRequest(false)
    }
}
