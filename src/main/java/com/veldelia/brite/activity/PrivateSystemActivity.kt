/*
 * Lets the user join a private system with a code, either typed in or scanned. The scanner dialog
 * sends its result back as a local broadcast, which the receiver registered in onPostCreate passes
 * on. Typed codes, from the submit button or the keyboard's done action, go through doSubmit. Both
 * paths end in getPrivateSystem, which fetches the system and, on success, opens
 * SystemRegisterActivity and finishes. The guide dialog is shown each time onPostCreate runs and
 * again from its icon.
 */
package com.veldelia.brite.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.system.PrivateSystem
import com.veldelia.brite.base.BaseActivity
import com.veldelia.brite.utils.PermissionUtil
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.vision.VisionFragment
import kotlinx.android.synthetic.main.activity_private_system.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PrivateSystemActivity : BaseActivity() {

    private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_system)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        supportActionBar?.hide()

        imageGoBack.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        buttonSubmit.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                doSubmit()
            }
        })
        // The scanner opens only on a tap when both permissions are already held; a tap that
        // triggers a permission request must be repeated after it is granted.
        scanPrivateSystemCode.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (haveAllPermissions()) {
                    val fragment = VisionFragment()
                    fragment.show(supportFragmentManager, "tag_scan_private_system_code")
                }
            }
        })
        // Registered here and unregistered in onDestroy, so scanned codes are received for the
        // activity's whole life after creation.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                IntentFilter("Goodbits.brite.PrivateSystemCode"))
        showGuide()
        imageGuide.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                showGuide()
            }
        })
        textPrivateSystemCode.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSubmit()
                }
                // Returning false lets the default editor action handling run as well.
                return false
            }
        })
    }

    private fun doSubmit() {
        val secretCode = textPrivateSystemCode.text
        // Only a code of exactly six characters is sent; for example, "12345" shows the
        // invalid-code message. Codes arriving by broadcast bypass this check.
        if (secretCode.length == 6) getPrivateSystem(secretCode.toString())
        else showSnackBar(currentFocus, getString(R.string.enter_valid_code))
    }

    private fun showGuide() {
        val dialogFragment = GuideScreenDialogFragment()
        dialogFragment.show(supportFragmentManager, "")
    }

    var mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The code is read from the "data" extra of the broadcast.
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.run {
                val secretCode = getStringExtra("data")
                Log.v("secret code received")
                getPrivateSystem(secretCode)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiver)
    }

    /**
     * Checks the write permission first and asks for at most one missing permission per call.
     * Without write permission it requests that alone; with it but without the camera, it requests
     * the camera. It returns true only when both are held.
     */
    private fun haveAllPermissions(): Boolean {
        if (PermissionUtil.haveWritePermission(this)) {
            if (PermissionUtil.haveCameraPermission(this)) {
                return true
            } else {
                PermissionUtil.requestCameraPermissionIfNeeded(this)
            }
        } else {
            PermissionUtil.requestWritePermission(this,
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
        }
        return false
    }

    fun getPrivateSystem(secretCode: String) {
        // The progress dialog opened here is dismissed first in both the response and failure
        // callbacks.
        showProgressDialog(getString(R.string.system_selection_activity_getting_system_details))
        val systemAPI = App.retrofit.create(API.System::class.java)
        systemAPI.getPrivateSystem(secretCode).enqueue(object : Callback<PrivateSystem> {
            override fun onResponse(call: Call<PrivateSystem>, response: Response<PrivateSystem>) {
                dismissProgressDialog()
                // Success needs a 2xx response, a non-null body and non-null data; any other case
                // shows the message from getApiError.
                if (response.isSuccessful && response.body() != null) {
                    val privateSystem = response.body()
                    if (privateSystem!!.data != null) {
                        SystemRegisterActivity.START(this@PrivateSystemActivity, privateSystem!!.data)
                        // Finishing removes this screen, so going back from registration does not
                        // return here.
                        finish()
                    } else {
                        showSnackBar(currentFocus, getApiError(response))
                    }
                } else {
                    showSnackBar(currentFocus, getApiError(response))
                }
            }

            // Transport failures, such as no connection, show a generic internet error rather than
            // an API message.
            override fun onFailure(call: Call<PrivateSystem>, t: Throwable) {
                dismissProgressDialog()
                showSnackBar(currentFocus, getString(R.string.internet_error))
            }
        })
    }

    override fun refresh() {

    }
}
