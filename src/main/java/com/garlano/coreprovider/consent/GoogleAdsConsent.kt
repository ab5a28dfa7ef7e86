/*
 * Connects the Google User Messaging Platform consent SDK to the app's AdsConsent base class.
 * preloadConsentInfo asks the SDK for fresh consent info and reports the outcome through
 * notifyPreloadFinished. On two error codes it tries again after five seconds.
 * loadAndShowConsentPopup then loads and shows the form. When the form closes with status
 * OBTAINED, notifyObtainedConsent reads the stored TCF data, saves an answer timestamp and a
 * limited-ads flag, and hands a CmpConsentResult to each registered listener. Every status query
 * reads the same lazily fetched ConsentInformation, so each one reflects the most recent update.
 */
package com.garlano.coreprovider.consent

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.garlano.coreprovider.consent.iab.IABTCFUtils
import com.garlano.coreprovider.consent.model.AdsMode
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentNoop
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class GoogleAdsConsent(
        application: Application
) : AdsConsent(application) {

    /**
     * Created on first use and then shared by the status getters, the preload request and the form
     * callbacks.
     */
    private val information: ConsentInformation by lazy { UserMessagingPlatform.getConsentInformation(application) }

    override fun notifyObtainedConsent(triggeredByUser: Boolean) {
        // Only a NOT_REQUIRED status stops here. With that status nothing is stored and no
        // listener is called.
        if (!isUserInsideConsentRegion) {
            return
        }

        val consentString = cmpConsentString
        // A missing additional consent falls back to the no-op object, so the result never holds
        // null for it.
        val additionalConsent = cmpAdditionalConsent ?: TcfGoogleAdditionalConsentNoop
        val adsMode = IABTCFUtils.getAdsMode(application)

        // Build result
        val result = CmpConsentResult(
                adsMode,
                consentString,
                additionalConsent
        )

        // Edit preferences
        val hasLimitedAds = adsMode == AdsMode.LIMITED_ADS
        val newAnswerTimestamp = System.currentTimeMillis()

        // The first apply is Kotlin's scope function, which stages both edits on one editor. The
        // trailing apply() is the Editor call that commits them together.
        PreferenceManager.getDefaultSharedPreferences(application).edit().apply {
            putLong(KEY_CMP_LAST_ANSWER_TIMESTAMP, newAnswerTimestamp)
            changeAdMobLimitedAds(this, hasLimitedAds)
        }.apply()

        getConsentListeners().forEach {
            it.onCmpConsentChanged(triggeredByUser, result)
        }
    }

    /**
     * UNKNOWN counts as needing consent, so a status that has not been fetched yet leans toward
     * asking the user.
     */
    override fun needsUserConsent(): Boolean {
        when (information.consentStatus) {
            ConsentInformation.ConsentStatus.UNKNOWN -> return true
            ConsentInformation.ConsentStatus.REQUIRED -> return true
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> return false
            ConsentInformation.ConsentStatus.OBTAINED -> return false
        }
        // Reached only for an int status outside the four constants.
        return false
    }

    /**
     * The location counts as known once an update has moved the status past UNKNOWN.
     */
    override val isUserLocationKnown: Boolean
        get() {
            when (information.consentStatus) {
                ConsentInformation.ConsentStatus.UNKNOWN -> return false
                ConsentInformation.ConsentStatus.REQUIRED -> return true
                ConsentInformation.ConsentStatus.NOT_REQUIRED -> return true
                ConsentInformation.ConsentStatus.OBTAINED -> return true
            }
            return false
        }

    override val isUserInsideConsentRegion: Boolean
        get() {
            // Only NOT_REQUIRED places the user outside the region. UNKNOWN and any unlisted value
            // count as inside.
            when (information.consentStatus) {
                ConsentInformation.ConsentStatus.UNKNOWN -> return true
                ConsentInformation.ConsentStatus.REQUIRED -> return true
                ConsentInformation.ConsentStatus.NOT_REQUIRED -> return false
                ConsentInformation.ConsentStatus.OBTAINED -> return true
            }
            return true
        }

    override fun hasUserRepliedToConsentOrNotRequired(): Boolean {
        when (information.consentStatus) {
            ConsentInformation.ConsentStatus.UNKNOWN -> return false
            ConsentInformation.ConsentStatus.REQUIRED -> return false
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> return true
            ConsentInformation.ConsentStatus.OBTAINED -> return true
        }
        return false
    }

    override fun preloadConsentInfo(activity: Activity) {
        val presentPreloadState = preloadState
        // The request is skipped while a preload is running or after one has finished. Any other
        // state lets it run again.
        if (presentPreloadState == PreloadState.PRELOADING || presentPreloadState == PreloadState.FINISHED) {
            Timber.d("Preload consent was already called before")
            return
        }

        // Both traces start before the request, and only the one that matches the outcome is
        // stopped. For example, a REQUIRED result stops only the GDPR trace and leaves the other
        // one running.
        val formTraceGdpr = Trace.create("CONSENT_INIT_FORM_GOOGLE_GDPR")
        val formTraceNotGdpr = Trace.create("CONSENT_INIT_FORM_GOOGLE_NOT_GDPR")

        // Always null, so no debug geography is forced on the request.
        val forceConsentGeo = testConsentGeography(null)

        val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(forceConsentGeo)
                .build()

        // Captured so the listener lambdas below can call back into this instance.
        val consent = this
        val updateSuccess = ConsentInformation.OnConsentInfoUpdateSuccessListener {
            Timber.d("Updated ConsentInfo (${consentStatusString(information)}, isFormAvailable=${information.isConsentFormAvailable})")
            val consentRequired = information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
            // A failure while stopping a trace is swallowed, so notifyPreloadFinished still runs.
            try {
                if (consentRequired) {
                    formTraceGdpr.stop()
                } else {
                    formTraceNotGdpr.stop()
                }
            } catch (_: Throwable) {
            }

            consent.notifyPreloadFinished(true, consentRequired)
        }

        val updateError = ConsentInformation.OnConsentInfoUpdateFailureListener {
            Timber.e("Failed to update ConsentInfo: code=${it.errorCode}  message=${it.message}")
            // The failure is reported before any retry is scheduled.
            consent.notifyPreloadFinished(false, false)

            when (it.errorCode) {
                // Any other error code is not retried. These two relaunch the whole preload on
                // GlobalScope, using the same activity.
                2, 4 ->
                    // Network error or timeout, retry later
                    GlobalScope.launch {
                        delay(5000)
                        consent.preloadConsentInfo(activity)
                    }
            }
        }

        Timber.d("Calling consent info update...")
        formTraceGdpr.start()
        formTraceNotGdpr.start()
        information.requestConsentInfoUpdate(
                activity,
                params,
                updateSuccess,
                updateError
        )

        notifyPreloadStarted()
    }

    override fun loadAndShowConsentPopup(activity: Activity, triggeredByUser: Boolean) {
        // The form is skipped only when both conditions hold. For example, if no form is available
        // but the status is REQUIRED, a load is still attempted.
        if (!information.isConsentFormAvailable && information.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            Timber.d("Can't show consent form (either not available, or NOT_REQUIRED)")
            return
        } else {
            // This trace is stopped in the success listener. On a load failure the error is only
            // logged and the trace is never stopped.
            val formTrace = FirebasePerformance.startTrace("CONSENT_SHOW_FORM_GOOGLE")
            Timber.d("Loading consent form...")

            return UserMessagingPlatform.loadConsentForm(
                    activity,
                    buildLoadFormSuccessListener(activity, triggeredByUser, formTrace),
                    {
                        Timber.e("Form load failed (${it.errorCode}) => \"${it.message}\"")
                    })
        }
    }

    private fun resetConsent() {
        information.reset()
    }

    /**
     * Ignores its argument and always returns null.
     */
    private fun testConsentGeography(insideEEA: Boolean?): ConsentDebugSettings? {
        return null
    }

    /**
     * The else branch catches int values outside the four constants, so the log shows the raw
     * number.
     */
    private fun consentStatusString(consentInformation: ConsentInformation) = when (consentInformation.consentStatus) {
        ConsentInformation.ConsentStatus.UNKNOWN -> "UNKNOWN"
        ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
        ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
        ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
        else -> "UKNOWN_${consentInformation.consentStatus}"
    }

    /**
     * Stops the show-form trace, shows the form, and notifies the base class that the popup was
     * displayed.
     */
    private fun buildLoadFormSuccessListener(activity: Activity, triggeredByUser: Boolean, formTrace: Trace) = UserMessagingPlatform.OnConsentFormLoadSuccessListener { cform ->
        Timber.d("ConsentForm is ready")

        try {
            formTrace.stop()
        } catch (_: Throwable) {
        }

        // The dismiss callback receives a FormError, or null when there was no error.
        cform.show(activity, {
            Timber.d("Form dismissed (status=${consentStatusString(information)}). Has error? $it")
            if (it != null) {
                Timber.d("Dismiss error ${it.errorCode}: \"${it.message}\"")
            }

            if (information.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                // Don't notify if the consent was not "consented/rejected" (ie, if user left the form)
                this.notifyObtainedConsent(triggeredByUser)
            }
        })
        // This runs as soon as show is called, before the user dismisses the form.
        notifyConsentPopupDisplayed(triggeredByUser)
    }

    /**
     * With limited ads, 0 is written under this key. Otherwise the key is removed rather than
     * given another value.
     */
    private fun changeAdMobLimitedAds(editor: SharedPreferences.Editor, enableLimitedAds: Boolean) {
        if (enableLimitedAds) {
            editor.putInt("gad_has_consent_for_cookies", 0)
        } else {
            editor.remove("gad_has_consent_for_cookies")
        }
    }
}
