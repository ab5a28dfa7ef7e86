/*
 * A row of "cell_identity" that is itself a CellIdentity, so a loaded row can be used wherever an
 * identity is expected. init copies the fields of any CellIdentity and stamps the row with the
 * current time. The source is stored as its int value and mapped back on every read. Setters are
 * private, so apart from OrmLite, init is the only way to fill a row.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellIdentitySource
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** A cell identity seen at one moment (timestamp). */
@DatabaseTable(tableName = "cell_identity")
class CellIdentityEntity : CellIdentity {

    /**
     * OrmLite assigns this id on insert.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private var id: Int = 0

    @DatabaseField(columnName = "timestamp")
    private var timestamp: Long = 0

    @DatabaseField(columnName = "cell_id")
    override var cellId: Long = 0
        private set

    @DatabaseField(columnName = "source")
    private var sourceValue: Int = CellIdentitySource.Unknown.value

    @DatabaseField(columnName = "operator_name_short")
    override var operatorNameShort: String? = null
        private set

    @DatabaseField(columnName = "operator_name_long")
    override var operatorNameLong: String? = null
        private set

    /**
     * Mapped from the stored int on each read, not cached.
     */
    override val source: CellIdentitySource get() = CellIdentitySource.fromValue(sourceValue)

    /**
     * Reports the CellIdentity interface, not the entity class.
     */
    override val clazz: Class<*> get() = CellIdentity::class.java

    val date: WeplanDate get() = WeplanDate(timestamp)

    fun init(cellIdentity: CellIdentity): CellIdentityEntity = apply {
        // The timestamp is the moment init runs, not when the identity was first seen.
        timestamp = WeplanDateUtils.nowMillis()
        cellId = cellIdentity.cellId
        sourceValue = cellIdentity.source.value
        operatorNameShort = cellIdentity.operatorNameShort
        operatorNameLong = cellIdentity.operatorNameLong
    }
}
