/*
 * Adapts a rewarded-video manager to the rewarded ads provider interface, with this object as the
 * manager's callback target. Show, caching, configuration and location queries go straight to the
 * manager, and the manager's load, show, click, close and revenue callbacks are forwarded to the
 * events listener. Reward grants reach the separate reward listener through the lambda passed to
 * show. The first ad's eCPM is computed once, saved in local storage and set as an analytics user
 * property; on later constructions init restores it and the flag blocks a new one. Which revenue
 * callback feeds that eCPM depends on the mediation type, read from the ads manager's platform
 * name.
 */
package com.privotec.ttplugins.adproviders.rvs

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import kotlin.math.roundToInt
import org.json.JSONObject

class AdmobRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderInternal
) : TTPRewardedAdsProvider, TTPRewardedAdsListener {
    companion object {
        private const val TAG = "AdmobRewardedAdsProvider"
        private const val USERPREFS_FIRST_AD_ECPM = "ttpFirstAdECPM"
    }

    private var adEventsListener: TTPRewardedVideoEventsListener? = null
    private var earnedRewardListener: TTPEarnedRewardListener? = null
    /**
     * The manager is built with this as its listener; the !! throws at construction if no ads
     * manager is registered.
     */
    private val rewardedVideoManager: TTPRewardedVideoManager =
        serviceMap.getService(TTPAdsManager::class.java)!!.createRewardedVideoManager(
            this
        )
    private val localStorage = serviceMap.getService(TTPLocalStorage::class.java)!!
    private val analytics = serviceMap.getService(Analytics::class.java)
    private val adType = TTPAdType.REWARDED_ADS
    private val impressionHandler = TTPImpressionHandler(serviceMap, adType)
    /**
     * Only the exact value "max" selects MAX; any other platform name, such as "admob" or
     * "applovin", falls back to ADMOB.
     */
    private val mediationType: TTPMediationType = when(serviceMap.getService(TTPAdsManager::class.java)!!.adPlatform){
        "max" -> TTPMediationType.MAX
        else -> TTPMediationType.ADMOB
    }
    /**
     * Set either by init, when an eCPM is already stored, or by onFirstAdRevenue, so the first-ad
     * eCPM is stored and reported at most once per stored value.
     */
    private var isFirstAdECPMSent = false

    init {
        // -1 means no first-ad eCPM has been stored yet
        localStorage.getFloat(USERPREFS_FIRST_AD_ECPM, -1f).takeIf { it != -1f }?.let {
            setUserPropertyECPM(it)
            isFirstAdECPMSent = true
        }
    }

    override fun defaultRemoteConfigurationPassed() {
        rewardedVideoManager.defaultRemoteConfigurationPassed()
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun getLocationsWithTheSameKey(location: String): MutableList<String> {
        return rewardedVideoManager.getLocationsWithTheSameKey(location)
    }

    override fun updateLocationsConfiguration(updatedConfig: JSONObject?) {
        rewardedVideoManager.updateLocationsConfiguration(updatedConfig)
    }

    override fun show(location: String) {
        // Location and interMode are set before showing, so impression handling and onClosed,
        // which reads impressionHandler.location, refer to this show.
        impressionHandler.location = location
        impressionHandler.interMode = null
        // The reward listener is read when the reward arrives, not when show is called; if it is
        // null then, the reward is dropped.
        rewardedVideoManager.show(location) { type, amount, rewardLocation ->
            earnedRewardListener?.onUserEarnedReward(type, amount, rewardLocation)
        }
    }

    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        adEventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        earnedRewardListener = listener
    }

    override fun loaded(location: String?) =rewardedVideoManager.isLoaded(location)

    private fun getAdShowEventParameters(): JSONObject? {
        return impressionHandler.getAdShowEventParameters(rewardedVideoManager.shownRewardedAd)
    }

    private fun createFirebaseAdImpressionEvent(): JSONObject? {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedVideoManager.shownRewardedAd)
    }

    private fun setUserPropertyECPM(adECPM: Float) {
        Log.d(TAG, "setUserPropertyECPM::adECPM=$adECPM")
        // The eCPM is rounded to a whole number and sent as a string, for example 2.5 becomes "3"
        // and 1.2 becomes "1"; nothing is sent if analytics is absent.
        analytics?.setUserProperties(hashMapOf("adECPM" to adECPM.roundToInt().toString()))
    }

    private fun onFirstAdRevenue(revenue: Float) {
        if (isFirstAdECPMSent) return
        // For example, a revenue of 0.0025 gives an eCPM of 2.5.
        val adECPM = revenue * 1000 //ecpm
        // Persisting comes first, so a later construction restores this value in init instead of
        // waiting for new revenue.
        localStorage.setFloat(USERPREFS_FIRST_AD_ECPM, adECPM)
        isFirstAdECPMSent = true
        setUserPropertyECPM(adECPM)
    }

    override fun onAdIsReady(adNetworkName: String, location: String) {
        adEventsListener?.onAdLoaded(adNetworkName, location)
    }

    override fun onAdIsNotReady(errorMessage: String, adNetworkName: String, location: String) {
        adEventsListener?.onAdFailedToLoad(adNetworkName, errorMessage, location)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        location: String,
        adUnitId: String?,
        isLastAdUnit: Boolean,
        isWaterfall: Boolean
    ) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // The ad unit id is reported only for waterfall loads; a failed ready event follows only
        // for the last ad unit, so earlier failures in a waterfall send load info alone.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isWaterfall) adUnitId else null)
        if (isLastAdUnit) adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, null)
    }

    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        location: String,
        adUnitId: String?,
        isWaterfall: Boolean
    ) {
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isWaterfall) adUnitId else null)
        // Unlike the failure path, the ad unit id is passed to the ready event whether or not this
        // is a waterfall load.
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId)
    }

    override fun onAdRevenueReceived(amount: Double) {
        Log.d(TAG, "onAdRevenueReceived:$amount")
        adEventsListener?.onAdRevenueReceived(amount)
        // With MAX the first-ad eCPM comes from this callback, with ADMOB from onAdRevenuePaid, so
        // each mediation type records it from one source only.
        if (mediationType == TTPMediationType.MAX) onFirstAdRevenue(amount.toFloat())
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage, adUnitId)
        // The location comes from the manager here and in onShown, while onClosed uses the
        // location stored by show.
        adEventsListener?.onAdFailedToShow(ad.adNetwork, errorMessage, rewardedVideoManager.location)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d("TTPRewardedVideoAd", "onAdShown:location=${impressionHandler.location}")
        // The show parameters and impression event are built here only to be logged; nothing is
        // sent from this method except the listener call.
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - ${getAdShowEventParameters()}")
        Log.d("TTPRewardedVideoAd", "local log - %s , params - %s".format(
                "custom_ad_impression",
                createFirebaseAdImpressionEvent()
            )
        )
        adEventsListener?.onAdShown(ad.adNetwork, rewardedVideoManager.location)
    }

    override fun disableAd(currentLocation: String) {
        adEventsListener?.disableAd(currentLocation)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        adEventsListener?.onAdClosed(ad.adNetwork, impressionHandler.location)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onAdRevenuePaid(ad: TTPAd, data: TTPILRDData) {
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(data, ad.adNetwork))
        // Revenue from ILRD data feeds the first-ad eCPM only under ADMOB mediation; the Unity
        // parameters go to the listener in either case.
        if (mediationType == TTPMediationType.ADMOB) onFirstAdRevenue(data.revenue.toFloat())
    }

    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData, adUnitId: String?) {
        Log.d(TAG, "OnPaidEventListener::adValue=" + data.revenue)
        // The ad unit id, when given, is passed through so the impression can be attributed to it.
        impressionHandler.handleImpression(ad, data, adUnitId)
    }

    override fun onILRDDataReceived(ad: TTPAd, data: TTPILRDData) {
        // The overload without an ad unit id records the impression with a null id.
        onILRDDataReceived(ad, data, null)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        // Unlike the banners provider, request events here are sent regardless of the analytics
        // debug setting.
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }
}
