/*
 * Boolean property delegate that redraws the route to the selected bike each time the value is set
 * to false, if a bike is selected and reserved.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.constant.TripData
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RouteDrawObserver(
    private val initialValue: Boolean,
    value: Boolean,
    private val activity: DashboardActivity) : ObservableProperty<Boolean>(value) {

    /**
     * afterChange runs on every assignment, so setting false again while already false redraws
     * again.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (!newValue) {
            if (TripData.getInstance().selectedBike != null && TripData.getInstance().isBikeReserved) {
                activity.drawRoute(TripData.getInstance().selectedBike.position)
            }
        }
    }
}
