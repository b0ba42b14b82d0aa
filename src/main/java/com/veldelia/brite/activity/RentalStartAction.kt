/*
 * Wraps the dashboard's startRental call as a no-argument callback.
 */
package com.veldelia.brite.activity

class RentalStartAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.startRental()
    }
}
