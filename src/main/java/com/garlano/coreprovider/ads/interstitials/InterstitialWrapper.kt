/*
 * Decides when an interstitial may be shown and keeps one preloaded by trying the factory's
 * networks in order. onStart stores the activity, reuses or fetches an ad and starts a ten-second
 * watchdog that refetches while nothing is loaded; onStop and onDestroy cancel it. load walks
 * networksLoadingOrder through networksIndex: onLoadError moves to the next network and
 * onLoadSuccess marks the ad Loaded, showing it at once if a request came in during loading.
 * showInterstitial counts a click and applies the first-launch, dismissal cooldown, click and
 * timer rules. Click counts and timestamps persist in adPreferences, so they outlive this object.
 */
package com.garlano.coreprovider.ads.interstitials

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.garlano.coreprovider.ads.interstitials.factory.InterstitialFactory
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.listeners.OnInterstitialDisplayed
import com.garlano.coreprovider.consent.AdsConsentModule
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import kotlin.math.max
import timber.log.Timber

class InterstitialWrapper(
    private val factory: InterstitialFactory,
    private val dynamicParameters: InterstitialDynamicParameters,
    private val consentModule: AdsConsentModule,
    private val adPreferences: AdPreferencesUseCase,
    private val paidEventListener: AdsPaidEventListener,
    private val onDisplayed: OnInterstitialDisplayed
) : InterstitialListener {

    /**
     * Set only in onStart and not cleared by onStop, so the null checks below matter only before
     * the first onStart.
     */
    private var activity: Activity? = null
    private var interstitial: InterstitialBase? = null
    /**
     * Refilled from the factory on every fetch; networksIndex marks the entry currently loading
     * and wraps back to 0 after the last one.
     */
    private val networksLoadingOrder = mutableListOf<String>()
    private var isRunning = false
    private var networksIndex = 0
    /**
     * Bound to the looper of the constructing thread; the !! throws if that thread has no Looper.
     */
    private val timeoutHandler = Handler(Looper.myLooper()!!)
    private var loadingState: LoadingState = LoadingState.NotLoaded
    /**
     * Holds the origin of a show request made while loading, so onLoadSuccess can show the ad as
     * soon as it arrives.
     */
    private var nextInterstitialOrigin = InterstitialBase.Origin.None

    sealed class LoadingState {
        object NotLoaded : LoadingState()
        object Loading : LoadingState()
        data class Loaded(val successTimestamp: Long) : LoadingState()
    }

    /**
     * Each call counts as one click before any other gate, so clicks made during the start-up or
     * cooldown windows still count toward zapping.
     */
    @Synchronized
    fun showInterstitial() {
        activity ?: return

        if (networksLoadingOrder.isEmpty()) {
            return
        }

        if (!isRunning) {
            return
        }

        val clickCount = incrementAndGetClickCount()
        val now = System.currentTimeMillis()
        val firstLaunchDate = adPreferences.getFirstLaunchTimestamp()

        // Start-up grace period: with timeToFirstInterstitialMillis 300000 and a first launch
        // 100000 ms ago, the call returns; an unset value (-1) or a future timestamp skips this
        // gate.
        if ((firstLaunchDate != -1L) &&
            (firstLaunchDate <= now) &&
            ((now - firstLaunchDate) < dynamicParameters.timeToFirstInterstitialMillis)
        ) {
            return
        }

        // Within 120 seconds of any dismissal the request is dropped.
        if (now - adPreferences.getTimestampForLastInterstitialDismissed() <= 120000) {
            Timber.w("Next interstitial: 120 seconds haven't passed yet, ignoring request...")
            return
        }

        val clicksNeededForZappingInterstitial = dynamicParameters.clicksNeededForZappingInterstitial
        val isZapping = clickCount >= clicksNeededForZappingInterstitial
        val timeBetweenInterstitialsMillis = dynamicParameters.timeBetweenInterstitialsMillis
        // A value of -1 means no timed dismissal is recorded yet, so the timer starts counting
        // from this request.
        val timestampForLastTimedInterstitialDismissed = adPreferences.getTimestampForLastTimedInterstitialDismissed().let {
            if (it == -1L) {
                adPreferences.setTimestampForLastTimedInterstitialDismissed(now)
                now
            } else it
        }
        // Example: with an interval of 60000 and the last timed dismissal 45000 ms ago, this is
        // false, and secondsLeft below is 15000 / 1000 = 15.
        val timeForTimedInterstitial = now - timestampForLastTimedInterstitialDismissed >= timeBetweenInterstitialsMillis
        val clicksLeft = max(0, clicksNeededForZappingInterstitial - clickCount)
        val secondsLeft = max(0L, timeBetweenInterstitialsMillis - (now - timestampForLastTimedInterstitialDismissed)) / 1000
        Timber.w("Next interstitial: $clicksLeft clicks left OR $secondsLeft seconds left")

        // Zapping takes priority for the origin label when both conditions hold.
        if (isZapping || timeForTimedInterstitial) {
            val currentInterstitialOrigin: InterstitialBase.Origin =
                if (isZapping) InterstitialBase.Origin.Zapping else InterstitialBase.Origin.Timer
            // NotLoaded drops the request because the watchdog refetches; Loading saves the origin
            // for onLoadSuccess; Loaded shows now.
            when (val state = loadingState) {
                is LoadingState.NotLoaded -> {
                    nextInterstitialOrigin = InterstitialBase.Origin.None
                }
                is LoadingState.Loading -> {
                    nextInterstitialOrigin = currentInterstitialOrigin
                }
                is LoadingState.Loaded -> {
                    nextInterstitialOrigin = InterstitialBase.Origin.None

                    // Loaded is only set after a non-null interstitial exists, and
                    // destroyInterstitial resets the state together with the reference, so the !!
                    // holds.
                    val current = interstitial!!
                    current.origin = currentInterstitialOrigin
                    show(current)
                }
            }
        }
    }

    @Synchronized
    fun onCreate() {
        isRunning = false
    }

    @Synchronized
    fun onStart(activity: Activity) {
        this.activity = activity
        isRunning = true
        adPreferences.getTimestampForLastTimedInterstitialDismissed().let {
            if (it == -1L) {
                adPreferences.setTimestampForLastTimedInterstitialDismissed(System.currentTimeMillis())
            }
        }
        // Keeps an ad kept loaded across onStop if it is under an hour old; otherwise reloads from
        // the first network.
        fetchInterstitial()
        startTimeoutTimer()
    }

    @Synchronized
    fun onStop() {
        // The loaded interstitial is kept here, unlike in onDestroy, so a quick restart can reuse
        // it.
        resetState()
        timeoutHandler.removeCallbacksAndMessages(null)
        isRunning = false
    }

    @Synchronized
    fun onDestroy() {
        destroyInterstitial()
        resetState()
        timeoutHandler.removeCallbacksAndMessages(null)
        isRunning = false
    }

    // Try get new interstitial
    private fun fetchInterstitial(fetchImmediately: Boolean = false) {
        // Get current interstitial state. If it's loaded and not stale, keep it.
        val state = loadingState
        val now = System.currentTimeMillis()
        // Valid means Loaded, with an instance, and younger than STALE_MILLIS.
        val isValid = interstitial != null && state is LoadingState.Loaded && !checkIsStale(now, state)

        if (!fetchImmediately && isValid) {
            return
        }

        // A forced or invalid fetch discards the current ad and restarts from index 0 with a fresh
        // network order.
        destroyInterstitial()
        resetState()

        networksLoadingOrder.clear()
        networksLoadingOrder.addAll(factory.getCurrentNetworksOrder())
        load()
    }

    /**
     * Example: success at 1000 and now at 3601000 gives a difference of 3600000, which counts as
     * stale.
     */
    private fun checkIsStale(now: Long, state: LoadingState.Loaded) = (now - state.successTimestamp >= STALE_MILLIS)

    private fun startTimeoutTimer() {
        // Clearing first keeps at most one pending watchdog; each call therefore restarts the full
        // ten-second wait.
        timeoutHandler.removeCallbacksAndMessages(null)
        timeoutHandler.postDelayed(
            {
                if (isRunning) {
                    // A forced fetch here also abandons a load still in progress and starts again
                    // from the first network.
                    if (loadingState !is LoadingState.Loaded) {
                        fetchInterstitial(true)
                        Timber.e("Interstitial took to long to load. Retrying...")
                    }
                    // Reschedules itself only while running, so after onStop nothing is posted
                    // again.
                    startTimeoutTimer()
                }
            },
            RETRY_TIME_MS
        )
    }

    private fun incrementAndGetClickCount(): Int {
        val newCount = adPreferences.getZappingClickCount() + 1
        adPreferences.setZappingClickCount(newCount)
        return newCount
    }

    private fun resetClickCount() {
        adPreferences.setZappingClickCount(0)
    }

    private fun show(interstitialBase: InterstitialBase) {
        // If our activity is gone, leave
        if (!isRunning) {
            return
        }

        val currentActivity = activity ?: return
        // show returning false means the ad was not presented, so a fresh ad is fetched instead of
        // keeping this one.
        if (interstitialBase.show(currentActivity)) {
            // The zapping counter resets only when an ad is actually displayed.
            resetClickCount()
            Timber.d("Showing interstitial for origin ${interstitialBase.origin}!")
            // Run the following in the UI thread
            Handler(Looper.getMainLooper()).post {
                // Posted to the main looper so the callback runs on the UI thread whichever thread
                // called show.
                onDisplayed.invoke()
            }
        } else {
            // Interstitial was not presented, load a new one
            fetchInterstitial(true)
        }
    }

    // Remove reference to current interstitial to free memory
    private fun destroyInterstitial() {
        interstitial?.destroy()
        interstitial = null
        // Clearing the state together with the reference keeps Loaded paired with a live instance.
        loadingState = LoadingState.NotLoaded
    }

    // Reset wrapper state
    private fun resetState() {
        networksIndex = 0
        nextInterstitialOrigin = InterstitialBase.Origin.None
    }

    // Request a new interstitial
    private fun load() {
        // If our activity is gone, leave without trying to load a new one
        val activity = activity ?: return
        // If the list of networks is empty? Well cry
        if (networksLoadingOrder.isEmpty()) {
            return
        }
        val state = loadingState
        // An already loaded ad is never replaced here; callers reset the state first when they
        // want a reload.
        if (state is LoadingState.Loaded) {
            return
        }

        // Frees the previous network's failed instance before the next attempt.
        destroyInterstitial()
        // Setting state as loading
        loadingState = LoadingState.Loading
        // Getting network ID of current index
        val nextNetwork = networksLoadingOrder[networksIndex]
        // networksIndex stays inside the list because it is reset to 0 on every refill and only
        // advanced modulo its size.
        try {
            Timber.d("Loading interstitial for \"$nextNetwork\"")
            // Trying to retrieve an instance of the chosen network
            val interstitial = factory.createInterstitial(nextNetwork)
            this.interstitial = interstitial
            // The !! turns a null factory result into an exception, which the catch handles like a
            // load failure.
            interstitial!!.load(
                activity,
                consentModule.arePersonalizedAdsDisabled(),
                this@InterstitialWrapper,
                paidEventListener
            )
        } catch (e: Exception) {
            // Move on to the next network
            Timber.e(e, "Error when loading interstitial for \"$nextNetwork\"")
            // State is Loading at this point, so onLoadError advances to the next network.
            onLoadError()
        }
    }

    override fun onLoadError() {
        activity ?: return
        // If the list of networks is empty? Well cry
        if (networksLoadingOrder.isEmpty()) {
            return
        }
        // If a fetcher has LOADED or is LOADING, ignore this call
        if (loadingState != LoadingState.Loading) {
            // Only a load in progress moves forward; errors arriving in NotLoaded or Loaded are
            // ignored.
            return
        }
        // Try next network
        networksIndex = (networksIndex + 1).mod(networksLoadingOrder.size)
        // If networksIndex is 0 again, wait 10s and fetch again
        if (networksIndex != 0) {
            // Restarting the watchdog gives each network a full ten seconds before a forced
            // refetch.
            startTimeoutTimer()
            load()
        } else {
            // After a full failed round, the state drops to NotLoaded and the watchdog retries
            // from the first network in ten seconds.
            loadingState = LoadingState.NotLoaded

            startTimeoutTimer()
        }
    }

    override fun onLoadSuccess() {
        // The success timestamp stored below drives the one-hour staleness check.
        activity ?: return

        if (networksLoadingOrder.isEmpty()) {
            return
        }
        // Is this a valid interstitial?
        val current = interstitial ?: return
        // Update the state to Loaded
        loadingState = LoadingState.Loaded(System.currentTimeMillis())
        val nextNetwork = networksLoadingOrder[networksIndex]
        Timber.d("Interstitial for \"$nextNetwork\" loaded")

        // Check if an interstitial should appear right now
        if (nextInterstitialOrigin != InterstitialBase.Origin.None && isRunning) {
            // The pending origin labels the ad so that onDismiss can tell timer shows from zapping
            // shows.
            current.origin = nextInterstitialOrigin
            show(current)
            // Cleared after showing; a failed show has already reset it through fetchInterstitial.
            nextInterstitialOrigin = InterstitialBase.Origin.None
        }
    }

    override fun onDismiss() {
        val now = System.currentTimeMillis()
        // Every dismissal starts the 120-second cooldown checked in showInterstitial.
        adPreferences.setTimestampForLastInterstitialDismissed(now)

        // Only timer-origin dismissals restart the timed countdown; zapping shows reset the click
        // count in show instead.
        if (interstitial?.origin == InterstitialBase.Origin.Timer) {
            adPreferences.setTimestampForLastTimedInterstitialDismissed(now)
        }

        // Try get new interstitial
        fetchInterstitial(true)
    }

    companion object {
        /**
         * Ten seconds between watchdog runs; ads older than one hour count as stale.
         */
        private const val RETRY_TIME_MS = 10000L
        private const val STALE_MILLIS = 3600000L
    }
}
