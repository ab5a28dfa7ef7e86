/*
 * Maps one row of the temporal_id table through ORMLite, pairing a ULID string with an rlp id and
 * a creation time in epoch milliseconds. Two ids exist side by side: getDatabaseId returns the
 * integer row key, while getId, which TemporalId requires, returns the ULID. Validity checks and
 * the start date come from the interface's default methods.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.TemporalId
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "temporal_id")
internal class TemporalIdEntity: TemporalId {

    @DatabaseField(columnName = Field.ID,
                   generatedId = true,
                   allowGeneratedIdInsert = true)
    private var id: Int = 0

    @DatabaseField(columnName = Field.ULID)
    private var ulid: String = ""

    @DatabaseField(columnName = Field.RLP_ID)
    private var idRlp: Int = 0
    
    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    override fun isValid(): Boolean {
        return super.isValid()
    }

    fun getDatabaseId(): Int = id

    override fun getId(): String = ulid

    override fun isValid(maxLifCycleInDays: Int): Boolean {
        return super.isValid(maxLifCycleInDays)
    }

    /**
     * The date is built once, on the first getCreationDate call, and then cached, so a
     * setCreationTimestamp call after that point does not change what getCreationDate returns.
     * This property has no column annotation, so it is not stored.
     */
    private val creationDateLazy = lazy { WeplanDate(this.getCreationTimestamp()) }
    private fun resolveCreationDate(): WeplanDate {
        return creationDateLazy.value
    }

    override fun getCreationDate(): WeplanDate {
        return resolveCreationDate()
    }

    fun getCreationTimestamp(): Long {
        return creationTimestamp
    }

    fun getIdRlp(): Int {
        return idRlp
    }

    override fun getRlpId(): Int {
        return getIdRlp()
    }

    override fun getStartDate(): WeplanDate {
        return super.getStartDate()
    }

    fun getUlid(): String {
        return ulid
    }

    object Field {
        const val ID: String = "_id"
        const val ULID = "ulid"
        const val RLP_ID = "rlp_id"
        const val CREATION_TIMESTAMP = "creation_timestamp"
    }

    fun setCreationTimestamp(creationTimestamp: Long) {
        this.creationTimestamp = creationTimestamp
    }

    fun setId(id: Int) {
        this.id = id
    }

    fun setIdRlp(idRlp: Int) {
        this.idRlp = idRlp
    }

    fun setUlid(ulid: String) {
        this.ulid = ulid
    }

}
