/*
 * Sends a bike reservation request and turns the reply into trip state and dashboard UI. On
 * success it builds a Bike from the reply, stores it in TripData, marks it reserved and refreshes
 * views. Assets whose type does not contain "e-scooter" then go through lock creation and
 * connection, with a QR-started unlock adding an unlocking dialog and a 30-second lock-not-found
 * check. E-scooters are checked for licence permission and shown either the start or the reserved
 * rental view. Failed replies map codes 402 and 420–423 to payment, plan, card or licence prompts;
 * any other code shows the API's error message.
 */
package com.veldelia.brite.activity

import android.content.Intent
import android.support.design.widget.CoordinatorLayout
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.reservation.ReservationRequest
import com.veldelia.brite.api.reservation.ReservationResult
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.model.BloomBike
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.views.RetryPaymentDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A non-null qrCode marks a reservation started from a QR scan; only its nullness is tested here.
 */
internal class ReserveBikeRunnable(private val activity: DashboardActivity, private val request: ReservationRequest, private val qrCode: String?) : Runnable {
    override fun run() {
        // The call is stored on the activity before it is enqueued, so the activity holds the
        // in-flight request.
        activity.reservationCall = activity.bikesApi.reserveBike(request)
        activity.reservationCall.enqueue(object : Callback<ReservationResult> {
            override fun onResponse(call: Call<ReservationResult>, response: Response<ReservationResult>) {
                activity.dismissProgressDialog()
                Log.v("status code : " + response.code())
                val result = response.body()

                // Success needs both a 2xx status and a parsed body.
                if (response.isSuccessful && result != null) {

                    // Reserved bike object
                    val reservedBike = Bike()
                    // Copies the reply's data field by field; any Bike field not set here keeps
                    // its default.
                    reservedBike.macAddress = result.data.macAddress
                    reservedBike.lockType = result.data.lockType
                    reservedBike.description = result.data.description
                    reservedBike.id = result.data.id
                    reservedBike.latitude = result.data.latitude
                    reservedBike.longitude = result.data.longitude
                    reservedBike.model = result.data.model
                    reservedBike.name = result.data.name
                    reservedBike.unlockCode = result.data.unlockCode
                    reservedBike.lockTypeVersion = result.data.lockTypeVersion
                    reservedBike.assetType = result.data.assetType
                    reservedBike.remaining_distance = result.data.remaining_distance
                    reservedBike.battery_percentage = result.data.battery_percentage

                    // Populate trip data for future use
                    TripData.getInstance().selectedBike = BloomBike(reservedBike)
                    // Records whether the reply says the bike is already in a rental.
                    TripData.getInstance().isBikeRentedByAnotherUser = result.data.isInRental
                    TripData.getInstance().setBikeReserved()

                    //update view
                    activity.refreshViews()

                    val asset_type = TripData.getInstance().selectedBike.bike.assetType


                    // This is a substring test, so any type containing "e-scooter" takes the
                    // scooter branch, and every other type, for example "bike", takes the lock
                    // path.
                    if (!asset_type.contains("e-scooter")) {  //if asset is not SCOOTER
                        // The connect reason is set before the lock is created and connected.
                        activity.LOCK_CONNECT_REASON = activity.LOCK_CONNECT_REASON_CONNECT
                        activity.createLock()

                        App.userData.topLogger = ""
                        val lock = activity.lock

                        // If createLock left no lock, connecting is skipped without error.
                        lock?.connect()

                        // This is set before the mechanical-lock check, so it holds even when that
                        // check returns early.
                        activity.isUnlockFromQR = qrCode != null

                        if (qrCode != null) {
                            if (activity.lock != null) {
                                // For mechanical lock types, onResponse returns here, so no
                                // timeout is posted and no unlocking dialog is shown.
                                if (activity.lock!!.isLockType(Bike.LockType.MECHANICAL_BLE) ||
                                        activity.lock!!.isLockType(Bike.LockType.MECHANICAL)) {
                                    return
                                }
                            }

                            // The flag is read when the delay ends, 30000 ms (30 s) later, not
                            // now; the dialog appears only if the flag is still set then.
                            activity.handler.postDelayed({
                                if (activity.needToShowLockNotFoundErrorFromQR)
                                    activity.showInfoDialog(activity.getString(R.string.lock_not_found), BloomAnimations.TRY_AGAIN)
                            }, 30000)
                            activity.showUnlockingDialog()
                        }
                    } else {



                        // Check for driving license

                        if (App.userData.isLicenseRequired && !App.userData.canRideEscooter) {
                            activity.showDrivingLicenseError()
                            activity.cancelReservationRequest(false)
                            return

                        }


                        // A QR reservation goes straight to the start view, while a map
                        // reservation sets needToshowReserve and shows the reserved view.
                        if (qrCode != null) {                                   // if bike is reserved using QR then
                            activity.setRentalViewToEScooterStart()
                        } else {
                            activity.needToshowReserve = true
                            //Running timer to show Rental view
                            activity.setRentalViewToEScooterReserved()
                        }
                    }
                } else {

                    // These stay empty unless code 420, 421 or 422 fills them, so the alert below
                    // appears only for those codes.
                    var title = ""
                    var message = ""
                    var isCard = false
                    // For example, 422 gives the card prompt with isCard true; 423 shows only the
                    // licence error, with no alert; 402 opens the retry-payment dialog.
                    when (response.code()) {
                        420 -> {
                            title = activity.getString(R.string.purchase_a_plan)
                            message = activity.getString(R.string.purchase_a_plan_message)
                        }

                        421 -> {
                            title = activity.getString(R.string.choose_a_plan)
                            message = activity.getString(R.string.choose_a_plan_message)
                        }

                        422 -> {
                            title = activity.getString(R.string.add_a_card)
                            message = activity.getString(R.string.add_a_card_message)
                            isCard = true
                        }
                        423 -> activity.showDrivingLicenseError()
                        402 -> {
                            val newFragment = RetryPaymentDialog.newInstance()
                            // commitAllowingStateLoss lets the dialog be added even after the
                            // activity has saved its state, instead of throwing.
                            activity.supportFragmentManager.beginTransaction().add(newFragment, "loading_dialog").commitAllowingStateLoss()
                        }

                        else -> activity.showInfoDialog(activity.getApiError(response), BloomAnimations.TRY_AGAIN)
                    }
                    if (message.isNotEmpty()) {
                        BloomNewAlert.newInstance(activity)
                                .withTitle(title)
                                .withMessage(message)
                                .withNegativeButton(activity.getString(R.string.str_cancel))
                                .withPositiveButton(activity.getString(R.string.str_ok)) {
                                    val intent = Intent(activity, PaymentsActivity::class.java)
                                    // isCard is true only for the 422 card prompt and false for
                                    // the plan prompts.
                                    intent.putExtra("isCard", isCard)
                                    activity.startActivity(intent)
                                }
                                .show()
                    }
                }
            }

            // Called when no HTTP response arrives; the snackbar anchors to the focused view, or
            // falls back to parentDashboard when nothing has focus.
            override fun onFailure(call: Call<ReservationResult>, t: Throwable) {
                activity.dismissProgressDialog()
                Log.v(t.localizedMessage)
                val currentFocus = activity.currentFocus
                activity.showSnackBar(currentFocus ?: activity.findViewById<CoordinatorLayout>(R.id.parentDashboard), activity.getString(R.string.internet_error))
            }
        })
    }
}
