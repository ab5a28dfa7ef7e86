package com.garlano.gamesapi.model

/** Kind of item whose play is counted. */
enum class GamePlayableType { RADIO, PODCAST }

/** Bottom menu entries whose clicks are counted. */
enum class GameBottomMenuType { HOME, STATIONS, NATIONALS, REGIONALS, PODCASTS, FAVORITES, PREFERENCES }

/** Home top tabs whose clicks are counted. */
enum class GameTopTabType { NEAR_ME, FAVORITES, RECENTS, TOP_STATIONS, CUSTOM }
