package com.veldelia.brite.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.LocalBroadcastManager
import android.telephony.SmsMessage
import com.veldelia.brite.constant.Constants
import java.util.Scanner

/**
 * Handle an intent broadcasted by the system when an SMS with a one time password is received.
 */
class SmsReceiver : BroadcastReceiver()
{

    /**
     * Each PDU is checked on its own, so the marker sentence must fall within a single PDU's body.
     */
    override fun onReceive(context: Context, intent: Intent)
    {
        // Retrieves a map of extended data from the intent.
        val bundle = intent.extras
        //Gets the SMS message
        val pdus = bundle?.get("pdus") as Array<*>


        for (pdu in pdus) {
            // Format of the PDU, used by the two-argument createFromPdu.
            val format = intent.extras!!.getString("format")
            // Construct a SmsMessage from a raw PDU.
            val message =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // If the device is running Android 6.0 (API level 23) or higher.
                {
                    SmsMessage.createFromPdu(pdu as ByteArray, format)
                } else {
                    SmsMessage.createFromPdu(pdu as ByteArray)
                }

            //Checks whether the incoming message contains the one time password.
            val smsBody = message.messageBody
            if (smsBody != null) {
                if (smsBody.contains("is your DIESA password. This password is valid for 10 minutes.")){

                    val scanner = Scanner(smsBody)
                    scanner.useDelimiter("[^\\d]+")
                    try{
                        val otpCode = scanner.nextInt()
                        // once password broadcast.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Constants.ACTIONS.OTP_RECEIVED).putExtra("otp",otpCode))
                    }catch (e: Exception)
                    {
                        e.printStackTrace()
                    }finally {
                        scanner.close()
                    }
                }
            }
        }
    }
}
