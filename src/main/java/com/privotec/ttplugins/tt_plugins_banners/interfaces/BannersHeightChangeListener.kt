/*
 * Receives the banner area's new height whenever that height changes.
 */
package com.privotec.ttplugins.tt_plugins_banners.interfaces

interface BannersHeightChangeListener {
    fun onHeightChange(height: Int)
}
