/*
 * Supplies house-ad banners drawn in a WebView as one banner source. Construction registers with
 * Elephant, unzips the bundled ad files on an IO coroutine, and builds the WebView over the cache
 * folder. A new session fetches a fresh configuration from the server, and activation or resume
 * loads a banner. Show, click and failure callbacks from the WebView arrive through the listener
 * methods. A load is done only while the source is active and not paused; a load asked for before
 * unzipping ends is parked in a flag under stateLock and replayed once the files are ready.
 */
package com.privotec.ttplugins.tt_plugins_banners.integration

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.View
import com.privotec.ttplugins.tt_plugins_banners.integration.interfaces.BannerSourceListener
import com.privotec.ttplugins.tt_plugins_banners.integration.interfaces.BannersSource
import com.privotec.ttplugins.tt_plugins_banners.utils.createGenericAdSize
import com.privotec.ttplugins.tt_plugins_banners.utils.house_ads.BannersWebViewEventListener
import com.privotec.ttplugins.tt_plugins_banners.utils.house_ads.HouseBannersWebView
import com.privotec.ttplugins.tt_plugins_banners.utils.house_ads.loadHouseAdsConfigurationFromServer
import com.privotec.ttplugins.tt_plugins_banners.utils.house_ads.swapNewJson
import com.privotec.ttplugins.tt_plugins_banners.utils.house_ads.unZipHouseAds
import com.privotec.ttplugins.tt_plugins_banners.utils.house_ads.updateInstallationStatusForHouseAdsConfiguration
import com.privotec.ttplugins.tt_plugins_banners.utils.interfaces.BannersConfigManagerInterface
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.Elephant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

