package com.tordato.countryradios.screens.common

import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId

/** What the lists highlight: whether the player plays (or loads) and which playable is current. */
data class UiPlayerState(val isPlaying: Boolean, val currentPlayable: MediaServiceMediaId?)
