/*
 * Maps a user's account id and creation date to a row of the account_info table through ORMLite.
 * The date is stored as a millisecond Long and exposed as a WeplanDate.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AccountExtra
import com.zalrobex.weplansdk.WeplanAccount
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "account_info")
class AccountInfoEntity : WeplanAccount, (WeplanDate) -> AccountInfoEntity {

    object Field {
        const val ID                                = "_id"
        const val USER_ACCOUNT                      = "user_account"
        const val CREATION_TIMESTAMP                = "creation_timestamp"
    }

    /**
     * The id is generated on insert, but allowGeneratedIdInsert also lets a row be written with an
     * id already set.
     */
    @DatabaseField(columnName = Field.ID, generatedId = true, allowGeneratedIdInsert = true)
    var id: Int = 0

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    @DatabaseField(columnName = Field.USER_ACCOUNT)
    override var weplanAccountId: String = ""
        private set

    override var creationDate: WeplanDate
        get() = WeplanDate(creationTimestamp)
        private set(value) { creationTimestamp = value.millis }

    /**
     * Copies both account fields into this row and returns the same instance, so one expression
     * can update the entity and pass it on.
     */
    fun update(account: WeplanAccount): AccountInfoEntity {
        this.weplanAccountId = account.weplanAccountId
        this.creationDate = account.creationDate
        return this
    }

    fun updateExtra(accountExtra: AccountExtra) {
        this.weplanAccountId = accountExtra.weplanAccountId
    }

    /**
     * Calling the entity with a date sets only the creation date and leaves the account id as it
     * is.
     */
    override fun invoke(date: WeplanDate): AccountInfoEntity {
        creationDate = date
        return this
    }
}
