/*
 * Visibility axis of a Command, read by isShow and isHide.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal enum class CommandVisibilityAction { NONE, SHOW, HIDE }
