package com.veldelia.brite.activity

/**
 * Sets the dashboard's readyAlert to null and does nothing else.
 */
class ReadyAlertClearAction(private val dashboard: DashboardActivity):()->Unit{
    override fun invoke() {
        dashboard.readyAlert = null
    }
}
