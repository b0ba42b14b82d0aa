/*
 * Handles the server's answer to a scanned station QR code when a rental ends. On failure it
 * clears isQrShowing and shows a network error. On success it asks for an end-of-ride photo when
 * the user data requires one. Otherwise it ends the rental, or locks the asset if it is an
 * e-scooter. An error response shows the API message, and pressing OK reopens the scanner.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.utils.PermissionUtil
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.vision.VisionFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StationQrCallback(val activity: DashboardActivity) : Callback<APIResult> {
    override fun onFailure(call: Call<APIResult>?, t: Throwable?) {
        activity.isQrShowing = false
        activity.dismissProgressDialog()
        BloomNewAlert.newInstance(activity)
            .withMessage(activity.getString(R.string.network_error))
            .withNegativeButton(activity.getString(R.string.str_ok))
            .show()
    }

    override fun onResponse(call: Call<APIResult>?, response: Response<APIResult>?) {

        activity.dismissProgressDialog()

        if (response != null && response.isSuccessful) {
            // check user needs to submit a picture for ending rental
            if (App.userData.isMechanicalLockNeedImageForEnding) {
                // The dialog cannot be cancelled, so the rider has to press OK to go on.
                BloomNewAlert.newInstance(activity)
                    .withTitle(activity.getString(R.string.submit_pic))
                    .withMessage(
                        String.format(
                            activity.getString(R.string.submit_pic_message),
                            TripData.getInstance().selectedBike.bike.assetType
                        )
                    )
                    .withPositiveButton(activity.getString(R.string.str_ok)) {
                        // The camera opens only when write permission is already held; otherwise
                        // only the permission request is made, with the activity's request code.
                        if (PermissionUtil.haveWritePermission(activity)) {
                            activity.getImageFromCamera(activity.OPEN_CAMERA)
                        } else {
                            PermissionUtil.requestWritePermission(
                                activity,
                                activity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                            )
                        }
                    }
                    .setCancelable(false)
                    .show()
            } else {
                // Any asset type without "e-scooter" in it ends through endRental(10); e-scooters
                // go through lockEScooter instead.
                if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")
                ) {
                    activity.endRental(10)
                } else {
                    activity.lockEScooter(TripData.getInstance().selectedBike.bike)
                }
            }
        } else {
            BloomNewAlert.newInstance(activity)
                .withMessage(activity.getApiError(response!!))
                .withPositiveButton(activity.getString(R.string.str_ok)) {
                    // Opening VisionFragment again lets the rider scan the station code once more
                    // after the error.
                    VisionFragment().show(activity.supportFragmentManager, "tag_scan_mechanical_system_code")
                }
                .show()
        }
    }

}
