// The start: does the core's and the game's part under Robolectric. It reads the configuration from
// the file given by -Dconfig, caches every location, then shows each location listed in -Dshow
// (comma-separated). The log goes to stdout; surefire's default run leaves this class out.
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.os.Looper
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Nothing is asserted here; the run only reports what happens through the log.
 */
@RunWith(RobolectricTestRunner::class)
class RewardedAdsExample {
    @Test
    fun run() {
        // Sends all Android logging to stdout, including each TTPMessenger line that stands for an
        // event the game would receive.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without -Dconfig, getProperty gives null and the File cannot be built, so the run stops
        // before any setup.
        val configuration = JSONObject(File(System.getProperty("config")).readText())
        val manager = TTPRewardedAdsServiceImpl(TTPServiceManager(activity, configuration).serviceMap).rewardedVideoAdsManager
        val looper = shadowOf(Looper.getMainLooper())
        manager.startCaching()
        // Load results are posted to the main looper, which Robolectric holds paused until idle
        // runs them.
        looper.idle()
        // Empty entries are dropped, so an unset -Dshow shows nothing and "shop,,bonus" shows only
        // shop and bonus.
        for (location in System.getProperty("show", "").split(",").filter { it.isNotEmpty() }) {
            manager.show(location)
            // Idling after each show lets the reload started by the close finish before the next
            // location is shown.
            looper.idle()
        }
    }
}
