// Stand-in for the core library's common services (not served), with only the members that the
// plug-in calls. TTPMessenger is the channel to the game; the game engine is not rebuilt, so it
// writes each message to the log.
package com.privotec.ttplugins.ttpcore.common

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import org.json.JSONObject

class TTPAppInfo(private val activity: Activity) {
    fun getActivity(): Activity {
        return activity
    }
}

class TTPConfiguration(private val configuration: JSONObject) {
    /** That section of the configuration, empty when absent. */
    fun getConfiguration(name: String): JSONObject {
        return configuration.optJSONObject(name) ?: JSONObject()
    }
}

class TTPConnectivityManager(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val listeners = ArrayList<(Boolean) -> Unit>()

    init {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val connected = isConnectedToTheInternet()
                listeners.forEach { it(connected) }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun isConnectedToTheInternet(): Boolean {
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    fun addListener(listener: (connected: Boolean) -> Unit) {
        listeners.add(listener)
    }
}

object TTPBreadCrumbs {
    fun writeBreadCrumb(text: String) {
        Log.i("TTPBreadCrumbs", text)
    }
}

object TTPMessenger {
    fun send(event: String, message: String) {
        Log.i("TTPMessenger", "$event $message")
    }
}
