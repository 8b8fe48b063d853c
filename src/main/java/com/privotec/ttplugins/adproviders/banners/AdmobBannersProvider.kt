/*
 * Wraps a shared banner manager behind the banners provider interface and relays its results to
 * one registered listener. The constructor creates that manager from the ads manager with this
 * object as its callback target, so its load, failure and impression reports come back through
 * onAdLoaded, onAdFailedToLoad and onILRDData. startRequesting either starts the manager at once
 * or, while mediation is not yet initiated, sets a flag that the callback registered in init
 * checks before starting. Load results also reach the internal provider, but only when analytics
 * debug events were on at construction. Impression data goes through TTPImpressionHandler before
 * the listener sees it.
 */
package com.privotec.ttplugins.adproviders.banners

import android.util.Log
import android.util.Size
import android.view.View
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.TTPIHealthEventsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

class AdmobBannersProvider(serviceMap: TTPServiceManager.ServiceMap, private val adProvider: TTPAdProvider) :
    TTPBannersAdProvider, TTPBannerAdsListener {

    /**
     * The cast fails with a ClassCastException at construction if the given provider does not
     * implement TTPAdProviderInternal.
     */
    private val adProviderInternal = adProvider as TTPAdProviderInternal
    /**
     * Passing this makes this class the manager's listener; the !! throws at construction if no
     * ads manager service is registered.
     */
    private val bannerManager: TTPBannerManager = serviceMap.getService(TTPAdsManager::class.java)!!.createBannerManager(this)
    private val healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
    private var listener: TTPBannersEventsListener? = null
    /**
     * Only startRequesting sets this, and nothing in this class clears it, so every later run of
     * the registered callback starts requesting again, even after stopRequesting.
     */
    private var startRequestingOnMediationInit = false
    private val impressionHandler = TTPImpressionHandler(serviceMap, AD_TYPE)
    /**
     * Read once here, so a later change to isDebugEvents does not alter which debug events this
     * instance sends.
     */
    private val isDebug: Boolean = serviceMap.getService(Analytics::class.java)!!.isDebugEvents

    companion object {
        private const val TAG = "AdmobBannersProvider"
        private val AD_TYPE = TTPAdType.BANNERS
    }

    init {
        // Deferred start: requesting begins once mediation has been initialised
        adProvider.register { if (startRequestingOnMediationInit) startRequesting() }
    }

    override fun setAdRequestParameters(adKey: String, requestCycleInSeconds: Int?) {
        Log.d(TAG, "setAdRequestParameters:: adKey = $adKey, requestCycleInSeconds = $requestCycleInSeconds")
        bannerManager.adKey = adKey
        bannerManager.requestCycleInterval = requestCycleInSeconds
        // The health manager is optional; when it is absent the key goes only to the banner
        // manager.
        healthManager?.apply { bannersKey = adKey }
    }

    override fun setListener(listener: TTPBannersEventsListener) {
        Log.d(TAG, "setListener:: listener of class = " + listener.javaClass.simpleName)
        this.listener = listener
    }

    override fun startRequesting() {
        if (adProvider.isMediationInitiated) {
            Log.d(TAG, "startRequesting:: mediation initiated")
            bannerManager.startRequesting()
        } else {
            Log.d(TAG, "startRequesting:: mediation not initiated")
            // stopRequesting does not clear this flag, so a deferred start still fires when the
            // registered callback runs.
            startRequestingOnMediationInit = true
        }
    }

    override fun getAdView(): View? {
        Log.d(TAG, "getAdView::")
        // Impressions handled after the view is fetched see a null interMode.
        impressionHandler.interMode = null
        return bannerManager.currentAdView
    }

    override fun notifyIsBannerActive(isActive: Boolean) {
        Log.d(TAG, "notifyIsBannerActive:: isActive = $isActive")
        bannerManager.notifyBannerActive(isActive)
    }

    override fun getAdaptiveBannerSize(): Size? = bannerManager.adaptiveBannerSize

    override fun stopRequesting() {
        Log.d(TAG, "stopRequesting::")
        bannerManager.stopRequesting()
    }

    override fun sendAdRequestEvent(adUnitId: String?, adRequestId: String) {
        // The given ad unit id is ignored and null is passed instead; nothing is sent when debug
        // events are off.
        if (isDebug) adProviderInternal.sendAdRequestEvent(AD_TYPE, null, adRequestId)
    }

    override fun onAdFailedToLoad(ttpAd: TTPAd, error: String) {
        Log.d(TAG, "onAdFailedToLoad:: error = $error")
        TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToLoad:adNetwork=${ttpAd.adNetwork}")
        if (isDebug) {
            // The debug reports use the ad's adapter response info and a failed ready event
            // carrying the error text; the listener below is told whether or not debug is on.
            adProviderInternal.sendAdLoadedInfo(AD_TYPE, ttpAd.adapterResponseInfo)
            adProviderInternal.sendAdReadyEvent(
                false,
                ttpAd.adNetwork,
                AD_TYPE,
                ttpAd,
                null,
                error
            )
        }
        listener?.onAdFailedToLoad(error)
    }

    override fun onAdLoaded(ad: TTPAd, revenue: Double?) {
        Log.d(TAG, "onAdLoaded:: revenue = $revenue")
        TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdLoaded:adNetwork=${ad.adNetwork}")
        if (isDebug) {
            adProviderInternal.sendAdLoadedInfo(AD_TYPE, ad.adapterResponseInfo)
            adProviderInternal.sendAdReadyEvent(true, ad.adNetwork, AD_TYPE, ad, revenue)
        }
        listener?.onAdLoaded()
    }

    override fun onILRDData(ad: TTPAd, data: TTPILRDData) {
        Log.d(TAG, "onILRDData:: data = $data")
        // The impression is recorded before the listener receives the Unity parameters built from
        // the same data and ad network.
        impressionHandler.handleImpression(ad, data)
        listener?.onILRD(impressionHandler.createILRDParametersForUnity(data, ad.adNetwork))
    }
}
