/*
 * Maps one row of the account_info table through ORMLite: login credentials, a creation time kept
 * as epoch milliseconds, and extra account data made of linked ids and an opt-in flag. The entity
 * fills itself through two invoke forms, one setting only the creation time and one setting
 * credentials along with it. Each returns the same instance, so the calls can be chained straight
 * into a save. update and updateExtra copy credentials and extra data separately, so either part
 * can be refreshed without touching the other or the id.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "account_info")
internal class AccountInfoEntity :
    AccountInfo2,
    AccountExtra,
    (String, String, WeplanDate) -> AccountInfoEntity,
    (WeplanDate) -> AccountInfoEntity {

    object Field {
        const val ID = "_id"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val CREATION_TIMESTAMP = "creation_timestamp"
        const val ID_WEPLAN_ACCOUNT = "id_weplan_account"
        const val ID_RELATION_LINE_PLAN = "id_relation_line_plan"
        const val ID_RELATION_WEPLAN_DEVICE = "id_relation_weplan_device"
        const val OPT_IN = "opt_in"
    }

    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = Field.USERNAME)
    override var username: String? = null
        private set

    @DatabaseField(columnName = Field.PASSWORD)
    override var password: String? = null
        private set

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    @DatabaseField(columnName = Field.ID_WEPLAN_ACCOUNT)
    override var weplanAccountId: Int = 0
        private set

    @DatabaseField(columnName = Field.ID_RELATION_LINE_PLAN)
    override var relationLinePlanId: Int = 0
        private set

    @DatabaseField(columnName = Field.ID_RELATION_WEPLAN_DEVICE)
    private var relationWeplanDevice: Int = 0

    /**
     * Starts true, so a new row counts as opted in until updateExtra copies a value from an
     * AccountExtra.
     */
    @DatabaseField(columnName = Field.OPT_IN)
    private var optIn: Boolean = true

    override fun invoke(date: WeplanDate): AccountInfoEntity {
        this.creationTimestamp = date.millis
        return this
    }

    override fun invoke(username: String, password: String, creationDate: WeplanDate): AccountInfoEntity {
        this.username = username
        this.password = password
        this.creationTimestamp = creationDate.millis
        return this
    }

    override val creationDate: WeplanDate
        get() = WeplanDate(creationTimestamp)

    override val relationWeplanDeviceId: Int
        get() = relationWeplanDevice

    override val isOptIn: Boolean
        get() = optIn

    override fun isValid(): Boolean = AccountExtra.Validator.isValid(this)

    override fun isValidOptIn(): Boolean = AccountExtra.Validator.isValidOptIn(this)

    /**
     * Replaces only username and password; creation time, id and extra data stay as they are.
     */
    fun update(accountInfo: AccountInfo2) {
        this.username = accountInfo.username
        this.password = accountInfo.password
    }

    /**
     * Copies all four extra values, including the device relation, which outside code can only
     * read through relationWeplanDeviceId.
     */
    fun updateExtra(accountExtra: AccountExtra) {
        this.weplanAccountId = accountExtra.weplanAccountId
        this.relationLinePlanId = accountExtra.relationLinePlanId
        this.relationWeplanDevice = accountExtra.relationWeplanDeviceId
        this.optIn = accountExtra.isOptIn
    }
}
