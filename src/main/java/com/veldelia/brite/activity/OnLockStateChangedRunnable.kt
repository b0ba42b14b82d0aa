/*
 * Applies one lock state, reported through BloomLock's callbacks, to DashboardActivity's flags and
 * UI. UNLOCKING and LOCKING show progress dialogs. LOCKED resets the unlocking flag and then uses
 * LOCK_CONNECT_REASON to decide whether to end the rental, show the pause dialog or just dismiss.
 * UNLOCKED sets the lock flags, closes any cancel alert and starts pinging and connection checks
 * if they are not running. When the reason is UNLOCK it shows lock details or an info dialog and
 * moves the reason to DONE. The reason field is shared with OnLockConnectedRunnable, so the order
 * of connect and state events decides which branch runs.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.views.SwipeButton

/**
 * The state is fixed at construction, so run applies the state that was reported when this
 * runnable was created.
 */
class OnLockStateChangedRunnable constructor(val activity: DashboardActivity,
                                             private val state: BloomLock.LockCallbacks.LockState

) : Runnable{
    override fun run() {
        when (state) {
            BloomLock.LockCallbacks.LockState.UNLOCKING -> {
                activity.hidePauseScreen()
                activity.showUnlockingDialog()
            }
            BloomLock.LockCallbacks.LockState.LOCKING -> {
                // With pause enabled, locking shows no dialog. A lock then usually means a pause
                // rather than the end of the rental.
                if (!App.userData.isPauseEnabled) {
                    activity.showLockingDialog()
                }
            }
            // Each early return in this branch skips the final isLockUnlocked = false.
            BloomLock.LockCallbacks.LockState.LOCKED -> {
                activity.isUnlocking = false
                activity.dismissProgressDialog()
                activity.setRentalViewToEScooterStart()

                // detected locked state

                if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_END_RENTAL) {
                    // The swipeButton view must exist in the current layout. A null view here
                    // throws when isEnabled is read.
                    if (App.userData.isPauseEnabled && activity.findViewById<SwipeButton>(R.id.swipeButton).isEnabled) {
                        return
                    } else if (activity.isNeedToEndRental) {
                        // An error condition drops the pending end-of-rental request instead of
                        // continuing.
                        if (activity.hasErrorCondition()) {
                            activity.isNeedToEndRental = false
                            return
                        }
                        // Continuing depends on showStationQrt(4) returning true. When it returns
                        // false, this returns before isLockUnlocked is cleared.
                        if (activity.showStationQrt(4)) {
                        } else {
                            return
                        }
                    } else {
                        activity.dismissProgressDialog()
                        activity.hidePauseScreen()
                    }
                } else if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_LOCK) {
                    activity.dismissProgressDialog()
                } else if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_CONNECT) {
                    // A lock found locked on connect during a rental ends it. REPUBLIC locks end
                    // it directly with endRental(5); other locks use the station QR flow, but only
                    // without pause and without errors.
                    if (TripData.getInstance().isRentalStarted) {
                        if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.REPUBLIC)) {
                            activity.endRental(5)
                        } else if (!App.userData.isPauseEnabled) {
                            if (activity.hasErrorCondition()) {
                                return
                            }
                            activity.showStationQrt(6)
                        }
                    }
                } else if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_DONE) {
                    if (activity.hasErrorCondition()) {
                        return
                    }
                    if (TripData.getInstance().isRentalStarted) {
                        if (App.userData.isPauseEnabled) {
                            // The pause dialog appears only once per pause, but isLockLocked is
                            // set either way.
                            if (!TripData.getInstance().isTripPaused) {
                                activity.showPauseDialog(true)
                            }
                            activity.isLockLocked = true
                        } else {
                            if (activity.showStationQrt(7)) {
                            } else {
                                return
                            }
                        }
                    }
                }
                // Reached only when no branch above returned early.
                activity.isLockUnlocked = false
            }
            BloomLock.LockCallbacks.LockState.UNLOCKED -> {
                activity.isUnlocking = false
                activity.isLockUnlocked = true
                activity.isLockLocked = false
                activity.changeErrorDialogFlags()
                activity.setRentalViewToEScooterStop()
                if (activity.cancelAlert != null) {
                    // dismiss is guarded so that a failure cannot abort the state handling, and
                    // the finally block always clears the reference.
                    try {
                        activity.cancelAlert!!.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        activity.cancelAlert = null
                    }
                }
                // The null checks keep repeated UNLOCKED events from starting a second ping or
                // connection timer.
                if (activity.pingTimer == null) {
                    activity.startPinging()
                }
                if (activity.connectTimer == null) {
                    activity.startCheckLockConnection()
                }
                // detected unlocked state
                if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_UNLOCK) {
                    // && binds tighter than ||, so this reads as: the lock is MECHANICAL, or the
                    // lock is MECHANICAL_BLE.
                    if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.MECHANICAL) || (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.MECHANICAL_BLE))) {
                        activity.setRentalViewToEScooterStart()
                        activity.dismissProgressDialog()
                        activity.showMechanicalLockDetails()
                    } else {
                        // If selectedBike or its bike is null, the null is appended as text, for
                        // example "<unlocked_bike> null".
                        activity.showInfoDialog(activity.getString(R.string.unlocked_bike) + " " + if (TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike != null) TripData.getInstance().selectedBike.bike.name else null, if (activity.lock != null) activity.lock!!.unlockedAnimation else null)
                        if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.REPUBLIC) && App.userData.isSystemInstant) {
                            // For a REPUBLIC lock on an instant system, EndRentalDelayRunnable
                            // calls endRental(8) after 3000 ms.
                            activity.handler.postDelayed(EndRentalDelayRunnable(this), 3000)
                        }
                        // Switching to DONE sends the next LOCKED event to the pause or station
                        // branch rather than the unlock branch.
                        activity.LOCK_CONNECT_REASON = activity.LOCK_CONNECT_REASON_DONE
                        // A successful unlock resumes a paused trip.
                        if (TripData.getInstance().isTripPaused) {
                            activity.changePauseState(false)
                        }
                    }
                } else if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_END_RENTAL) {
                    if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.REPUBLIC)) {
                        // A REPUBLIC lock that is still unlocked at the end of the rental prompts
                        // the user to dock the bike.
                        activity.showInfoDialog(String.format(activity.getString(R.string.attach_bike_to_dock), TripData.getInstance().selectedBike.bike.assetType), if (activity.lock != null) activity.lock!!.lockingAnimation else null)
                    } else if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.TOP)) {
                        if (App.userData.isPauseEnabled && (App.userData.isSystemStationless || !activity.isUserOutOfGeofence)) {
                            //with pause enabled, nothing to do unless the system has stations and the user is outside the geofence
                        } else {
                            activity.showLockingDialog()
                        }
                    } else if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.OMNI)) {
                        // OMNI locks follow the same pause and geofence rule as TOP locks.
                        if (App.userData.isPauseEnabled && (App.userData.isSystemStationless || !activity.isUserOutOfGeofence)) {
                        } else {
                            activity.showLockingDialog()
                        }
                    } else {
                        // Other lock types only dismiss the progress dialog here.
                        activity.dismissProgressDialog()
                    }
                } else {
                    activity.dismissProgressDialog()
                }
            }
            else -> {
            }
        }
    }
}
