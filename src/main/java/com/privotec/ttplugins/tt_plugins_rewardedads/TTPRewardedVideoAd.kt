/*
 * Holds one provider for one location and runs its caching cycle. cacheAdIfNeeded starts at most
 * one load at a time and reports it through the caching callback. The load result goes to the load
 * callback. show hands the provider lambdas that report to the show callback.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider

/**
 * The rewarded ad of one location. It is cached while the provider holds a loaded ad that has not
 * been shown yet.
 */
class TTPRewardedVideoAd(var key: String, private val location: String, private val provider: TTPRewardedAdsProvider, private val loadCallback: TTPRewardedAdLoadCallback, private val showCallback: TTPRewardedAdShowCallback, private val cachingCallback: TTPRewardedAdCachingCallback) {
    /**
     * Blocks a second load while one is pending. It is cleared before the result callbacks run, so
     * a caching request made from inside them is not refused.
     */
    private var loading = false
    /**
     * Set when a show closes, so cached() is false even if the provider still reports loaded. The
     * next successful load clears it.
     */
    private var shown = false
    val adNetwork: String
        get() = provider.adNetwork

    fun loaded() : Boolean {
        return provider.loaded()
    }

    fun cached() : Boolean {
        return loaded() && !shown
    }

    fun cacheAdIfNeeded() {
        if (cached() || loading) {
            cachingCallback.cachingFailedToStart(location)
            return
        }
        loading = true
        cachingCallback.cachingStarted(location)
        provider.load(key) { error ->
            loading = false
            // cachingFinished is sent before the load result, so the caching bookkeeping is closed
            // before the result handlers start any further caching.
            cachingCallback.cachingFinished(location)
            if (error == null) {
                shown = false
                loadCallback.onAdLoaded(adNetwork, location)
            } else
                loadCallback.onAdFailedToLoad(error, adNetwork, location)
        }
    }

    /**
     * The location given here, which may have fallen back to the default ad, is reported back.
     */
    fun show(activity: Activity, location: String) {
        provider.show(activity, { showCallback.onAdShown(adNetwork, location) }) { rewarded ->
            shown = true
            showCallback.onAdClosed(rewarded, adNetwork, location)
        }
    }
}
