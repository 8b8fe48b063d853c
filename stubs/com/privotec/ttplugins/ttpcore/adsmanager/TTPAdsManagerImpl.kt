// Stand-in (stubs/) for the ad SDK behind TTPAdsManager. Mediation initialises on the main looper
// after start. A banner manager loads a solid placeholder view with "Ad" on it when its key looks
// like an ad unit id, fails otherwise, and reports an ILRD after a load. A rewarded manager caches
// one ad, and on show reports it shown, its revenue, the reward and its close.
package com.privotec.ttplugins.ttpcore.adsmanager

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import java.util.UUID
import org.json.JSONObject

class TTPAdsManagerImpl(private val context: Context, override val adPlatform: String = "admob") : TTPAdsManager {
    companion object {
        private const val AD_NETWORK = "AdMob"
        private const val REVENUE = 0.0025
    }

    private val handler = Handler(Looper.getMainLooper())
    var bannerManager: TTPBannerManager? = null
        private set

    override fun initializeMediation(onInitialized: () -> Unit) {
        handler.post(onInitialized)
    }

    override fun createBannerManager(listener: TTPBannerAdsListener): TTPBannerManager =
        BannerManager(listener).also { bannerManager = it }

    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager =
        RewardedVideoManager(listener)

    private inner class BannerManager(private val listener: TTPBannerAdsListener) : TTPBannerManager {
        override var adKey: String? = null
        override var requestCycleInterval: Int? = null
        override var currentAdView: View? = null

        override val adaptiveBannerSize: Size
            get() = context.resources.displayMetrics.let { Size(it.widthPixels, (50 * it.density).toInt()) }

        override fun startRequesting() {
            handler.post {
                val ad = TTPAd(AD_NETWORK, null)
                listener.sendAdRequestEvent(adKey, UUID.randomUUID().toString())
                if (adKey?.startsWith("ca-app-pub-") != true) {
                    listener.onAdFailedToLoad(ad, "no fill: $adKey is not an ad unit id")
                    return@post
                }
                currentAdView = TextView(context).apply {
                    text = "Ad"
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0))
                }
                listener.onAdLoaded(ad, REVENUE)
                listener.onILRDData(ad, TTPILRDData(REVENUE, "USD"))
            }
        }

        override fun stopRequesting() {
            currentAdView = null
        }

        override fun notifyBannerActive(isActive: Boolean) {}
    }

    private inner class RewardedVideoManager(private val listener: TTPRewardedAdsListener) : TTPRewardedVideoManager {
        override var location: String? = null
        override var shownRewardedAd: TTPAd? = null
        private var cachedAd: TTPAd? = null

        override fun startCaching() {
            handler.post {
                val ad = TTPAd(AD_NETWORK, null)
                listener.sendAdRequest(null, UUID.randomUUID().toString())
                cachedAd = ad
                listener.onLoaded(ad, REVENUE, "", null, false)
                listener.onAdIsReady(AD_NETWORK, "")
            }
        }

        override fun isLoaded(location: String?): Boolean = cachedAd != null

        override fun show(location: String, rewardListener: TTPEarnedRewardListener) {
            val ad = cachedAd ?: return listener.onShowFailed(TTPAd(AD_NETWORK, null), "no ad loaded", null)
            cachedAd = null
            this.location = location
            shownRewardedAd = ad
            listener.onShown(ad)
            val data = TTPILRDData(REVENUE, "USD")
            listener.onILRDDataReceived(ad, data)
            listener.onAdRevenuePaid(ad, data)
            listener.onAdRevenueReceived(REVENUE)
            rewardListener.onUserEarnedReward("reward", 1, location)
            listener.onClosed(ad)
        }

        override fun defaultRemoteConfigurationPassed() {}

        override fun setConfiguration(mode: TTPRvMode) {}

        override fun getLocationsWithTheSameKey(location: String): MutableList<String> = mutableListOf(location)

        override fun updateLocationsConfiguration(updatedConfig: JSONObject?) {}
    }
}
