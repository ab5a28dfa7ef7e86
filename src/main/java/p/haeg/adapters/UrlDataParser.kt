/*
 * Both parse methods return null when nothing matches; the key search is case-sensitive.
 */
package p.haeg.adapters

/**
 * Cuts Prebid data out of ad URLs and strings.
 */
object UrlDataParser {
    /**
     * The part of value from key on: "https://a.example/n?d=hb_cache_id_x%3Dabc" with key "hb_cache_id"
     * gives "hb_cache_id_x%3Dabc". Null when key is not in value.
     */
    fun parse(key: String, value: String): String? {
        val index = value.indexOf(key)
        return if (index < 0) null else value.substring(index)
    }

    /**
     * The first match of the first regex that matches data; null without regexes or a match.
     */
    fun parse(details: List<RegexDetails>?, data: String): String? {
        // Regexes are tried in list order, and the first one with any match wins, even when a
        // later one matches earlier in data. For example, ["z\d", "a"] on "a z1" gives "z1".
        details?.forEach { detail ->
            Regex(detail.reg).find(data)?.let { return it.value }
        }
        return null
    }
}
