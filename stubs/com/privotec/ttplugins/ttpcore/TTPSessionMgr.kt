// Host replacement (stubs/): the SDK core's session manager. The first resume starts session 1; a
// resume after more than the timeout in the background starts the next one.
package com.privotec.ttplugins.ttpcore

import android.os.SystemClock

class TTPSessionMgr(private val sessionTimeoutMillis: Long = 30_000L) {
    enum class SessionState { NEW_SESSION, SAME_SESSION }

    var sessionNumber: Long = 0
        private set
    private var pausedAt: Long? = null

    fun onResume(): SessionState {
        val paused = pausedAt
        pausedAt = null
        if (sessionNumber == 0L || (paused != null && SystemClock.elapsedRealtime() - paused > sessionTimeoutMillis)) {
            sessionNumber++
            return SessionState.NEW_SESSION
        }
        return SessionState.SAME_SESSION
    }

    fun onPause() {
        pausedAt = SystemClock.elapsedRealtime()
    }

    companion object {
        fun isNewSession(sessionState: SessionState?): Boolean = sessionState == SessionState.NEW_SESSION
    }
}
