/*
 * Tags the origin carried by Enable, Disable, Pause and Resume events: four singletons, plus
 * Custom, compared by its string.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal sealed class BannerControlSource {
    data object Remote : BannerControlSource()
    data object Consent : BannerControlSource()
    data object NoAds : BannerControlSource()
    data object Background : BannerControlSource()
    data class Custom(val value: String) : BannerControlSource()
}
