/*
 * Keeps key-value preferences as string rows in one table, looked up by the key column. Every read
 * and write runs on doAsync while the caller blocks on a CountDownLatch for at most 3 seconds.
 * After that the caller continues whether or not the background work has finished. Values are
 * stored in their toString form and parsed back by the typed getters.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.SdkDataOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SdkPreferenceEntity
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.PreferenceDataSource
import java.sql.SQLException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SqlPreferenceDataSource(context: Context) :
    SdkDataOrmLiteBasicDataSource<SdkPreferenceEntity>(context, SdkPreferenceEntity::class.java),
    PreferenceDataSource {

    private fun createDefaultEntity(key: String): SdkPreferenceEntity {
        // Nothing here writes the entity to the table; only a later save does.
        return SdkPreferenceEntity()(key)
    }

    private fun saveEntity(entity: SdkPreferenceEntity) {
        val latch = CountDownLatch(1)
        doAsync {
            saveRaw(entity)
            latch.countDown()
        }
        latch.await(3, TimeUnit.SECONDS)
    }

    private fun <TYPE> savePreference(key: String, value: TYPE) {
        findPreference(key).apply {
            // Stores value.toString(), so true becomes "true" and 42L becomes "42", which the
            // boolean and long getters parse back.
            update(value.toString())
        }.also {
            saveEntity(it)
        }
    }

    private fun findPreference(key: String): SdkPreferenceEntity {
        val latch = CountDownLatch(1)
        var entity: SdkPreferenceEntity? = null
        doAsync {
            entity = try {
                dao
                    .queryBuilder()
                    .where()
                    .eq("key", key)
                    .queryForFirst()
                    .run {
                        this ?: createDefaultEntity(key)
                    }
            } catch (e: SQLException) {
                Logger.error(e, "Error getting Preference $key")
                null
            }
            latch.countDown()
        }
        latch.await(3, TimeUnit.SECONDS)

        // A failed query, or a wait past 3 seconds, leaves entity null, so a fresh default entity
        // is returned just as for a missing key.
        return entity ?: createDefaultEntity(key)
    }

    override fun getBooleanPreference(key: String, defaultValue: Boolean): Boolean {
        // A null stored value falls back to defaultValue, and any text other than "true" in any
        // letter case reads as false.
        return findPreference(key).value?.toBoolean() ?: defaultValue
    }

    override fun getLongPreference(key: String, defaultValue: Long): Long {
        // A null value yields defaultValue, while non-numeric text makes toLong throw
        // NumberFormatException.
        return findPreference(key).value?.toLong() ?: defaultValue
    }

    override fun getStringPreference(key: String, default: String): String {
        return findPreference(key).value ?: default
    }

    override fun saveBooleanPreference(key: String, value: Boolean) {
        savePreference(key, value)
    }

    override fun saveLongPreference(key: String, value: Long) {
        savePreference(key, value)
    }

    override fun saveStringPreference(key: String, value: String) {
        savePreference(key, value)
    }

}
