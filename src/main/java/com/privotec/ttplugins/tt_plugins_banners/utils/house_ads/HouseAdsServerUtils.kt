/*
 * Downloads a house-ads configuration for one app, fetches each listed app's thumbnail into
 * cacheDir, and stages a rebuilt configuration next to the cached one.
 * loadHouseAdsConfigurationFromServer drives the whole flow on the IO dispatcher. It calls
 * downloadConfig to fetch and parse the JSON, getThumbnail to make sure each thumbnail file is on
 * disk, and generateAppDataForApp to build a trimmed entry per app. The result is then merged into
 * the contents of houseAds.json and written to houseAds_new.json. One HttpConnector serves both
 * the config and the thumbnail downloads. A download failure, a parse failure or a missing
 * required field ends the call without writing anything.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads

import android.util.Log
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Name of the cached configuration that new server data is merged into.
 */
internal const val BANNERS_CONFIG_HOUSE_ADS_FILE_NAME = "houseAds.json"
/**
 * Staging file that receives the merged configuration when it differs from the cached one.
 */
internal const val BANNERS_CONFIG_HOUSE_ADS_FILE_NEW_NAME = "houseAds_new.json"
private const val BANNERS_CONFIG_JSON_APPLICATION_ID = "applicationId"
private const val BANNERS_CONFIG_JSON_APPLICATION_NAME = "applicationName"
private const val BANNERS_CONFIG_JSON_APP_URL = "appUrl"
private const val BANNERS_CONFIG_JSON_IMPRESSION_URL = "impressionUrl"
internal const val BANNERS_CONFIG_JSON_BUNDLE_ID = "bundleId"
private const val BANNERS_CONFIG_JSON_THUMBNAIL = "thumbnail"
internal const val BANNERS_CONFIG_JSON_INSTALLED = "installed"
private const val BANNERS_CONFIG_JSON_APPLICATION_TEXT = "applicationText"
private const val BANNERS_CONFIG_HOUSE_AD_DISPLAY_TIME = "timeToDisplay"
private const val TAG = "HouseAdsServerUtils"
private const val MODULE_TAG = "AdType"

internal suspend fun loadHouseAdsConfigurationFromServer(
    appId: String,
    serverDomain: String,
    httpConnectorFactory: TTPHttpConnectorFactory,
    cacheDir: String,
    isLocalApp: (bundleId: String) -> Boolean
) {
    Log.d(TAG, "loadHouseAdsConfigurationFromServer::")
    withContext(Dispatchers.IO) {
        val connector = httpConnectorFactory.createHttpConnector()
        val configJson = downloadConfig(appId, serverDomain, connector)
        if (configJson == null)
            return@withContext

        val houseAdsArray = configJson.optJSONArray("apps")
        // -1 marks the key as absent, so the cached display time is kept rather than overwritten.
        val timeToDisplay = configJson.optInt(BANNERS_CONFIG_HOUSE_AD_DISPLAY_TIME, -1)
        if (houseAdsArray == null) {
            Log.d(TAG, "loadHouseAdsConfigurationFromServer:: failed to parse configuration house ads from server")
            return@withContext
        }

        val finalApps = JSONArray()
        try {
            for (i in 0 until houseAdsArray.length()) {
                val appJson = houseAdsArray.getJSONObject(i)
                val thumbnail = appJson.getString(BANNERS_CONFIG_JSON_THUMBNAIL)
                // Apps whose thumbnail is neither cached nor downloadable are dropped from the
                // list.
                if (getThumbnail(connector, thumbnail, cacheDir)) {
                    // getString throws JSONException when bundleId is missing, which aborts the
                    // whole load through the catch below.
                    val isApplicationInstalled = isLocalApp(appJson.getString(BANNERS_CONFIG_JSON_BUNDLE_ID))
                    finalApps.put(generateAppDataForApp(appJson, isApplicationInstalled, thumbnail))
                }
            }
            // If every thumbnail failed, nothing is written, so the cached list stays in place
            // rather than being replaced by an empty one.
            if (finalApps.length() <= 0) {
                Log.d(TAG, "loadHouseAdsConfigurationFromServer:: failed to download all images")
                return@withContext
            }
        } catch (e: JSONException) {
            Log.e(TAG, "loadHouseAdsConfigurationFromServer: failed to format house ads json", e)
            return@withContext
        }

        // Without an existing cached configuration there is nothing to merge into, so no staging
        // file is produced.
        val existingConfig = readFileAsJson(cacheDir, BANNERS_CONFIG_HOUSE_ADS_FILE_NAME)
        if (existingConfig == null) {
            return@withContext
        }

        try {
            // The string round-trip makes an independent copy, so the edits below do not change
            // the object it is compared against.
            val backupConfig = JSONObject(existingConfig.toString())
            existingConfig.remove("apps")
            existingConfig.put("apps", finalApps)
            if (timeToDisplay != -1) {
                existingConfig.remove(BANNERS_CONFIG_HOUSE_AD_DISPLAY_TIME)
                existingConfig.put(BANNERS_CONFIG_HOUSE_AD_DISPLAY_TIME, timeToDisplay)
            }

            // The file is written only when compareJsons returns false for the copy and the merged
            // object, so an unchanged configuration causes no disk write.
            if (!TTPUtils.compareJsons(backupConfig, existingConfig)) {
                val file = File("$cacheDir/$BANNERS_CONFIG_HOUSE_ADS_FILE_NEW_NAME")
                // Any earlier staging file is removed before the fresh contents are written.
                file.delete()
                file.writeText(existingConfig.toString())
            }
        } catch (e: JSONException) {
            Log.e(TAG, "loadHouseAdsConfigurationFromServer: failed to format house ads json", e)
        }

    }
}

