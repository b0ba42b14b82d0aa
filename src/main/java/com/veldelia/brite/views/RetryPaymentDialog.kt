/*
 * Full-screen dialog that asks the user to settle a pending payment. When its view is created it
 * loads the active rentals, keeps the rental id of the first payment and shows the amount in a
 * hint. The retry button then sends that id to the payment endpoint. Errors, failures and an empty
 * payment list each show a toast and dismiss the dialog. Callbacks that arrive after the fragment
 * has left its activity return early.
 */
package com.veldelia.brite.views

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.MyCallback
import com.veldelia.brite.api.payment.RequestMakePayment
import com.veldelia.brite.api.rental.ActiveRentalsResult
import com.veldelia.brite.api.rental.Payment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetryPaymentDialog : DialogFragment() {
    private var contentView: View? = null
    var rentalId: Int? = null

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // MATCH_PARENT in both directions makes the dialog window fill the screen.
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            // A fully transparent window background lets only the inflated layout draw.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached, so a later onCreateView call returns the same view instead
        // of inflating a new one. The container only supplies layout parameters, because
        // attachToRoot is false.
        if (contentView == null) contentView = activity!!.layoutInflater.inflate(R.layout.dialog_retry_payment, container, false)
        return contentView
    }

    companion object {
        /**
         * rentalId is left null here and is filled in by the rental lookup.
         */
        fun newInstance(): RetryPaymentDialog {
            return RetryPaymentDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lookup starts by hiding both buttons, so retry is not visible until a payment and
        // its rental id have been loaded.
        getActiveRentals()
        getView()!!.findViewById<AppCompatButton>(R.id.retryPayment).setOnClickListener { retryPendingPayment() }
        getView()!!.findViewById<AppCompatButton>(R.id.cancelPayment).setOnClickListener { dismissAllowingStateLoss() }
    }

    /**
     * Holds the latest retry call, and each tap replaces it.
     */
    private var retryPaymentRequest: Call<APIResult>? = null

    internal var api = App.retrofit.create(API.Payment::class.java)
    /**
     * Exceptions thrown by the superclass call are caught and printed, so they do not propagate
     * out of this callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            super.onActivityCreated(savedInstanceState)
        } catch (e: Exception) {
            System.out.print("errror in doalod $e")
            e.stackTrace
        }
    }

    /**
     * Switches between the two buttons and the progress spinner; it needs the view to exist.
     */
    private fun setLoading(isLoading: Boolean) {
        view!!.findViewById<AppCompatButton>(R.id.cancelPayment).visibility = if (isLoading) View.GONE else View.VISIBLE
        view!!.findViewById<AppCompatButton>(R.id.retryPayment).visibility = if (isLoading) View.GONE else View.VISIBLE
        view!!.findViewById<ProgressBar>(R.id.loadingProgress).visibility = if (isLoading) View.VISIBLE else View.GONE
    }


    /**
     * Every outcome of this call dismisses the dialog, so loading is never turned off here. An
     * answer that comes after the dialog is gone is dropped.
     */
    private fun retryPendingPayment() {
        setLoading(true)
        val requestMakePayment = RequestMakePayment(rentalId.toString())
        retryPaymentRequest = api.payPendingPayment(requestMakePayment)

        if (retryPaymentRequest != null) {
            retryPaymentRequest!!.enqueue(object : Callback<APIResult> {
                override fun onResponse(call: Call<APIResult>?, response: Response<APIResult>?) {
                    if (activity == null) return
                    if (response != null && response.isSuccessful) {
                        // On success the toast shows the message from the response body.
                        Toast.makeText(activity, response.body()?.data?.message, Toast.LENGTH_LONG).show()
                        dismissAllowingStateLoss()
                    } else {
                        Toast.makeText(activity, getApiError(response), Toast.LENGTH_LONG).show()
                        dismissAllowingStateLoss()
                    }
                }

                override fun onFailure(call: Call<APIResult>?, t: Throwable?) {
                    if (activity == null) return
                    Toast.makeText(activity, getString(R.string.oops_error), Toast.LENGTH_LONG).show()
                    dismissAllowingStateLoss()
                }
            })
        }
    }

    /**
     * Uses its own Rental service rather than the Payment api field above.
     */
    private fun getActiveRentals() {
        setLoading(true)
        val requestApi = App.retrofit.create(API.Rental::class.java)
        val call = requestApi.getActiveRental()
        call.enqueue(object : MyCallback<ActiveRentalsResult>() {
            override fun handleSuccess(response: Response<ActiveRentalsResult>) {
                if (activity == null) return
                if (response.isSuccessful && response.body() != null) {
                    // Success is accepted only with a non-null body that holds at least one
                    // payment; otherwise the dialog closes with the generic error.
                    if (response.body()!!.data.payments.size > 0) {
                        val payment: Payment = response.body()!!.data.payments[0]  // get only the first item ie: unpaid payment
                        rentalId = payment.rentalId
                        setLoading(false)
                        // Builds the hint from the pending payment text, an optional amount and a
                        // fixed sentence. For example, a chargeAmount of "$4.50" with currency "€"
                        // gives "of €4.50", and a null or empty amount leaves that part out.
                        view!!.findViewById<TextView>(R.id.textPaymentPendingHint).text = getString(R.string.pending_payment) + ' ' + (
                                if (payment.chargeAmount != null && payment.chargeAmount!!.isNotEmpty())
                                    "of " + payment.chargeAmount!!.replace("$", App.userData.currency)
                                else "")+". Clear it now to continue using our service."
                    } else {
                        Toast.makeText(activity, getString(R.string.oops_error), Toast.LENGTH_LONG).show()
                        dismissAllowingStateLoss()
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.oops_error), Toast.LENGTH_LONG).show()
                    dismissAllowingStateLoss()
                }
            }

            override fun onFailure(call: Call<ActiveRentalsResult>, t: Throwable) {
                if (activity == null) return
                Toast.makeText(activity, getString(R.string.oops_error), Toast.LENGTH_LONG).show()
                dismissAllowingStateLoss()
            }

            // Codes routed here close the dialog with the generic error, just as failures do.
            override fun handleUser(responseCode: Int) {
                if (activity == null) return
                Toast.makeText(activity, getString(R.string.oops_error), Toast.LENGTH_LONG).show()
                dismissAllowingStateLoss()
            }
        })
    }

    /**
     * Parses the error body as an APIResult and returns its message. A missing body or a parse
     * failure throws inside the try and falls back to the internet error text, as a null response
     * does.
     */
    private fun getApiError(response: Response<*>?): String? {
        return if (response != null) {
            try {
                Gson().fromJson(response.errorBody()?.string(), APIResult::class.java).data.message
            } catch (x: Exception) {
                x.printStackTrace()
                getString(R.string.internet_error)
            }

        } else getString(R.string.internet_error)
    }
}
