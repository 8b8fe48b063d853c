// Host replacement (stubs/): the SDK core's HTTP connector, real HTTP GETs with HttpURLConnection.
package com.privotec.ttplugins.ttpcore.common.httpconnector

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

open class TTPHttpConnectorFactory {
    fun createHttpConnector(): HttpConnector = HttpConnector(true)
}

class HttpConnector(private val followRedirects: Boolean) {
    companion object {
        private const val TAG = "HttpConnector"
        private const val TIMEOUT_MILLIS = 15_000
    }

    /** GETs the url; the body as text, or null when the request fails. */
    fun startDownload(url: String): String? = get(url) { it.readBytes().toString(Charsets.UTF_8) }

    /** GETs the url into a file of the folder named as the url's last segment; true when written. */
    fun startDownload(url: String, folder: String): Boolean = get(url) { input ->
        val file = File(folder, url.substringAfterLast('/'))
        file.parentFile?.mkdirs()
        file.outputStream().use { input.copyTo(it) }
    } != null

    private fun <T> get(url: String, read: (java.io.InputStream) -> T): T? = try {
        // A domain without a scheme, as configured, is reached over https.
        val connection = URL(if (url.contains("://")) url else "https://$url").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = followRedirects
        connection.connectTimeout = TIMEOUT_MILLIS
        connection.readTimeout = TIMEOUT_MILLIS
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.use(read)
            } else {
                Log.w(TAG, "startDownload:: $url answered ${connection.responseCode}")
                null
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        Log.w(TAG, "startDownload:: $url failed: $e")
        null
    }
}
