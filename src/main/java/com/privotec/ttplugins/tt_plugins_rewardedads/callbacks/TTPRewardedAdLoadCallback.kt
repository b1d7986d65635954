/*
 * Receives a rewarded ad's load result, tagged with ad network and location.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

interface TTPRewardedAdLoadCallback {

    fun onAdLoaded(adNetwork: String, location: String)
    fun onAdFailedToLoad(error: String, adNetwork: String, location: String)
}