// Serves house ads banner ads using a WebView.
internal class HouseBannersSource(
    private val elephant: Elephant,
    private val httpConnectorFactory: TTPHttpConnectorFactory,
    private val activity: Activity?,
    private val analytics: Analytics?,
    private val configManager: BannersConfigManagerInterface,
    private val sizeProvider: (() -> Size?)? = null,
    private val listener: BannerSourceListener
) : BannersSource, Elephant.Listener, BannersWebViewEventListener {

    companion object {
        private const val TAG = "HouseBannersSource"
    }

    // session statistics
    private var currentSessionNumber: Long = 0

    // house banner life cycle
    private var houseBannersPaused: Boolean = false
    /**
     * Loads and impressions need this true and houseBannersPaused false; the two flags are set
     * independently, so resuming a deactivated source still loads nothing.
     */
    private var houseBannersActive: Boolean = false

    // house banner ad files status
    private val stateLock = Any()
    /**
     * Written and read together with houseAdFilesLoaded under stateLock, so a request made during
     * unzipping is replayed exactly once.
     */
    private var loadHouseBannerInWebViewAfterFilesLoaded: Boolean = false
    private var houseAdFilesLoaded: Boolean = false

    /**
     * Pixel size reported by getBannerSize; it stays 0x0 until the first load that passes every
     * check.
     */
    private var houseAdSize: Size = Size(0, 0)
    private var houseAdsCacheDir: String = ""
    private var houseBannersWebView: HouseBannersWebView? = null

    /**
     * The unzip coroutine runs on the IO dispatcher while the rest of init continues on the
     * caller's thread.
     */
    init {
        elephant.addListener(this)

        // unzip house banner files in background, and on completion load banner into the WebView if needed
        CoroutineScope(Dispatchers.IO).launch {
            Log.d(TAG, "init:: start unzipping house ads")
            unZipHouseAds(configManager.getCurrentConfig().appCacheDir, activity)
            Log.d(TAG, "init:: finished unzipping house ads")

            // The loaded flag is set and the pending request is taken and cleared in one locked
            // step, matching the check in loadHouseBannerInWebView.
            val hasPendingHouseAdsRequest = synchronized(stateLock) {
                houseAdFilesLoaded = true
                val hasPendingHouseAdsRequest = loadHouseBannerInWebViewAfterFilesLoaded
                loadHouseBannerInWebViewAfterFilesLoaded = false
                hasPendingHouseAdsRequest
            }

            // A replayed load runs on the IO thread, not on the thread that activated the source.
            if (hasPendingHouseAdsRequest)
                loadHouseBannerInWebView()
        }

        houseAdsCacheDir = configManager.getCurrentConfig().appCacheDir + "/ttp/houseads"
        // Without an activity no WebView exists, so getBannerView returns null.
        houseBannersWebView = activity?.let { HouseBannersWebView(it, houseAdsCacheDir, this) }
    }

    override fun getBannerView(): View? {
        return houseBannersWebView?.getView()
    }

    override fun getBannerSize(): Size {
        return houseAdSize
    }

    /**
     * The session number is kept even when house ads are disabled, and it is sent later as
     * sessionIndex in adShow events.
     */
    override fun onNewSession(sessionNumber: Long) {
        currentSessionNumber = sessionNumber

        if (isHouseAdsDisabled()) {
            Log.d(TAG, "onNewSession:: house ads disabled, skip loading from server")
            return
        }

        loadBannersFromServer()
    }

    /**
     * A load made here is deferred if the files are still being unzipped.
     */
    override fun activateSource() {
        Log.d(TAG, "activateSource::")
        houseBannersActive = true
        swapNewJson(houseAdsCacheDir)
        loadHouseBannerInWebView()
    }

    /**
     * Pausing only blocks later loads and impressions; the WebView keeps what it already shows.
     */
    override fun pauseSource() {
        Log.d(TAG, "pauseSource::")
        houseBannersPaused = true
    }

    override fun deactivateSource() {
        Log.d(TAG, "deactivateSource::")
        houseBannersActive = false
    }

    /**
     * Resume retries the load, which also covers a request that was dropped while paused.
     */
    override fun resumeSource() {
        Log.d(TAG, "resumeSource::")
        houseBannersPaused = false
        loadHouseBannerInWebView()
    }

    /**
     * Installation status is checked through isLocalApp, which asks Elephant.
     */
    override fun onInstalledAppsUpdated() {
        updateInstallationStatusForHouseAdsConfiguration(houseAdsCacheDir, ::isLocalApp)
    }

    override fun onShow(impressionUrl: String?, appId: String?) {
        Log.d(TAG, "onShow:: impressionUrl = $impressionUrl, appId = $appId")

        // impressions are only reported while banners are active and not paused
        if (areBannersRunning()) {
            logAnalytics("adShow", getAdShowEventParameters())

            // A null URL skips the network ping, but the adShow event is still logged.
            if (impressionUrl != null)
                CoroutineScope(Dispatchers.IO).launch {
                    sendAppsFlyerImpression(impressionUrl)
                }
        }
    }

    override fun onClick(store: String?, appId: String?, link: String?) {
        Log.d(TAG, "onClick:: store = $store, appId = $appId, link = $link")
        // The store argument is not used; "google" is always passed.
        TTPAppLauncher().OpenAppImpl("google", appId, link, activity)
    }

    /**
     * A WebView failure is reported as a failed load whatever the current state.
     */
    override fun onFailed(errorMessage: String?) {
        Log.d(TAG, "onFailed:: errorMessage = $errorMessage")
        listener.onLoad(false)
    }

    private fun areBannersRunning() : Boolean {
        return houseBannersActive && !houseBannersPaused
    }

    private fun loadHouseBannerInWebView() {
        Log.d(TAG, "loadHouseBannerInWebView")

        // When not running, the call returns without notifying the listener.
        if (!areBannersRunning())
            return

        if (isHouseAdsDisabled()) {
            Log.d(TAG, "loadHouseBannerInWebView:: house ads disabled, notify failure")
            listener.onLoad(false)
            return
        }

        // if ad source was activated before unzipping is complete, wait for unzipping before trying to load.
        val shouldLoadHouseBanner = synchronized(stateLock) {
            if (houseAdFilesLoaded) {
                true
            } else {
                loadHouseBannerInWebViewAfterFilesLoaded = true
                false
            }
        }

        if (!shouldLoadHouseBanner) {
            return
        }

        // An app-provided size is taken as pixels and divided by density for the WebView; for
        // example, 1080x150 px at density 3.0 gives 360x50 dp, and toInt drops any fraction.
        val houseSizeProvidedByApp = sizeProvider?.invoke()
        if (houseSizeProvidedByApp != null) {
            houseAdSize = houseSizeProvidedByApp

            // house ad size needs to be in dp
            val density = activity?.resources?.displayMetrics?.density ?: 1f

            houseBannersWebView?.loadHouseAds(
                (houseAdSize.width / density).toInt(), (houseAdSize.height / density).toInt(),
                TTPUtils.getAdvertisingId())
        } else {
            // The generic size is in dp. The WebView gets it unchanged, and houseAdSize stores it
            // in pixels. For example, 320x50 dp at density 2.0 gives 640x100 px. Without an
            // activity the metrics stay empty, so houseAdSize is 0x0.
            val genericLoadAdSize =
                createGenericAdSize(activity, configManager.getCurrentConfig().isLandscape)
            val displayMetrics = DisplayMetrics()
            activity?.resources?.displayMetrics?.let { displayMetrics.setTo(it) }
            // convert generic ad size from dp to pixels
            houseAdSize = Size(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    genericLoadAdSize.first.toFloat(), displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    genericLoadAdSize.second.toFloat(), displayMetrics).toInt()
            )

            houseBannersWebView?.loadHouseAds(genericLoadAdSize.first,
                genericLoadAdSize.second, TTPUtils.getAdvertisingId())
        }

        // report banner load was successful
        listener.onLoad(true)
    }

    /**
     * Any JSONException gives null, which logAnalytics replaces with an empty object.
     */
    private fun getAdShowEventParameters(): JSONObject? {
        return try {
            JSONObject().apply {
                put("adType",  "BANNERS")
                put("adProvider",  "HouseAds")
                put("location",  "NA")
                put("sessionIndex", currentSessionNumber)
                put("mediation_instance_id", "NA")
                put("mediation_group_name",  "NA")
                put("mediation_ab_test",  "NA")
                put("mediation_ab_variant",  "NA")
                put("inHouse",  1)
                put("ilrd_publisher_revenue", 0)
            }
        } catch (exception: JSONException) {
            Log.e(TAG, "getAdShowEventParameters:: failed to create params for adShow event", exception)
            null
        }
    }

    private fun loadBannersFromServer() {
        Log.d(TAG, "loadBannersFromServer::")
        val houseAdsServerDomain = configManager.getCurrentConfig().houseAdsServerDomain
        // With no server domain configured, no configuration is fetched.
        if (houseAdsServerDomain != null) {
            CoroutineScope(Dispatchers.IO).launch {
                loadHouseAdsConfigurationFromServer(configManager.getCurrentConfig().appId,
                    houseAdsServerDomain, httpConnectorFactory, houseAdsCacheDir, ::isLocalApp)
            }
        }
    }

    private fun isHouseAdsDisabled() : Boolean {
        return configManager.getCurrentConfig().houseAdsDisabled
    }

    private fun logAnalytics(eventName: String, properties: JSONObject?) {
        analytics?.logEvent(4L, eventName, properties ?: JSONObject(), false, true)
    }

    private fun sendAppsFlyerImpression(impressionUrl: String) {
        HttpConnector(true).startDownload(impressionUrl)
    }

    /**
     * Passed as a callback to the configuration helpers, which ask through it whether an app is
     * installed.
     */
    internal fun isLocalApp(packageName: String): Boolean {
        return elephant.isLocalApp(packageName)
    }
}
