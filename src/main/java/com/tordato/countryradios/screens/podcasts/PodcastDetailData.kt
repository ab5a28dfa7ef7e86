/*
 * Holds a podcast's description and its episode list, which may be null.
 */
package com.tordato.countryradios.screens.podcasts

data class PodcastDetailData(
    val description: String,
    val episodes: List<Any>?,
)
