/*
 * The rules are copied in the given map's order, so later changes to that map have no effect.
 * After release, every URL not yet cached resolves to NONE.
 */
package p.haeg.adapters

import java.util.concurrent.ConcurrentHashMap

/**
 * Decides per URL by the engine's rules: a rule's pattern matches a URL that contains it (a domain or
 * a path part, case ignored), and the first matching rule's action applies; no match is NONE.
 * Decisions are cached per URL until clearCache.
 */
class UrlBlocker @JvmOverloads constructor(rules: Map<String, UrlAction> = emptyMap()) {
    private val rules = LinkedHashMap(rules)
    private val cache = ConcurrentHashMap<String, UrlResult>()

    /**
     * Results are cached by URL alone, so a later call with another type returns the first result,
     * with its first type.
     */
    fun resolve(url: String, type: String?): UrlResult = cache.getOrPut(url) {
        val action = rules.entries.firstOrNull { url.contains(it.key, ignoreCase = true) }?.value ?: UrlAction.NONE
        UrlResult(url, action, type)
    }

    fun clearCache() = cache.clear()

    fun release() {
        cache.clear()
        rules.clear()
    }
}
