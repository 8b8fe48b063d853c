/*
 * Shows house ads in a WebView that loads local banner files through a WebViewAssetLoader on a
 * virtual https domain built from the app's package name. The constructor attaches the listener to
 * BannersWebViewClient and posts the WebView's creation to the main looper. loadHouseAds posts its
 * load to the same looper, so a call made after construction is queued behind the creation.
 * getView returns null until that posted creation has run.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import java.util.Locale

private const val TAG = "HouseBannersWebView"

internal class HouseBannersWebView(
    ctx: Context,
    bannerFilesDir: String,
    listener: BannersWebViewEventListener
) {
    companion object {
        private const val ASSETS_DOMAIN_SUFFIX = ".assets"
    }
    private var webView: WebView? = null
    /**
     * Lowercased so the asset loader's domain and the URL built in loadHouseAds use the same host
     * string.
     */
    private val packageName = ctx.packageName.lowercase(Locale.ROOT)
    private val assetLoader = WebViewAssetLoader.Builder()
        .setDomain(packageName + ASSETS_DOMAIN_SUFFIX)
        .addPathHandler("/houseads/", BannersCacheDirPathHandler(bannerFilesDir))
        .build()


    private val bannersClient = BannersWebViewClient(assetLoader)

    init {
        Log.d(TAG, "init::")
        bannersClient.listener = listener
        Handler(Looper.getMainLooper()).post {
            webView = WebView(ctx).apply {
                settings.apply {
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    // Bypassing the WebView's HTTP cache makes each load read the current files
                    // served by the asset loader.
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    builtInZoomControls = false
                    // With file and content access off, local files reach the page only through
                    // the asset loader's https paths.
                    allowFileAccess = false
                    allowContentAccess = false
                }
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                setBackgroundColor(Color.TRANSPARENT)
                scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                webViewClient = bannersClient
            }
        }
    }
    fun loadHouseAds(width: Int, height: Int, idfa: String) {
        val url = "https://$packageName$ASSETS_DOMAIN_SUFFIX/houseads/index.html?height=$height&width=$width&idfa=$idfa"
        Log.d(TAG, "loadHouseAds:: url = $url")
        Handler(Looper.getMainLooper()).post {
            webView?.loadUrl(url)
        }
    }
    fun getView(): View? {
        return webView
    }
}
