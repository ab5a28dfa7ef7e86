/*
 * Always builds the local repository on a private preferences file named gamesapi_ plus the
 * package name, so each app package keeps its own counts.
 */
package com.garlano.gamesapi

import android.app.Application
import android.content.Context
import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.gamesapi.repository.LocalGamesRepository

/** Builds the games repository for this app and version. */
class GamesRepositoryFactory(
    private val application: Application,
    private val packageName: String,
    private val versionCode: String,
    private val debug: Boolean,
) {
    fun provideRepository(): GamesRepository =
        LocalGamesRepository(application.getSharedPreferences("gamesapi_$packageName", Context.MODE_PRIVATE))
}
