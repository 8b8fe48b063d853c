/*
 * Immutable snapshot of banner control inputs. The sets turn a repeated pause or disable from one
 * source into a single entry, and the defaults start hidden with no command.
 */
package com.privotec.ttplugins.tt_plugins_banners.control

import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerControlSource
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.Command

internal data class State(
    val desiredVisibility: DesiredVisibility = DesiredVisibility.HIDING,
    val disableSources: Set<BannerControlSource> = emptySet(),
    val pauseSources: Set<BannerControlSource> = emptySet(),
    val currentActiveCommand: Command? = null
)
