/*
 * Activity built on BaseActivity; its refresh hook does nothing.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.base.BaseActivity

class LicenseActivity : BaseActivity() {
    override fun refresh() {

    }
}
