/*
 * Drives the banners plug-in and the AdMob providers end to end under Robolectric, each test with
 * its own TestHost. Every host is recorded in hosts so that the @After method stops its house-ads
 * server even after a failed assertion. Most tests follow one order: startBanners, then
 * showRealBanner, then one action, then a check on the strip view, the heights sent to Unity, or
 * the Analytics event names. Waits poll the main looper rather than sleeping a fixed time.
 */
package com.privotec.ttplugins

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.privotec.ttplugins.tt_plugins_banners.TTPBannerImpl
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.Banners
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plug-in and the ad providers, driven as the SDK core and Unity drive them. */
@RunWith(RobolectricTestRunner::class)
class BannersPluginTest {
    /**
     * Filled by host(); emptied only as the JVM drops the test instance, which is why stopServers
     * walks the list.
     */
    private val hosts = mutableListOf<TestHost>()

    /**
     * Always creates a fresh host so tests never share an activity, a server folder or the
     * recorded messages.
     */
    private fun host(bannersConfig: JSONObject = JSONObject().put("bannersAdMobKey", AD_UNIT_ID), debugEvents: Boolean = false) =
        TestHost(bannersConfig, debugEvents = debugEvents).also { hosts.add(it) }

    @After
    fun stopServers() = hosts.forEach { it.stop() }

    @Test
    fun startTellsUnityBannersAreReadyAndHandsTheConfiguredKeyOn() {
        val host = host()
        TTPBannerImpl(host.serviceMap, JSONObject().put("orientation", "portrait"))
        // Construction alone sends exactly one Unity message, so OnBannersReady must not be
        // followed by a status change before show().
        assertEquals(listOf("OnBannersReady" to ""), host.unity.messages)
        // The configured key reaches the ads manager's banner manager as soon as the plug-in is
        // created.
        assertEquals(AD_UNIT_ID, host.adsManager.bannerManager!!.adKey)
    }

