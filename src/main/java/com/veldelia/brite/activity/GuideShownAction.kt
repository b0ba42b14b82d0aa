/*
 * Records in the app's user data that the guide has been shown.
 */
package com.veldelia.brite.activity

import com.veldelia.brite.App

internal object GuideShownAction : () -> Unit {

    override fun invoke() {
        App.userData.isGuideShown = true
    }
}
