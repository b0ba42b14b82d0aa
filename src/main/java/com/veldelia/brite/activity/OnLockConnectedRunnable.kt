/*
 * Reacts to a lock connecting for DashboardActivity, and behaves differently before and after the
 * rental has started. Before the start, a TOP lock with a low battery, or a TOP, OMNI or
 * OMNI_CABLE lock that reports itself open, stops the flow. It then shows a guide, or an alert or
 * info dialog, and may cancel the reservation. Otherwise it shows a ready-to-unlock alert, or
 * starts the rental at once when the unlock came from a QR code. After the start, it acts on
 * activity.LOCK_CONNECT_REASON by locking, unlocking, reading lockState or showing the station QR.
 * OnLockStateChangedRunnable later reads that same reason field.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.R
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.omni.OmniCableLock
import com.veldelia.brite.lock.omni.OmniLock
import com.veldelia.brite.lock.top.TopLock
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert

/**
 * activity is public so the alert and guide callbacks built with this runnable can reach the
 * dashboard state.
 */
class OnLockConnectedRunnable constructor(val activity: DashboardActivity) : Runnable {
    override fun run() {
        Log.v("Republic lock connected ")
        if (!TripData.getInstance().isRentalStarted) {
            if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.TOP)) {
                // The casts to TopLock, OmniLock and OmniCableLock depend on isLockType matching
                // the concrete class. A mismatch throws ClassCastException.
                if ((activity.lock as TopLock).isBatteryLow) {
                    activity.dismissProgressDialog()
                    BloomNewAlert.newInstance(activity)
                        .withTitle(R.string.low_battery_title)
                        .withMessage(R.string.low_battery_message)
                        .withPositiveButton(R.string.str_ok)
                        .show()
                    // Cancels the reservation and returns, so no ready alert is shown for a
                    // low-battery TOP lock.
                    activity.cancelReservationRequest(false)
                    return
                } else if ((activity.lock as TopLock).isLockOpen) {
                    activity.dismissProgressDialog()
                    // showGuide returning false means no guide was shown. The info dialog and
                    // cancellation run only then. When a guide is shown, its dismiss action
                    // receives this runnable instead.
                    if (!activity.showGuide("open_lock", dismissActionFunction = OnLockConnectedTopGuide(this))) {
                        // This formats the bike's assetType with no null check, so TripData's
                        // selectedBike and its bike must be set here.
                        activity.showInfoDialog(String.format(activity.getString(R.string.lock_bike_to_scan_again), TripData.getInstance().selectedBike.bike.assetType),
                            BloomAnimations.TOP_LOCK)
                        activity.cancelReservationRequest(false)
                    }
                    return
                }
            } else if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.OMNI)) {
                if ((activity.lock as OmniLock).isLockOpen) {
                    activity.dismissProgressDialog()
                    if (!activity.showGuide("open_lock", dismissActionFunction = OnLockConnectedOmniGuide(this))) {
                        // OMNI locks reuse the TOP_LOCK animation and the same message as TOP
                        // locks.
                        activity.showInfoDialog(String.format(activity.getString(R.string.lock_bike_to_scan_again), TripData.getInstance().selectedBike.bike.assetType),
                            BloomAnimations.TOP_LOCK)
                        activity.cancelReservationRequest(false)
                    }
                    return
                }
            } else if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.OMNI_CABLE)) {
                if ((activity.lock as OmniCableLock).isLockOpen) {
                    activity.dismissProgressDialog()
                    if (!activity.showGuide("open_lock", dismissActionFunction = OnLockConnectedOmniCableGuide(this))) {
                        activity.showInfoDialog(String.format(activity.getString(R.string.lock_bike_to_scan_again), TripData.getInstance().selectedBike.bike.assetType),
                            BloomAnimations.TOP_LOCK)
                        activity.cancelReservationRequest(false)
                    }
                    return
                }
            }
            // The null check stops a second ready alert from stacking while one is open.
            // OnLockConnectedAlertDismiss resets the field to null on dismiss.
            if (activity.readyAlert == null && !activity.isUnlockFromQR) {
                activity.readyAlert = BloomNewAlert.newInstance(activity)
                    .withTitle(activity.getString(R.string.ready_to_unlock))
                    .withMessage(activity.getString(R.string.press_ok_to_unlock))
                    .withPositiveButton(activity.getString(R.string.str_ok), OnLockConnectedAlertPositive(this))
                    .setActionOnDismiss(OnLockConnectedAlertDismiss(this))
                    .setCancelable(false)
                activity.readyAlert?.show()
            } else if (activity.isUnlockFromQR) {
                activity.startRental()
            }
        } else {
            // The rental is running, so the stored connect reason picks the lock command.
            if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_END_RENTAL) {
                if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.REPUBLIC)) {
                    activity.lock?.lockState
                } else if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.MECHANICAL_BLE)) {
                    // A MECHANICAL_BLE lock is not sent a lock command when the rental ends. The
                    // station QR flow runs instead.
                    activity.showStationQrt(3)
                } else {
                    activity.lock?.lock()
                }
            } else if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_LOCK) {
                activity.lock?.lock()
            } else if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_UNLOCK) {
                activity.lock?.unlock()
            } else if (activity.LOCK_CONNECT_REASON == activity.LOCK_CONNECT_REASON_CONNECT) {
                if (activity.lock != null && activity.lock!!.isLockType(Bike.LockType.REPUBLIC)) {
                    activity.lock?.lockState
                }
            } else {
                // Any other reason value, including DONE, only dismisses the progress dialog.
                activity.dismissProgressDialog()

            }
            // LINKA locks keep their reason. OnLockStateChangedRunnable therefore still sees, for
            // example, END_RENTAL on their next state, while every other lock type moves on to
            // DONE.
            if (activity.lock != null && !activity.lock!!.isLockType(Bike.LockType.LINKA)) {
                activity.LOCK_CONNECT_REASON = activity.LOCK_CONNECT_REASON_DONE
            }
            // Every post-start path ends here, reading lockState after the reason has been
            // updated.
            activity.lock?.lockState
        }
    }
}
