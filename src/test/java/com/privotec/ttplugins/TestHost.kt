/*
 * Builds one complete host per test: a started Robolectric activity, a house-ads server on a fresh
 * temporary folder, and a service map with every service the plug-in and providers read.
 * Analytics, remote config, the ads manager and the Unity messenger are kept as fields so tests
 * can drive or inspect them. The AdmobAdProvider is created only after the map is filled, then
 * added to it. Helper methods start the plug-in, show the real banner and poll the looper, while
 * top-level functions write the server's files and build WebView requests and errors.
 */
package com.privotec.ttplugins

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.TextView
import com.privotec.ttplugins.adproviders.AdmobAdProvider
import com.privotec.ttplugins.tt_plugins_banners.TTPBannerImpl
import com.privotec.ttplugins.ttpcore.AnalyticsImpl
import com.privotec.ttplugins.ttpcore.BillingImpl
import com.privotec.ttplugins.ttpcore.ElephantImpl
import com.privotec.ttplugins.ttpcore.RemoteConfigImpl
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.TTPUnityMessengerImpl
import com.privotec.ttplugins.ttpcore.adsmanager.TTPAdsManagerImpl
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.Elephant
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import houseads.HouseAdsServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

/** The host's part, as the start example does it: an activity, the service map, the house-ads server. */
class TestHost(bannersConfig: JSONObject = JSONObject().put("bannersAdMobKey", AD_UNIT_ID), adPlatform: String = "admob", debugEvents: Boolean = false) {
    /**
     * Created and started but not resumed; startBanners resumes it after the plug-in exists, so
     * the plug-in sees the resume.
     */
    val activityController = Robolectric.buildActivity(Activity::class.java).create().start()
    val activity: Activity = activityController.get()
    /**
     * A new temporary folder per host keeps one test's served files out of another's.
     */
    val serverRoot: File = Files.createTempDirectory("houseads-server").toFile()
    val server = HouseAdsServer(serverRoot)
    val unity = TTPUnityMessengerImpl()
    val analytics = AnalyticsImpl(debugEvents)
    val remoteConfig = RemoteConfigImpl()
    /**
     * adPlatform is handed straight to the ads manager; the tests here keep the default "admob".
     */
    val adsManager = TTPAdsManagerImpl(activity, adPlatform)
    val houseAdsDir = File(activity.cacheDir, "ttp/houseads")
    val serviceMap = TTPServiceManager.ServiceMap().apply {
        val sessionMgr = TTPSessionMgr()
        // Fills in the local server only when the caller gave no domain, and it changes the
        // caller's own JSONObject.
        if (!bannersConfig.has("houseAdsServerDomain")) bannersConfig.put("houseAdsServerDomain", server.domain)
        addService(TTPConfiguration::class.java, TTPConfiguration(JSONObject().put("banners", bannersConfig)))
        addService(TTPAppInfo::class.java, TTPAppInfo(activity))
        addService(TTPSessionMgr::class.java, sessionMgr)
        addService(TTPAppLifeCycleMgr::class.java, TTPAppLifeCycleMgr(activity.application, sessionMgr))
        addService(Analytics::class.java, analytics)
        addService(RemoteConfig::class.java, remoteConfig)
        addService(Billing::class.java, BillingImpl())
        addService(Elephant::class.java, ElephantImpl(activity))
        addService(TTPHttpConnectorFactory::class.java, TTPHttpConnectorFactory())
        addService(TTPLocalStorage::class.java, TTPLocalStorage(activity))
        addService(TTPAdsManager::class.java, adsManager)
        addService(TTPUnityMessenger::class.java, unity)
    }
    /**
     * Must come after the map is built, since AdmobAdProvider's init requires a TTPAdsManager in
     * the map.
     */
    val adProvider = AdmobAdProvider(serviceMap).also { serviceMap.addService(TTPAdProvider::class.java, it) }

    /** Creates the plug-in as the SDK core does, waits for the house ads to unzip and resumes the activity. */
    fun startBanners(): TTPBannerImpl = TTPBannerImpl(serviceMap, JSONObject()).also {
        // Waits for a file the unpacked house-ads bundle contains, so the house ads are in place
        // before the resume.
        waitUntil { File(houseAdsDir, "moregames.png").exists() }
        activityController.resume().visible()
        idle()
    }

    fun showRealBanner(banners: TTPBannerImpl) {
        banners.show()
        // The real banner counts as shown only when a TextView fills the strip and the last
        // reported height is 50.
        waitUntil { strip()?.getChildAt(0) is TextView && heights().lastOrNull() == 50 }
    }

    /**
     * The strip is the content view's first child, or null before the plug-in adds one; a child of
     * any other type makes the cast throw.
     */
    fun strip(): FrameLayout? = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout?

    fun heights(): List<Int> = unity.messages.filter { it.first == "OnBannersStatusChange" }.map { JSONObject(it.second).getInt("adHeight") }

    fun events(): List<String> = analytics.events.map { it.first }

    /**
     * Five 16 ms rounds advance 80 ms of looper time with no real waiting, which is enough for
     * work posted a few frames ahead.
     */
    fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /**
     * Polls for up to 10 seconds and throws IllegalStateException("timed out"); each round runs
     * one 16 ms looper step and then sleeps 10 ms of real time.
     */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }

    fun stop() = server.stop()
}

/** Serves the app's house-ads configuration from the server's root folder. */
fun serveHouseAds(serverRoot: File, appId: String, timeToDisplay: Int, vararg apps: JSONObject) {
    val file = File(serverRoot, "houseads/google/$appId")
    file.parentFile!!.mkdirs()
    file.writeText(JSONObject().put("timeToDisplay", timeToDisplay).put("apps", JSONArray(apps)).toString())
}

/** A house-ads app as the server lists it, its thumbnail served beside it. */
fun serverApp(server: HouseAdsServer, serverRoot: File, bundleId: String): JSONObject {
    File(serverRoot, "thumbnails").mkdirs()
    // The thumbnail is only three bytes; the tests check that the file is downloaded, not what it
    // contains.
    File(serverRoot, "thumbnails/$bundleId.png").writeBytes(byteArrayOf(1, 2, 3))
    return JSONObject()
        .put("bundleId", bundleId)
        .put("thumbnail", "${server.domain}/thumbnails/$bundleId.png")
        .put("appUrl", "https://play.google.com/store/apps/details?id=$bundleId")
        .put("applicationId", bundleId)
        .put("applicationName", bundleId)
}

/**
 * Builds a main-frame GET request with no gesture, redirect or headers, enough to call the
 * WebViewClient methods directly.
 */
fun webRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Returns ERROR_FILE_NOT_FOUND whatever description is given.
 */
fun webError(description: String): WebResourceError = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
    override fun getDescription(): CharSequence = description
}