private fun generateAppDataForApp(
    appJson: JSONObject,
    isApplicationInstalled: Boolean,
    thumbnail: String
): JSONObject {
    val app = JSONObject()
    app.put(BANNERS_CONFIG_JSON_BUNDLE_ID, appJson.getString(BANNERS_CONFIG_JSON_BUNDLE_ID))
    app.put(BANNERS_CONFIG_JSON_INSTALLED, isApplicationInstalled)
    app.put(BANNERS_CONFIG_JSON_THUMBNAIL, thumbnail.substring(thumbnail.lastIndexOf('/') + 1))
    app.put(BANNERS_CONFIG_JSON_APP_URL, appJson.getString(BANNERS_CONFIG_JSON_APP_URL))
    app.put(BANNERS_CONFIG_JSON_APPLICATION_ID, appJson.getString(BANNERS_CONFIG_JSON_APPLICATION_ID))
    app.put(BANNERS_CONFIG_JSON_APPLICATION_NAME, appJson.getString(BANNERS_CONFIG_JSON_APPLICATION_NAME))
    if (appJson.has(BANNERS_CONFIG_JSON_IMPRESSION_URL))
        app.put(BANNERS_CONFIG_JSON_IMPRESSION_URL, appJson.getString(BANNERS_CONFIG_JSON_IMPRESSION_URL))
    val marketName = "store"
    if (appJson.has(marketName))
        app.put(marketName, appJson.getString(marketName))
    if (appJson.has(BANNERS_CONFIG_JSON_APPLICATION_TEXT))
        app.put(
            BANNERS_CONFIG_JSON_APPLICATION_TEXT,
            appJson.getString(BANNERS_CONFIG_JSON_APPLICATION_TEXT)
        )

    return app
}

/**
 * Builds serverDomain + "/houseads/google/" + appId. It returns null both when the download yields
 * no body and when the body is not a JSON object.
 */
private suspend fun downloadConfig(appId: String, serverDomain: String, connector: HttpConnector): JSONObject? {
    val houseAdsConfigurationUrl = StringBuilder().apply {
        append(serverDomain)
        append("/houseads/google/")
        append(appId)
    }

    return withContext(Dispatchers.IO) {
        val configJson = connector.startDownload(houseAdsConfigurationUrl.toString())
        if (configJson == null) {
            Log.e(TAG, "downloadConfig: failed to download house ads configuration from server, url:$houseAdsConfigurationUrl")
            return@withContext null
        } else {
            val json = createJsonObject(configJson)
            if (json == null) {
                Log.e(TAG, "downloadConfig: failed to parse house ads configuration from server")
                return@withContext null
            }
            return@withContext json
        }

    }
}

/**
 * Returns true if a file named after the last URL segment is already in cacheDir, without
 * contacting the server. If the URL has no '/', lastIndexOf gives -1, so the whole string is used
 * as the file name.
 */
private fun getThumbnail(connector: HttpConnector, thumbnail: String, cacheDir: String): Boolean {
    val fileName = thumbnail.substring(thumbnail.lastIndexOf('/') + 1)
    if (File("$cacheDir/$fileName").exists()) {
        return true
    }

    // Uses the connector's two-argument download into cacheDir, which reports success as a
    // Boolean.
    val result = connector.startDownload(thumbnail, cacheDir)
    if (!result) {
        Log.e(TAG, "getThumbnail: failed to download thumbnail $thumbnail")
        return false
    }
    return true
}

/**
 * Converts a parse failure into null so callers handle bad JSON the same way as a missing body.
 */
private fun createJsonObject(configJson: String): JSONObject? {
    return try {
        JSONObject(configJson)
    } catch (e: JSONException) {
        Log.e(TAG, "downloadConfig: failed to parse json", e)
        null
    }
}
