// Host replacement (stubs/): the SDK core's service interfaces that the plug-in calls.
package com.privotec.ttplugins.ttpcore.interfaces

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import org.json.JSONObject

interface Analytics {
    val isDebugEvents: Boolean

    fun logEvent(targets: Long, eventName: String, parameters: JSONObject, immediate: Boolean, internal: Boolean)

    fun setUserProperties(properties: Map<String, String>)
}

interface TTPIHealthEventsManager {
    var bannersKey: String?
}

interface Banners {
    enum class Action { PAUSE, RESUME }

    fun requestBannerAction(action: Action, actionSource: String)

    fun getServiceVersion(): String
}

interface BannersUnityBridge {
    fun show(): Boolean

    fun hide(): Boolean

    fun getAdHeight(): Int
}

interface Billing {
    fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased)

    fun isNoAdsItemPurchased(): Boolean
}

interface Elephant {
    interface Listener {
        fun onInstalledAppsUpdated()
    }

    fun addListener(listener: Listener)

    fun isLocalApp(packageName: String): Boolean
}

interface RemoteConfig {
    interface Listener {
        fun onRemoteConfigReady(parameters: JSONObject?)
    }

    fun addListener(listener: Listener)
}
