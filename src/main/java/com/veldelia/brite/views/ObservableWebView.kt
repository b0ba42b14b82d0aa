/*
 * WebView that calls an optional listener whenever a scroll change leaves the bottom edge of the
 * view at or past the end of the loaded page.
 */
package com.veldelia.brite.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import com.veldelia.brite.utils.logger.Log

import kotlin.jvm.JvmOverloads

class ObservableWebView : WebView {

    interface OnScrollToEndCallback {
        fun onReachedEnd()
    }

    var onScrollToEndCallback: OnScrollToEndCallback? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    )

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Converts the page height to view pixels by multiplying it by the current zoom scale and
        // flooring the result; for example, a contentHeight of 1000 at scale 1.5 gives 1500.
        val webViewContentHeight = Math.floor((contentHeight * scale).toDouble()).toInt()
        val webViewHeight = measuredHeight

        // The check runs on every scroll change while the view stays at the bottom, so the
        // listener can be called many times in a row.
        if (scrollY + webViewHeight >= webViewContentHeight) {
            Log.i("THE END", "reached")
            onScrollToEndCallback?.onReachedEnd()
        }

        super.onScrollChanged(l, t, oldl, oldt)
    }
}
