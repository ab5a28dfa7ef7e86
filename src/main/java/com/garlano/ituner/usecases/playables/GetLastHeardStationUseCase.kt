/*
 * Picks a station to resume: the radio whose id is saved in preferences, otherwise the default
 * country's top station, otherwise the overall top station.
 */
package com.garlano.ituner.usecases.playables

import com.garlano.ituner.MyApplication
import com.garlano.ituner.preference.Preferences
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers

object GetLastHeardStationUseCase {

    fun invoke(): Radio? {
        val previousRadioId = PreferencesHelpers.getLongSetting(
            MyApplication.getInstance(),R.string.pref_key_other_previous_radio_id, -1L)

        val daoSession = MyApplication.getInstance().daoSession
        // -1 is the value read when no id is saved; a saved id returns Radio.get's result as is,
        // so no fallback runs even if that is null.
        if (previousRadioId != -1L) {
            return Radio.get(daoSession, previousRadioId)
        }

        var popularStations = Radio.getTopForCountry(daoSession, Preferences.getDefaultCountry().id, 1)
        if (popularStations.isNullOrEmpty()) {
            popularStations = Radio.getTop(daoSession, 1)
        }

        return popularStations?.firstOrNull()
    }
}
