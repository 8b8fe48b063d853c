/*
 * Declares the controller surface: visibility requests that return a Boolean, lifecycle actions
 * tagged with a session number, environment actions tagged with a source string, setters for
 * BannersHeightChangeListener and BannersIlrdListener that accept null, and the ad height.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

import com.privotec.ttplugins.tt_plugins_banners.interfaces.BannersHeightChangeListener
import com.privotec.ttplugins.tt_plugins_banners.interfaces.BannersIlrdListener
import com.privotec.ttplugins.ttpcore.interfaces.Banners

internal interface BannersControllerInterface {
    fun requestVisibility(request: VisibilityRequest): Boolean

    fun lifecycle(action: LifecycleAction, sessionNumber: Long)

    fun environmentAction(action: Banners.Action, source: String)

    fun setHeightChangeListener(listener: BannersHeightChangeListener?)

    fun setIlrdListener(listener: BannersIlrdListener?)

    fun getAdHeight(): Int
}
