// The start: does the host's part under Robolectric (the Android host here). It fills the service
// map with the host's services and stand-ins (stubs/), creates the banners plug-in as the SDK core
// does and drives it as the host and Unity do, then the rewarded-ads provider. It prints what Unity
// and the listeners receive, with the log. Run it with the README's start command.
import android.app.Activity
import android.os.Looper
import com.privotec.ttplugins.adproviders.AdmobAdProvider
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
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
import com.privotec.ttplugins.ttpcore.interfaces.Banners
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.Elephant
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import houseads.HouseAdsServer
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs under Robolectric, so the activity, its views and the main looper are simulated inside the
 * JVM, and every wait below has to advance that looper by hand.
 */
@RunWith(RobolectricTestRunner::class)
class BannersExample {

    /**
     * A single test walks the whole flow in order, and each step relies on the state the previous
     * one left behind.
     */
    @Test
    fun run() {
        // Sends Logcat output to standard output, so the plug-in's log lines are printed together
        // with the printed steps.
        ShadowLog.stream = System.out
        // The activity is created and started but not resumed yet; resuming it later is what
        // starts the session.
        val activityController = Robolectric.buildActivity(Activity::class.java).create().start()
        val activity = activityController.get()

        // The house-ads server stand-in, serving this app's house-ads configuration and a thumbnail
        val serverRoot = Files.createTempDirectory("houseads-server").toFile()
        // Serves files from serverRoot under the address server.domain; the configuration and the
        // thumbnail are written beneath that folder.
        val server = HouseAdsServer(serverRoot)
        File(serverRoot, "thumbnails").mkdirs()
        // The path is relative to the working directory, so the example has to be started from the
        // project root.
        File("example/spacerace.png").copyTo(File(serverRoot, "thumbnails/spacerace.png"))
        File(serverRoot, "houseads/google").mkdirs()
        // The configuration is kept under houseads/google/<package name>, and it lists one app
        // whose thumbnail and impression URLs point back at this same server.
        File(serverRoot, "houseads/google/${activity.packageName}").writeText(JSONObject()
            .put("timeToDisplay", 20)
            .put("apps", JSONArray().put(JSONObject()
                .put("bundleId", "com.example.spacerace")
                .put("thumbnail", "${server.domain}/thumbnails/spacerace.png")
                .put("appUrl", "https://play.google.com/store/apps/details?id=com.example.spacerace")
                .put("applicationId", "spacerace")
                .put("applicationName", "Space Race")
                .put("impressionUrl", "${server.domain}/impressions/spacerace")))
            .toString())

        // The host's services and stand-ins
        val sessionMgr = TTPSessionMgr()
        val unity = TTPUnityMessengerImpl()
        val serviceMap = TTPServiceManager.ServiceMap().apply {
            // The banners section supplies the AdMob key and points the house-ads download at the
            // local server.
            addService(TTPConfiguration::class.java, TTPConfiguration(JSONObject().put("banners", JSONObject()
                .put("bannersAdMobKey", "ca-app-pub-0000000000000000/0000000000")
                .put("houseAdsServerDomain", server.domain))))
            addService(TTPAppInfo::class.java, TTPAppInfo(activity))
            addService(TTPSessionMgr::class.java, sessionMgr)
            // Built on the application and the session manager, so the activity's lifecycle
            // callbacks reach the session manager.
            addService(TTPAppLifeCycleMgr::class.java, TTPAppLifeCycleMgr(activity.application, sessionMgr))
            addService(Analytics::class.java, AnalyticsImpl())
            addService(RemoteConfig::class.java, RemoteConfigImpl())
            addService(Billing::class.java, BillingImpl())
            addService(Elephant::class.java, ElephantImpl(activity))
            addService(TTPHttpConnectorFactory::class.java, TTPHttpConnectorFactory())
            addService(TTPLocalStorage::class.java, TTPLocalStorage(activity))
            addService(TTPAdsManager::class.java, TTPAdsManagerImpl(activity))
            addService(TTPUnityMessenger::class.java, unity)
        }
        // AdmobAdProvider's init reads TTPAdsManager from the map with !!, so it must be created
        // only after the map holds the ads manager.
        val adProvider = AdmobAdProvider(serviceMap)
        serviceMap.addService(TTPAdProvider::class.java, adProvider)

        println("== the SDK core creates the banners plug-in")
        // The constructor starts work that unpacks the house ads into cacheDir/ttp/houseads, and
        // it is not finished when the constructor returns.
        val banners = TTPBannerImpl(serviceMap, JSONObject().put("orientation", "portrait"))
        val houseAdsDir = File(activity.cacheDir, "ttp/houseads")
        // Polls for index.html instead of assuming the house ads are already unpacked at this
        // point.
        waitUntil("house ads unzipped") { File(houseAdsDir, "index.html").exists() }

        println("== activity resumes: a new session")
        activityController.resume().visible()
        // The fetch writes houseAds_new.json only after the resume, so the poll here waits on the
        // network round trip to the local server.
        waitUntil("house-ads configuration fetched") { File(houseAdsDir, "houseAds_new.json").exists() }
        println("houseAds_new.json: ${File(houseAdsDir, "houseAds_new.json").readText()}")

        println("== Unity: show() = ${banners.show()}")
        // Waits for both the ILRD message and a positive last height. lastHeight() gives -1 when
        // no status message exists yet, so the check cannot pass early.
        waitUntil("real banner shown") { unity.messages.any { it.first == "OnBannersILRD" } && unity.lastHeight() > 0 }
        println("Unity: show() = ${banners.show()}, getAdHeight() = ${banners.getAdHeight()}")

        println("== Unity: requestBannerAction(PAUSE, \"menu\")")
        // Pausing with the source "menu" should report height 0 to Unity; the RESUME with the same
        // source brings the banner back.
        banners.requestBannerAction(Banners.Action.PAUSE, "menu")
        waitUntil("banner paused") { unity.lastHeight() == 0 }
        println("== Unity: requestBannerAction(RESUME, \"menu\")")
        banners.requestBannerAction(Banners.Action.RESUME, "menu")
        waitUntil("banner resumed") { unity.lastHeight() > 0 }

        println("== activity pauses")
        // An activity pause, not a call from Unity, hides the banner here.
        activityController.pause()
        waitUntil("banner hidden in background") { unity.lastHeight() == 0 }
        println("== activity resumes")
        activityController.resume()
        waitUntil("banner back") { unity.lastHeight() > 0 }

        println("== Unity: hide()")
        banners.hide()
        waitUntil("banner hidden") { unity.lastHeight() == 0 }
        println("Unity: getAdHeight() = ${banners.getAdHeight()}, getServiceVersion() = ${banners.getServiceVersion()}")

        println("== rewarded ads")
        // Shares the adProvider built above, so its ad events go through the same Analytics
        // service.
        val rewarded = AdmobRewardedAdsProvider(serviceMap, adProvider)
        // A dynamic proxy stands in for every listener method, printing each callback's name and
        // arguments.
        rewarded.setListener(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(TTPRewardedVideoEventsListener::class.java)) { _, method, args ->
            println("rewarded listener <- ${method.name}(${args?.joinToString() ?: ""})")
            null
        } as TTPRewardedVideoEventsListener)
        rewarded.setRewardListener { type, amount, location -> println("reward earned: $amount $type at $location") }
        println("loaded(\"main\") = ${rewarded.loaded("main")}")
        // Caching runs asynchronously, so loaded("main") stays false until the looper has been
        // idled.
        rewarded.startCaching()
        waitUntil("rewarded ad cached") { rewarded.loaded("main") }
        println("loaded(\"main\") = ${rewarded.loaded("main")}")
        rewarded.show("main")

        // Prints every (message name, payload) pair Unity received, in the order they were sent.
        println("== Unity received: ${unity.messages}")
        server.stop()
    }

    /**
     * Parses the payload of the last OnBannersStatusChange. For example, the payload
     * {"adHeight":50} gives 50, and with no status message at all it gives -1.
     */
    private fun TTPUnityMessengerImpl.lastHeight(): Int =
        messages.lastOrNull { it.first == "OnBannersStatusChange" }?.let { JSONObject(it.second).getInt("adHeight") } ?: -1

    /**
     * Polls condition for up to 10 seconds and throws IllegalStateException naming what when time
     * runs out; on success it prints "-- what".
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting: $what" }
            // Each round advances the main looper by 16 ms of simulated time, which runs any
            // posted UI work that is due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // A short real sleep lets background threads, such as the server and the file work,
            // make progress between looper rounds.
            Thread.sleep(10)
        }
        println("-- $what")
    }
}
