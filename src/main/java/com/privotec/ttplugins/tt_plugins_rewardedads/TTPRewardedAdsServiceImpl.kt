/*
 * Connects per-location ads to the game. The manager it builds gets this object as the load, show
 * and delegate callback, so every ad reports back here. Load results keep the caching chain going.
 * Show results and readiness go out as TTPMessenger events, each made of a name and a JSON object
 * of its fields.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPMessenger

import org.json.JSONObject

/**
 * The plug-in's start, created by the core with its ServiceMap. The game calls the manager; load and
 * show results come back here and go on to the game through TTPMessenger.
 */
class TTPRewardedAdsServiceImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPRewardedAdLoadCallback, TTPRewardedAdShowCallback, TTPRVDelegate {
    val rewardedVideoAdsManager = TTPRewardedVideoAdsManager(serviceMap, this)

    override fun onAdLoaded(adNetwork: String, location: String) {
        adIsReady(location)
        rewardedVideoAdsManager.cacheNextLocation()
    }

    /**
     * The failed location is queued again after a delay. The chain still moves on, so one broken
     * key does not stall the others: in the tests an empty key fails, yet default and shop report
     * ready.
     */
    override fun onAdFailedToLoad(error: String, adNetwork: String, location: String) {
        Log.e(TAG, "onAdFailedToLoad::error=$error adNetwork=$adNetwork location=$location")
        rewardedVideoAdsManager.cacheLocationWithDelay(location)
        rewardedVideoAdsManager.cacheNextLocation()
    }

    override fun onAdShown(adNetwork: String, location: String) {
        send("onAdShown", "adNetwork" to adNetwork, "location" to location)
    }

    override fun onAdClosed(rewarded: Boolean, adNetwork: String, location: String) {
        // This runs first, so the manager no longer counts a show in progress once the game hears
        // onAdClosed.
        rewardedVideoAdsManager.setNotShowing()
        send("onAdClosed", "rewarded" to rewarded, "adNetwork" to adNetwork, "location" to location)
        // getLocation maps the reported name to the one that was shown. In the tests, closing a
        // show for the unlisted "nowhere" reloads and reports "default".
        rewardedVideoAdsManager.cacheLocation(rewardedVideoAdsManager.getLocation(location))
    }

    override fun adIsReady(location: String) {
        send("adIsReady", "location" to location)
    }

    override fun adIsNotReady(location: String) {
        send("adIsNotReady", "location" to location)
    }

    override fun onShowFailed() {
        send("onShowFailed")
    }

    /**
     * With no pairs the message is {}, as onShowFailed sends. The test's expected strings rely on
     * the keys keeping the order given.
     */
    private fun send(event: String, vararg values: Pair<String, Any>) {
        TTPMessenger.send(event, JSONObject(mapOf(*values)).toString())
    }

    companion object {
        private const val TAG = "TTPRewardedAdsServiceImpl"
    }
}
