// Stand-in for the core library that loads this plug-in (not served): creates the core's services
// for the game's activity, with only the members that the plug-in calls.
package com.privotec.ttplugins.ttpcore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject

class TTPServiceManager(activity: Activity, configuration: JSONObject) {
    class ServiceMap(private val services: Map<Class<*>, Any>) {
        fun getService(type: Class<*>): Any? {
            return services[type]
        }
    }

    val serviceMap = ServiceMap(mapOf(
        TTPAppInfo::class.java to TTPAppInfo(activity),
        TTPConfiguration::class.java to TTPConfiguration(configuration),
        TTPConnectivityManager::class.java to TTPConnectivityManager(activity),
        TTPAppLifeCycleMgr::class.java to TTPAppLifeCycleMgr(activity),
        TTPAdProvider::class.java to TTPAdMobProvider()))
}

class TTPSessionMgr {
    enum class SessionState { RESUMED }
}

/** Tells its listeners when the game's activity resumes or pauses. */
class TTPAppLifeCycleMgr(activity: Activity) {
    private val listeners = ArrayList<AppLifeCycleOptionalListener>()

    init {
        activity.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = listeners.forEach { it.onResume(TTPSessionMgr.SessionState.RESUMED) }
            override fun onActivityPaused(activity: Activity) = listeners.forEach { it.onPaused() }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun register(listener: AppLifeCycleOptionalListener) {
        listeners.add(listener)
    }
}
