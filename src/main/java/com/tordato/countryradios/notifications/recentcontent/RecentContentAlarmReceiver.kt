/*
 * Builds and shows the recent content suggestions notification when the suggestions alarm
 * broadcast arrives. onReceive checks the action, calls goAsync and starts a coroutine on the IO
 * dispatcher. The coroutine builds the suggestions use case from the home tabs, country content
 * and user content repositories and runs it. It then switches to the main thread to post a
 * notification with four suggested positions. Errors go to Crashlytics, and the pending result is
 * finished and the scope cancelled at the end.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garlano.ituner.MyApplication
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetRecommendedItemsUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.usecases.playables.suggestions.GetNotificationSuggestionsUseCase
import com.garlano.ituner.usecases.playables.suggestions.NotificationSuggestionsData
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecentContentAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        if (intent == null) return
        if (intent.action != ACTION_SHOW_SUGGESTIONS) return

        // Keeps the broadcast alive until the background job finishes
        val pendingReceiver = goAsync()
        startJob(pendingReceiver)
    }

    fun startJob(pendingReceiver: PendingResult) {
        // Each broadcast gets a new scope that is tied to no lifecycle, so the finally block below
        // must cancel it explicitly.
        val job = SupervisorJob()
        val scope = CoroutineScope(job)
        scope.launch(Dispatchers.IO) {
            try {
                try {
                    val suggestions = buildSuggestionsUseCase().invoke()
                    // A negative scheduleDelaySeconds skips the notification; 0 or more shows it.
                    if (suggestions.scheduleDelaySeconds >= 0) {
                        withContext(Dispatchers.Main) {
                            showNotification(suggestions)
                        }
                    }
                } catch (exc: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(exc)
                }
            } finally {
                // Runs after success, failure or cancellation, so the broadcast kept open by
                // goAsync is always released.
                pendingReceiver.finish()
                scope.cancel("Reached finally block in AlarmReceiver")
            }
        }
    }

    fun showNotification(suggestions: NotificationSuggestionsData) {
        // A failure here is recorded separately, so the outer catch never sees notification
        // errors.
        try {
            RecentContentNotificationBuilder.showNotification(
                MyApplication.getInstance(),
                "radio.online.portugal",
                suggestions.position1,
                suggestions.position2,
                suggestions.position3,
                suggestions.position4
            )
        } catch (exc: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(exc)
        }
    }

    fun buildSuggestionsUseCase(): GetNotificationSuggestionsUseCase {
        val homeTabsRepository = MyApplication.getInstance().homeTabsRepository
        // The top stations and recommended items use cases share these same homeTabsRepository and
        // countryContentRepository instances.
        val countryContentRepository = CountryContentRepository(GetLastLocationAny)
        return GetNotificationSuggestionsUseCase(
            UserContentRepository(),
            GetRemoteTopStationsUseCase(homeTabsRepository, countryContentRepository),
            GetRecommendedItemsUseCase(homeTabsRepository, countryContentRepository)
        )
    }

    companion object {
        /**
         * Creates an explicit intent for this receiver carrying ACTION_SHOW_SUGGESTIONS, which is
         * the only action onReceive acts on.
         */
        fun alarmIntent(context: Context) = Intent(context, RecentContentAlarmReceiver::class.java).apply {
            action = ACTION_SHOW_SUGGESTIONS
        }

        const val ACTION_SHOW_SUGGESTIONS = "com.tordato.recentcontent.ACTION_SHOW_SUGGESTIONS"
    }
}
