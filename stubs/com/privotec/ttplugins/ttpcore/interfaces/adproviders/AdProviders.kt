// Host replacement (stubs/): the SDK core's ad-provider interfaces, between the ad providers, the
// ads manager (the ad SDK) and the plug-ins.
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import android.util.Size
import android.view.View
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import org.json.JSONObject

enum class TTPAdType { BANNERS, REWARDED_ADS }

class TTPAd(val adNetwork: String, val adapterResponseInfo: String?)

class TTPILRDData(val revenue: Double, val currency: String)

interface TTPAdProvider {
    val isMediationInitiated: Boolean

    fun register(onMediationInitiated: () -> Unit)

    fun getBannersAdProvider(): TTPBannersAdProvider
}

interface TTPAdsManager {
    val adPlatform: String

    fun initializeMediation(onInitialized: () -> Unit)

    fun createBannerManager(listener: TTPBannerAdsListener): TTPBannerManager

    fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager
}

interface TTPBannerManager {
    var adKey: String?
    var requestCycleInterval: Int?
    val currentAdView: View?
    val adaptiveBannerSize: Size?

    fun startRequesting()

    fun stopRequesting()

    fun notifyBannerActive(isActive: Boolean)
}

interface TTPBannerAdsListener {
    fun sendAdRequestEvent(adUnitId: String?, adRequestId: String)

    fun onAdFailedToLoad(ttpAd: TTPAd, error: String)

    fun onAdLoaded(ad: TTPAd, revenue: Double?)

    fun onILRDData(ad: TTPAd, data: TTPILRDData)
}

interface TTPBannersAdProvider {
    fun setAdRequestParameters(adKey: String, requestCycleInSeconds: Int?)

    fun setListener(listener: TTPBannersEventsListener)

    fun startRequesting()

    fun stopRequesting()

    fun getAdView(): View?

    fun notifyIsBannerActive(isActive: Boolean)

    fun getAdaptiveBannerSize(): Size?
}

interface TTPBannersEventsListener {
    fun onAdFailedToLoad(error: String)

    fun onAdLoaded()

    fun onILRD(ilrdParams: JSONObject?)
}

fun interface TTPEarnedRewardListener {
    fun onUserEarnedReward(type: String, amount: Int, location: String)
}

interface TTPRewardedVideoManager {
    val location: String?
    val shownRewardedAd: TTPAd?

    fun startCaching()

    fun isLoaded(location: String?): Boolean

    fun show(location: String, rewardListener: TTPEarnedRewardListener)

    fun defaultRemoteConfigurationPassed()

    fun setConfiguration(mode: TTPRvMode)

    fun getLocationsWithTheSameKey(location: String): MutableList<String>

    fun updateLocationsConfiguration(updatedConfig: JSONObject?)
}

interface TTPRewardedAdsListener {
    fun sendAdRequest(adUnitId: String?, adRequestId: String)

    fun onLoaded(ad: TTPAd, revenue: Double?, location: String, adUnitId: String?, isWaterfall: Boolean)

    fun onFailedToLoad(ad: TTPAd, errorMessage: String, location: String, adUnitId: String?, isLastAdUnit: Boolean, isWaterfall: Boolean)

    fun onAdIsReady(adNetworkName: String, location: String)

    fun onAdIsNotReady(errorMessage: String, adNetworkName: String, location: String)

    fun onShown(ad: TTPAd)

    fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?)

    fun onClick(ad: TTPAd)

    fun onClosed(ad: TTPAd)

    fun disableAd(currentLocation: String)

    fun onAdRevenueReceived(amount: Double)

    fun onAdRevenuePaid(ad: TTPAd, data: TTPILRDData)

    fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData)

    fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData, adUnitId: String?)
}

interface TTPRewardedAdsProvider {
    fun startCaching()

    fun loaded(location: String?): Boolean

    fun show(location: String)

    fun setListener(listener: TTPRewardedVideoEventsListener)

    fun setRewardListener(listener: TTPEarnedRewardListener?)

    fun defaultRemoteConfigurationPassed()

    fun setConfiguration(mode: TTPRvMode)

    fun getLocationsWithTheSameKey(location: String): MutableList<String>

    fun updateLocationsConfiguration(updatedConfig: JSONObject?)
}

interface TTPRewardedVideoEventsListener {
    fun onAdLoaded(adNetwork: String, location: String)

    fun onAdFailedToLoad(adNetwork: String, errorMessage: String, location: String)

    fun onAdShown(adNetwork: String, location: String?)

    fun onAdFailedToShow(adNetwork: String, errorMessage: String?, location: String?)

    fun onAdClicked(adNetwork: String)

    fun onAdClosed(adNetwork: String, location: String?)

    fun disableAd(location: String)

    fun onAdRevenueReceived(amount: Double)

    fun onILRD(ilrdParams: JSONObject?)
}
