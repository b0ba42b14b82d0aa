package com.veldelia.brite.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient
import com.veldelia.brite.R
import com.veldelia.brite.base.BaseActivity
import kotlinx.android.synthetic.main.activity_main_tnc.*

/**
 * Shows a system's privacy policy page. Accept returns RESULT_OK; leaving any other way returns
 * RESULT_CANCELED. A policy already accepted is shown without the accept button.
 */
class MainTNC : BaseActivity() {

    companion object {
        private const val EXTRA_ACCEPTED = "isAccepted"
        private const val EXTRA_URL = "url"

        fun START(activity: Activity, isAccepted: Boolean, url: String, requestCode: Int) {
            val intent = Intent(activity, MainTNC::class.java)
            intent.putExtra(EXTRA_ACCEPTED, isAccepted)
            intent.putExtra(EXTRA_URL, url)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_tnc)
        hideActionBar()

        if (intent.getBooleanExtra(EXTRA_ACCEPTED, false)) {
            buttonAccept.visibility = View.GONE
        }
        // Links inside the policy open here rather than in a browser.
        webViewTNC.webViewClient = WebViewClient()
        webViewTNC.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    fun accept(view: View) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun refresh() {

    }
}
