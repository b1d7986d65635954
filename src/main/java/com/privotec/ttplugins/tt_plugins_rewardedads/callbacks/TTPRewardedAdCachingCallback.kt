/*
 * Each cacheAdIfNeeded call gives either cachingStarted or cachingFailedToStart, and a started
 * load later gives cachingFinished.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

/**
 * Tells the manager when a location's ad starts and finishes caching, or could not start.
 */
interface TTPRewardedAdCachingCallback {

    fun cachingStarted(location: String)
    fun cachingFinished(location: String)
    fun cachingFailedToStart(location: String)
}
