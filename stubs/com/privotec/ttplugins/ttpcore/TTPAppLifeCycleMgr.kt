// Host replacement (stubs/): the SDK core's app-lifecycle manager. It relays the activities' real
// resume and pause to the registered listeners, with the session state of the session manager.
package com.privotec.ttplugins.ttpcore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

class TTPAppLifeCycleMgr(application: Application, private val sessionMgr: TTPSessionMgr) :
    Application.ActivityLifecycleCallbacks {
    private val listeners = mutableListOf<AppLifeCycleOptionalListener>()

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun register(listener: AppLifeCycleOptionalListener) {
        listeners.add(listener)
    }

    override fun onActivityResumed(activity: Activity) {
        val sessionState = sessionMgr.onResume()
        listeners.forEach { it.onResume(sessionState) }
    }

    override fun onActivityPaused(activity: Activity) {
        sessionMgr.onPause()
        listeners.forEach { it.onPaused() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
