/*
 * Maps notification extras to an AppProxyAction by checking keys in a fixed priority: radio,
 * podcasts, tab, then present. parseLaunchActivity adapts a Bundle into the lookup function that
 * parse takes, so any string source can feed it. A non-numeric id makes toLong throw, and
 * runCatching turns that into null instead of going on to later keys.
 */
package com.tordato.countryradios.parsers.messaging

import android.os.Bundle
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.parsers.model.AppProxyAction.MenuPodcasts
import com.tordato.countryradios.parsers.model.AppProxyAction.MenuStationsOrLocals
import com.tordato.countryradios.parsers.model.AppProxyAction.OpenHomeTab
import com.tordato.countryradios.parsers.model.AppProxyAction.PlayRadio
import com.tordato.countryradios.parsers.model.AppProxyAction.PresentBuyPro
import com.tordato.countryradios.parsers.model.AppProxyAction.ShowPodcastEpisodes

object RemoteNotificationParser {
  fun parseLaunchActivity(extras: Bundle): AppProxyAction? = parse { key -> extras.getString(key) }

  // Each key is looked up at most once; a present but unknown "tab" ends the search.
  fun parse(getExtra: (key: String) -> String?): AppProxyAction? = runCatching<AppProxyAction?> {
    // The early return means "radio" wins when both "radio" and "podcasts" are set.
    getExtra("radio")?.let { return@runCatching PlayRadio(it.toLong(), false) }
    getExtra("podcasts")?.let { return@runCatching ShowPodcastEpisodes(it.toLong(), false) }
    // "home_tab_key" is read only for the nationals and home tabs.
    getExtra("tab")?.let { tab ->
      return@runCatching when (tab) {
        "nationals" -> OpenHomeTab(getExtra("home_tab_key"))
        "home" -> OpenHomeTab(getExtra("home_tab_key"))
        "stations" -> MenuStationsOrLocals
        "podcasts" -> MenuPodcasts
        else -> null
      }
    }
    // Reached only when none of radio, podcasts or tab is present; this when is the block's
    // result.
    when (getExtra("present")) {
      "pro_version" -> PresentBuyPro
      else -> null
    }
  }.getOrNull()
}
