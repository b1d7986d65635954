/*
 * Keeps a rewarded video ad for each placement name ("location"), each tied to an ad unit key from
 * configuration, and caches those ads one at a time from a queue. The constructor reads the
 * default key and any extra locations, then subscribes to connectivity and app lifecycle events;
 * nothing caches until startCaching sets readyToCache. Every ad is built with this manager as its
 * caching callback, and those callbacks toggle the caching flag that gates the queue.
 * cacheLocation and cacheLocationWithDelay put a location back in the queue, the latter through a
 * timer that onPaused cancels. show resolves a location, falling back to the default one, and
 * reports failures to the delegate.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONArray

/**
 * The service implementation passed in serves as the load callback, the show callback and the
 * readiness delegate for every ad.
 */
class TTPRewardedVideoAdsManager(serviceMap: TTPServiceManager.ServiceMap, rewardedAdsServiceImpl: TTPRewardedAdsServiceImpl) : TTPRewardedAdCachingCallback {
    private val adProvider: TTPAdProvider
    private val appInfo: TTPAppInfo
    private var activity: Activity
    private var rewardedAdLoadCallback: TTPRewardedAdLoadCallback
    private var rewardedAdShowCallback: TTPRewardedAdShowCallback
    private var rewardedAdDelegate: TTPRVDelegate
    /**
     * Locations waiting to cache, taken one at a time by cacheNextLocation; cacheLocation refuses
     * to add a name already present here.
     */
    private var locationQueue: ConcurrentLinkedQueue<String>
    /**
     * Location name to its ad; lookups by callers go through getLocation, so unknown names resolve
     * to DEFAULT_LOCATION.
     */
    private var locationsHashMap: HashMap<String, TTPRewardedVideoAd>
    /**
     * One pending delayed-cache timer per location; an entry is removed when its timer fires, and
     * the whole map is cleared on pause.
     */
    private var timersHashMap: HashMap<String, Timer> = HashMap()
    private var enabled = true

    /**
     * True between cachingStarted and cachingFinished, and while true cacheNextLocation does
     * nothing.
     */
    private var caching = false
    /**
     * Stays false until startCaching, so connectivity or resume events before that never start a
     * cache.
     */
    private var readyToCache = false
    private var showing = false
    private var applicationInBG = false
    var connected = false
    var defaultKey = ""
    /**
     * In seconds; cacheLocationWithDelay multiplies by 1000, so the default 30 becomes a 30000 ms
     * timer.
     */
    var rewardedAdsCachingDelay = 30L

    /**
     * With ready true each location reports its own loaded state; with false every location is
     * reported not ready whatever it holds.
     */
    private fun notifyAdIsReadyListeners(ready: Boolean) {
        Log.d(TAG,"notifyAdIsReadyListeners::ready=$ready")
        for (key in locationsHashMap.keys) {
            if (ready) {
                val loaded = locationsHashMap[key]?.loaded() ?: false
                if (loaded)
                    rewardedAdDelegate.adIsReady(key)
                else
                    rewardedAdDelegate.adIsNotReady(key)
            } else
                rewardedAdDelegate.adIsNotReady(key)
        }
    }

