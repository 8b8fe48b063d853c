/*
 * Listeners can only be added, never removed, through this interface, and getCurrentConfig always
 * returns a non-null BannersConfig.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.interfaces

import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfig
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfigListener

/**
 * Read access to the current banners configuration, with listeners told of each update.
 */
interface BannersConfigManagerInterface {
    fun addListener(newListener: BannersConfigListener)
    fun getCurrentConfig(): BannersConfig
}
