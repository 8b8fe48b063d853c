/*
 * Functional interface, so a lambda can serve as the Command callback.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal fun interface StateChangeListener {
    fun onStateChanged(command: Command)
}
