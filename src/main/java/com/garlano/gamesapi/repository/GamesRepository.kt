/*
 * Declares the games events that are counted. Play tracking is a pair: registerPlayStarted returns
 * a GamesStartedItem that is handed back to registerPlayEnded, which also accepts null. Lifecycle
 * and play calls are suspend functions, while click, search and settings calls are plain.
 */
package com.garlano.gamesapi.repository

import android.app.Application
import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.model.GameTopTabType

/** A play that was started; handed back to [GamesRepository.registerPlayEnded] when it ends. */
data class GamesStartedItem(
    val playableId: Long,
    val type: GamePlayableType,
    val success: Boolean,
    val isFavorite: Boolean,
    val startedAtMs: Long,
)

/** The user actions the games feature counts. */
interface GamesRepository {
    suspend fun onAppCreated()
    suspend fun onApplicationStart(application: Application)
    suspend fun onApplicationStop(application: Application)
    suspend fun registerPlayStarted(playableId: Long, type: GamePlayableType, success: Boolean, isFavorite: Boolean): GamesStartedItem
    suspend fun registerPlayEnded(item: GamesStartedItem?, fromError: Boolean)
    fun registerInterstitial()
    fun registerSearch(searchText: String)
    fun registerTopTabClick(type: GameTopTabType)
    fun registerBottomMenuClick(type: GameBottomMenuType)
    fun onSettingsOpened()
}
