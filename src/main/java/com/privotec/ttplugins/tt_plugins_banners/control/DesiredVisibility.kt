/*
 * The visibility a caller asked for, which reduce may still override by hiding.
 */
package com.privotec.ttplugins.tt_plugins_banners.control

internal enum class DesiredVisibility {
    SHOWING, HIDING
}
