/*
 * Builds JSON payloads for one ad type: the ILRD parameters sent to Unity and Analytics, the
 * ad-show parameters, and a custom impression event. It also reports impressions and show failures
 * to Analytics. location and interMode are mutable and read at build time, so callers set them
 * before building a payload, and one handler carries them across calls.
 */
package com.privotec.ttplugins.adproviders

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * Builds the impression, ad-show and ILRD parameters of one ad type, and sends impressions and
 * show failures to Analytics.
 */
class TTPImpressionHandler(serviceMap: TTPServiceManager.ServiceMap, private val adType: TTPAdType) {

    companion object {
        private const val TAG = "TTPImpressionHandler"
        private const val ANALYTICS_TARGETS = 4L
    }

    private val analytics = serviceMap.getService(Analytics::class.java)
    private val sessionManager = serviceMap.getService(TTPSessionMgr::class.java)

    // Where the ad is shown, and the inter mode; both are left out of the parameters while null.
    var location: String? = null
    var interMode: String? = null

    /**
     * The impression payload is the ILRD parameters plus adUnitId; a null adUnitId leaves that key
     * out.
     */
    fun handleImpression(ad: TTPAd, data: TTPILRDData, adUnitId: String? = null) {
        Log.d(TAG, "handleImpression:: adNetwork = ${ad.adNetwork}, revenue = ${data.revenue}")
        logEvent("adImpression", createILRDParametersForUnity(data, ad.adNetwork).put("adUnitId", adUnitId))
    }

    fun createILRDParametersForUnity(data: TTPILRDData, adNetwork: String): JSONObject = JSONObject()
        .put("adType", adType.name)
        .put("adNetwork", adNetwork)
        .put("revenue", data.revenue)
        .put("currency", data.currency)
        .put("location", location)
        .put("interMode", interMode)

    /**
     * Returns null when ad is null. A missing location becomes "NA" and a missing session manager
     * gives sessionIndex 0: for example, location=null with session 3 gives "location":"NA",
     * "sessionIndex":3.
     */
    fun getAdShowEventParameters(ad: TTPAd?): JSONObject? = ad?.let {
        JSONObject()
            .put("adType", adType.name)
            .put("adProvider", it.adNetwork)
            .put("location", location ?: "NA")
            .put("sessionIndex", sessionManager?.sessionNumber ?: 0L)
            .put("interMode", interMode)
    }

    /**
     * Returns null without an ad. With no ILRD data, value falls back to 0.0 and currency to
     * "USD".
     */
    fun createFirebaseCustomAdImpressionEvent(data: TTPILRDData?, ad: TTPAd?): JSONObject? = ad?.let {
        JSONObject()
            .put("ad_platform", "AdMob")
            .put("ad_source", it.adNetwork)
            .put("ad_format", adType.name)
            .put("value", data?.revenue ?: 0.0)
            .put("currency", data?.currency ?: "USD")
    }

    /**
     * The payload uses the adType argument, not the handler's own type, while location is still
     * the handler's.
     */
    fun sendAdShowFailedEvent(adType: TTPAdType, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "sendAdShowFailedEvent:: errorMessage = $errorMessage")
        logEvent("adShowFailed", JSONObject()
            .put("adType", adType.name)
            .put("error", errorMessage)
            .put("adUnitId", adUnitId)
            .put("location", location))
    }

    /**
     * Nothing is sent when the map has no Analytics service.
     */
    private fun logEvent(eventName: String, parameters: JSONObject) {
        analytics?.logEvent(ANALYTICS_TARGETS, eventName, parameters, false, true)
    }
}
