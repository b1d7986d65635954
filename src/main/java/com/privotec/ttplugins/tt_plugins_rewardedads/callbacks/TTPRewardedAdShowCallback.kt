/*
 * TTPRewardedVideoAd.show calls onAdShown, then onAdClosed once the ad is marked shown.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

/**
 * Reports each rewarded ad show outcome with its network and location.
 */
interface TTPRewardedAdShowCallback {

    fun onAdShown(adNetwork: String, location: String)
    fun onAdClosed(rewarded: Boolean, adNetwork: String, location: String)
}
