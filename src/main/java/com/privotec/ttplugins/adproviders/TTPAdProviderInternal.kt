/*
 * Declares the callbacks through which AdmobAdProvider turns each call into one Analytics event;
 * callers can leave the defaulted error and ad-unit arguments out.
 */
package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

/**
 * The ad events that the ad providers hand to their ad provider, to be sent to Analytics.
 */
interface TTPAdProviderInternal {
    fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String)

    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: String?, adUnitId: String? = null)

    fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        revenue: Double?,
        error: String? = null,
        adUnitId: String? = null
    )
}
