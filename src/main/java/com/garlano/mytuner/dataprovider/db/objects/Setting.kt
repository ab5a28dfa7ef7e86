/*
 * Reads and writes the settings table by string key through the session's DAO. Writes replace any
 * row with the same key. getLongSetting parses the stored text, so "42" gives 42, while "abc" or a
 * missing key gives the default.
 */
package com.garlano.mytuner.dataprovider.db.objects

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOSettings

/**
 * Key-value rows of the catalog's "settings" table (server timestamp, request times, locale...).
 */
object Setting {
    fun getStringSetting(session: DaoSession, key: String, defaultValue: String?): String? =
        session.gdaoSettingsDao.load(key)?.value ?: defaultValue

    /** A missing or unparsable value gives the default. */
    fun getLongSetting(session: DaoSession, key: String, defaultValue: Long): Long =
        getStringSetting(session, key, null)?.toLongOrNull() ?: defaultValue

    fun setSetting(session: DaoSession, key: String, value: String?) {
        session.gdaoSettingsDao.insertOrReplace(GDAOSettings(key, value))
    }
}
