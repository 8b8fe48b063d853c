/*
 * Turns banner control events into Command triples of visibility, running and pause actions for
 * registered listeners. Under a lock, dispatch saves the prior State and applies the event as an
 * immutable copy. reduce then derives a command from the new State, the saved one and the last
 * emitted command. Only a command that differs from the stored one is saved into State and
 * delivered to every listener.
 */
package com.privotec.ttplugins.tt_plugins_banners.control

import android.util.Log
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerEvent
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.Command
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandPauseAction
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandRunningAction
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandVisibilityAction
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.StateChangeListener
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.StateVisibilityStateInterface

internal class BannersVisibilityStateMachine: StateVisibilityStateInterface {
    companion object {
        private const val TAG = "BannersVisibilityStateMachine"
    }
    /**
     * Guards dispatch so that each event's update, reduce and notifications run as one step.
     */
    private val stateMachineLock = Any()
    private var bannersState: State = State()
    private var previousBannersState: State = State()
    private val stateChangeListeners = mutableListOf<StateChangeListener>()
    /**
     * Cleared on the first SHOW decision, so that branch issues START at most once. Later starts
     * come only from the disable set becoming empty.
     */
    private var firstShow = true

    override fun isShowingState(): Boolean{
        // Reads the last emitted command, and is false before any command exists.
        return bannersState.currentActiveCommand?.isShow() ?: false
    }

    override fun addListener(listener: StateChangeListener){
        stateChangeListeners.add(listener)
    }

    override fun dispatch(event: BannerEvent) {
        synchronized(stateMachineLock) {
        Log.d(TAG, "dispatch:: event = $event")
        // Snapshot taken before the change so reduce can detect the pause and disable sets
        // switching between empty and non-empty.
        previousBannersState = bannersState

        when (event) {
            is BannerEvent.Enable -> {
                bannersState = bannersState.copy(
                    disableSources = bannersState.disableSources - event.source
                )
            }

            is BannerEvent.Disable -> {
                bannersState = bannersState.copy(
                    disableSources = bannersState.disableSources + event.source
                )
            }

            is BannerEvent.Pause -> {
                bannersState = bannersState.copy(
                    pauseSources = bannersState.pauseSources + event.source
                )
            }

            is BannerEvent.Resume -> {
                bannersState = bannersState.copy(
                    pauseSources = bannersState.pauseSources - event.source
                )
            }

            is BannerEvent.RequestShow -> {
                bannersState = bannersState.copy(
                    desiredVisibility = DesiredVisibility.SHOWING
                )
            }

            is BannerEvent.RequestHide -> {
                bannersState = bannersState.copy(
                    desiredVisibility = DesiredVisibility.HIDING
                )
            }
        }
        reduce()?.let {
            Log.d(TAG, "dispatch:: state reduced to $it")
            stateChangeListeners.forEach { callback ->
                callback.onStateChanged(it)
            }
        } ?: run {
            Log.d(TAG, "dispatch:: reduced state equal to previous, not updating")
        }
        }
    }

    /**
     * Example: after RequestShow with no pause or disable sources and no prior command, it yields
     * SHOW, START, RESUME. A following Pause gives HIDE, NONE, PAUSE, and the matching Resume
     * gives SHOW, NONE, RESUME.
     */
    private fun reduce(): Command? {

        // Any source in either set blocks SHOW, whatever the desired visibility.
        val isPauseSourcesEmpty = bannersState.pauseSources.isEmpty()
        val isDisableSourcesEmpty = bannersState.disableSources.isEmpty()
        val stateDesiresShow = bannersState.desiredVisibility == DesiredVisibility.SHOWING
        val previousStateIsPauseSourcesEmpty = previousBannersState.pauseSources.isEmpty()
        val previousStateIsDisableSourcesEmpty = previousBannersState.disableSources.isEmpty()
        var commandVisibilityAction = CommandVisibilityAction.NONE
        var commandRunningAction = CommandRunningAction.NONE
        var commandPauseAction = CommandPauseAction.NONE

        if (stateDesiresShow && isPauseSourcesEmpty && isDisableSourcesEmpty){
            commandVisibilityAction = CommandVisibilityAction.SHOW

            // isShowingState still sees the previous command here, because the new one is stored
            // only further down.
            if (!isShowingState()){
                commandPauseAction = CommandPauseAction.RESUME
            }
            if (firstShow) {
                commandRunningAction = CommandRunningAction.START
                firstShow = false
            }
        } else {
            commandVisibilityAction = CommandVisibilityAction.HIDE
            if (isShowingState()){
                commandPauseAction = CommandPauseAction.PAUSE
            }
        }

        // These edge checks run last and override the pause and running actions chosen above
        // whenever a set switches between empty and non-empty.
        if (!isPauseSourcesEmpty && previousStateIsPauseSourcesEmpty){
            commandPauseAction = CommandPauseAction.PAUSE
        }
        if (isPauseSourcesEmpty && !previousStateIsPauseSourcesEmpty){
            commandPauseAction = CommandPauseAction.RESUME
        }
        if (!isDisableSourcesEmpty && previousStateIsDisableSourcesEmpty){
            commandRunningAction = CommandRunningAction.STOP
        }
        if (isDisableSourcesEmpty && !previousStateIsDisableSourcesEmpty){
            commandRunningAction = CommandRunningAction.START
        }

        val command = Command(
            commandVisibilityAction,
            commandRunningAction,
            commandPauseAction
        )

        // Storing the command in State is what makes the next identical result return null.
        val result = if (bannersState.currentActiveCommand != command){
            bannersState = bannersState.copy(
                currentActiveCommand = command
            )
            command
        } else null

        Log.d(TAG, "reduce:: current state = $bannersState")
        Log.d(TAG, "reduce:: previous state = $previousBannersState")
        return result
    }

}
