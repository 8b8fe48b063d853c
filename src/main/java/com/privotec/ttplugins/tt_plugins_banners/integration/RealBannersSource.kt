/*
 * Wraps the ad provider's banners interface as a banner source. In init it registers for
 * configuration updates and provider events, and passes the ad key and display time to the
 * provider whenever a config has a key. Lifecycle calls map onto starting or stopping requests and
 * active-state notices, and the provider's load, failure and ILRD events go straight to the
 * listener.
 */
package com.privotec.ttplugins.tt_plugins_banners.integration

import android.util.Log
import android.util.Size
import android.view.View
import com.privotec.ttplugins.tt_plugins_banners.integration.interfaces.BannerSourceListener
import com.privotec.ttplugins.tt_plugins_banners.integration.interfaces.BannersSource
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfig
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfigListener
import com.privotec.ttplugins.tt_plugins_banners.utils.interfaces.BannersConfigManagerInterface
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersEventsListener
import org.json.JSONObject

// Banner source backed by the ad provider's real banners.
class RealBannersSource(
    adProvider: TTPAdProvider,
    configManager: BannersConfigManagerInterface,
    private val listener: BannerSourceListener
) : BannersSource, TTPBannersEventsListener, BannersConfigListener {

    companion object {
        private const val TAG = "RealBannersSource"
    }

    /**
     * Obtained once at construction and used by every method.
     */
    private val bannersProvider: TTPBannersAdProvider = adProvider.getBannersAdProvider()

    init {
        configManager.addListener(this)
        // A config without a key leaves the provider's request parameters unset.
        configManager.getCurrentConfig().key?.let {
            bannersProvider.setAdRequestParameters(it, configManager.getCurrentConfig().adDisplayTime)
        }

        bannersProvider.setListener(this)
    }

    override fun getBannerView(): View? {
        return bannersProvider.getAdView()
    }

    /**
     * Unlike the house source, this size can be null.
     */
    override fun getBannerSize(): Size? {
        return bannersProvider.getAdaptiveBannerSize()
    }

    override fun onNewSession(sessionNumber: Long) {
        // nothing to do here
    }

    override fun activateSource() {
        Log.d(TAG, "activateSource::")
        bannersProvider.startRequesting()
    }

    /**
     * Pause and resume only toggle the active notice; requesting continues until deactivateSource.
     */
    override fun pauseSource() {
        Log.d(TAG, "pauseSource::")
        bannersProvider.notifyIsBannerActive(false)
    }

    /**
     * Deactivation always reports a failed load to the listener, even when nothing failed.
     */
    override fun deactivateSource() {
        Log.d(TAG, "deactivateSource")
        bannersProvider.stopRequesting()

        // report banner request wasn't successful
        listener.onLoad(false)
    }

    override fun resumeSource() {
        Log.d(TAG, "resumeSource")
        bannersProvider.notifyIsBannerActive(true)
    }

    override fun onConfigUpdate(newConfig: BannersConfig) {
        Log.d(TAG, "onConfigUpdate:: newConfig = $newConfig")

        // An update with a null key is ignored, so earlier parameters stay in effect.
        newConfig.key?.let {
            bannersProvider.setAdRequestParameters(it, newConfig.adDisplayTime)
        }
    }

    override fun onAdFailedToLoad(error: String) {
        Log.d(TAG, "onAdFailedToLoad:: error = $error")
        listener.onLoad(false)
    }

    override fun onAdLoaded() {
        Log.d(TAG, "onAdLoaded::")
        listener.onLoad(true)
    }

    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d(TAG, "onILRD:: ilrdParams = $ilrdParams")
        listener.onILRD(ilrdParams)
    }
}
