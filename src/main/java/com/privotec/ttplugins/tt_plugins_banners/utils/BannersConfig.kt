/*
 * Immutable banner settings with defaults; alignToTop decides whether the banner strip is pinned
 * to the top or the bottom of the content view.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils

data class BannersConfig(
    val adDisplayTime: Int? = BannersConfigManager.DEFAULT_AD_DISPLAY_TIME,
    val disable: Boolean = false,
    val key: String? = null,
    val alignToTop: Boolean = false,
    val isLandscape: Boolean = false,
    val houseAdsServerDomain: String? = null,
    val houseAdsDisabled: Boolean = false,
    val noAds: Boolean = false,
    val appCacheDir: String = "",
    val appId: String = "")
