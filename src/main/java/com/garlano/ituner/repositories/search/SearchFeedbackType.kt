package com.garlano.ituner.repositories.search

/**
 * Converted with toApi() when search feedback is sent.
 */
enum class SearchFeedbackType {
    RADIO, PODCAST
}

/** The clicked object type as the search feedback request names it. */
internal fun SearchFeedbackType.toApi(): String = when (this) {
    SearchFeedbackType.RADIO -> "radio"
    SearchFeedbackType.PODCAST -> "podcast"
}
