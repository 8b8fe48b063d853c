// Host replacement (stubs/): the SDK core's app-lifecycle listener; a listener overrides what it needs.
package com.privotec.ttplugins.ttpcore.interfaces.delegates

import com.privotec.ttplugins.ttpcore.TTPSessionMgr

abstract class AppLifeCycleOptionalListener {
    open fun onResume(sessionState: TTPSessionMgr.SessionState?) {}

    open fun onPaused() {}
}
