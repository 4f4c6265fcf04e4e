/*
 * Effect cleanup that stops loading before destroying the WebView, in that order.
 */
package com.brivafen.mobile

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(val web: WebView) : DisposableEffectResult {
    override fun dispose() {
        web.stopLoading()
        web.destroy()
    }
}
