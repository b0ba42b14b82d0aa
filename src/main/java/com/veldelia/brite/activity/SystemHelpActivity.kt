/*
 * Shows the system account's name, phone, email and extra info in a help screen, and lets the user
 * open an email app or the dialer for that contact. All fields are filled once in onCreate from
 * App.userData, and refresh does nothing, so later changes to userData are not shown until the
 * screen is recreated. callPhone takes a View, the shape of a layout click handler.
 */
package com.veldelia.brite.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.base.BaseActivity

class SystemHelpActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_help)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
//        System Account Information.
        findViewById<EditText>(R.id.textSystemName).setText(App.userData?.systemName)
        findViewById<EditText>(R.id.textSystemPhone).setText(App.userData?.systemPhone)
        findViewById<EditText>(R.id.textSystemEmail).setText(App.userData?.systemEmail)
        findViewById<EditText>(R.id.textSystemDescription).setText(App.userData?.systemAdditionalInfo)
        // Runs after the description text is set, so SystemRegisterActivity.justify acts on the
        // loaded text.
        SystemRegisterActivity.justify(findViewById<EditText>(R.id.textSystemDescription))
//        Email Click
        findViewById<EditText>(R.id.textSystemEmail).setOnClickListener {
            // ACTION_SENDTO with a mailto URI is offered only to apps that handle email.
            val intent=Intent(Intent.ACTION_SENDTO)
            intent.setData(Uri.parse("mailto:"+App.userData?.systemEmail))
            startActivity(intent)
        }
    }

    override fun refresh() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The home item is the up arrow enabled in onCreate; after going back, the call still
            // falls through to super, whose result is returned.
            android.R.id.home -> this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun callPhone(view: View) {
        // Dialing starts only for a non-empty phone; ACTION_DIAL opens the dialer with the number
        // filled in and does not place the call.
        if(!App.userData?.systemPhone.isNullOrEmpty()){
            val intent=Intent(Intent.ACTION_DIAL)
            intent.setData(Uri.parse("tel:"+App.userData?.systemPhone))
            startActivity(intent)
        }
    }
}
