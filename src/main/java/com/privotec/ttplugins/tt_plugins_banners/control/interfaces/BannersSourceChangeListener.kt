package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

/**
 * Listener interface for source change events
 */
internal interface BannersSourceChangeListener {
    /**
     * Receives a non-null BannerSourceType, and NONE is one possible value.
     */
    fun onSourceChange(newSource: BannerSourceType)
}
