/*
 * Takes readiness reports for each BannerSourceType, answers currentSource, and accepts
 * BannersSourceChangeListener registrations.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal interface BannersSourceStateInterface {
    fun addListener(listener: BannersSourceChangeListener)
    fun onReadyChanged(isReady: Boolean, source: BannerSourceType)
    fun currentSource(): BannerSourceType
}
