package com.tordato.countryradios.screens.common.tooltips.parsing

import android.net.Uri
import org.json.JSONObject
import java.util.Locale

object TooltipDataParser {
    val EMPTY = emptyList<TooltipData>()

    /**
     * This method expects a JSON String following this structure:
     * {
     *   "enabled": true,
     *   "tooltips": [
     *     {
     *       "enabled": true,
     *       "message": "ic_tooltip.png> Create an account to synchronize your favorites",
     *       "screenType": "favorites",
     *       "sessionNumber": 10
     *     },
     *     {
     *       "enabled": false,
     *       "message": "abc",
     *       "screenType": "preferences",
     *       "sessionNumber": 9
     *     },
     *     {
     *       "enabled": true,
     *       "message": "Check these related podcasts!",
     *       "screenType": "podcasts",
     *       "sessionNumber": 11
     *     },
     *     {
     *       "enabled": true,
     *       "message": "> I'm a PNG!",
     *       "screenType": "favorites",
     *       "sessionNumber": 1
     *     },
     *     {
     *       "enabled": true,
     *       "message": "> Podcasts tooltip!",
     *       "screenType": "podcasts",
     *       "sessionNumber": 0
     *     },
     *     {
     *       "enabled": true,
     *       "message": "Check this tab.",
     *       "screenType": "home?tab_name=Rock&tab_position=2",
     *       "sessionNumber": 2
     *     },
     *     {
     *       "enabled": true,
     *       "message": "We feel proud of what we do!",
     *       "screenType": "home?tab_key=uk",
     *       "sessionNumber": 1
     *     },
     *     {
     *       "enabled": true,
     *       "message": "Yeah, yeah, yeah sure.",
     *       "screenType": "home?tab_position=0",
     *       "sessionNumber": 1
     *     },
     *     {
     *       "enabled": true,
     *       "message": "Hello Android.",
     *       "screenType": "home?tab_key=android",
     *       "sessionNumber": 15
     *     }
     *   ]
     * }
     */
    fun parseRoot(json: String): List<TooltipData> =
        runCatching { json.let(::JSONObject) }
            .getOrNull()
            ?.let { root ->
                val enabled = root.optBoolean("enabled", false)
                // A root without "enabled", or with it false, turns off every tooltip at once,
                // whatever the entries say.
                if (!enabled) return EMPTY
                // A missing or non-array "tooltips" value gives the empty result rather than an
                // error.
                val tooltips = root.optJSONArray("tooltips") ?: return EMPTY
                mutableListOf<TooltipData>().apply {
                    for (position in 0 until tooltips.length()) {
                        // Non-object entries and entries rejected by parseTooltip are skipped, so
                        // one bad tooltip never drops the others; input order is kept and
                        // duplicates are not merged.
                        tooltips.optJSONObject(position)
                            ?.let { parseTooltip(it) }
                            ?.let { add(it) }
                    }
                }.toList()
            } ?: emptyList()

    /**
     * Parse a tooltip information. Returns null when the tooltip is disabled, has a blank message
     * or a negative session number.
     */
    fun parseTooltip(tooltip: JSONObject): TooltipData? {
        // Missing "enabled" counts as disabled, so every tooltip must opt in explicitly.
        val enabled = tooltip.optBoolean("enabled", false)
        if (!enabled) return null

        val message =
            tooltip
                .optString("message", "")
                .takeIf { it.isNotBlank() } ?: return null

        // -1 is the missing-value default; the >= 0 check rejects both a missing field and an
        // explicit negative, while 0 is accepted.
        val sessionNumber =
            tooltip
                .optInt("sessionNumber", -1)
                .takeIf { it >= 0 } ?: return null

        // An absent or unrecognised screenType does not reject the tooltip; it becomes Unknown,
        // whose preference name is empty.
        val screenType =
            tooltip
                .optString("screenType", "")
                .let(::parseScreenType)

        return TooltipData(
            enabled = enabled,
            message = message,
            showOnSessionNumber = sessionNumber,
            screenType = screenType
        )
    }

    /**
     * Maps "podcasts", "favorites", "preferences" or a "home?tab_key=..." style value to a screen type.
     */
    fun parseScreenType(screenType: String): TooltipData.ScreenType =
        screenType.lowercase(Locale.ROOT).let { type ->
            when {
                // Matching is case-insensitive via the Locale.ROOT lowercase, so "Favorites" also
                // matches.
                type == "podcasts" ->
                    TooltipData.HighlightMenuPodcasts
                type == "favorites" ->
                    TooltipData.HighlightMenuFavorites
                type == "preferences" ->
                    TooltipData.HighlightPreferences
                type.startsWith("home") -> {
                    // The original string is parsed, not the lowercased copy, so query values keep
                    // their case, e.g. "home?tab_name=Rock" gives tabName "Rock".
                    val uri = Uri.parse(screenType)
                    // The !! below are needed because smart casts do not apply to delegated
                    // properties; lazy evaluation skips lookups once a higher-precedence parameter
                    // is found.
                    val tabKey by lazy { uri.getQueryParameter("tab_key") }
                    val tabName by lazy { uri.getQueryParameter("tab_name") }
                    // A non-numeric tab_position such as "abc" becomes null and is treated as
                    // absent.
                    val tabPosition by lazy { uri.getQueryParameter("tab_position")?.toIntOrNull() }
                    when {
                        // Precedence is tab_key, then tab_name, then tab_position;
                        // "home?tab_name=Rock&tab_position=2" keeps only the name.
                        tabKey != null ->
                            TooltipData.HighlightHomeTab.tabKey(
                                tabKey = tabKey!!
                            )

                        tabName != null ->
                            TooltipData.HighlightHomeTab.tabName(
                                tabName = tabName!!
                            )

                        tabPosition != null ->
                            TooltipData.HighlightHomeTab.tabPosition(
                                tabPosition = tabPosition!!
                            )

                        else ->
                            TooltipData.Unknown
                    }
                }
                else ->
                    TooltipData.Unknown
            }
        }
}
