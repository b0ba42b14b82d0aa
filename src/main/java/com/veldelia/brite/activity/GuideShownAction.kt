package com.veldelia.brite.activity

import com.veldelia.brite.App

internal object GuideShownAction : () -> Unit {

    /**
     * Marks the guide as shown in App.userData and returns Unit.
     */
    override fun invoke() {
        App.userData.isGuideShown = true
    }
}
