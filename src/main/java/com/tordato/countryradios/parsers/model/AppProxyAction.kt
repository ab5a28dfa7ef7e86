/*
 * Sealed set of actions that both parsers produce, so a when over it can be exhaustive.
 */
package com.tordato.countryradios.parsers.model

sealed interface AppProxyAction {
  /**
   * Holds a numeric id or a website slug; each secondary constructor sets the other one to null.
   */
  data class PlayRadio(
    val eitherRadioID: Long?,
    val eitherWebsiteSlug: String?,
    val addFavorite: Boolean
  ): AppProxyAction {
    constructor(eitherRadioID: Long, addFavorite: Boolean): this(eitherRadioID, null, addFavorite)
    constructor(slug: String, addFavorite: Boolean): this(null, slug, addFavorite)
  }

  data class ShowPodcastEpisodes(
    val eitherPodcastID: Long?,
    val eitherWebsiteSlug: String?,
    val addFavorite: Boolean
  ): AppProxyAction {
    constructor(eitherPodcastID: Long, addFavorite: Boolean): this(eitherPodcastID, null, addFavorite)
    constructor(slug: String, addFavorite: Boolean): this(null, slug, addFavorite)
  }

  /**
   * tabKey is the scroll target from a link or home_tab_key from a notification, and is null when
   * absent.
   */
  data class OpenHomeTab(val tabKey: String?): AppProxyAction

  object MenuStationsOrLocals: AppProxyAction
  object MenuPodcasts: AppProxyAction

  object PresentBuyPro: AppProxyAction
}
