/*
 * Retry also sends cancelReservationRequest(false), identical to the other cancel actions.
 */
package com.veldelia.brite.activity

class ReservationCancelRetryAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.cancelReservationRequest(false)
    }
}
