/*
 * Connects a banner WebView to BannersWebViewEventListener. Resource requests are served through
 * the given WebViewAssetLoader, load errors become onFailed, and privotec-scheme navigations
 * become show or click events instead of page loads. The listener is assigned after construction
 * and may be null, in which case events are dropped.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

internal class BannersWebViewClient(
    private val assetLoader: WebViewAssetLoader
) : WebViewClient() {

    var listener: BannersWebViewEventListener? = null

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        Log.d("HouseBannersWebView", "onReceivedError:: error = ${error?.description}")
        // A null description is passed on as null.
        listener?.onFailed(error?.description?.toString())
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        Log.d("HouseBannersWebView", "shouldInterceptRequest:: request = ${request.url}")
        // The loader returns null for URLs that no handler matches, so the WebView fetches those
        // normally.
        return assetLoader.shouldInterceptRequest(request.url)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.d("HouseBannersWebView", "shouldOverrideUrlLoading:: request = ${request?.url}")

        // privotec: URLs are events from the banner page, not navigations. A non-empty view
        // parameter means an impression, otherwise a click. Returning true stops the WebView from
        // loading them.
        request?.url?.let { uri ->

            if (uri.scheme.equals("privotec", ignoreCase = true)) {
                val id = uri.getQueryParameter("id")
                val link = uri.getQueryParameter("link")
                val view = uri.getQueryParameter("view")
                val impressionUrl = uri.getQueryParameter("impressionUrl")

                if (!view.isNullOrEmpty()) {
                    listener?.onShow(impressionUrl, id)
                } else {
                    listener?.onClick("google", id, link)
                }
                return true
            }
            // The WebView loads any other scheme itself, and the super call is reached only when
            // the request or its URL is null.
            return false
        }

        return super.shouldOverrideUrlLoading(view, request)
    }
}
