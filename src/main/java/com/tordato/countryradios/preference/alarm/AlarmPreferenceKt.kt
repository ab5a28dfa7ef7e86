/*
 * Exposes the string resource id holding the alarm-time preference key.
 */
@file:JvmName("AlarmPreferenceKt")

package com.tordato.countryradios.preference.alarm

import com.tordato.countryradios.R

val KEY_ALARM_TIME get() = R.string.pref_key_alarm_time
