/*
 * Serves banner files from a local directory to a WebView through WebViewAssetLoader, and builds a
 * response for every requested path even when the file is missing.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads

import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection

internal class BannersCacheDirPathHandler(
    private val bannerFilesDir: String
) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse {
        Log.d("HouseBannersWebView", "handle:: path = $path")

        // The path is resolved under bannerFilesDir. The MIME type is guessed from the file name,
        // with octet-stream when it is unknown.
        val file = File(bannerFilesDir, path)
        var mime = URLConnection.guessContentTypeFromName(file.name)
        if (mime == null) {
            mime = "application/octet-stream"
        }

        // A missing file and a failed open both leave the stream null, and a failed open is also
        // logged and reported as non-fatal.
        val inputStream = try {
             if (file.exists()) {
                 FileInputStream(file)
             } else {
                 null
             }
        } catch (e: IOException) {
            Log.e("HouseBannersWebView", "handle:: failed to open file: $path", e)
            TTPBreadCrumbs.reportNonFatalException(e)
            null
        }

        // Headers tell the WebView not to cache the file and allow any origin to read it.
        return WebResourceResponse(mime, "UTF-8", inputStream).apply {
            responseHeaders = mapOf(
                "Cache-Control" to "no-cache",
                "Access-Control-Allow-Origin" to "*"
            )
        }
    }
}
