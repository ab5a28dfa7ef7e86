/*
 * Turns a Uri into an AppProxyAction, or null when it cannot. parse picks a route by scheme:
 * "countryradios" links go to parseDeeplink, with the host as the first segment, and http or https
 * links go to parseWebLink, with the first path segment. Any exception along the way, such as a
 * missing host, an empty path or a non-numeric id, is caught, logged and returned as null.
 * playRadioUri builds the deeplink form that parseDeeplink maps back to PlayRadio.
 */
package com.tordato.countryradios.parsers.applinks

import android.net.Uri
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.parsers.model.AppProxyAction.MenuPodcasts
import com.tordato.countryradios.parsers.model.AppProxyAction.MenuStationsOrLocals
import com.tordato.countryradios.parsers.model.AppProxyAction.OpenHomeTab
import com.tordato.countryradios.parsers.model.AppProxyAction.PlayRadio
import com.tordato.countryradios.parsers.model.AppProxyAction.ShowPodcastEpisodes
import timber.log.Timber

object AppLinksParser {
  fun parse(action: Uri): AppProxyAction? = runCatching {
    // The return exits parse itself, because runCatching is inline, so a Uri with no scheme gives
    // null without logging.
    when (action.scheme ?: return null) {
      "countryradios" ->  parseDeeplink(action.host!!, action.pathSegments, action)
      "https", "http" ->  parseWebLink(action.pathSegments.first(), action.pathSegments.subList(1, action.pathSegments.size), action)
      else -> null
    }
  }.onFailure { Timber.e("Could not parse link: $action") }.getOrNull()

  fun playRadioUri(id: Long) = Uri.parse("countryradios://radio/$id")

  fun parseWebLink(firstPath: String,
                   secondSegments: List<String>,
                   uri: Uri): AppProxyAction? {
    // Only the exact value "1" sets the flag, so "true" or an absent parameter gives false.
    val addFavorite = uri.getQueryParameter("add_favorite") == "1"

    return when (firstPath) {
      "podcasts" -> ShowPodcastEpisodes(secondSegments.first(), addFavorite)
      else -> if (firstPath.isNotEmpty()) PlayRadio(firstPath, addFavorite) else null
    }
  }

  fun parseDeeplink(firstPath: String, secondSegments: List<String>, uri: Uri): AppProxyAction? {
    val addFavorite by lazy { uri.getQueryParameter("add_favorite") == "1" }

    return when (firstPath) {
      "radio" -> PlayRadio(secondSegments.first().toLong(), addFavorite)
      "podcasts" -> ShowPodcastEpisodes(secondSegments.first().toLong(), addFavorite)
      "tab" -> parseBottomTab(secondSegments.first(), secondSegments.getOrNull(1))
      else -> null
    }
  }

  /**
   * The optional segment after the tab key is passed along as the home tab's scroll target.
   */
  fun parseBottomTab(tabKey: String, tabScrollId: String?) = when (tabKey) {
    "nationals" -> OpenHomeTab(tabScrollId)
    "home" -> OpenHomeTab(tabScrollId)
    "stations" -> MenuStationsOrLocals
    "podcasts" -> MenuPodcasts
    else -> null
  }
}
