/*
 * Pause axis of a Command, read by isPause and isResume.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal enum class CommandPauseAction { NONE, PAUSE, RESUME }
