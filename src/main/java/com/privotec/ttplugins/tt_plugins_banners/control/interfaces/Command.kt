/*
 * Each field defaults to NONE, so Command() asks for nothing on any axis; visibility, running and
 * pause vary independently, and each is* helper tests a single field, so isShow and isHide are
 * both false while visibility is NONE.
 */
package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

/**
 * Immutable command snapshot emitted by the state machine.
 */
internal data class Command(
    val visibility: CommandVisibilityAction = CommandVisibilityAction.NONE,
    val running: CommandRunningAction = CommandRunningAction.NONE,
    val pause: CommandPauseAction = CommandPauseAction.NONE
) {
    fun isShow(): Boolean = visibility == CommandVisibilityAction.SHOW
    fun isHide(): Boolean = visibility == CommandVisibilityAction.HIDE
    fun isStart(): Boolean = running == CommandRunningAction.START
    fun isStop(): Boolean = running == CommandRunningAction.STOP
    fun isPause(): Boolean = pause == CommandPauseAction.PAUSE
    fun isResume(): Boolean = pause == CommandPauseAction.RESUME
}
