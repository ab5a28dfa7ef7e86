/*
 * Maps one row of the access_token table through ORMLite: a token, refresh token, type and an
 * expiry kept as epoch milliseconds, linked to the row of the account that owns it. A new entity
 * is bound to its account by calling it with an AccountInfoEntity, while updateToken overwrites
 * the token values of an existing row in place.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "access_token")
internal class AccessTokenEntity: AccessToken2, (AccountInfoEntity) -> AccessTokenEntity {

    object Field {
        const val ID = "_id"
        const val TOKEN = "token"
        const val REFRESH_TOKEN = "refresh_token"
        const val EXPIRE_TIME = "expire_time"
        const val TYPE = "type"
        const val ID_ACCOUNT_INFO = "id_account_info"
    }

    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    var id: Int = 0
        private set

    @DatabaseField(columnName = Field.TOKEN)
    override var token: String? = null
        private set

    @DatabaseField(columnName = Field.REFRESH_TOKEN)
    override var refreshToken: String? = null
        private set

    @DatabaseField(columnName = Field.EXPIRE_TIME)
    private var expireTimeInMillis: Long = 0

    @DatabaseField(columnName = Field.TYPE)
    override var type: String? = null
        private set

    /**
     * The field is foreign and not nullable, so ORMLite stores only the account's id in
     * id_account_info, and an account must be attached through invoke before the row is inserted.
     */
    @DatabaseField(columnName = Field.ID_ACCOUNT_INFO, canBeNull = false, foreign = true)
    private var accountInfo: AccountInfoEntity? = null

    override fun invoke(accountInfo: AccountInfoEntity): AccessTokenEntity {
        this.accountInfo = accountInfo
        return this
    }

    override fun getExpireTime(): WeplanDate = WeplanDate(expireTimeInMillis)

    fun hasExpired(): Boolean = AccessToken2.Expiration.hasExpired(this)

    /**
     * Copies the four token values but leaves id and accountInfo alone, so the same row can be
     * written back as an update.
     */
    fun updateToken(accessToken: AccessToken2) {
        this.token = accessToken.token
        this.refreshToken = accessToken.refreshToken
        this.expireTimeInMillis = accessToken.getExpireTime().millis
        this.type = accessToken.type
    }
}
