/*
 * Runs station and podcast searches and reports clicked results through the API, as a singleton.
 * Blank search text returns an empty result without calling the API. Otherwise both search paths
 * collapse runs of whitespace and send the text with the app codename, default country code, first
 * device locale and device token.
 */
package com.garlano.ituner.repositories.search

import androidx.core.os.ConfigurationCompat
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

object SearchRepositoryImpl: SearchRepository {

    override fun searchSingle(searchText: String, deviceToken: String): List<UserSelectable> {
        return when {
            searchText.isBlank() -> emptyList()
            else -> executeSingle(searchText, deviceToken)
        }
    }

    override fun search(searchText: String, deviceToken: String): SearchResult? {
        return when {
            searchText.isBlank() -> SearchResult()
            else -> execute(searchText, deviceToken)
        }
    }

    override fun searchFeedback(
        searchUuid: String,
        clickedPosition: Int,
        type: SearchFeedbackType,
        objectId: Long
    ) {
        API.searchFeedback(AppSettingsManager.appCodename, searchUuid, clickedPosition, type.toApi(), objectId)
    }

    private fun executeSingle(searchText: String, deviceToken: String): List<UserSelectable> {
        // Each run of whitespace, including tabs and newlines, becomes one space, so "a \t b" is
        // sent as "a b"; a leading or trailing space is kept.
        val parsedSearchText = searchText.replace("\\s+".toRegex(), " ")
        return API.searchSingle(
            app.daoSession,
            parsedSearchText,
            AppSettingsManager.appCodename,
            Preferences.getDefaultCountryCode(),
            locale, deviceToken
        )
    }

    private fun execute(searchText: String, deviceToken: String): SearchResult? {
        val parsedSearchText = searchText.replace("\\s+".toRegex(), " ")
        val apiResult = API.search(
            parsedSearchText,
            AppSettingsManager.appCodename,
            Preferences.getDefaultCountryCode(),
            locale,
            deviceToken)

        // A null API response stays null, whereas blank input yields an empty SearchResult.
        return apiResult?.let {
            SearchResult(it.searchUuid, it.stations, it.podcasts)
        }
    }

    private val locale: String
        get() = ConfigurationCompat.getLocales(app.resources.configuration).get(0)!!.toString()

    private val app
        get() = MyApplication.instance
}
