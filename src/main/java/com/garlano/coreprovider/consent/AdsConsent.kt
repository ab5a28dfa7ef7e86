/*
 * Shares ads-consent state across the app. Subclasses do the actual consent loading and decide the
 * region and consent status. This base class tracks a preload state machine, notifies preload and
 * consent listeners, and reads IAB TCF values from the default shared preferences. A subclass
 * drives preload by calling notifyPreloadStarted and then notifyPreloadFinished. Observers that
 * register through observePreload either wait for those calls or get the current state replayed on
 * the main thread. Constructing any subclass makes it the companion instance and replaces any
 * earlier one.
 */
package com.garlano.coreprovider.consent

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper

import androidx.preference.PreferenceManager

import com.garlano.coreprovider.ads.notgdpr.NotGdprConsentActivity
import com.garlano.coreprovider.consent.iab.IABTCFUtils
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.consent.tcfextensions.TcfExtensions
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent
import com.garlano.coreprovider.preferences.LegacyAdPreferencesUseCase
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

abstract class AdsConsent(val application: Application) {

    init {
        // Runs in the base constructor, so the instance is published before the subclass's own
        // fields are initialized.
        instance = this
    }

    /**
     * Wrapped with Collections.synchronizedList so single add and remove calls are synchronized.
     * Iteration goes through the copy from getConsentListeners, not the list itself.
     */
    private var consentListeners: MutableList<AdsConsentListener> = Collections.synchronizedList(
        mutableListOf()
    )

    /**
     * Guards preloadListeners and preloadState changes. Every access to the listener list happens
     * inside synchronized(preloadLock).
     */
    private val preloadLock = Any()
    private val preloadListeners = mutableListOf<PreloadConsentListener>()

    enum class PreloadState {
        NONE,
        PRELOADING,
        FINISHED,
        ERROR;
    }

    /**
     * Volatile so that reads outside the lock see the latest value. Only notifyPreloadStarted and
     * notifyPreloadFinished change it.
     */
    @Volatile
    var preloadState = PreloadState.NONE
        private set

    /**
     * A listener added in NONE or PRELOADING is stored until notifyPreloadFinished calls it and
     * clears the list. In FINISHED or ERROR it is not stored. Instead, onRequestStarted and then
     * onRequestFinished are posted in that order to the main looper.
     */
    fun observePreload(listener: PreloadConsentListener) {
        fun postToMainThread(task: Runnable) {
            Handler(Looper.getMainLooper()).post(task)
        }

        synchronized(preloadLock) {
            when (preloadState) {
                // Nothing has started yet, so the listener only waits. Its onRequestStarted will
                // come from notifyPreloadStarted.
                PreloadState.NONE -> {
                    preloadListeners.add(listener)
                }
                // The start has already happened, so onRequestStarted is replayed here once.
                // notifyPreloadStarted ignores repeat calls while PRELOADING, so the listener does
                // not hear it twice.
                PreloadState.PRELOADING -> {
                    preloadListeners.add(listener)
                    // Call the listener asynchronously on the main thread
                    postToMainThread {
                        runCatching { listener.onRequestStarted() }
                            .onFailure { FirebaseCrashlytics.getInstance().recordException(it) }
                    }
                }
                PreloadState.FINISHED -> {
                    postToMainThread {
                        runCatching { listener.onRequestStarted() }
                            .onFailure { FirebaseCrashlytics.getInstance().recordException(it) }
                    }
                    // The region and needsUserConsent are read on the calling thread while holding
                    // the lock, then captured for the posted task. FINISHED always reports success
                    // as true.
                    val userInsideConsentRegion = isUserInsideConsentRegion
                    val needsUserConsent = needsUserConsent()
                    postToMainThread {
                        listener.onRequestFinished(true, userInsideConsentRegion, needsUserConsent)
                    }
                }
                // The replay reports success false and mustShowForm false, but still passes the
                // current region value.
                PreloadState.ERROR -> {
                    postToMainThread {
                        listener.onRequestStarted()
                    }
                    val userInsideConsentRegion = isUserInsideConsentRegion
                    postToMainThread {
                        listener.onRequestFinished(false, userInsideConsentRegion, false)
                    }
                }
            }
        }
    }

    /**
     * Moves to PRELOADING and calls the waiting listeners on the caller's thread while holding the
     * lock. A second call while already PRELOADING does nothing. Listener exceptions are recorded
     * to Crashlytics and do not stop the loop.
     */
    fun notifyPreloadStarted() {
        synchronized(preloadLock) {
            if (preloadState != PreloadState.PRELOADING) {
                preloadState = PreloadState.PRELOADING
                preloadListeners.forEach { listener ->
                    runCatching { listener.onRequestStarted() }
                        .onFailure { FirebaseCrashlytics.getInstance().recordException(it) }
                }
            }
        }
    }

    /**
     * Sets FINISHED or ERROR and calls each waiting listener on the caller's thread. Each gets the
     * success flag, the region as mustShowPrivacyOptions, and mustShowForm. The list is then
     * cleared, so later observers get replays from observePreload instead.
     */
    fun notifyPreloadFinished(
        success: Boolean,
        mustShowForm: Boolean
    ) {
        // The region is read before taking the lock.
        val mustShowPrivacyOptions = isUserInsideConsentRegion
        synchronized(preloadLock) {
            preloadState = if (success) PreloadState.FINISHED else PreloadState.ERROR
            preloadListeners.forEach { listener ->
                listener.onRequestFinished(success, mustShowPrivacyOptions, mustShowForm)
            }
            preloadListeners.clear()
        }
    }

    fun addConsentListener(listener: AdsConsentListener) {
        consentListeners.add(listener)
    }

    fun removeConsentListener(listener: AdsConsentListener) {
        consentListeners.remove(listener)
    }

