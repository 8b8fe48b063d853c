// Host replacement (stubs/): the SDK core's analytics, remote config, billing and Elephant services.
// Analytics logs and keeps its events instead of sending them; remote config hands on the parameters
// it is given instead of fetching them; billing is a stand-in that always answers unpaid; Elephant
// asks the package manager and tells its listeners when a package is added or removed.
package com.privotec.ttplugins.ttpcore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.Elephant
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import java.util.Collections
import org.json.JSONObject

class AnalyticsImpl(override val isDebugEvents: Boolean = false) : Analytics {
    val events: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())
    val userProperties = mutableMapOf<String, String>()

    override fun logEvent(targets: Long, eventName: String, parameters: JSONObject, immediate: Boolean, internal: Boolean) {
        Log.i("Analytics", "logEvent:: $eventName $parameters")
        events.add(eventName to parameters)
    }

    override fun setUserProperties(properties: Map<String, String>) {
        Log.i("Analytics", "setUserProperties:: $properties")
        userProperties.putAll(properties)
    }
}

class RemoteConfigImpl : RemoteConfig {
    private val listeners = mutableListOf<RemoteConfig.Listener>()

    override fun addListener(listener: RemoteConfig.Listener) {
        listeners.add(listener)
    }

    fun onRemoteConfigFetched(parameters: JSONObject?) {
        listeners.forEach { it.onRemoteConfigReady(parameters) }
    }
}

class BillingImpl : Billing {
    override fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased) {}

    override fun isNoAdsItemPurchased(): Boolean = false
}

class ElephantImpl(private val context: Context) : Elephant {
    private val listeners = mutableListOf<Elephant.Listener>()

    init {
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                listeners.forEach { it.onInstalledAppsUpdated() }
            }
        }, filter)
    }

    override fun addListener(listener: Elephant.Listener) {
        listeners.add(listener)
    }

    override fun isLocalApp(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
