package com.veldelia.brite.activity

/**
 * Retry sends the same cancel request with false and adds no retry state.
 */
class ReservationCancelRetryAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.cancelReservationRequest(false)
    }
}
