package com.veldelia.brite.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library's Fragment (28.0.0) has no requireView(); the fragments here call it.
 */
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view.")
