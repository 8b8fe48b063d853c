/*
 * Tracks which banner source types report ready and picks one active source, preferring REAL over
 * HOUSE over NONE, then tells registered listeners. Each onReadyChanged call records the flag and
 * runs reduce. Any non-null result goes to every listener in the order they were added.
 * currentSource returns the last pick that reduce made.
 */
package com.privotec.ttplugins.tt_plugins_banners.control

import android.util.Log
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerSourceType
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannersSourceChangeListener
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannersSourceStateInterface
import java.util.EnumMap

internal class BannersSourceStateMachine: BannersSourceStateInterface {
    companion object {
        private const val TAG = "BannersSourceStateMachine"
    }

    /**
     * Starts with every BannerSourceType mapped to false, so reduce never meets a missing key
     * before the first readiness report.
     */
    private val currentSourcesStates = EnumMap<BannerSourceType, Boolean>(BannerSourceType.entries.associateWith { false })
    private val sourceChangeListeners = mutableListOf<BannersSourceChangeListener>()
    /**
     * Only reduce writes this, and it stays NONE until some source first reports ready.
     */
    private var currentActiveSource = BannerSourceType.NONE

    override fun addListener(listener: BannersSourceChangeListener){
        Log.d(TAG, "addListener:: listener of class: ${listener::class.java.simpleName}")
        sourceChangeListeners.add(listener)
    }

    override fun onReadyChanged(isReady: Boolean, source: BannerSourceType) {
        Log.d(TAG, "onReadyChanged:: isReady = $isReady, source = $source")
        currentSourcesStates[source] = isReady
        // A null reduction means there is nothing to announce, so listeners are skipped.
        reduce()?.let {
            Log.d(TAG, "onReadyChanged:: state reduced to $it")
            sourceChangeListeners.forEach { callback ->
                callback.onSourceChange(it)
            }
        } ?: run {
            Log.d(TAG, "onReadyChanged:: reduced state equal to previous, not updating")
        }
    }

    override fun currentSource():BannerSourceType{
        return currentActiveSource
    }

    /**
     * Returns REAL or HOUSE whenever that source is ready, even if it was already active. It
     * returns NONE only on the step that leaves a non-NONE source, and null only when neither is
     * ready and NONE was already active. Example: REAL ready, then REAL false while HOUSE is true,
     * yields HOUSE.
     */
    private fun reduce(): BannerSourceType? {
        Log.d(TAG, "reduce: source states = $currentSourcesStates")

        // Priority order: REAL > HOUSE > NONE
        // Show REAL if available, otherwise HOUSE if available (only when REAL is not available), otherwise NONE
        return when {
            currentSourcesStates[BannerSourceType.REAL] == true -> {
                currentActiveSource = BannerSourceType.REAL
                BannerSourceType.REAL // REAL is ready - show REAL ad
            }
            currentSourcesStates[BannerSourceType.HOUSE] == true -> {
                currentActiveSource = BannerSourceType.HOUSE
                BannerSourceType.HOUSE // HOUSE is only shown when REAL is not ready
            }
            // This branch fires once per drop to NONE, so later not-ready reports stay silent.
            currentActiveSource != BannerSourceType.NONE -> {
                currentActiveSource = BannerSourceType.NONE
                BannerSourceType.NONE // Neither REAL nor HOUSE is ready - show NONE
            }
            else -> {
                null
            }
        }
    }


}
