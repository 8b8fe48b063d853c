/*
 * Holds the banner plugin's current BannersConfig, rebuilds it from JSON and pushes each new
 * snapshot to registered listeners. The host sets the app id and cache dir, then calls
 * setInitialConfigs, whose banners object is kept as the fallback for every later lookup.
 * newRemoteConfig then reparses with a remote object layered over that fallback, and
 * noAdsPurchased changes one flag. Each change replaces currentConfig with a copy instead of
 * mutating it, and only parsing and noAdsPurchased notify listeners.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils

import android.util.Log
import com.privotec.ttplugins.tt_plugins_banners.utils.interfaces.BannersConfigManagerInterface
import org.json.JSONObject

internal class BannersConfigManager : BannersConfigManagerInterface {

    /**
     * Starts from BannersConfig defaults and is replaced through copy on every change, never
     * edited in place here.
     */
    private var currentConfig: BannersConfig = BannersConfig()
    /**
     * Duplicates are not filtered, so a listener added twice is notified twice per update, and
     * none is ever removed.
     */
    private val listeners: MutableList<BannersConfigListener> = mutableListOf()
    /**
     * Set by setInitialConfigs and used by the three getters below as the second lookup source.
     */
    private var bannersJsonConfig: JSONObject? = null

    override fun addListener(newListener: BannersConfigListener) {
        Log.d(TAG, "addListener:: newListener of class ${newListener::class.java.simpleName}")
        listeners.add(newListener)
    }

    override fun getCurrentConfig(): BannersConfig {
        return currentConfig
    }

    /**
     * Like setAppCacheDir, this updates the config without notifying listeners, who see the value
     * on the next parse or noAdsPurchased call.
     */
    fun setAppId(appId: String) {
        Log.d(TAG, "setAppId:: appId = $appId")
        currentConfig = currentConfig.copy(
            appId = appId
        )
    }

    fun setAppCacheDir(cacheDir: String) {
        Log.d(TAG, "setAppCacheDir:: cacheDir = $cacheDir")
        currentConfig = currentConfig.copy(
            appCacheDir = cacheDir
        )
    }

    fun setInitialConfigs(bannersJsonConfig: JSONObject, globalConfig: JSONObject) {
        Log.d(TAG, "setInitialConfigs:: bannersJsonConfig = $bannersJsonConfig, globalConfig = $globalConfig")
        // Orientation comes only from the global object, and a missing key or any value other than
        // exactly landscape gives false.
        currentConfig = currentConfig.copy(
            isLandscape = globalConfig.optString("orientation", "") == "landscape"
        )
        // Stored before parsing so the getters' fallback is already in place, and here it is the
        // same object as the primary source.
        this.bannersJsonConfig = bannersJsonConfig
        parseConfig(bannersJsonConfig)
    }

    fun newRemoteConfig(newRemote: JSONObject?) {
        Log.d(TAG, "newRemoteConfig:: newRemote = $newRemote")
        // A null or partial remote object falls back key by key to the initial banners JSON, so a
        // null argument reproduces the initial settings, except houseAdsDisabled, which keeps its
        // current value.
        parseConfig(newRemote)
    }

    fun noAdsPurchased(noAds: Boolean) {
        Log.d(TAG, "noAdsPurchased:: noAds = $noAds")
        currentConfig = currentConfig.copy(
            noAds = noAds
        )
        updateListeners()
    }

    private fun parseConfig(jsonConfig: JSONObject?) {
        Log.d(TAG, "parseConfig:: jsonConfig = $jsonConfig")
        val adDisplayTimeJson = getIntValueFromJson(BANNERS_CONFIG_DISPLAY_TIME, jsonConfig)
        // Zero or negative times become null, so 0 gives null and 45 stays 45.
        val adDisplayTime = adDisplayTimeJson?.let {
            if (it <= 0) null else it
        }

        // Ads count as disabled when neither JSON has a key, or when a key exists but disableAds
        // is true or the trimmed key is empty or exactly disable. For example, a key of " abc "
        // with no disableAds enables ads with key abc.
        val adsDisabled = getStringValueFromJson(BANNERS_CONFIG_KEY, jsonConfig)?.trim()?.let {
            getBoolValueFromJson(BANNERS_CONFIG_DISABLED, jsonConfig, false) == true || it.equals("disable") || it.isEmpty()
        } ?: true

        val adMobKey = if (adsDisabled) {
            null
        } else {
            getStringValueFromJson(BANNERS_CONFIG_KEY, jsonConfig)?.trim()
        }

        val alignToTop = getBoolValueFromJson(BANNERS_CONFIG_ALIGN_TO_TOP, jsonConfig, false) == true

        // Looks in the given object, then the initial JSON, then uses the built-in domain.
        val houseAdsServerDomain = getStringValueFromJson(BANNERS_CONFIG_HOUSE_ADS_SERVER_DOMAIN, jsonConfig, BANNERS_CONFIG_DEFAULT_HOUSE_ADS_SERVER_DOMAIN) ?: BANNERS_CONFIG_DEFAULT_HOUSE_ADS_SERVER_DOMAIN

        // Unlike the other fields, this reads only the given object with no fallback to the
        // initial JSON, so a missing key keeps the previous value.
        val houseAdsDisabled = if (jsonConfig?.has(BANNERS_CONFIG_HOUSE_ADS_DISABLED) == true) {
            jsonConfig.optBoolean(BANNERS_CONFIG_HOUSE_ADS_DISABLED, false)
        } else {
            currentConfig.houseAdsDisabled
        }

        currentConfig = currentConfig.copy(
            adDisplayTime = adDisplayTime,
            disable = adsDisabled,
            key = adMobKey,
            alignToTop = alignToTop,
            houseAdsServerDomain = houseAdsServerDomain,
            houseAdsDisabled = houseAdsDisabled
        )
        updateListeners()
    }

    /**
     * All three getters search in the same order: the given object, then the initial banners JSON,
     * then defaultValue. A key that is present but cannot be converted yields false or 0 from the
     * bool and int getters, not the default.
     */
    private fun getStringValueFromJson(key: String, config: JSONObject?, defaultValue: String? = null): String? {
        return when {
            config?.has(key) == true -> config.optString(key)
            bannersJsonConfig?.has(key) == true -> bannersJsonConfig?.optString(key)
            else -> defaultValue
        }
    }

    private fun getBoolValueFromJson(key: String, config: JSONObject?, defaultValue: Boolean? = null): Boolean? {
        return when {
            config?.has(key) == true -> config.optBoolean(key)
            bannersJsonConfig?.has(key) == true -> bannersJsonConfig?.optBoolean(key)
            else -> defaultValue
        }
    }

    private fun getIntValueFromJson(key: String, config: JSONObject?, defaultValue: Int? = null): Int? {
        return when {
            config?.has(key) == true -> config.optInt(key)
            bannersJsonConfig?.has(key) == true -> bannersJsonConfig?.optInt(key)
            else -> defaultValue
        }
    }

    /**
     * Runs on the caller's thread and gives every listener the same snapshot.
     */
    private fun updateListeners() {
        Log.d(TAG, "updateListeners:: with new config:: $currentConfig")
        listeners.forEach {
            it.onConfigUpdate(currentConfig)
        }
    }

    companion object {
        private const val TAG = "BannersConfigManager"

        const val BANNERS_JSON_CONFIG_NAME = "banners"

        const val DEFAULT_AD_DISPLAY_TIME = 30

        private const val BANNERS_CONFIG_KEY = "bannersAdMobKey"
        private const val BANNERS_CONFIG_DISABLED = "disableAds"
        private const val BANNERS_CONFIG_ALIGN_TO_TOP = "alignToTop"
        private const val BANNERS_CONFIG_DISPLAY_TIME = "adDisplayTime"

        private const val BANNERS_CONFIG_HOUSE_ADS_SERVER_DOMAIN = "houseAdsServerDomain"
        private const val BANNERS_CONFIG_DEFAULT_HOUSE_ADS_SERVER_DOMAIN = "ttplugins.ttpsdk.info"
        private const val BANNERS_CONFIG_HOUSE_ADS_DISABLED = "houseAdsDisabled"
    }
}
