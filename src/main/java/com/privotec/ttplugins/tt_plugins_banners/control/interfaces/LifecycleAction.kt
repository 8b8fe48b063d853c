/*
 * Lifecycle steps passed with a session number to BannersControllerInterface.lifecycle.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal enum class LifecycleAction {
    RESUME,
    PAUSE,
    NEW_SESSION
}