    @Test
    fun showLoadsTheRealBannerIntoAFullWidthBottomStrip() {
        // With house ads disabled, nothing else can fill the strip, so show() reports false until
        // the real banner has loaded.
        val host = host(JSONObject().put("bannersAdMobKey", AD_UNIT_ID).put("houseAdsDisabled", true))
        val banners = host.startBanners()
        assertFalse(banners.show())
        host.showRealBanner(banners)
        assertTrue(banners.show())
        val strip = host.strip()!!
        assertEquals(View.VISIBLE, strip.visibility)
        // The strip is a full-width FrameLayout pinned to the bottom of the content view unless
        // the remote config asks for the top.
        assertEquals(Gravity.BOTTOM, (strip.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, strip.layoutParams.width)
        // 50 is the height showRealBanner waits for in the last status message.
        assertEquals(50, banners.getAdHeight())
    }

    @Test
    fun hideRemovesTheStripAndTellsUnityHeightZero() {
        val host = host()
        val banners = host.startBanners()
        host.showRealBanner(banners)
        banners.hide()
        assertEquals(View.GONE, host.strip()!!.visibility)
        // last() reads the final status message, so an earlier height of 50 does not affect the
        // check.
        assertEquals(0, host.heights().last())
        assertEquals(0, banners.getAdHeight())
    }

    @Test
    fun bannerActionsHideWhileAnySourcePauses() {
        val host = host()
        val banners = host.startBanners()
        host.showRealBanner(banners)
        banners.requestBannerAction(Banners.Action.PAUSE, "menu")
        banners.requestBannerAction(Banners.Action.PAUSE, "shop")
        banners.requestBannerAction(Banners.Action.RESUME, "menu")
        assertEquals(View.GONE, host.strip()!!.visibility)
        banners.requestBannerAction(Banners.Action.RESUME, "shop")
        assertEquals(View.VISIBLE, host.strip()!!.visibility)
    }

    @Test
    fun theActivityPausingHidesTheBannerAndResumingShowsIt() {
        val host = host()
        val banners = host.startBanners()
        host.showRealBanner(banners)
        // Pausing the activity alone hides the strip, with no call from Unity.
        host.activityController.pause()
        assertEquals(View.GONE, host.strip()!!.visibility)
        host.activityController.resume()
        assertEquals(View.VISIBLE, host.strip()!!.visibility)
    }

    @Test
    fun aNewSessionFetchesTheHouseAdsConfigurationFromTheServer() {
        val host = host()
        // The configuration is written before startBanners so the fetch triggered by the resume
        // finds it.
        serveHouseAds(host.serverRoot, host.activity.packageName, 20, serverApp(host.server, host.serverRoot, "com.example.spacerace"))
        host.startBanners()
        val newConfig = File(host.houseAdsDir, "houseAds_new.json")
        host.waitUntil { newConfig.exists() }
        val app = JSONObject(newConfig.readText()).getJSONArray("apps").getJSONObject(0)
        assertEquals("com.example.spacerace", app.getString("bundleId"))
        // The saved thumbnail is resolved against houseAdsDir, so the stored value has become a
        // local file name in place of the server URL, and the file has been downloaded.
        assertTrue(File(host.houseAdsDir, app.getString("thumbnail")).exists())
    }

    @Test
    fun aNoAdsPurchaseStopsAndHidesTheBanners() {
        val host = host()
        val banners = host.startBanners()
        host.showRealBanner(banners)
        // After the purchase, the view is released, Unity is told height 0, and show() refuses
        // from then on.
        banners.noAdsPurchased(true)
        assertEquals(View.GONE, host.strip()!!.visibility)
        assertEquals(0, host.heights().last())
        assertNull(host.adsManager.bannerManager!!.currentAdView)
        assertFalse(banners.show())
    }

    @Test
    fun remoteConfigSetsKeyDisplayTimeAlignmentAndDisable() {
        val host = host()
        val banners = host.startBanners()
        val key = "ca-app-pub-1111111111111111/1111111111"
        // adDisplayTime becomes the banner manager's requestCycleInterval (45 here), and
        // alignToTop moves the strip to Gravity.TOP on the next show.
        host.remoteConfig.onRemoteConfigFetched(JSONObject().put("bannersAdMobKey", key).put("adDisplayTime", 45).put("alignToTop", true))
        assertEquals(key, host.adsManager.bannerManager!!.adKey)
        assertEquals(45, host.adsManager.bannerManager!!.requestCycleInterval)
        host.showRealBanner(banners)
        assertEquals(Gravity.TOP, (host.strip()!!.layoutParams as FrameLayout.LayoutParams).gravity)
        // A later fetch with disableAds hides a banner that is already showing.
        host.remoteConfig.onRemoteConfigFetched(JSONObject().put("disableAds", true))
        assertEquals(View.GONE, host.strip()!!.visibility)
    }

    @Test
    fun theHouseBannerShowsWhenTheRealOneFails() {
        // The key is not a valid ad unit, so the real banner fails and the house banner's WebView
        // takes the strip.
        val host = host(JSONObject().put("bannersAdMobKey", "not-an-ad-unit-id"))
        val banners = host.startBanners()
        banners.show()
        host.waitUntil { host.strip()?.getChildAt(0) is WebView }
        // Extra looper rounds let the WebView record the page it was told to load.
        host.idle()
        val webView = host.strip()!!.getChildAt(0) as WebView
        val pageUrl = shadowOf(webView).lastLoadedUrl
        // The page is served from a host built from the package name, with the banner's 50 by 320
        // size and an idfa parameter in the query.
        assertTrue(pageUrl, pageUrl.startsWith("https://${host.activity.packageName}.assets/houseads/index.html?height=50&width=320&idfa="))
        val client = shadowOf(webView).webViewClient
        // Requests for that host are answered by the WebViewClient itself, here with the unpacked
        // HTML page.
        assertEquals("text/html", client.shouldInterceptRequest(webView, webRequest(pageUrl))!!.mimeType)

        val impressionUrl = "${host.server.domain}/impressions/moregames"
        // Uri.encode keeps the nested impression URL as one query value. A show with view=1 logs
        // adShow and makes a GET to the impression path on the server.
        client.shouldOverrideUrlLoading(webView, webRequest("privotec://show?id=com.example.moregames&view=1&impressionUrl=" + Uri.encode(impressionUrl)))
        assertTrue("adShow" in host.events())
        host.waitUntil { "/impressions/moregames" in host.server.requestedPaths }

        val storeUrl = "https://play.google.com/store/apps/details?id=com.example.moregames"
        client.shouldOverrideUrlLoading(webView, webRequest("privotec://click?id=com.example.moregames&link=" + Uri.encode(storeUrl)))
        // A click opens the link parameter as an activity intent, which Robolectric records as the
        // next started activity.
        assertEquals(storeUrl, shadowOf(host.activity).nextStartedActivity.dataString)

        // A load error on the page hides the whole strip.
        client.onReceivedError(webView, webRequest(pageUrl), webError("net::ERR_FAILED"))
        assertEquals(View.GONE, host.strip()!!.visibility)
    }

    @Test
    fun installedAppsChangingRewritesTheInstalledFlags() {
        val host = host()
        host.startBanners()
        shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.moregames" })
        host.activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.moregames")))
        host.waitUntil {
            // The file can be missing or half written while polling, so any read or parse failure
            // counts as not done yet.
            runCatching {
                JSONObject(File(host.houseAdsDir, "houseAds.json").readText()).getJSONArray("apps").getJSONObject(0).getBoolean("installed")
            }.getOrDefault(false)
        }

        // a cached app without a bundle id ends the rewrite, and nothing crashes
        val crashes = LinkedBlockingQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread, including background ones that would not
        // fail the test on their own.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // The only app lacks a bundleId, and the removal broadcast must meet that entry
            // without throwing on any thread.
            File(host.houseAdsDir, "houseAds.json").writeText("{\"apps\":[{\"installed\":true}]}")
            host.activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.moregames")))
            host.idle()
            // poll waits up to 2 seconds; an exception arriving later than that would not be
            // caught.
            assertNull(crashes.poll(2, TimeUnit.SECONDS))
        } finally {
            // The finally block restores the previous handler so later tests keep the normal crash
            // behaviour.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun theRealBannersIlrdReachesUnityAndTheVersionIsTold() {
        val host = host()
        val banners = host.startBanners()
        host.showRealBanner(banners)
        // Reads the first ILRD message Unity got; adType is the TTPAdType name and revenue must
        // match exactly, with a delta of 0.0.
        val ilrd = JSONObject(host.unity.messages.first { it.first == "OnBannersILRD" }.second)
        assertEquals("BANNERS", ilrd.getString("adType"))
        assertEquals(0.0025, ilrd.getDouble("revenue"), 0.0)
        assertEquals("6.0.0", banners.getServiceVersion())
    }

    @Test
    fun theBannersProviderSendsAdEventsOnlyWithDebugEventsButAlwaysHandlesImpressions() {
        // Two hosts are built in one test, one with debugEvents on and one with it off, and both
        // end up in hosts.
        for (debugEvents in listOf(true, false)) {
            val host = host(debugEvents = debugEvents)
            host.showRealBanner(host.startBanners())
            // The expected names are the recorded events in order: with debugEvents false, only
            // adImpression is recorded, while the full request-to-impression order is checked when
            // it is true.
            val expected = if (debugEvents) listOf("adRequest", "adLoadedInfo", "adReady", "adImpression") else listOf("adImpression")
            assertEquals(expected, host.events())
        }
    }

    @Test
    fun theRewardedProviderCachesShowsRewardsAndStoresTheFirstECPM() {
        val host = host()
        // The rewarded provider shares the host's AdmobAdProvider, so its events reach the same
        // Analytics.
        val rewarded = AdmobRewardedAdsProvider(host.serviceMap, host.adProvider)
        val calls = mutableListOf<String>()
        rewarded.setListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TTPRewardedVideoEventsListener::class.java)) { _, method, _ ->
            calls.add(method.name)
            null
        } as TTPRewardedVideoEventsListener)
        var reward: Triple<String, Int, String>? = null
        rewarded.setRewardListener { type, amount, location -> reward = Triple(type, amount, location) }
        assertFalse(rewarded.loaded("main"))
        rewarded.startCaching()
        // Caching completes only when the looper runs, so loaded("main") flips between the two
        // asserts.
        host.idle()
        assertTrue(rewarded.loaded("main"))
        rewarded.show("main")
        // The listener methods must fire in exactly this order for one cached-and-shown ad.
        assertEquals(listOf("onAdLoaded", "onAdShown", "onILRD", "onAdRevenueReceived", "onAdClosed"), calls)
        assertEquals(Triple("reward", 1, "main"), reward)
        // The user property is the string "3", while the first eCPM is stored as the float 2.5
        // under ttpFirstAdECPM; the -1 default makes a missing key fail the check.
        assertEquals("3", host.analytics.userProperties["adECPM"])
        assertEquals(2.5f, TTPLocalStorage(host.activity).getFloat("ttpFirstAdECPM", -1f), 0.0001f)
    }
}
