package com.veldelia.brite.activity

/**
 * Starts the rental on the dashboard when invoked and keeps no state of its own.
 */
class RentalStartAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.startRental()
    }
}
