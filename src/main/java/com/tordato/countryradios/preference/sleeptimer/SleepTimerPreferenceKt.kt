/*
 * Exposes the sleep-timer preference keys as string-resource ids, which callers turn into key
 * strings with getString.
 */
@file:JvmName("SleepTimerPreferenceKt")

package com.tordato.countryradios.preference.sleeptimer

import androidx.annotation.StringRes
import com.tordato.countryradios.R

@get:StringRes
val KEY_SLEEP_TIMER_DURATION: Int get() = R.string.pref_key_sleep_timer_duration

@get:StringRes
val KEY_SLEEP_TIMER_STARTED_TIMESTAMP: Int get() = R.string.pref_key_sleep_timer_started_timestamp
