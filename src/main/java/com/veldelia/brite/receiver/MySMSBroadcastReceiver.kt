/*
 * Receives SMS Retriever broadcasts and passes a one-time code, or a timeout, to the single
 * listener set through initOTPListener. Until a listener is set, every broadcast is dropped.
 */
package com.veldelia.brite.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class MySMSBroadcastReceiver : BroadcastReceiver() {

    /**
     * Only one listener is held, so a later initOTPListener call replaces the earlier one.
     */
    private var otpReceiver: OTPReceiveListener? = null

    fun initOTPListener(receiver: OTPReceiveListener) {
        this.otpReceiver = receiver
    }

    override fun onReceive(context: Context, intent: Intent) {

            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras!!
                // Status codes other than SUCCESS and TIMEOUT fall through with no callback.
                when ((extras[SmsRetriever.EXTRA_STATUS] as Status).statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get SMS message contents
                        var otp = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                        // Messages without this exact phrase are ignored, so the listener only
                        // hears matching texts.
                        if (otpReceiver != null && otp.contains("password. This password is valid for 10 minutes.")) {
                            Log.d("SMS RECEIVED",otp)
                            // The one-time code is taken from characters 4 to 7 of the message
                            if (otp.length > 4)
                            otp = otp.substring(4,8)
                            // The length check guards only the substring. Logging and the callback
                            // run either way, so a message of four characters or fewer is passed
                            // on whole.
                            Log.d("SMS RECEIVED",otp)
                            otpReceiver?.onOTPReceived(otp)
                        }
                    }
                    CommonStatusCodes.TIMEOUT -> {
                        // Waiting for SMS timed out
                        if (otpReceiver != null) otpReceiver?.onOTPTimeOut()
                    }
                }
            }
        }

    interface OTPReceiveListener {

        fun onOTPReceived(otp: String)

        fun onOTPTimeOut()
    }
}
