// Stand-in for the AdMob ad network, an ad service that is not rebuilt: a load answers on the main
// looper, loaded for a non-empty key and failed for an empty one; a show reports shown, then closed
// with the reward.
package com.privotec.ttplugins.ttpcore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider

class TTPAdMobProvider : TTPAdProvider {
    override fun getNewRewardedAdsProvider(): TTPRewardedAdsProvider = object : TTPRewardedAdsProvider {
        private var ready = false
        override val adNetwork = "AdMob"

        override fun loaded() = ready

        override fun load(key: String, done: (error: String?) -> Unit) {
            Handler(Looper.getMainLooper()).post {
                ready = key.isNotEmpty()
                done(if (ready) null else "no ad for an empty key")
            }
        }

        override fun show(activity: Activity, shown: () -> Unit, closed: (rewarded: Boolean) -> Unit) {
            ready = false
            shown()
            closed(true)
        }
    }

    override fun shouldCacheOnAppResume() = true
}