    /**
     * Returns a copy, so callbacks that add or remove listeners during the loop do not change the
     * list being iterated.
     */
    fun getConsentListeners(): List<AdsConsentListener> {
        return consentListeners.toList()
    }

    /**
     * Used when user changes consent from our "manage ads" preference screen.
     * Used only when user is outside "gdpr consent region".
     *
     * @param hasConsent : True when the user allowed personalized ads, false otherwise.
     */
    fun changeConsentForNotGdprUsers(hasConsent: Boolean) {
        legacyAdPreferences.setLegacyConsentedPersonalizedAds(
            hasConsent
        )
        // Listeners are told later, on the main thread, after the preference call has returned.
        Handler(Looper.getMainLooper()).post {
            getConsentListeners().forEach { consentListener ->
                consentListener.onConsentChangedOutsideGdpr(
                    hasConsent
                )
            }
        }
    }

    fun notifyConsentPopupDisplayed(triggeredByUser: Boolean) {
        // Calls the listeners on the caller's thread, unlike changeConsentForNotGdprUsers, which
        // posts to the main thread.
        getConsentListeners().forEach { listener ->
            listener.onCmpPopupDisplayed(triggeredByUser)
        }
    }

    fun showNotGdprConsentScreen(activity: Activity) {
        activity.startActivity(
            NotGdprConsentActivity.intent(
                activity
            )
        )
    }

    /**
     * Null means no decision here: the location is unknown or the user is inside the consent
     * region. Outside the region it returns the opposite of the stored consent, so stored consent
     * false gives true.
     */
    fun flagNonPersonalizedAds(): Boolean? {
        if (!isUserLocationKnown) return null
        if (isUserInsideConsentRegion) return null // Ignore if user is inside the consent region
        return !legacyAdPreferences.legacyHasConsentedPersonalizedAds()
    }

    /**
     * Reads the stored timestamp with 0 as the default and clamps negative values to 0.
     */
    val timestampFromLastConsent: Long
        get() = PreferenceManager.getDefaultSharedPreferences(application)
            .getLong(KEY_LAST_CONSENT_ASK, 0L)
            .coerceAtLeast(0L)

    fun canRequestAds(): Boolean {
        return hasUserRepliedToConsentOrNotRequired()
    }

    fun hasUserConsentedToDataTracking(): Boolean {
        return legacyAdPreferences.legacyHasConsentedPersonalizedAds()
    }

    /**
     * Gives an empty string when no TC string is stored.
     */
    val cmpConsentString: String
        get() = PreferenceManager.getDefaultSharedPreferences(application)
            .getString(VENDOR_CONSENT_KEY, null) ?: ""

    /**
     * Whether the user consented to personalized ads under TCF, as reported by [IABTCFUtils].
     */
    fun gdprUserConsentedToTcfPersonalizedAds(): Boolean? {
        return IABTCFUtils.canShowPersonalizedAds(application)
    }

    /**
     * To update consent use [changeConsentForNotGdprUsers] or go to [showNotGdprConsentScreen]
     */
    private val legacyAdPreferences by lazy {
        // Created on first use and reuses the Application passed to the base constructor.
        LegacyAdPreferencesUseCase(
            application
        )
    }

    abstract fun preloadConsentInfo(activity: Activity)

    abstract fun loadAndShowConsentPopup(activity: Activity, triggeredByUser: Boolean)

    abstract fun notifyObtainedConsent(triggeredByUser: Boolean)

    abstract fun needsUserConsent(): Boolean

    abstract val isUserLocationKnown: Boolean

    abstract val isUserInsideConsentRegion: Boolean

    /**
     * @return True if we can already request ads.
     */
    abstract fun hasUserRepliedToConsentOrNotRequired(): Boolean

    /**
     * Returns null when no additional-consent string is stored. Otherwise it returns the result of
     * decoding that string.
     */
    val cmpAdditionalConsent: TcfGoogleAdditionalConsent? get() {
        return PreferenceManager.getDefaultSharedPreferences(application)
            .getString(ADDITIONAL_CONSENT_KEY, null)
            ?.let {
                return TcfExtensions.decodeGoogleAdditionalConsent(it)
            }
    }

    companion object {
        /**
         * These are the standard IAB TCF shared-preference keys for the TC string and the
         * additional consent string.
         */
        private const val VENDOR_CONSENT_KEY = "IABTCF_TCString"
        private const val ADDITIONAL_CONSENT_KEY = "IABTCF_AddtlConsent"
        private const val KEY_LAST_CONSENT_ASK = "CMP_CONSENT_LAST_ANSWER_TIMESTAMP"

        /**
         * @throws UninitializedPropertyAccessException before instantiating a subclass of [AdsConsent]
         */
        internal lateinit var instance: AdsConsent
    }

}

/**
 * Holds the same key string as KEY_LAST_CONSENT_ASK, which timestampFromLastConsent reads.
 */
internal const val KEY_CMP_LAST_ANSWER_TIMESTAMP = "CMP_CONSENT_LAST_ANSWER_TIMESTAMP"

/**
 * Suspends until onRequestStarted arrives. If preload is PRELOADING, FINISHED or ERROR, the call
 * is posted to the main thread at once. If it is still NONE, the call comes later from
 * notifyPreloadStarted on that caller's thread. The finished callback is ignored.
 */
suspend fun AdsConsent.waitForPreloadStarted() = suspendCancellableCoroutine<Unit> { continuation ->
    this.observePreload(object : PreloadConsentListener {
        override fun onRequestStarted() {
            continuation.resume(Unit)
        }

        override fun onRequestFinished(preloadSuccess: Boolean, insideConsentRegion: Boolean, mustShowForm: Boolean) {
            // Don't care
        }
    })
}
