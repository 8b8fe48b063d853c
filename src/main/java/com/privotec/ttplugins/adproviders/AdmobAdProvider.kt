/*
 * Sets up the AdMob ad provider that the SDK core registers as TTPAdProvider. When it is
 * constructed, it asks the TTPAdsManager to initialise mediation; once that callback fires, it
 * sets isMediationInitiated and runs, in order, every callback given to register. The banners
 * provider is created lazily on the first getBannersAdProvider call and receives this object as
 * its TTPAdProviderInternal. The provider hands its request, loaded and ready events back through
 * that interface, and each one becomes a named Analytics event.
 */
package com.privotec.ttplugins.adproviders

import android.util.Log
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import org.json.JSONObject

/**
 * The AdMob ad provider: has the ads manager initialise mediation and then tells its register
 * callbacks, serves the banners provider, and sends the providers' ad events to Analytics.
 */
class AdmobAdProvider(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdProvider, TTPAdProviderInternal {

    companion object {
        private const val TAG = "AdmobAdProvider"
        private const val ANALYTICS_TARGETS = 4L
    }

    private val analytics = serviceMap.getService(Analytics::class.java)
    /**
     * The list is only walked when the mediation callback fires, so a callback registered after
     * that is stored but not run by this class.
     */
    private val mediationInitCallbacks = mutableListOf<() -> Unit>()
    /**
     * Created on first use and then reused, so every caller gets the same banners provider.
     */
    private val admobBannersProvider: TTPBannersAdProvider by lazy { AdmobBannersProvider(serviceMap, this) }

    override var isMediationInitiated = false
        private set

    init {
        // Throws NullPointerException when the map has no TTPAdsManager, so the ads manager must
        // be added before this provider is constructed.
        serviceMap.getService(TTPAdsManager::class.java)!!.initializeMediation {
            Log.d(TAG, "init:: mediation initiated")
            isMediationInitiated = true
            mediationInitCallbacks.forEach { it() }
        }
    }

    override fun register(onMediationInitiated: () -> Unit) {
        mediationInitCallbacks.add(onMediationInitiated)
    }

    override fun getBannersAdProvider(): TTPBannersAdProvider = admobBannersProvider

    override fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String) {
        logEvent("adRequest", JSONObject()
            .put("adType", adType.name)
            .put("adUnitId", adUnitId)
            .put("adRequestId", adRequestId))
    }

    override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: String?, adUnitId: String?) {
        logEvent("adLoadedInfo", JSONObject()
            .put("adType", adType.name)
            .put("adapterResponseInfo", adapterResponseInfo)
            .put("adUnitId", adUnitId))
    }

    override fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        revenue: Double?,
        error: String?,
        adUnitId: String?
    ) {
        // isReady picks the event name. A null revenue, error or adUnitId removes that key: for
        // example, isReady=false, error="no fill" and revenue=null log adNotReady with error but
        // without revenue.
        logEvent(if (isReady) "adReady" else "adNotReady", JSONObject()
            .put("adType", adType.name)
            .put("adNetwork", adNetwork)
            .put("revenue", revenue)
            .put("error", error)
            .put("adUnitId", adUnitId))
    }

    private fun logEvent(eventName: String, parameters: JSONObject) {
        Log.d(TAG, "logEvent:: eventName = $eventName, parameters = $parameters")
        // With no Analytics service in the map, the event is only written to Logcat.
        analytics?.logEvent(ANALYTICS_TARGETS, eventName, parameters, false, true)
    }
}
