/*
 * Podcast deeplink result; podcast is null when no lookup found it.
 */
package com.tordato.countryradios.screens.main

import com.garlano.mytuner.dataprovider.db.objects.Podcast

data class PodcastDeeplinkInfo(val id: Long, val isFavorite: Boolean, val podcast: Podcast?)
