// Stand-in for the core library's interfaces (not served), with only the members that the plug-in calls.
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import android.app.Activity

interface TTPAdProvider {
    /** A new provider on each call, one for each location. */
    fun getNewRewardedAdsProvider(): TTPRewardedAdsProvider
    fun shouldCacheOnAppResume(): Boolean
}

/** One rewarded ad of a network; results come back to the ad through the functions it hands in. */
interface TTPRewardedAdsProvider {
    val adNetwork: String
    fun loaded(): Boolean
    fun load(key: String, done: (error: String?) -> Unit)
    fun show(activity: Activity, shown: () -> Unit, closed: (rewarded: Boolean) -> Unit)
}
