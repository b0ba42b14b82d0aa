package com.veldelia.brite.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.ResultReceiver
import com.google.android.gms.maps.model.LatLng
import com.veldelia.brite.R
import com.veldelia.brite.constant.Constants
import com.veldelia.brite.utils.logger.Log
import java.io.IOException
import java.util.Locale

// TODO: Rename actions, choose action names that describe tasks that this
// IntentService can perform, e.g. ACTION_FETCH_NEW_ITEMS
private const val ACTION_FOO = "com.example.demo.receiver.action.FOO"
private const val ACTION_BAZ = "com.example.demo.receiver.action.BAZ"

// TODO: Rename parameters
private const val EXTRA_PARAM1 = "com.example.demo.receiver.extra.PARAM1"
private const val EXTRA_PARAM2 = "com.example.demo.receiver.extra.PARAM2"

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class FetchAddressIntentService : IntentService("FetchAddressIntentService") {

    /**
     * Taken from each request's intent; if the caller passed null, results are computed but not
     * delivered.
     */
    private var receiver: ResultReceiver? = null

    private val TAG = "Address Tag"

    /**
     * IntentService handles intents one at a time on a worker thread, so the blocking geocoder
     * call stays off the main thread.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val geocoder = Geocoder(this, Locale.getDefault())
            var errorMessage = ""

            val location =
                intent.getParcelableExtra<LatLng>(Constants.AddressIntent.LOCATION_DATA_EXTRA)
                        as LatLng

            receiver =
                intent.getParcelableExtra(Constants.AddressIntent.RECEIVER)

            var addresses: List<Address> = listOf()
            try {
                // At most one result is requested; only the first match is used below.
                addresses = geocoder.getFromLocation(
                    location.latitude,
                    location.longitude,
                    1
                ) ?: listOf()
            } catch (ioException: IOException) {
                // Catch network or other I/O problems.
                errorMessage = getString(R.string.service_not_available)
                Log.e(TAG, errorMessage, ioException)
            } catch (illegalArgumentException: IllegalArgumentException) {
                // Catch invalid latitude or longitude values.
                errorMessage = getString(R.string.invalid_lat_long_used)
                Log.e(
                    TAG,
                    "$errorMessage. Latitude = ${location.latitude} , Longitude =  ${location.longitude}",
                    illegalArgumentException
                )
            }

            // Handle case where no address was found.
            if (addresses.isEmpty()) {
                // An empty errorMessage means the lookup ran but found nothing; otherwise the
                // message set by the caught exception is kept and sent.
                if (errorMessage.isEmpty()) {
                    errorMessage = getString(R.string.no_address_found)
                    Log.e(TAG, errorMessage)
                }
                deliverResultToReceiver(Constants.AddressIntent.FAILURE_RESULT, errorMessage)
            } else {
                val address = addresses[0]
                // Fetch the address lines using getAddressLine and join them.
                val addressFragments = with(address) {
                    (0..maxAddressLineIndex).map { getAddressLine(it) }
                }
                Log.i(TAG, getString(R.string.address_found))
                deliverResultToReceiver(
                    Constants.AddressIntent.SUCCESS_RESULT,
                    addressFragments.joinToString(separator = "\n")
                )
            }
        }
    }

    companion object {
        /**
         * Starts an intent in IntentService for fetching an address.
         */
        @JvmStatic
        fun searchForAddress(context: Context, receiver: ResultReceiver?, latLng: LatLng) {
            // The receiver may be null; the service still runs but no result is sent back.
            val intent = Intent(context, FetchAddressIntentService::class.java).apply {
                putExtra(Constants.AddressIntent.RECEIVER, receiver)
                putExtra(Constants.AddressIntent.LOCATION_DATA_EXTRA, latLng)
            }
            context.startService(intent)
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private fun deliverResultToReceiver(resultCode: Int, message: String) {
        // The text goes under RESULT_DATA_KEY, while resultCode tells success from failure.
        val bundle =
            Bundle().apply { putString(Constants.AddressIntent.RESULT_DATA_KEY, message) }
        receiver?.send(resultCode, bundle)
    }
}
