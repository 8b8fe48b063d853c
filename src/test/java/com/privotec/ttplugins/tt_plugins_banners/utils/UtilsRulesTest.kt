/*
 * Tests of how BannersConfigManager parses and merges banner configs, and of createGenericAdSize
 * under Robolectric screen qualifiers. parse() passes an empty second JSON, so only the given
 * banners JSON counts.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils

import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsRulesTest {
    private fun parse(initial: JSONObject): BannersConfig =
        BannersConfigManager().apply { setInitialConfigs(initial, JSONObject()) }.getCurrentConfig()

    @Test
    fun anAbsentBlankOrDisableKeyOrDisableAdsTurnsBannersOff() {
        // Four inputs are each expected to turn banners off with a null key: no key, a blank key,
        // the key "disable", and a valid key with disableAds true. A padded key is then expected
        // to come back trimmed.
        for (banners in listOf(JSONObject(), JSONObject().put("bannersAdMobKey", "  "),
            JSONObject().put("bannersAdMobKey", "disable"), JSONObject().put("bannersAdMobKey", "k").put("disableAds", true))) {
            val config = parse(banners)
            // The JSON text is the assertion message, so a failure names the input that caused it.
            assertTrue(banners.toString(), config.disable)
            assertNull(config.key)
        }
        val config = parse(JSONObject().put("bannersAdMobKey", " k "))
        assertFalse(config.disable)
        assertEquals("k", config.key)
    }

    @Test
    fun aDisplayTimeOfZeroOrLessIsNull() {
        assertNull(parse(JSONObject().put("adDisplayTime", 0)).adDisplayTime)
        assertEquals(20, parse(JSONObject().put("adDisplayTime", 20)).adDisplayTime)
    }

    @Test
    fun aRemoteConfigFallsBackToTheInitialJsonAndKeepsHouseAdsDisabledWhenAbsent() {
        val manager = BannersConfigManager()
        manager.setInitialConfigs(JSONObject().put("bannersAdMobKey", "k").put("alignToTop", true).put("houseAdsServerDomain", "a"),
            JSONObject().put("orientation", "landscape"))
        manager.newRemoteConfig(JSONObject().put("houseAdsDisabled", true).put("houseAdsServerDomain", "b"))
        // Each remote config is expected to replace the previous one on top of the initial JSON.
        // The domain falls back to "a" rather than the first remote's "b", yet houseAdsDisabled
        // stays true although the second remote lacks it. Orientation comes from the second
        // initial JSON.
        manager.newRemoteConfig(JSONObject().put("adDisplayTime", 10))
        val config = manager.getCurrentConfig()
        assertEquals("k", config.key)
        assertTrue(config.alignToTop)
        assertEquals("a", config.houseAdsServerDomain)
        assertTrue(config.houseAdsDisabled)
        assertEquals(10, config.adDisplayTime)
        assertTrue(config.isLandscape)
    }

    @Test
    fun theGenericSizeIsTheLargestStandardBannerThatFits() {
        assertEquals(320 to 50, createGenericAdSize(null, false))
        for ((qualifiers, landscape, size) in listOf(Triple("w400dp-h700dp", false, 320 to 50),
            Triple("w800dp-h480dp-land", true, 468 to 60), Triple("w1280dp-h800dp-land", true, 728 to 90))) {
            // The qualifiers are set before the activity is built, so its resources report that
            // screen.
            RuntimeEnvironment.setQualifiers(qualifiers)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            assertEquals(qualifiers, size, createGenericAdSize(activity, landscape))
        }
    }
}
