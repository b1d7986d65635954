/*
 * Runs the plug-in on the stubbed core under Robolectric and checks it only through the log. The
 * TTPMessenger lines show what the game would receive, and the manager's log counts load attempts.
 * Each test builds a manager from a JSON configuration, then idles the looper to deliver the load
 * results that the stub posts to the main looper.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RewardedAdsTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * locations is placed inside the one rvLocations object, so it must be comma-separated
     * "name":"key" pairs. An empty defaultKey gives no default location, and an empty location key
     * makes that location fail to load.
     */
    private fun start(defaultKey: String, locations: String = """"shop":"k1","bonus":"k2""""): TTPRewardedVideoAdsManager {
        val config = JSONObject("""{"rewardedAds":{"rewardedAdsAdMobKey":"$defaultKey"},"additionalConfig":{"rvLocations":[{$locations}]}}""")
        return TTPRewardedAdsServiceImpl(TTPServiceManager(controller.get(), config).serviceMap).rewardedVideoAdsManager
    }

    private fun messages() = ShadowLog.getLogsForTag("TTPMessenger").map { it.msg }

    private fun attempts(location: String) = ShadowLog.getLogsForTag("TTPRewardedVideoAdsManager").count { it.msg == "cachingStarted::location=$location" }

    private fun ready(vararg locations: String) = locations.map { """adIsReady {"location":"$it"}""" }

    @Test
    fun locationsFromTheConfigurationLoadAfterStartCaching() {
        val manager = start("k0")
        looper.idle()
        assertFalse(manager.cached("default"))
        manager.startCaching()
        looper.idle()
        assertEquals(ready("default", "shop", "bonus"), messages())
        assertTrue(manager.cached("bonus"))

        ShadowLog.clear()
        val noDefault = start("")
        noDefault.startCaching()
        looper.idle()
        assertEquals(ready("shop", "bonus"), messages())
        assertFalse(noDefault.cached("nowhere"))
        // A show for an unlisted location with no default returns null and sends no message at
        // all, not even onShowFailed.
        assertNull(noDefault.show("nowhere"))
        assertEquals(2, messages().size)
    }

    @Test
    fun showTellsTheGameAndLoadsTheLocationAgain() {
        val manager = start("k0")
        manager.startCaching()
        // The load is still waiting on the looper, so nothing is cached yet and the show fails.
        assertNull(manager.show("shop"))
        assertEquals(listOf("onShowFailed {}"), messages())
        looper.idle()

        ShadowLog.clear()
        assertEquals("AdMob", manager.show("shop"))
        // The stub closes the ad inside show, so once show returns the ad is no longer showing
        // and, having been shown, is not cached.
        assertFalse(manager.showing())
        assertFalse(manager.cached("shop"))
        looper.idle()
        assertEquals(listOf("""onAdShown {"adNetwork":"AdMob","location":"shop"}""",
            """onAdClosed {"rewarded":true,"adNetwork":"AdMob","location":"shop"}""") + ready("shop"), messages())

        ShadowLog.clear()
        assertEquals("AdMob", manager.show("nowhere"))
        looper.idle()
        // The first two messages are the shown and closed events for "nowhere". The reload that
        // follows is for default.
        assertEquals(ready("default"), messages().drop(2))
    }

    @Test
    fun failedLoadIsRetriedAfterTheDelayUnlessPaused() {
        val manager = start("k0", """"broken":"","shop":"k1"""")
        manager.rewardedAdsCachingDelay = 1
        manager.startCaching()
        looper.idle()
        assertEquals(ready("default", "shop"), messages())
        val deadline = System.currentTimeMillis() + 5000
        // Polls in real time, idling every 50 ms, until a second attempt appears or 5000 ms have
        // passed.
        while (attempts("broken") < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            looper.idle()
        }
        assertEquals(2, attempts("broken"))

        // While paused, 2000 ms pass with no new attempt. Resuming starts the third attempt at
        // once.
        controller.pause()
        Thread.sleep(2000)
        looper.idle()
        assertEquals(2, attempts("broken"))
        controller.resume()
        looper.idle()
        assertEquals(3, attempts("broken"))
    }

    @Test
    fun connectivityLossAndReturnAreReported() {
        val manager = start("k0", """"broken":"","shop":"k1"""")
        manager.startCaching()
        looper.idle()
        val connectivityManager = controller.get().getSystemService(ConnectivityManager::class.java)!!
        val network = connectivityManager.activeNetworkInfo
        val connectivity = shadowOf(connectivityManager)

        ShadowLog.clear()
        connectivity.setActiveNetworkInfo(null)
        controller.get().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        looper.idle()
        // Sorting takes order out of the check. Losing the network reports every location as not
        // ready, whether it was loaded or not.
        assertEquals(listOf("broken", "default", "shop").map { """adIsNotReady {"location":"$it"}""" }, messages().sorted())

        ShadowLog.clear()
        connectivity.setActiveNetworkInfo(network)
        controller.get().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        looper.idle()
        // broken stays not ready because its empty key keeps failing, while default and shop
        // report ready again. adIsNotReady sorts first because N comes before R.
        assertEquals(listOf("""adIsNotReady {"location":"broken"}""") + ready("default", "shop"), messages().sorted())
    }
}
