/*
 * Decides when an interstitial may be shown and which of several network requests supplies it,
 * keeping one RequestInfo per factory configuration and loading them in parallel. Lifecycle calls
 * start preloading, cancel queued retries and reset state. showInterstitial applies the
 * time-to-first gate and the click and time rules. It then shows the best ready request, or
 * records loadingInterstitialOrigin so a later load callback can show it. Load outcomes arrive
 * through per-request listeners that update RequestInfo, schedule delayed retries on the Handler
 * and finish any pending show. The @Synchronized methods and the listener callbacks lock the same
 * monitor.
 */
package com.garlano.coreprovider.ads.interstitials

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import com.garlano.coreprovider.ads.interstitials.factory.InterstitialFactory
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.listeners.InterstitialEvents
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import java.util.concurrent.TimeUnit
import timber.log.Timber

class PriorityInterstitialWrapper(
        waitForPremium: Boolean,
        hasAppOpenAffectsInterstitial: Boolean,
        interstitialFactory: InterstitialFactory,
        private val dynamicParameters: InterstitialDynamicParameters,
        adConsent: AdsConsent,
        adPreferencesDataSource: AdPreferencesUseCase,
        adsPaidEventListener: AdsPaidEventListener,
        editableEvents: InterstitialEvents
) : InterstitialBaseWrapper {

    private val settingWaitForPremium = waitForPremium
    private val appOpenAffectsInterstitials = hasAppOpenAffectsInterstitial
    private val factory = interstitialFactory
    private val adsConsent = adConsent
    private val adPreferences = adPreferencesDataSource
    private val paidEventListener = adsPaidEventListener
    private val interstitialEvents = editableEvents

    /**
     * Set by onStart and not reassigned by onStop or onDestroy; it is null only before the first
     * onStart, and the show and load paths return early in that case.
     */
    private var activity: Activity? = null
    private var isRunning = false // onStart / onStop

    /**
     * One entry per factory configuration, in configuration order; the first entry is the premium
     * request used by the wait-for-premium rule.
     */
    private val interstitials: List<RequestInfo>

    /** Set once an interstitial has been dismissed, cleared on the next show attempt. */
    private var checkTwoMinutesCap: Boolean = false

    /**
     * Origin of a show that is waiting for a load to finish. None means nothing is pending; any
     * other value lets the next onLoadSuccess or onLoadError finish that show.
     */
    private var loadingInterstitialOrigin: InterstitialOrigin

    /**
     * While true, the click and time rules are bypassed, so the first eligible showInterstitial
     * call may show. Cleared by a successful show or onAppOpenDisplayed, and restored by
     * onDestroy.
     */
    private var isSessionFirstInterstitial: Boolean

    /**
     * Runs delayed retries on the looper of the constructing thread. Each request posts with its
     * handlerToken, so its retries can be cancelled alone, or all at once with a null token.
     */
    private val retryRequestHandler: Handler

    @Synchronized
    override fun canLoadInterstitials(): Boolean {
        // Only the time-to-first-interstitial gate is checked here; the click and time rules apply
        // in showInterstitial.
        val now = System.currentTimeMillis()
        return reachedActivationForFirstInterstitial(now)
    }

    @Synchronized
    override fun showInterstitial() {
        if (activity == null) {
            return
        }
        if (!isRunning) {
            return
        }

        // Check if currently available
        val now = System.currentTimeMillis()
        // Before the configured time since first launch has passed, nothing is counted, loaded or
        // shown.
        val reachedFirstCondition = reachedActivationForFirstInterstitial(now)
        if (!reachedFirstCondition) {
            Timber.d("Can't show interstitial (first minutes condition)")
            return
        }

        // A request for a network in the current order left in NOT_LOADED forces a full reload,
        // and this attempt ends without counting a click or showing anything.
        val anyInterstitialSkipped = interstitials.any { it.isNotLoaded && calculatePriority(it.networkNickname) != null }
        if (anyInterstitialSkipped) {
            fetchAllInterstitials(destroyLoaded = true)
            return
        }

        // The click is counted and persisted before the rules are checked, so calls that end
        // without a show still move toward the zapping threshold.
        val clicks = incrementAndGetClickCount()
        val lastInterstitialTime = adPreferences.getTimestampForLastInterstitialDismissed()

        checkTwoMinutesCap = false

        val enoughZappingClicks = clicks >= dynamicParameters.clicksNeededForZappingInterstitial

        val criterionTime = dynamicParameters.fixedTimeBetweenInterstitialsMillis

        // -1 means no interstitial has been dismissed yet, so the time criterion stays false until
        // the first dismissal. For example, with a 120000 ms criterion and a dismissal 90000 ms
        // ago it is false; from 120000 ms on it is true.
        val enoughTimeHasPassed = lastInterstitialTime != -1L && (now - lastInterstitialTime) >= criterionTime

        printInterstitialRules(now)

        // Example: 3 clicks needed and 3 counted, but only 30 s of a 60 s gap elapsed. OR gives
        // true and goes on to show; AND gives false and returns.
        val combinationCriteria = when (dynamicParameters.clicksAndTimeCombination) {
            InterstitialsCombinationRule.OR -> enoughZappingClicks || enoughTimeHasPassed
            InterstitialsCombinationRule.AND -> enoughZappingClicks && enoughTimeHasPassed
        }

        val currentLoadOrigin: InterstitialOrigin

        // First interstitial for this start
        if (combinationCriteria || isSessionFirstInterstitial) {

            // Zapping wins whenever the click count is met, even if time also qualified; a
            // session-first show with neither criterion met is labelled Timer.
            currentLoadOrigin = if (enoughZappingClicks) InterstitialOrigin.Zapping
            else InterstitialOrigin.Timer

        } else {
            return
        }

        // getPremium assumes at least one configuration, since first() throws on an empty list.
        val premiumRequest = getPremium()
        val bestInterstitial = getReadyInterstitialWithHighestPriority()

        // Regla de espera
        if (settingWaitForPremium) {
            // Waiting for premium: a ready premium is shown, and a loading premium keeps the show
            // pending for its listener. Otherwise the best ready request is shown, or failure is
            // reported.
            if (premiumRequest.isReady) {
                loadingInterstitialOrigin = InterstitialOrigin.None
                show(premiumRequest, currentLoadOrigin)
            } else if (premiumRequest.isLoading) {
                loadingInterstitialOrigin = currentLoadOrigin
            } else {
                if (bestInterstitial != null) {
                    loadingInterstitialOrigin = InterstitialOrigin.None
                    show(bestInterstitial, currentLoadOrigin)
                } else {
                    loadingInterstitialOrigin = InterstitialOrigin.None
                    interstitialEvents?.onShowFailed()
                }
            }
        } else {
            // Without the wait, the best ready request is shown at once. If none is ready but some
            // request is loading, the show waits for the next load callback.
            if (bestInterstitial != null) {
                loadingInterstitialOrigin = InterstitialOrigin.None
                show(bestInterstitial, currentLoadOrigin)
            } else if (isAnyRequestLoading()) {
                loadingInterstitialOrigin = currentLoadOrigin
            } else {
                loadingInterstitialOrigin = InterstitialOrigin.None
                interstitialEvents?.onShowFailed()
            }
        }
    }

    init {
        // The persisted click count starts at zero for each new wrapper.
        resetClickCount()
        interstitials = buildRequests(factory)
        loadingInterstitialOrigin = InterstitialOrigin.None
        isSessionFirstInterstitial = true

        // The constructing thread must have a Looper; myLooper() returns null otherwise and the !!
        // throws.
        val r = Handler(Looper.myLooper()!!)
        retryRequestHandler = r
    }

    @Synchronized
    override fun onCreate() {
        isRunning = false
    }

    @Synchronized
    override fun onStart(activity: Activity) {

        this.activity = activity
        isRunning = true

        checkTwoMinutesCap = false

        // A show left pending from before the start is dropped.
        loadingInterstitialOrigin = InterstitialOrigin.None

        // Preload only once the time to first interstitial has passed
        val canLoadInterstitials = canLoadInterstitials()

        if (!canLoadInterstitials) {
            Timber.d("Ignoring preload request. User hasn't reached condition \"time to first interstitial\"")
            return
        }

        // onLoadStart is reported on each onStart that passes the gate, before requests are
        // fetched.
        interstitialEvents!!.onLoadStart()

        // Without destroyLoaded, fresh and in-flight requests are kept; fetchNewInterstitial
        // decides per state which ones reload.
        fetchAllInterstitials(destroyLoaded = false)
    }

    @Synchronized
    override fun onStop() {
        // A null token removes every queued retry, so none fires while stopped.
        retryRequestHandler.removeCallbacksAndMessages(null)

        loadingInterstitialOrigin = InterstitialOrigin.None

        isRunning = false

        checkTwoMinutesCap = false
    }

    @Synchronized
    override fun onDestroy() {
        // Every request returns to NOT_LOADED with its network object destroyed.
        destroyAllRequests()

        retryRequestHandler.removeCallbacksAndMessages(null)

        loadingInterstitialOrigin = InterstitialOrigin.None

        isRunning = false

        // The next session again gets its first interstitial without the click and time rules.
        isSessionFirstInterstitial = true
    }

    override fun onAppOpenDisplayed() {

        // When configured, an app-open ad uses up the session's rule-free first interstitial.
        if (appOpenAffectsInterstitials) {
            Timber.d("Cancelling session first interstitial")

            isSessionFirstInterstitial = false

            adPreferences.resetInterstitialRules(1)
        }
    }

    private fun buildRequests(factory: InterstitialFactory): List<RequestInfo> {
        // Entries start NOT_LOADED with no network object.
        return factory.configurations.map { RequestInfo(it.nickname) }
    }

    private fun destroyAllRequests() {
        interstitials.forEach {
            it.destroy()
        }
    }

    private fun isAnyRequestLoading(): Boolean {
        return interstitials.any { it.isLoading }
    }

    /** Earlier networks in the current order get a higher priority; null if the network isn't in the order. */
    private fun calculatePriority(networkNickname: String): Int? {

        val currentNetworksOrder = factory.currentNetworksOrder

        val networkOrderIndex = currentNetworksOrder.indexOf(networkNickname)

        if (networkOrderIndex == -1) {
            return null
        }

        // Example: with order [A, B, C], B has index 1 and gets priority 99. A network absent from
        // the order gets null, so it is neither loaded nor counted as skipped in showInterstitial.
        return 100 - networkOrderIndex
    }

    private fun getPremium(): RequestInfo {
        return interstitials.first()
    }

    private fun getReadyInterstitialWithHighestPriority(): RequestInfo? {

        // Only LOADED entries with a network object count. Priority is the value stored at load
        // time, so a changed order takes effect after the next load. maxByOrNull keeps the
        // earliest entry on ties and returns null when nothing is ready.
        val allLoadedInterstitials = interstitials.filter { it.isReady }

        val validInterstitialWithHighestPriority: RequestInfo? = allLoadedInterstitials.maxByOrNull { it.priority }

        return validInterstitialWithHighestPriority
    }

    private fun reachedActivationForFirstInterstitial(currentTime: Long): Boolean {

        val firstLaunch = adPreferences.getFirstLaunchTimestamp()
        // -1 means no first-launch time is stored, so nothing blocks.
        if (firstLaunch == -1L) {
            return true
        }

        // First launch lies in the future: don't block
        if (firstLaunch > currentTime) {
            return true
        }

        val diffMillis = currentTime - firstLaunch
        // Example: with a 300000 ms gate and first launch 180000 ms ago this returns false; from
        // 300000 ms on it returns true.
        return diffMillis >= dynamicParameters.timeToFirstInterstitialMillis
    }

    /** Requests every interstitial, destroying loaded ones when [destroyLoaded] is set. */
    private fun fetchAllInterstitials(destroyLoaded: Boolean) {

        if (destroyLoaded) {
            // Clearing every queued retry first stops one from reloading a request right after it
            // has been destroyed and reloaded here.
            retryRequestHandler.removeCallbacksAndMessages(null)
        }

        interstitials.forEach {
            fetchNewInterstitial(destroyLoaded, it)
        }
    }

    /**
     * 1. `destroyLoaded == true` destruye el ad existente.
     * 2. `NOT_LOADED` continua sin constraints.
     * 3. `LOADING` salta para no retry in-flight.
     * 4. `LOADED` salta si no desactualizado.
     * 5. `LOAD_ERROR` salta si muchos attempts recientes.
     */
    private fun fetchNewInterstitial(destroyLoaded: Boolean, info: RequestInfo) {

        val activity = this.activity
        if (activity == null) {
            return
        }

        val time = System.currentTimeMillis()

        if (!destroyLoaded) {

            when (info.state) {
                RequestState.LOADED -> {
                    // successTimestamp is non-null in LOADED, since only setSuccess enters that
                    // state and the other setters clear it. An ad loaded less than an hour ago is
                    // kept, and no new load starts.
                    val shouldContinue = checkIsStale(time, info.successTimestamp!!)
                    if (!shouldContinue) {
                        return
                    }
                }
                RequestState.LOADING -> {
                    return
                }
                RequestState.LOAD_ERROR -> {
                    // loadAttempts counts loads since the last success or destroy; below the cap
                    // the entry loads again directly. At the cap, the next load waits until 5
                    // minutes after the last one began. Example: 3 attempts with the last started
                    // 4 minutes ago returns here; at 6 minutes the entry is reset and loaded, with
                    // loadAttempts back to 1.
                    val alreadyTried = info.loadAttempts >= MAX_LOAD_ATTEMPTS
                    if (alreadyTried) {
                        val diff = time - info.loadingTimestamp
                        val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
                        val looksLikeSingle = minutes < 5
                        if (looksLikeSingle) {
                            Timber.d("Throttled interstitial request (${info.networkNickname}) from LOAD_ERROR")
                            return
                        }

                        info.destroy()
                    }
                }
                RequestState.NOT_LOADED -> {
                    // Resets the entry so the load starts from a clean state.
                    info.destroy()
                }
            }
        } else {
            info.destroy()
        }

        // A queued retry for this request is cancelled so it can't start a second load after this
        // one.
        retryRequestHandler.removeCallbacksAndMessages(info.handlerToken)

        // Each load gets its own listener, bound to this entry.
        val listener = buildListener(info)
        loadInterstitial(activity, info, listener)
    }

    /**
     * Retries after 3 s on the first attempt and after 10 s on later ones,
     * stopping once [MAX_LOAD_ATTEMPTS] is reached.
     */
    private fun retryInterstitial(info: RequestInfo) {
        val activity = this.activity
        if (activity == null) {
            return
        }

        val listener = buildListener(info)

        // Calcular delay
        val attempt = info.loadAttempts

        val postDelayMillis: Long

        // loadAttempts already includes the attempt that just failed. After the first failure (1)
        // the retry waits 3 s, after the second (2) it waits 10 s, and after the third it stops,
        // so a cycle makes at most three loads.
        when {
            attempt <= 1 -> postDelayMillis = FIRST_RETRY_DELAY_MS
            attempt < MAX_LOAD_ATTEMPTS -> postDelayMillis = LATER_RETRY_DELAY_MS
            else -> {
                Timber.d("Stopped retrying interstitial \"${info.networkNickname}\" at loadAttempts=$attempt.")
                return
            }
        }

        // Pedir en delay
        val now = SystemClock.uptimeMillis()
        // postAtTime compares against SystemClock.uptimeMillis, so the target is taken on that
        // clock. The entry itself is the token that onStop, fetchAllInterstitials and
        // fetchNewInterstitial use to cancel this retry.
        val targetTime = now + postDelayMillis

        retryRequestHandler.postAtTime({
            // The retry reuses the activity captured now; loadInterstitial still returns if the
            // wrapper has stopped by then.
            loadInterstitial(activity, info, listener)
        }, info.handlerToken, targetTime)
    }

    /** Counts accumulated times click is done. */
    private fun incrementAndGetClickCount(): Int {
        // The count lives in preferences and is reset in init and after each successful show.
        val previousClicks = adPreferences.getZappingClickCount()
        val newClicks = previousClicks + 1
        adPreferences.setZappingClickCount(newClicks)
        return newClicks
    }

    private fun resetClickCount() {
        adPreferences.setZappingClickCount(0)
    }

    private fun loadInterstitial(activity: Activity, info: RequestInfo, listener: InterstitialListener) {
        // Loads requested while stopped are dropped, including retries that fire late.
        if (!isRunning) {
            return
        }

        val networkNickname = info.networkNickname

        // Priority is recomputed from the current network order on each load.
        val priority = calculatePriority(networkNickname)
        if (priority != null) {
            Timber.d("Loading interstitial for \"$networkNickname\" (priority=$priority)")
            try {
                val fallback = factory.createInterstitial(networkNickname)
                // Set before load() so a callback fired synchronously during load() finds the
                // state LOADING.
                info.setLoading(fallback, priority)
                fallback.load(activity, adsConsent.flagNonPersonalizedAds(), listener, paidEventListener, "parallel")
            } catch (exc: Exception) {
                Timber.e(exc, "Error when loading interstitial for \"$networkNickname\"")
                // A thrown exception is reported through the listener; if creation threw, the
                // state isn't LOADING, so that listener call returns early and the entry is marked
                // failed here, leaving it out of NOT_LOADED.
                if (info.isNotLoaded) info.setError()
                listener.onLoadError()
            }
        } // else skip. Network isn't in the current order
    }

    private fun show(info: RequestInfo, origin: InterstitialOrigin) {
        if (!isRunning) {
            return
        }

        val activity = this.activity
        if (activity == null) {
            return
        }

        // The network object's show reports whether it displayed; false leads to a reload below.
        val success = info.interstitial!!.show(activity)

        if (success) {

            // A successful show ends the session-first bypass and restarts the click count.
            isSessionFirstInterstitial = false

            resetClickCount()

            val name = info.networkNickname
            val priority = info.priority
            Timber.d("Showing interstitial! (name=$name, origin=$origin, priority=$priority)")
            // Notify on the main thread
            Handler(Looper.getMainLooper()).post {
                interstitialEvents!!.onDisplayed()
            }
        } else {
            // A failed show destroys this entry and requests it again at once.
            fetchNewInterstitial(true, info)
        }
    }

    private fun getClicksAndTimeOperator() =
            when (dynamicParameters.clicksAndTimeCombination) {
                InterstitialsCombinationRule.OR -> "OR"
                InterstitialsCombinationRule.AND -> "AND"
            }

    private fun printInterstitialRules(currentTime: Long) {

        val neededZappingClicks = dynamicParameters.clicksNeededForZappingInterstitial
        val fixedTimeBetweenAdsMillis = dynamicParameters.fixedTimeBetweenInterstitialsMillis
        val clicks = adPreferences.getZappingClickCount()
        val lastInterstitialTime = adPreferences.getTimestampForLastInterstitialDismissed()

        // Example: 5 clicks needed with 2 counted leaves 3; a 120000 ms gap with a dismissal 45000
        // ms ago leaves 75000 ms, logged as 75 seconds.
        val clicksLeft = Math.max(0, neededZappingClicks - clicks)
        // Long.MAX_VALUE while no interstitial has been dismissed yet; computed in ms, shown in seconds
        val timeLeft = if (lastInterstitialTime == -1L) Long.MAX_VALUE else Math.max(0, fixedTimeBetweenAdsMillis - (currentTime - lastInterstitialTime)) / 1000

        // En esta linea se muestra el estado de los flags
        if (isSessionFirstInterstitial) {
            Timber.d("Next interstitial at: now (session just started)")
        } else {
            Timber.d("Next interstitial at: $clicksLeft clicks left ${getClicksAndTimeOperator()} $timeLeft seconds left")
        }
    }

    private fun buildListener(info: RequestInfo): InterstitialListener {

        // The callbacks lock the wrapper, the same monitor as its @Synchronized methods, so they
        // don't interleave with lifecycle or show calls.
        return object : InterstitialListener {
            override fun onLoadError() {
                synchronized(this@PriorityInterstitialWrapper) {
                    if (activity == null) return

                    // Errors for an entry that is no longer LOADING are ignored, for example after
                    // a destroy, or when the catch in loadInterstitial has already marked it
                    // failed.
                    if (info.state != RequestState.LOADING) return

                    Timber.d("Interstitial for \"${info.networkNickname}\" failed (attempts=${info.loadAttempts})")

                    info.setError()

                    // The retry is queued before the pending show is settled, so it is scheduled
                    // even when that show fails below.
                    retryInterstitial(info)

                    when (loadingInterstitialOrigin) {
                        InterstitialOrigin.None -> {
                            // Unexpected
                        }
                        else -> {
                            // With the wait rule, only a premium failure falls back to the best
                            // ready entry; a failure of any other entry while a show is pending
                            // reports onShowFailed. Without the wait rule, any failure while a
                            // show is pending reports onShowFailed.
                            if (settingWaitForPremium) {
                                if (info == getPremium()) {
                                    val bestOption = getReadyInterstitialWithHighestPriority()
                                    if (bestOption != null) {
                                        automaticShow(bestOption, loadingInterstitialOrigin)
                                    } else {
                                        loadingInterstitialOrigin = InterstitialOrigin.None
                                        interstitialEvents?.onShowFailed()
                                    }
                                } else {
                                    loadingInterstitialOrigin = InterstitialOrigin.None
                                    interstitialEvents?.onShowFailed()
                                }
                            } else {
                                loadingInterstitialOrigin = InterstitialOrigin.None
                                interstitialEvents?.onShowFailed()
                            }
                        }
                    }
                }

            }

            override fun onLoadSuccess() {
                synchronized(this@PriorityInterstitialWrapper) {
                    if (activity == null) return

                    val cTime = System.currentTimeMillis()
                    // Unlike onLoadError, this doesn't check for LOADING; it marks the entry
                    // loaded and resets its attempt count.
                    info.setSuccess(cTime)

                    Timber.d("Interstitial for \"${info.networkNickname}\" loaded (priority=${info.priority})")

                    when (loadingInterstitialOrigin) {
                        InterstitialOrigin.None -> {
                            // Background preload, nothing waiting to be shown
                        }
                        else -> {
                            // While waiting for premium, only the premium's load finishes the
                            // pending show. Without the wait, whichever entry loads first is
                            // shown, whatever its priority.
                            if (settingWaitForPremium) {
                                if (info == getPremium()) {
                                    automaticShow(info, loadingInterstitialOrigin)
                                } else {
                                    // Do nothing
                                }
                            } else {
                                automaticShow(info, loadingInterstitialOrigin)
                            }
                        }
                    }
                }

            }

            override fun onDismiss() {
                synchronized(this@PriorityInterstitialWrapper) {
                    // Clicks are reset in show(), not here
                    val cTime = System.currentTimeMillis()
                    // The dismissal time feeds the time criterion in showInterstitial.
                    adPreferences.setTimestampForLastInterstitialDismissed(cTime)

                    checkTwoMinutesCap = true

                    // A shown interstitial is used up, so this entry is destroyed and requested
                    // again.
                    fetchNewInterstitial(/*destroyLoaded*/true, info)
                }
            }
        }
    }

    private fun automaticShow(interstitial: RequestInfo, origin: InterstitialOrigin) {
        if (!isRunning) {
            // A pending show that completes after onStop is reported as failed.
            interstitialEvents.onShowFailed()
            return
        }

        show(interstitial, origin)

        // The pending show is cleared whether or not show() displayed anything.
        loadingInterstitialOrigin = InterstitialOrigin.None // AFTER `show()`
    }

    private fun checkIsStale(timeNow: Long, timeSuccess: Long): Boolean {

        val diff = timeNow - timeSuccess
        // Example: an ad loaded 59 minutes ago is kept; at 60 minutes or more it is stale and
        // reloaded.
        val isStale = diff >= DateUtils.HOUR_IN_MILLIS

        return isStale
    }

    companion object {

        /**
         * Caps loads per error cycle in retryInterstitial and starts the 5-minute throttle in
         * fetchNewInterstitial.
         */
        const val MAX_LOAD_ATTEMPTS = 3

        private const val FIRST_RETRY_DELAY_MS = 3000L

        private const val LATER_RETRY_DELAY_MS = 10000L

    }

}
