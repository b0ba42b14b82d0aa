/*
 * Offers to pause the ride instead of ending it. The dashboard's isPausePopupShown flag keeps more
 * than one pause alert from opening at a time. The alert appears only when pausing is enabled for
 * the user, the user is outside a no-parking zone and the trip is not already paused.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.views.BloomNewAlert

class PausePopupAction(private val dashboard: DashboardActivity):() -> Unit {
    override fun invoke() {
        // This is set before the duplicate check, so every call marks an error as showing even
        // when no alert opens.
        dashboard.showingError = true
        if (dashboard.isPausePopupShown) return
        if (App.userData.isPauseEnabled &&
                !dashboard.isUserInNoPaking() &&
                !TripData.getInstance().isTripPaused) {
            dashboard.isPausePopupShown = true
            BloomNewAlert.newInstance(dashboard)
                    .withTitle(dashboard.getString(R.string.pause_ride_head))
                    .withMessage(dashboard.getString(R.string.pause_on_endride_error))
                    .withPositiveButton(dashboard.getString(R.string.str_pause)) {
                        if (TripData.getInstance().isRentalStarted() &&
                                TripData.getInstance().getSelectedBike().bike.assetType.contains("e-scooter")) {
                            // For a started e-scooter rental the flag stays set; in other cases it
                            // is cleared here.
                            dashboard.checkCableEScooterAndEndRide(true)
                        } else {
                            dashboard.isPausePopupShown = false
                        }
                        // In both branches an unlocked lock gets the locking dialog first, while a
                        // locked one is paused straight away.
                        if (!dashboard.isLockLocked) dashboard.showLockingDialog()
                        else dashboard.changePauseState(true)
                    }
                    .withNegativeButton(dashboard.getString(R.string.no_thanks)) {
                        dashboard.isPausePopupShown = false
                    }
                    .setCloseButtonHide()
                    .show()
        }
    }
}
