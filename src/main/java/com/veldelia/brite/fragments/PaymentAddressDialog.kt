/*
 * Collects a postal address in a full-screen dialog built around Stripe's ShippingInfoWidget, with
 * the phone field hidden. The host sets a callback through setOnSubmit or onClickSubmit. Pressing
 * submit validates every shown field. On success the dialog is dismissed and the widget's
 * ShippingInformation goes to that callback; otherwise a long toast asks for valid details. Cancel
 * just dismisses.
 */
package com.veldelia.brite.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.veldelia.brite.R
import com.stripe.android.model.ShippingInformation
import com.stripe.android.view.ShippingInfoWidget

class PaymentAddressDialog : DialogFragment() {
    private var contentView: View? = null
    private val TAG = "FullScreenDialog"

    /**
     * Defaults to a no-op, so submitting without a callback set just closes the dialog.
     */
    var onClickSubmit: (ShippingInformation?) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    /**
     * Fills the screen with a transparent window background; unlike the guide dialog, this one
     * stays cancelable.
     */
    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog!!.window!!.setLayout(width, height)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept in contentView and returned on later calls, so the same view
        // is reused instead of inflated again.
        if (contentView == null) {
            contentView = activity!!.layoutInflater.inflate(R.layout.testview, container, false)
        }
        return contentView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Field names for setHiddenFields; only the phone field is hidden.
        val hiddenFields = ArrayList<String>()
        hiddenFields.add("phone")
        requireView().findViewById<ShippingInfoWidget>(R.id.addressView).setHiddenFields(hiddenFields)


        requireView().findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener {
            this.dismiss()
        }
        requireView().findViewById<AppCompatButton>(R.id.buttonSubmit).setOnClickListener {
            // The callback runs only when validateAllFields passes, so it never receives values
            // that failed validation.
            if (requireView().findViewById<ShippingInfoWidget>(R.id.addressView).validateAllFields()) {
                this.dismiss()
                onClickSubmit(requireView().findViewById<ShippingInfoWidget>(R.id.addressView).shippingInformation)
            } else {
                Toast.makeText(context, getString(R.string.provide_valid_details), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        fun newInstance(): PaymentAddressDialog {
            return PaymentAddressDialog()
        }

        var shippingInformation: ShippingInformation? = null
    }

    /**
     * Replaces onClickSubmit, the same as assigning the property directly.
     */
    fun setOnSubmit(function: (ShippingInformation?) -> Unit) {
        this.onClickSubmit = function
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // An exception from the base onActivityCreated is caught and printed to standard output,
        // and setup carries on without it.
        try {
            super.onActivityCreated(savedInstanceState)
        } catch (e: Exception) {
            System.out.print("errror in doalod $e")
            e.stackTrace
        }
    }

}
