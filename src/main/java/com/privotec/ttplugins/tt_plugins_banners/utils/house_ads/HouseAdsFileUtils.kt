/*
 * Extracts a zip of house-ad files bundled in the app's assets into a cache directory, reads
 * cached JSON config files, and keeps those files current. unZipHouseAds runs unzipFromAssets on
 * the IO dispatcher, writing into "<appCacheDir>/ttp/houseads". readFileAsJson returns a parsed
 * object or null. updateInstallationStatusForHouseAdsConfiguration prefers the new-name config
 * over the main one, resets each app's installed flag from the callback, and writes to the main
 * name only when a flag changed. swapNewJson renames the new-name file over the main one.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val MODULE_TAG = "AdType"
private const val TAG = "HouseAdsFileUtils"
private const val HOUSE_BANNERS_ZIP_ASSETS_PATH = "ttp/houseads/houseads.zip"

/**
 * When context is null nothing is extracted and no error is raised.
 */
suspend fun unZipHouseAds(appCacheDir: String, context: Context?) {
    Log.d(TAG, "unZipHouseAds:: appCacheDir = $appCacheDir")
    val file = File("$appCacheDir/ttp/houseads")
    context?.let {
        withContext(Dispatchers.IO) {
            unzipFromAssets(
                context,
                HOUSE_BANNERS_ZIP_ASSETS_PATH,
                file
            )
        }
    }
}

/**
 * Entries whose target path already exists are skipped, so running this again keeps earlier
 * extracted files instead of overwriting them. Failures to open the asset and the
 * SecurityException below propagate to the caller.
 */
fun unzipFromAssets(context: Context, assetZipPath: String, outputDir: File) {
    Log.d(TAG, "unzipFromAssets:: assetZipPath = $assetZipPath, outputDir = $outputDir")
    if (!outputDir.exists()) {
        outputDir.mkdirs()
    }
    // Open the zip file as a stream from assets
    context.assets.open(assetZipPath).use { inputStream ->
        ZipInputStream(inputStream).use { zipInputStream ->
            var zipEntry = zipInputStream.nextEntry
            while (zipEntry != null) {
                val outFile = File(outputDir, zipEntry.name)
                if (!outFile.exists()) {
                    Log.d(TAG, "unzipFromAssets:: unzipping file = ${outFile.name}")
                    if (zipEntry.isDirectory) {
                        // If it's a directory, create it
                        outFile.mkdirs()
                        zipInputStream.closeEntry()
                    } else {
                        // Protect against Zip Path Traversal Vulnerability
                        if (!outFile.canonicalPath.startsWith(outputDir.canonicalPath + File.separator)) {
                            throw SecurityException("Zip entry is outside of the target dir: ${zipEntry.name}")
                        }

                        // Create the parent directories if they don't exist
                        outFile.parentFile?.mkdirs()

                        // Copy file content
                        FileOutputStream(outFile).use { outputStream ->
                            zipInputStream.copyTo(outputStream)
                        }
                        zipInputStream.closeEntry()
                    }
                } else {
                    Log.d(TAG, "unzipFromAssets:: file = ${outFile.name} already exists")
                }
                // nextEntry returns null after the last entry, which ends the loop.
                zipEntry = zipInputStream.nextEntry
            }
        }
    }
}

/**
 * Returns null when the file is missing, its text is empty, or the text is not a JSON object;
 * runCatching swallows the parse exception.
 */
suspend fun readFileAsJson(cacheDir: String, fileName: String): JSONObject? {
    Log.d(TAG, "readFileAsJson:: cacheDir = $cacheDir, fileName = $fileName")
    return withContext(Dispatchers.IO) {
        val file = File("$cacheDir/$fileName")
        if (!file.exists()) {
            Log.d(TAG, "readFileAsJson:: file ${file.name} does not exist")
            return@withContext null
        }
        val content = file.readText()
        if (content.isEmpty()) {
            Log.d(TAG, "readFileAsJson:: file ${file.name} is empty")
            return@withContext null
        }
        val json: JSONObject? = runCatching { JSONObject(content) }.getOrNull()
        return@withContext if (json == null) {
            Log.d(TAG, "readFileAsJson:: failed to parse contents from ${file.name}")
            null
        } else {
            json
        }
    }
}

fun updateInstallationStatusForHouseAdsConfiguration(
    cacheDir: String,
    isLocalApp: (String) -> Boolean
) {
    Log.d(TAG, "updateInstallationStatusForHouseAdsConfiguration::")
    // The coroutine runs on a new scope, so the caller returns at once and cannot await or cancel
    // the update.
    CoroutineScope(Dispatchers.IO).launch {
        // The main file is used only when the new-name file is missing, empty or unparsable.
        val json = readFileAsJson(cacheDir, BANNERS_CONFIG_HOUSE_ADS_FILE_NEW_NAME)
            ?: readFileAsJson(cacheDir, BANNERS_CONFIG_HOUSE_ADS_FILE_NAME)
        json?.let { jsonData ->
            val jsonArray: JSONArray
            if (jsonData.has("apps")) {
                jsonArray = jsonData.getJSONArray("apps")
            } else {
                return@launch
            }
            var isChanged = false
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // An entry without bundleId ends the update before anything is written.
                val bundleId = jsonObject.optString(BANNERS_CONFIG_JSON_BUNDLE_ID, null) ?: return@launch
                val doesHasInstalledApp = isLocalApp(bundleId)
                // optBoolean yields false for a missing key, so the has check is needed. If the
                // key is absent and the app is not installed, false equals false, but has is
                // false, so the flag is still written.
                if (doesHasInstalledApp != jsonObject.optBoolean(BANNERS_CONFIG_JSON_INSTALLED) ||
                    !jsonObject.has(BANNERS_CONFIG_JSON_INSTALLED)
                ) {
                    jsonObject.put(BANNERS_CONFIG_JSON_INSTALLED, doesHasInstalledApp)
                    isChanged = true
                }
            }
            if (isChanged) {
                // Output always goes to the main name, even when the data came from the new-name
                // file, which is left in place.
                val targetFile = File("$cacheDir/$BANNERS_CONFIG_HOUSE_ADS_FILE_NAME")
                targetFile.deleteRecursively()
                targetFile.writeText(jsonData.toString())
            }
        }
    }
}

fun swapNewJson(cacheDir: String) {
    Log.d(TAG, "swapNewJson::")
    val targetFile = File("$cacheDir/$BANNERS_CONFIG_HOUSE_ADS_FILE_NAME")
    val sourceFile = File("$cacheDir/$BANNERS_CONFIG_HOUSE_ADS_FILE_NEW_NAME")
    // When no new-name file exists, the main file is kept as it is.
    if (sourceFile.exists()) {
        targetFile.delete()
        sourceFile.renameTo(targetFile)
    }
}
