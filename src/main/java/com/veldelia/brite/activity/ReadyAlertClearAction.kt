/*
 * Clears the dashboard's readyAlert reference when invoked as a callback.
 */
package com.veldelia.brite.activity

class ReadyAlertClearAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.readyAlert = null
    }
}
