/*
 * Radio deeplink result; id and title come from the loaded radio.
 */
package com.tordato.countryradios.screens.main

import com.garlano.mytuner.dataprovider.db.objects.Radio

data class RadioDeeplinkInfo(val id: Long, val title: String, val isFavorite: Boolean, val radio: Radio?)
