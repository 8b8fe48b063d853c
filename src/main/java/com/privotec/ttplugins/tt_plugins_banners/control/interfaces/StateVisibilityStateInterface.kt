/*
 * State store surface: accepts dispatched BannerEvents and StateChangeListener registrations, and
 * reports isShowingState.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal interface StateVisibilityStateInterface {
    fun dispatch(event: BannerEvent)
    fun addListener(listener: StateChangeListener)
    fun isShowingState(): Boolean
}
