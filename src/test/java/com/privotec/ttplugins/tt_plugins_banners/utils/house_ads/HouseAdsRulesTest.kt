/*
 * Tests of the house-ads code against a local HouseAdsServer that serves files from a temporary
 * root. The server loader writes a merged configuration to houseAds_new.json in a temporary cache
 * dir, and swapNewJson promotes that file to houseAds.json. Other tests cover unzipping the
 * bundled assets, the WebView path handler, HouseBannersSource loading with null arguments, and
 * BannersWebViewClient's handling of privotec links. Each test gets fresh directories and a fresh
 * server, which stopServer stops afterwards.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads

import androidx.webkit.WebViewAssetLoader
import com.privotec.ttplugins.serveHouseAds
import com.privotec.ttplugins.serverApp
import com.privotec.ttplugins.tt_plugins_banners.integration.HouseBannersSource
import com.privotec.ttplugins.tt_plugins_banners.integration.interfaces.BannerSourceListener
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfig
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfigListener
import com.privotec.ttplugins.tt_plugins_banners.utils.interfaces.BannersConfigManagerInterface
import com.privotec.ttplugins.ttpcore.ElephantImpl
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.webRequest
import houseads.HouseAdsServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HouseAdsRulesTest {
    private val serverRoot = Files.createTempDirectory("houseads-server").toFile()
    private val server = HouseAdsServer(serverRoot)
    private val cacheDir = Files.createTempDirectory("houseads-cache").toFile()
    /**
     * config is the live configuration and newConfig is the candidate the loader writes; only
     * swapNewJson turns one into the other.
     */
    private val config = File(cacheDir, "houseAds.json")
    private val newConfig = File(cacheDir, "houseAds_new.json")

    @After
    fun stopServer() = server.stop()

    /**
     * runBlocking makes the test wait for the loader. isLocalApp, false by default, decides each
     * app's installed flag.
     */
    private fun load(isLocalApp: (String) -> Boolean = { false }) = runBlocking {
        loadHouseAdsConfigurationFromServer("app", server.domain, TTPHttpConnectorFactory(), cacheDir.path, isLocalApp)
    }

    @Test
    fun serverAppsMergeOnlyIntoAnExistingConfigurationAndOnlyWhenItChanges() {
        serveHouseAds(serverRoot, "app", 15, serverApp(server, serverRoot, "a"))
        // With no houseAds.json yet, nothing is expected to be written.
        load()
        assertFalse(newConfig.exists())

        config.writeText(JSONObject().put("apps", JSONArray()).put("extra", 1).toString())
        // With a configuration in place, the server's 15 and app "a" are expected to merge into
        // it. The unrelated key "extra" stays, installed comes from isLocalApp, and the thumbnail
        // is downloaded into the cache and named by its file name.
        load { it == "a" }
        val merged = JSONObject(newConfig.readText())
        assertEquals(15, merged.getInt("timeToDisplay"))
        assertEquals(1, merged.getInt("extra"))
        val app = merged.getJSONArray("apps").getJSONObject(0)
        assertTrue(app.getBoolean("installed"))
        assertEquals("a.png", app.getString("thumbnail"))
        assertTrue(File(cacheDir, "a.png").exists())

        newConfig.renameTo(config)
        // The same server answer, checked against the promoted file, is expected to write nothing
        // because nothing changed.
        load { it == "a" }
        assertFalse(newConfig.exists())
    }

    @Test
    fun anAppMissingARequiredFieldDropsTheWholeBatch() {
        config.writeText("{\"apps\":[]}")
        // App "a" is complete, yet "b" lacking appUrl is expected to stop the whole merge.
        serveHouseAds(serverRoot, "app", 15, serverApp(server, serverRoot, "a"),
            serverApp(server, serverRoot, "b").apply { remove("appUrl") })
        load()
        assertFalse(newConfig.exists())
    }

    @Test
    fun aHouseSourceWithoutActivityOrSizeProviderStillLoads() {
        val loads = LinkedBlockingQueue<Boolean>()
        // The queue lets the test wait for a load that may be reported from another thread. The
        // cache dir is empty here, and a successful load is still expected.
        val source = HouseBannersSource(ElephantImpl(RuntimeEnvironment.getApplication()), TTPHttpConnectorFactory(), null, null,
            object : BannersConfigManagerInterface {
                override fun addListener(newListener: BannersConfigListener) {}
                override fun getCurrentConfig() = BannersConfig(appCacheDir = cacheDir.path)
            }, null,
            object : BannerSourceListener {
                override fun onLoad(success: Boolean) { loads.add(success) }
                override fun onILRD(ilrdData: JSONObject?) {}
            })
        source.activateSource()
        // poll waits up to 10 seconds. A timeout returns null, which fails assertEquals(true, ...)
        // just as a false load would.
        assertEquals(true, loads.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun unzipSkipsFilesAlreadyThere() {
        // A file already in the cache is expected to survive unzipping, while houseAds.json,
        // absent before, comes out of the archive.
        File(cacheDir, "index.html").writeText("kept")
        unzipFromAssets(RuntimeEnvironment.getApplication(), "ttp/houseads/houseads.zip", cacheDir)
        assertEquals("kept", File(cacheDir, "index.html").readText())
        assertTrue(config.exists())
    }

    @Test
    fun swapNewJsonReplacesTheConfigurationOnlyWhenANewOneWaits() {
        config.writeText("old")
        // With no houseAds_new.json waiting, the configuration is expected to stay untouched.
        swapNewJson(cacheDir.path)
        assertEquals("old", config.readText())
        newConfig.writeText("new")
        swapNewJson(cacheDir.path)
        assertEquals("new", config.readText())
        assertFalse(newConfig.exists())
    }

    @Test
    fun thePathHandlerGuessesTheMimeTypeAndAnswersAMissingFileWithoutData() {
        File(cacheDir, "thumbnail.png").writeBytes(byteArrayOf(1))
        // The MIME type is expected to come from the file extension, with a no-cache header. A
        // missing file with an unknown extension is expected to get application/octet-stream and
        // null data rather than an error.
        val handler = BannersCacheDirPathHandler(cacheDir.path)
        val thumbnail = handler.handle("thumbnail.png")
        assertEquals("image/png", thumbnail.mimeType)
        assertNotNull(thumbnail.data)
        assertEquals("no-cache", thumbnail.responseHeaders["Cache-Control"])
        val missing = handler.handle("missing.unknown")
        assertEquals("application/octet-stream", missing.mimeType)
        assertNull(missing.data)
    }

    @Test
    fun privotecLinksWithAViewAreShowsOthersClicksAndOtherSchemesLoadAsUsual() {
        val events = mutableListOf<String>()
        val client = BannersWebViewClient(WebViewAssetLoader.Builder().build())
        client.listener = object : BannersWebViewEventListener {
            override fun onClick(store: String?, appId: String?, link: String?) { events.add("click $store $appId $link") }
            override fun onShow(impressionUrl: String?, appId: String?) { events.add("show $impressionUrl $appId") }
            override fun onFailed(errorMessage: String?) {}
        }
        // Expected: a privotec link with a non-empty view is a show carrying impressionUrl and id.
        // The scheme matches in any letter case, and an empty view makes the link a click with
        // store "google" and the link. An https URL is not taken over and tells nothing.
        assertTrue(client.shouldOverrideUrlLoading(null, webRequest("privotec://ad?id=a&view=1&impressionUrl=u")))
        assertTrue(client.shouldOverrideUrlLoading(null, webRequest("PRIVOTEC://ad?id=a&view=&link=l")))
        assertFalse(client.shouldOverrideUrlLoading(null, webRequest("https://example.com/?id=a&view=1")))
        assertEquals(listOf("show u a", "click google a l"), events)
    }
}