    /**
     * Without a default key no "default" entry exists, so getLocation can return a name missing
     * from the map, and cached then gives false and show gives null.
     */
    private fun addDefaultLocation() {
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addDefaultLocation::defaultKey is empty")
            return
        }
        locationsHashMap[DEFAULT_LOCATION] = TTPRewardedVideoAd(defaultKey, DEFAULT_LOCATION, adProvider.getNewRewardedAdsProvider(), rewardedAdLoadCallback, rewardedAdShowCallback, this)
        locationQueue.add(DEFAULT_LOCATION)
    }

    /**
     * Each array element is an object of location-to-key pairs, e.g.
     * [{"level_end":"k1"},{"shop":"k2"}] adds two locations; a repeated name replaces the earlier
     * ad yet is queued again, and a "default" entry replaces the default location's ad.
     */
    private fun setListOfLocations(jsonArray: JSONArray) {
        Log.d(TAG,"setListOfLocations::jsonArray=$jsonArray")
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val location = keys.next()
                val key = jsonObject.getString(location)
                Log.d(TAG,"setListOfLocations::location=$location key=$key")
                if (locationsHashMap.containsKey(location)) {
                    Log.w(TAG,"setListOfLocations::location $location already exists")
                }
                locationsHashMap[location] = TTPRewardedVideoAd(key, location, adProvider.getNewRewardedAdsProvider(), rewardedAdLoadCallback, rewardedAdShowCallback, this)
                locationQueue.add(location)
            }
        }
    }

    /**
     * The maps must exist and defaultKey must be read before addDefaultLocation runs, and the
     * default goes in before the extra locations so it is first in the queue.
     */
    init {
        adProvider = serviceMap.getService(TTPAdProvider::class.java) as TTPAdProvider
        appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        activity = appInfo.getActivity()
        rewardedAdLoadCallback = rewardedAdsServiceImpl
        rewardedAdShowCallback = rewardedAdsServiceImpl
        rewardedAdDelegate = rewardedAdsServiceImpl

        locationQueue = ConcurrentLinkedQueue<String>()
        locationsHashMap = HashMap<String, TTPRewardedVideoAd>()

        Log.d(TAG, "TTPRewardedVideoAdsManager::init")
        val config = serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration
        val rewardedAdsConfig = config.getConfiguration(REWARDED_CONFIG_NAME)
        defaultKey = rewardedAdsConfig.optString(ADMOB_RV_KEY, "")
        Log.v(TAG, "initTTPRewardedAdsService: key= $defaultKey")
        addDefaultLocation()

        // The extra locations are optional; a missing "rvLocations" array leaves only the default
        // location.
        val additionalConfig = config.getConfiguration("additionalConfig")
        val jsonArray = additionalConfig.optJSONArray("rvLocations")
        if (jsonArray != null)
            setListOfLocations(jsonArray)

        (serviceMap.getService(TTPConnectivityManager::class.java) as TTPConnectivityManager).let { connectivityManager ->
            connected = connectivityManager.isConnectedToTheInternet()
            // On reconnect each location reports its readiness and the queue is tried again; on
            // loss every location is reported not ready.
            connectivityManager.addListener { connected ->
                this.connected = connected
                Log.d(TAG, "reachabilityChangedRV")
                if (this.connected) {
                    notifyAdIsReadyListeners(true)
                    cacheNextLocation()
                } else
                    notifyAdIsReadyListeners(false)
            }
        }
        (serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr).register(object :
            AppLifeCycleOptionalListener() {
            // Whether resuming restarts caching is left to the ad provider.
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                applicationInBG = false
                Log.d(TAG, "onResume")
                if (adProvider.shouldCacheOnAppResume())
                    cacheNextLocation()
            }

            // The pending delayed caches are cancelled and their locations queued again; onResume
            // restarts caching if the provider asks for it.
            override fun onPaused() {
                applicationInBG = true
                Log.d(TAG, "onPaused")
                // cancel all timers
                if (!timersHashMap.isEmpty()) {
                    for ((location, value) in timersHashMap) {
                        value.cancel()
                        locationQueue.add(location)
                    }
                    timersHashMap.clear()
                }
            }
        })
    }

    fun enabled() : Boolean {
        return enabled
    }

    fun disable() {
        enabled = false
    }

    fun cached(location: String) : Boolean {
        return locationsHashMap[getLocation(location)]?.cached() ?: false
    }

    fun showing() : Boolean {
        return showing
    }

    fun setNotShowing() {
        showing = false
    }

    /**
     * defaultKey is public and may change after construction, so startCaching copies its current
     * value onto the default ad.
     */
    private fun updateKeyForDefaultLocation() {
        locationsHashMap[DEFAULT_LOCATION]?.key = defaultKey
    }

    fun startCaching() {
        readyToCache = true
        updateKeyForDefaultLocation()
        cacheNextLocation()
    }

    /**
     * null, "" or a name not in the map all resolve to "default"; e.g. "shop" resolves to itself
     * only when setListOfLocations added it.
     */
    fun getLocation(location: String?) : String {
        return if (location == null || location.isEmpty() || !locationsHashMap.containsKey(location))
            DEFAULT_LOCATION
        else
            location
    }

    /**
     * Returns the ad network name when the ad is shown and null otherwise; showing stays true
     * until setNotShowing. The breadcrumb records the requested name, not the resolved one.
     */
    fun show(location: String) : String? {
        locationsHashMap[getLocation(location)]?.let { ad ->
            TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:show:adNetwork=${ad.adNetwork} location=$location")
            if (ad.loaded())
            {
                showing = true
                ad.show(activity, location)
                return ad.adNetwork
            } else {
                Log.e(TAG, "show:: isLoaded returned false")
                rewardedAdDelegate.onShowFailed()
            }
        }
        return null
    }

    /**
     * Only one location caches at a time. caching is set by cachingStarted and cleared by
     * cachingFinished, and finishing does not start the next one; a failed start does. The
     * location leaves the queue here and returns only through cacheLocation, or onPaused when it
     * waits for a delayed cache.
     */
    fun cacheNextLocation() {
        Log.d(TAG, "cacheNextLocation::queue=${locationQueue.size} readyToCache=$readyToCache caching=$caching")
        if (readyToCache && !caching) {
            if (locationQueue.size > 0) {
                val location = locationQueue.poll() as String
                Log.d(TAG,"cacheNextLocation::location=$location")
                // A polled name with no ad in the map is dropped without starting a cache, so
                // caching stays false.
                locationsHashMap[location]?.cacheAdIfNeeded()
            } else
                Log.d(TAG,"cacheNextLocation::queue is empty")
        }
    }

    /**
     * While in the background no timer is scheduled and the location is not queued, so it is not
     * cached again until something else queues it.
     */
    fun cacheLocationWithDelay(location: String) {
        Log.d(TAG, "cacheLocationWithDelay::location=$location")
        if (!applicationInBG) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread; the work moves to the UI thread,
                    // and removing and cancelling the entry ends that timer once it has fired.
                    activity.runOnUiThread {
                        timersHashMap.remove(location)?.cancel()
                        cacheLocation(location)
                    }
                }
            }, rewardedAdsCachingDelay * 1000)
            timersHashMap[location] = timer
        }
    }

    /**
     * Adding and then calling cacheNextLocation means the location is cached now if nothing else
     * is caching, or waits in the queue otherwise.
     */
    fun cacheLocation(location: String) {
        Log.d(TAG,"cacheLocation::location=$location")
        if (locationQueue.contains(location)) {
            Log.d(TAG,"cacheLocation::location already in queue")
            return
        } else {
            locationQueue.add(location)
            cacheNextLocation()
        }
    }

    override fun cachingStarted(location: String) {
        Log.d(TAG, "cachingStarted::location=$location")
        caching = true
    }

    /**
     * Clears the flag only; the next location is cached when something else calls
     * cacheNextLocation.
     */
    override fun cachingFinished(location: String) {
        Log.d(TAG, "cachingFinished::location=$location")
        caching = false
    }

    /**
     * caching was never set, so the queue moves straight on to the next location.
     */
    override fun cachingFailedToStart(location: String) {
        Log.d(TAG, "cachingFailedToStart::location=$location")
        cacheNextLocation()
    }

    companion object {
        private const val TAG = "TTPRewardedVideoAdsManager"
        private const val REWARDED_CONFIG_NAME = "rewardedAds"
        private const val ADMOB_RV_KEY = "rewardedAdsAdMobKey"
        /**
         * The name used for the ad keyed by rewardedAdsAdMobKey, and the fallback for every
         * unresolved location.
         */
        private const val DEFAULT_LOCATION = "default"
    }
}
