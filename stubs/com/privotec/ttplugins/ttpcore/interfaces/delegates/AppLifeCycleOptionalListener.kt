// Stand-in for the core library's lifecycle listener (not served): both methods open and empty.
package com.privotec.ttplugins.ttpcore.interfaces.delegates

import com.privotec.ttplugins.ttpcore.TTPSessionMgr

abstract class AppLifeCycleOptionalListener {
    open fun onResume(sessionState: TTPSessionMgr.SessionState) {}
    open fun onPaused() {}
}
