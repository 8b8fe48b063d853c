/*
 * Enable, Disable, Pause and Resume each carry a BannerControlSource, so two such events are equal
 * only when kind and source both match; RequestShow and RequestHide carry no data.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

/**
 * Events dispatched into the state store.
 */
internal sealed interface BannerEvent {
    data class Enable(val source: BannerControlSource) : BannerEvent
    data class Disable(val source: BannerControlSource) : BannerEvent
    data class Pause(val source: BannerControlSource) : BannerEvent
    data class Resume(val source: BannerControlSource) : BannerEvent

    data object RequestShow : BannerEvent
    data object RequestHide : BannerEvent
}
