/*
 * TTPRewardedAdsServiceImpl implements it by sending a TTPMessenger event with the same name.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

/**
 * Tells the game which locations are ready and when a show fails.
 */
interface TTPRVDelegate {

    fun adIsReady(location: String)
    fun adIsNotReady(location: String)
    fun onShowFailed()
}
