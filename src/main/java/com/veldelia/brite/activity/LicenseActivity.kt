package com.veldelia.brite.activity

import com.veldelia.brite.base.BaseActivity

class LicenseActivity : BaseActivity() {
    /**
     * There is no state to reload, so refresh does nothing.
     */
    override fun refresh() {

    }
}
