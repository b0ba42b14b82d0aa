/*
 * Timer task that hops to the dashboard's UI thread to hide its description view.
 */
package com.veldelia.brite.activity

import java.util.TimerTask

class BikeDescriptionHideTask(private val mActivity: DashboardActivity) : TimerTask() {
    override fun run() {
        mActivity.runOnUiThread { mActivity.hideDescriptionView() }
    }
}
