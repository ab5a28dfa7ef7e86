/*
 * Cleans a free-text query and sends it to API.search, along with the app's DAO session, default
 * country code, app codename and current locale. Only the stations and podcasts of the response
 * are returned.
 */
package com.tordato.countryradios.repositories.search

import android.os.Build

import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.mytuner.dataprovider.api.API

import java.util.regex.Pattern

object SearchRepositoryImpl : SearchRepository {

    override suspend fun search(query: String): SearchResult {
        // Blank input gives an empty SearchResult without calling API.search; this check runs
        // before stripping, so a query such as "FM" passes it and is sent as an empty string.
        if (query.isBlank()) return SearchResult()

        // Strip generic keywords that would only add noise to the search
        val keywordsToRemovePattern = Pattern.compile("radio|FM|AM|unknown|DAB|kbps|MHz|r\u00e1dio|\u65e0\u7ebf\u7535|radyo|\u0420\u0430\u0434\u0438\u043e|\u0420\u0430\u0434\u0456\u043e|\u30e9\u30b8\u30aa|\ub77c\ub514\uc624|r\u00e1di\u00f3|\u0930\u0947\u0921\u093f\u092f\u094b|\u00datvarp|Rozhlas|\u0631\u0627\u062f\u064a\u0648|\u7535\u53f0|\u96fb\u53f0")
        // Matching is case-sensitive and hits inside words too, so "Rock FM 101" becomes "Rock
        // 101" while "Radio" is left as it is.
        val q1 = keywordsToRemovePattern.matcher(query).replaceAll("")

        val removeDuplicateSpacesPattern = Pattern.compile("\\s+")
        // Collapses the double space left by stripping, so "Rock  101" becomes "Rock 101"; leading
        // or trailing spaces are not trimmed.
        val q2 = removeDuplicateSpacesPattern.matcher(q1).replaceAll(" ")

        val app = MyApplication.getInstance()
        val daoSession = app.daoSession
        val defaultCountryCode = Preferences.getDefaultCountryCode()
        val appCodename = AppSettingsManager.getInstance().appCodename
        // From API level 24 the first locale of the configuration list is used, and before that
        // the single locale field; its toString form is sent.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) app.resources.configuration.locales[0] else app.resources.configuration.locale

        val result = API.search(daoSession, q2, appCodename, defaultCountryCode, locale.toString())

        return SearchResult(result.stations, result.podcasts)
    }

}
