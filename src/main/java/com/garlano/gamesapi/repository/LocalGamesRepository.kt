/*
 * Counts games events as Long values in SharedPreferences, one key per event and per enum value,
 * and uses an injectable clock to time plays. Every event goes through add, which reads the
 * current count and writes the sum under a lock on the repository. Play time runs from
 * registerPlayStarted's timestamp to registerPlayEnded.
 */
package com.garlano.gamesapi.repository

import android.app.Application
import android.content.SharedPreferences
import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.model.GameTopTabType

/**
 * Counts the games events in the app's own preferences file: app starts, plays and listened
 * seconds per type, interstitials seen, searches, tab and menu clicks.
 */
class LocalGamesRepository(
    private val prefs: SharedPreferences,
    private val clock: () -> Long = System::currentTimeMillis,
) : GamesRepository {

    /**
     * Missing keys read as 0.
     */
    fun count(key: String): Long = prefs.getLong(key, 0L)

    private fun add(key: String, amount: Long = 1L) {
        // The read and the write share one lock, so two concurrent adds on this repository cannot
        // lose an increment; apply updates the in-memory values at once and writes to disk later.
        synchronized(this) { prefs.edit().putLong(key, count(key) + amount).apply() }
    }

    override suspend fun onAppCreated() = add("app_created")
    override suspend fun onApplicationStart(application: Application) = add("app_started")
    override suspend fun onApplicationStop(application: Application) = add("app_stopped")

    override suspend fun registerPlayStarted(
        playableId: Long,
        type: GamePlayableType,
        success: Boolean,
        isFavorite: Boolean,
    ): GamesStartedItem {
        // Keys embed the enum name: a failed PODCAST start adds 1 to play_failed_PODCAST.
        add(if (success) "play_started_$type" else "play_failed_$type")
        return GamesStartedItem(playableId, type, success, isFavorite, clock())
    }

    override suspend fun registerPlayEnded(item: GamesStartedItem?, fromError: Boolean) {
        // A null item records nothing, not even the error.
        item ?: return
        if (fromError) add("play_error_${item.type}")
        // Whole seconds, truncated and clamped at 0 if the clock went back: started at 10000 ms
        // and ended at 12500 gives 2.
        add("play_seconds_${item.type}", ((clock() - item.startedAtMs) / 1000).coerceAtLeast(0))
    }

    override fun registerInterstitial() = add("interstitials")
    override fun registerSearch(searchText: String) = add("searches")
    override fun registerTopTabClick(type: GameTopTabType) = add("top_tab_$type")
    override fun registerBottomMenuClick(type: GameBottomMenuType) = add("bottom_menu_$type")
    override fun onSettingsOpened() = add("settings_opened")
}
