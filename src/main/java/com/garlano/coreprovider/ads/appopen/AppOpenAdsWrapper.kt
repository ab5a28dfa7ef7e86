/*
 * Manages a single app-open ad through a small state machine. loadAd snapshots the factory's
 * network order, and fetchNewAd tries each network in turn, while onLoadError moves on to the next
 * one until the list runs out. If the whole waterfall fails, the state becomes WaterfallError and,
 * for retryable errors, a handler posts a fresh loadAd after a delay, up to a fixed attempt count.
 * showAdIfAvailable decides whether to show based on the remote flags, the dismiss timestamps kept
 * in preferences and the ad's age, and the show callbacks move the state to ShowingAd and then
 * back to Idle. loadAd, showAdIfAvailable, onDestroy and isShowing synchronize on the wrapper.
 */
package com.garlano.coreprovider.ads.appopen

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import com.garlano.coreprovider.ads.appopen.factory.AppOpenAdsFactory
import com.garlano.coreprovider.ads.error.BaseLoadError
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.listeners.AppOpenEvents
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import com.google.firebase.perf.metrics.Trace
import java.util.concurrent.TimeUnit
import timber.log.Timber

public class AppOpenAdsWrapper(
    adsFactory: AppOpenAdsFactory,
    affectsInterstitial: Boolean,
    private val adsConsent: AdsConsent,
    adPreferencesDataSource: AdPreferencesUseCase,
    appOpenAdsCallback: () -> Int,
    private val application: Application,
    adsPaidEventListener: AdsPaidEventListener,
    editableEvents: AppOpenEvents,
) {

    private val factory = adsFactory
    private val affectsInterstitials = affectsInterstitial
    private val adPreferences = adPreferencesDataSource
    private val getSessionsCounter = appOpenAdsCallback
    private val paidEventListener = adsPaidEventListener
    private val appOpenEvents = editableEvents

    /**
     * Holds the loaded ad. It is cleared at the start of every fetch, on dismiss and in onDestroy,
     * so a non-null value only comes from a successful load callback.
     */
    private var appOpen: AppOpenAdBase? = null
    /**
     * Freshness is measured from this time. A value of 0 makes isRequestStillValid false, because
     * the time difference is then the whole epoch time.
     */
    private var loadSuccessTime = 0L
    /**
     * Stays false until the first successful show, so the background-return checks in
     * showAdIfAvailable are skipped for the first ad.
     */
    private var displayedFirstAd = false
    /**
     * Set each time loadAd starts a waterfall. After retries are exhausted, showAdIfAvailable
     * compares against it to allow a new waterfall one hour later.
     */
    private var requestTime: Long = 0

    /**
     * Counts failed full waterfalls. It is reset to 0 on any load success or by the hourly reset,
     * and forced to MAX_RESTART_ATTEMPTS for errors that should not be retried.
     */
    private var restartAttempts = 0

    private var isEnabledRemote: Boolean = true
    private var parameters = AppOpenRemoteParameters.DEFAULT

    private var state: State = State.Idle

    // Load balancing for providers
    private val priorities: MutableList<String> = mutableListOf()
    /**
     * Index into priorities of the network being tried; -1 means there are no networks.
     */
    private var currentProvider: Int = -1

    /**
     * The constructor must run on a thread that has a Looper, or the !! throws. Delayed restarts
     * run on that looper.
     */
    private val restartHandler = Handler(Looper.myLooper()!!)

    // Trace variables
    private var isFirstRequest = true
    /**
     * Only created while isFirstRequest is true. After an error it is dropped, so the next
     * network's fetch starts a new trace under its own name.
     */
    private var currentTrace: Trace? = null

    /**
     * An ad counts only if it reports loaded and was loaded less than four hours ago.
     */
    private val isAdAvailable: Boolean
        get() = appOpen != null && appOpen?.isAdLoaded() == true && isRequestStillValid(4)

    public val isEnabled: Boolean
        get() = isEnabledRemote

    public val remoteParameters: AppOpenRemoteParameters
        get() = parameters

    /**
     * Not synchronized and does not itself start a load. Turning the flag off makes fetchNewAd
     * stop at its next call.
     */
    public fun updateRemoteParameters(showAppOpenAds: Boolean, newRemoteParameters: AppOpenRemoteParameters) {
        isEnabledRemote = showAppOpenAds
        this.parameters = newRemoteParameters
    }

    @Synchronized
    public fun onDestroy() {
        // Also clearing pending restarts means no delayed loadAd can run after destroy. loadAd and
        // showAdIfAvailable return early while the state is Destroyed.
        isEnabledRemote = false
        restartHandler.removeCallbacksAndMessages(null)
        appOpen = null
        state = State.Destroyed
    }

    @Synchronized
    public fun loadAd() {
        if (!isEnabledRemote) return

        when (state) {
            // WaterfallError also blocks loading, so leaving it needs the delayed restart or the
            // hourly reset in showAdIfAvailable, both of which set Idle first.
            State.LoadingAd, State.WaterfallError, State.Destroyed, State.ShowingAd -> return
            // A ReadyAd older than four hours falls through and starts a new waterfall.
            State.ReadyAd -> if (isAdAvailable) return // a valid ad is already loaded
            else -> Unit
        }

        // Clear priorities and fetch them again
        priorities.clear()
        priorities.addAll(factory.currentNetworksOrder)
        if (priorities.isEmpty()) {
            // With no networks, the state stays as it was and nothing is fetched.
            currentProvider = -1 // We are done BEFORE we started, there are no providers!
            return
        } else {
            currentProvider = 0
        }

        // Cancel pending restarts and set the request time
        restartHandler.removeCallbacksAndMessages(null)
        requestTime = System.currentTimeMillis()
        fetchNewAd()
    }

    @Synchronized
    public fun showAdIfAvailable(activity: Activity, cameFromBackground: Boolean): Boolean {
        if (!isEnabledRemote) {
            Timber.d("Component disabled, ignoring show() request")
            return false
        }

        if (state === State.Idle || state == State.LoadingAd) {
            // Nothing to show yet
            return false
        } else if (state === State.WaterfallError) {
            if (parameters.isEnabledShowOnResume && parameters.multipleAds) {
                // Example: retries are exhausted (attempts == 3) and the request was 90 minutes
                // ago. toHours gives 1, so the state resets to Idle and loadAd runs again, though
                // this call still returns false.
                if (restartAttempts >= MAX_RESTART_ATTEMPTS && requestTime != 0L && TimeUnit.MILLISECONDS.toHours(
                        System.currentTimeMillis() - requestTime
                    ) >= 1
                ) {
                    state = State.Idle
                    restartAttempts = 0
                    loadAd()
                }
            }
            return false
        } else if (state === State.ShowingAd) {
            return false
        } else if (state === State.Destroyed) {
            return false
        } else {
            // If we don't affect interstitials, just use the appOpen dismiss time
            if (cameFromBackground && parameters.isEnabledShowOnResume && displayedFirstAd) {
                if (parameters.multipleAds) {
                    var timestampForLastInterstitialDismissed =
                        adPreferences.getTimestampForLastAppOpenDismissed()
                    if (affectsInterstitials) {
                        // When interstitials are involved, the interval counts from whichever of
                        // the two ads was dismissed last.
                        timestampForLastInterstitialDismissed = Math.max(
                            timestampForLastInterstitialDismissed,
                            adPreferences.getTimestampForLastInterstitialDismissed()
                        )
                    }
                    // A timestamp of 0 means nothing was dismissed yet, so there is no waiting.
                    if (timestampForLastInterstitialDismissed != 0L) {
                        val timeDiffMs =
                            System.currentTimeMillis() - timestampForLastInterstitialDismissed
                        // Integer division truncates. A dismissal 9.9 minutes ago gives 9, which
                        // is below the default 10, so the ad is refused.
                        val timeDiffMinutes = timeDiffMs / (60 * 1000) // 1 minute
                        if (timeDiffMinutes < parameters.minutesBetweenBackgroundAds) {
                            Timber.d("Can't show app open, X minutes haven't passed yet")
                            return false
                        }
                    }
                } else {
                    return false
                }
            }

            if (!isAdAvailable) return false
            val appOpen = this.appOpen ?: return false

            Timber.d("About to show AppOpen ad for activity=$activity")
            // The returned Boolean comes from the ad's show call. State changes only happen in the
            // callbacks below.
            return appOpen.show(activity, object : AppOpenAdShowListener {
                override fun onShowSuccess() {
                    state = State.ShowingAd
                    displayedFirstAd = true
                    appOpenEvents.onShowSuccess()
                }

                // A failed show leaves the state as ReadyAd and the ad in place, so a later call
                // can try it again.
                override fun onShowFailed(error: String) {
                    Timber.e(error)
                }

                override fun onDismiss() {
                    this@AppOpenAdsWrapper.appOpen = null
                    state = State.Idle

                    val currentTime = System.currentTimeMillis()
                    adPreferences.setTimestampForLastAppOpenDismissed(currentTime)

                    // The reload reuses the current priorities and currentProvider, starting at
                    // the network that last succeeded rather than at the top. If the conditions
                    // fail, the wrapper stays Idle until loadAd is called.
                    if (parameters.isEnabledShowOnResume && parameters.multipleAds && getSessionsCounter() >= parameters.showOnResumeAfterSession) {
                        // Only load a new ad when show on resume is enabled AND it's multiple AND session count >= X
                        fetchNewAd()
                    }
                }
            })
        }
    }

    public val isShowing: Boolean
        @Synchronized get() = state === State.ShowingAd

    /**
     * Check if ad was loaded less than numHours ago.
     */
    private fun isRequestStillValid(numHours: Long): Boolean {
        // Example: numHours 4 allows a difference below 14,400,000 ms.
        val dateDifference = System.currentTimeMillis() - this.loadSuccessTime
        return dateDifference < DateUtils.HOUR_IN_MILLIS * numHours
    }

    /**
     * Both callers are expected to have set currentProvider to a valid index first; with an empty
     * priority list loadAd returns before calling this, so the lookup never sees -1.
     */
    private fun fetchNewAd() {
        // Clearing first means a failed or skipped fetch never leaves an old ad behind.
        appOpen = null
        if (!isEnabledRemote) {
            state = State.Idle
            return
        }

        state = State.LoadingAd
        val network = priorities[currentProvider]
        try {
            // Exceptions from create or load are caught below and treated like a load error, so
            // the waterfall moves on to the next network.
            val adBase = factory.create(network)
            if (isFirstRequest) {
                currentTrace = Trace.create("APP_OPEN_FIRST_SUCCESS_$network").also {
                    it.start()
                }
            }
            adBase.load(application, adsConsent.flagNonPersonalizedAds(), object : AppOpenAdLoadListener {
                override fun onLoadSuccess(appOpenAdBase: AppOpenAdBase) {
                    if (isFirstRequest) {
                        isFirstRequest = false
                        currentTrace?.stop()
                        currentTrace = null
                    }
                    // A success resets the retry budget, so a later waterfall failure gets the
                    // full set of restarts again.
                    restartAttempts = 0
                    appOpen = appOpenAdBase
                    loadSuccessTime = System.currentTimeMillis()
                    state = State.ReadyAd
                }

                override fun onLoadError(error: BaseLoadError) {
                    currentTrace?.let {
                        currentTrace = null
                    }
                    this@AppOpenAdsWrapper.onLoadError(error)
                }
            }, paidEventListener)
        } catch (e: Throwable) {
            Timber.d("Error loading network $network => $e")
            onLoadError(BaseLoadError.EXCEPTION_BEFORE_LOAD)
        }
    }

    private fun onLoadError(error: BaseLoadError) {
        Timber.e("Error loading app open ad: $error")
        // Each failure advances to the next network in priority order.
        currentProvider += 1
        if (currentProvider < priorities.size) {
            fetchNewAd()
        } else {
            // Reached end of queue
            Timber.w("Reached end of app open ads queue")
            // Only the last network's error decides whether a restart is scheduled.
            state = State.WaterfallError
            restartWaterfallWithDelay(error)
        }
    }

    private fun restartWaterfallWithDelay(error: BaseLoadError) {
        // If we already reached max attempts, we will not retry
        // If we got certain errors, we will not retry
        when (error) {
            BaseLoadError.EXCEPTION_BEFORE_LOAD,
            BaseLoadError.INVALID_REQUEST,
            BaseLoadError.NO_FILL,
            -> {
                // Setting the maximum stops further delayed restarts but still lets the hourly
                // reset in showAdIfAvailable try again.
                restartAttempts = MAX_RESTART_ATTEMPTS
                Timber.d("Will not retry App Open (error = $error)")
                return
            }
            else -> Unit
        }

        // Example: the first failed waterfall gives 1 and schedules a restart, the second gives 2
        // and schedules another, the third gives 3 and stops. That makes three waterfalls in
        // total.
        restartAttempts++
        if (restartAttempts >= MAX_RESTART_ATTEMPTS) {
            Timber.d("Reached maximum restart attempts")
            return
        }

        // Restart the ads queue after 10 seconds (limited to MAX_RESTART_ATTEMPTS)
        restartHandler.removeCallbacksAndMessages(null)
        // The state is reset to Idle because loadAd ignores WaterfallError. Locking on the wrapper
        // keeps this in step with the other synchronized calls.
        restartHandler.postDelayed({
            if (isEnabledRemote) {
                synchronized(this@AppOpenAdsWrapper) {
                    appOpen?.destroy()
                    state = State.Idle
                    loadSuccessTime = 0
                    this.loadAd()
                }
            }
        }, RESTART_DELAY_MS.toLong())
    }

    public enum class State {
        Idle,
        LoadingAd,
        WaterfallError,
        ReadyAd,
        ShowingAd,
        Destroyed
    }

    public companion object {

        private const val MAX_RESTART_ATTEMPTS = 3

        private const val RESTART_DELAY_MS = 10000
    }
}
