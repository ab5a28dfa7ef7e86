/*
 * Maps a key-value preference row. Invoking the entity with a key sets that key and returns the
 * same instance, and update replaces the value. These are the only ways to write the fields from
 * outside.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One SDK setting: its key and its value as text. */
@DatabaseTable(tableName = "preference")
class SdkPreferenceEntity : (String) -> SdkPreferenceEntity {

    @DatabaseField(generatedId = true, columnName = "_id")
    private var id: Int = 0

    @DatabaseField(columnName = "key")
    private var key: String = ""

    @DatabaseField(columnName = "value")
    var value: String? = null
        private set

    override fun invoke(key: String): SdkPreferenceEntity = apply { this.key = key }

    fun update(value: String) {
        this.value = value
    }
}
