/*
 * Kinds of banner source returned by currentSource and passed to source-change listeners.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal enum class BannerSourceType {
    REAL,
    HOUSE,
    NONE
}
