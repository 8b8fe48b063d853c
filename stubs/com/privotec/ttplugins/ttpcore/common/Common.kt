// Host replacement (stubs/): the SDK core's common services that the plug-in calls: breadcrumbs,
// local storage, app info, configuration, utils and the app launcher, done with Android and the JDK.
package com.privotec.ttplugins.ttpcore.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object TTPBreadCrumbs {
    fun writeBreadCrumb(breadCrumb: String) {
        Log.i("TTPBreadCrumbs", breadCrumb)
    }

    fun reportNonFatalException(exception: Throwable) {
        Log.w("TTPBreadCrumbs", "non-fatal exception", exception)
    }
}

class TTPLocalStorage(context: Context) {
    private val preferences = context.getSharedPreferences("ttp_local_storage", Context.MODE_PRIVATE)

    fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    fun setFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
    }
}

class TTPAppInfo(val activity: Activity) {
    val cacheDir: String = activity.cacheDir.absolutePath
    val appId: String = activity.packageName
}

class TTPConfiguration(private val configuration: JSONObject) {
    fun getConfiguration(name: String): JSONObject = configuration.optJSONObject(name) ?: JSONObject()
}

object TTPUtils {
    /** The service version without its build numbers: "6.0.0.142.3" gives "6.0.0". */
    fun parseServiceVersion(version: String): String = version.split('.').take(3).joinToString(".")

    /** No advertising-id service here: the id that Android gives when ad tracking is limited. */
    fun getAdvertisingId(): String = "00000000-0000-0000-0000-000000000000"

    /** True when both hold the same content, whatever the order of their keys. */
    fun compareJsons(first: JSONObject, second: JSONObject): Boolean = plain(first) == plain(second)

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}

class TTPAppLauncher {
    /** Opens the app's store page: its link when given, else the store's page of the app id. */
    fun OpenAppImpl(store: String, appId: String?, link: String?, activity: Activity?) {
        val uri = Uri.parse(link ?: "market://details?id=$appId")
        Log.i("TTPAppLauncher", "OpenAppImpl:: store = $store, uri = $uri")
        try {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Log.w("TTPAppLauncher", "OpenAppImpl:: no app opens $uri", e)
        }
    }
}
