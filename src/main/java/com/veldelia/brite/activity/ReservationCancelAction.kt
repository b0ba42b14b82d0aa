package com.veldelia.brite.activity

/**
 * Cancels the reservation with false, the same call the retry and dismiss actions make.
 */
class ReservationCancelAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.cancelReservationRequest(false)
    }
}
