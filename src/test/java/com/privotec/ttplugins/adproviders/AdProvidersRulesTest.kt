/*
 * Robolectric tests of the ad providers' rules. Every TestHost comes from host(), which records it
 * so that stopServers can stop each one after the test. The banner test decides when mediation
 * counts as initiated and when its callbacks run. The rewarded tests feed revenue callbacks in a
 * chosen order to AdmobRewardedAdsProvider, then read back the first-ad eCPM stored in
 * TTPLocalStorage.
 */
package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.AD_UNIT_ID
import com.privotec.ttplugins.TestHost
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdProvidersRulesTest {
    private val hosts = mutableListOf<TestHost>()
    private val ad = TTPAd("AdMob", null)

    private fun host(adPlatform: String = "admob") = TestHost(adPlatform = adPlatform).also { hosts.add(it) }

    /**
     * The default of -1 makes a test fail its eCPM assertion when nothing was stored, instead of
     * reading zero.
     */
    private fun storedFirstAdECPM(host: TestHost) = TTPLocalStorage(host.activity).getFloat("ttpFirstAdECPM", -1f)

    @After
    fun stopServers() = hosts.forEach { it.stop() }

    @Test
    fun bannerRequestsStartedBeforeMediationWaitForIt() {
        val host = host()
        val mediationCallbacks = mutableListOf<() -> Unit>()
        var mediationInitiated = false
        // Kotlin delegation forwards every TTPAdProviderInternal member to the host's provider
        // except the three overridden here. isMediationInitiated reads the local flag, register
        // keeps the callback instead of passing it on, and getBannersAdProvider throws so that any
        // call to it fails the test.
        val adProvider = object : TTPAdProvider, TTPAdProviderInternal by host.adProvider {
            override val isMediationInitiated get() = mediationInitiated
            override fun register(onMediationInitiated: () -> Unit) { mediationCallbacks.add(onMediationInitiated) }
            override fun getBannersAdProvider() = throw UnsupportedOperationException()
        }
        val provider = AdmobBannersProvider(host.serviceMap, adProvider)
        provider.setAdRequestParameters(AD_UNIT_ID, null)
        var loads = 0
        provider.setListener(object : TTPBannersEventsListener {
            override fun onAdLoaded() { loads++ }
            override fun onAdFailedToLoad(error: String) {}
            override fun onILRD(ilrdParams: JSONObject?) {}
        })
        provider.startRequesting()
        host.idle()
        assertEquals(0, loads)
        // The flag is set before the callbacks run, so code that checks isMediationInitiated
        // inside a callback sees true.
        mediationInitiated = true
        mediationCallbacks.forEach { it() }
        host.idle()
        assertEquals(1, loads)
    }

    @Test
    fun underAdmobTheFirstAdECPMComesFromTheIlrdOnceAndIsSentAgainOnTheNextRun() {
        val host = host()
        AdmobRewardedAdsProvider(host.serviceMap, host.adProvider).apply {
            // Under admob only the first ILRD is expected to count: 0.0025 USD per impression
            // times 1000 gives 2.5, while the 0.004 from onAdRevenueReceived and the later 0.01
            // are ignored.
            onAdRevenueReceived(0.004)
            onAdRevenuePaid(ad, TTPILRDData(0.0025, "USD"))
            onAdRevenuePaid(ad, TTPILRDData(0.01, "USD"))
        }
        assertEquals(2.5f, storedFirstAdECPM(host), 0.0001f)
        host.analytics.userProperties.clear()
        AdmobRewardedAdsProvider(host.serviceMap, host.adProvider)
        // A new provider is expected to send the stored 2.5 as the user property "adECPM", rounded
        // to "3".
        assertEquals("3", host.analytics.userProperties["adECPM"])
    }

    @Test
    fun underMaxTheFirstAdECPMComesFromTheRevenueReceived() {
        val host = host("max")
        AdmobRewardedAdsProvider(host.serviceMap, host.adProvider).apply {
            // Under max the ILRD is ignored even though it comes first: 0.004 times 1000 gives the
            // expected 4.
            onAdRevenuePaid(ad, TTPILRDData(0.0025, "USD"))
            onAdRevenueReceived(0.004)
        }
        assertEquals(4f, storedFirstAdECPM(host), 0.0001f)
    }
}
