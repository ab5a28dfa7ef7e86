package com.garlano.ituner.repositories.search

/**
 * Converted with toApi() when search feedback is sent.
 */
enum class SearchFeedbackType {
    RADIO, PODCAST
}
