/*
 * Running axis of a Command, read by isStart and isStop.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

internal enum class CommandRunningAction { NONE, START, STOP }
