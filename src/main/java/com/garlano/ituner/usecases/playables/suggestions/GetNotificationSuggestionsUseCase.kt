/*
 * Picks four radio stations for a notification, following per-position preferences read from
 * Firebase Remote Config. The invoke method gets its parameters from the companion. It sets up
 * four lazy sources (top stations, recents, favorites, recommendations), and each is only fetched
 * when a position first asks for it. Each position tries its listed types in order and keeps the
 * first station not yet chosen, falling back to the next unused top station. Shortfalls are padded
 * by repeating the last station, and any thrown error replaces the whole list with remote top
 * stations.
 */
package com.garlano.ituner.usecases.playables.suggestions

import com.garlano.ituner.MyApplication
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.playables.GetRecommendedItemsUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.usecases.playables.suggestions.SuggestionsRemoteData.ItemType
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class GetNotificationSuggestionsUseCase(
    private val userContentRepository: UserContentRepository,
    private val getRemoteTopStations: GetRemoteTopStationsUseCase,
    private val getRecommendedItems: GetRecommendedItemsUseCase
) {

    /**
     * Runs in coroutineScope, so the four deferred sources are children of this call and are bound
     * to its lifetime.
     */
    suspend operator fun invoke(): NotificationSuggestionsData = coroutineScope {
        val parameters = getSuggestionsParameters()
        // Matches the four positions read when the result is built.
        val requiredItems = 4
        val realItems = mutableListOf<Radio>()

        // A lazy source makes its request only when a position first awaits it, so types no
        // position names are never fetched.
        val topStations = this.async(start = CoroutineStart.LAZY) {
            getRemoteTopStations(requiredItems).filterIsInstance<Radio>().iterator()
        }
        val recentSource = this.async(start = CoroutineStart.LAZY) {
            // At most four candidates per source; once the iterator is used up, next() throws,
            // runCatching turns that into null, and the position moves on to its next type.
            userContentRepository.getRecents().filter { it.selectable is Radio }
                .take(requiredItems).iterator()
        }
        val favSource = this.async(start = CoroutineStart.LAZY) {
            userContentRepository.getFavorites().filter { it.selectable is Radio }
                .take(requiredItems).iterator()
        }
        val recommendedSource = this.async(start = CoroutineStart.LAZY) {
            // A null result is treated as an empty list.
            getRecommendedItems(requiredItems).orEmpty().iterator()
        }

        // Looks the id up in the local database and returns null if no such station is stored.
        fun getStationById(id: Long): Radio? = Radio.get(MyApplication.getInstance().daoSession, id)

        // The iterator is shared by every position and by the fallback loop, so each call consumes
        // one top station; returns null once they run out.
        suspend fun getNextTopStation(): Radio? {
            val iterator = topStations.await()
            return if (iterator.hasNext()) iterator.next() else null
        }

        try {
            for (position in parameters.positions) {
                var addedAtLeastOne = false
                // one item per position: the first type that yields a new station wins
                for (itemType in position) {
                    val item = when (itemType) {
                        ItemType.Tops -> getNextTopStation()
                        ItemType.Recent -> {
                            runCatching { recentSource.await().next().selectable as Radio }.getOrNull()
                        }
                        ItemType.Favorite -> {
                            runCatching { favSource.await().next().selectable as Radio }.getOrNull()
                        }
                        ItemType.Recommended -> {
                            // A non-Radio recommendation fails the cast and yields null.
                            runCatching { recommendedSource.await().next() as Radio }.getOrNull()
                        }
                        is ItemType.CustomPlayable -> {
                            getStationById(itemType.id)
                        }
                    }
                    ensureActive() // cancellation support

                    // A station already chosen is skipped. For example, if pos_2 is "42,top" and
                    // station 42 already fills pos_1, top is tried next.
                    if (item != null && !realItems.contains(item)) {
                        realItems.add(item)
                        addedAtLeastOne = true
                        break
                    }
                }

                // eventualità in cui i suggerimenti impostati nei parametri siano già stati aggiunti.
                if (!addedAtLeastOne) {
                    // Skips top stations already chosen until it finds an unused one or the list
                    // runs out; in the latter case this position adds nothing.
                    var item = getNextTopStation()
                    while (item != null && realItems.contains(item)) {
                        item = getNextTopStation()
                    }
                    if (item != null) {
                        realItems.add(item)
                    }
                }

                // ensure we don't spend time if unneeded
                ensureActive()
                // Stops early once four stations are collected, so later positions are not
                // evaluated.
                if (realItems.size >= requiredItems) break
            }

            // fill with duplicates if not enough items
            if (realItems.size < requiredItems) {
                // Records a non-fatal report with the count actually found.
                FirebaseCrashlytics.getInstance()
                    .recordException(RuntimeException("Not enough items for the notification (size=${realItems.size})"))

                // For example, A,B becomes A,B,B,B; with no stations at all, last() throws and the
                // catch path takes over.
                while (realItems.size < requiredItems) {
                    realItems.add(realItems.last())
                }
            }

        } catch (t: Throwable) {
            // Catches anything thrown above, including failures from awaited sources.
            FirebaseCrashlytics.getInstance().recordException(t)

            // fallback to default behaviour
            realItems.clear()
            // A direct call, independent of the lazy topStations source.
            getRemoteTopStations(requiredItems).filterIsInstance<Radio>().forEach {
                realItems.add(it)
            }
        }

        // coroutineScope waits for all of its children, so lazy sources that were never awaited
        // must be cancelled or the scope would not return.
        topStations.cancel()
        recentSource.cancel()
        favSource.cancel()
        recommendedSource.cancel()

        // Reads indices 0 to 3, so the list must hold four entries at this point.
        NotificationSuggestionsData(
            scheduleDelaySeconds = parameters.scheduleDelaySeconds,
            position1 = realItems[0],
            position2 = realItems[1],
            position3 = realItems[2],
            position4 = realItems[3]
        )
    }

    companion object {
        fun getSuggestionsParameters(): SuggestionsRemoteData {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // Used only when the value comes from the remote or in-app defaults; a static value
            // falls back to the built-in JSON, where every position is recent.
            val configValue = remoteConfig.getValue("NOTIF_WIDGET_ITEMS")

            val jsonStr = if (
                configValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE ||
                configValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT)
            {
                // If asString throws, the same built-in JSON is used.
                runCatching { configValue.asString() }
                    .getOrDefault("""
                        {
                            "schedule_delay": -1,
                            "pos_1": "recent",
                            "pos_2": "recent",
                            "pos_3": "recent",
                            "pos_4": "recent"
                        }
                    """.trimIndent())
            } else """
                    {
                        "schedule_delay": -1,
                        "pos_1": "recent",
                        "pos_2": "recent",
                        "pos_3": "recent",
                        "pos_4": "recent"
                    }
                """.trimIndent()

            return parseRemoteJson(jsonStr)
        }

        /**
         * Each field is parsed on its own, so a missing or malformed field keeps its default
         * (delay -1, top stations) while the others still apply; invalid JSON keeps every default.
         */
        private fun parseRemoteJson(value: String): SuggestionsRemoteData {
            var delay = -1
            var pos1 = listOf<ItemType>(ItemType.Tops)
            var pos2 = listOf<ItemType>(ItemType.Tops)
            var pos3 = listOf<ItemType>(ItemType.Tops)
            var pos4 = listOf<ItemType>(ItemType.Tops)

            try {
                val json = JSONObject(value)
                protectCrash { delay = json.getInt("schedule_delay") }
                protectCrash { pos1 = parseItems(json.getString("pos_1")) }
                protectCrash { pos2 = parseItems(json.getString("pos_2")) }
                protectCrash { pos3 = parseItems(json.getString("pos_3")) }
                protectCrash { pos4 = parseItems(json.getString("pos_4")) }
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }

            // The keys pos_1 to pos_4 become the position order used by invoke.
            return SuggestionsRemoteData(delay, listOf(pos1, pos2, pos3, pos4))
        }

        /**
         * Logs the error and swallows it, so one bad field cannot abort the rest of the parsing.
         */
        private fun protectCrash(action: () -> Unit) {
            try { action() } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        }

        /**
         * Example: "Recent, 42,foo" gives [Recent, CustomPlayable(42), Tops]; an empty string
         * gives one blank entry, which maps to Tops.
         */
        internal fun parseItems(text: String): List<ItemType> {
            val subItems = text.split(",")
            if (subItems.isEmpty()) return listOf(ItemType.Tops)

            return subItems.map { subItem ->
                when (val subItemValue = subItem.trim().lowercase()) {
                    "recent" -> ItemType.Recent
                    "top" -> ItemType.Tops
                    "favorite" -> ItemType.Favorite
                    "recommended" -> ItemType.Recommended
                    else -> {
                        // Numeric entries become station ids for invoke to look up; any other
                        // unknown word maps to top stations.
                        val numeric = subItemValue.toLongOrNull()
                        if (numeric != null) ItemType.CustomPlayable(numeric) else ItemType.Tops
                    }
                }
            }
        }
    }

}
