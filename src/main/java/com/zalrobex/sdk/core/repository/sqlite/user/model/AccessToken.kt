/*
 * Maps one row of the access_token table through ORMLite. A row holds a token, its type, a refresh
 * token and an expiry stored as epoch milliseconds, and a foreign key column ties it to one
 * AccountInfo row. A new instance is linked to its account by calling it as a function. Later
 * token values are copied into the same instance with updateToken, so its row id and account link
 * stay the same across refreshes.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AccessToken2
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "access_token")
internal class AccessToken: AccessToken2, (AccountInfo) -> AccessToken {

    @DatabaseField(columnName = Field.ID, generatedId = true, allowGeneratedIdInsert = true)
    private var id: Int = 0

    @DatabaseField(columnName = Field.TOKEN)
    private var token: String? = null

    @DatabaseField(columnName = Field.TYPE)
    private var type: String? = null

    @DatabaseField(columnName = Field.REFRESH_TOKEN)
    private var refreshToken: String? = null

    @DatabaseField(columnName = Field.EXPIRE_TIME)
    private var expireTimeInMillis: Long = 0

    /**
     * The table declares this column non-null, so invoke must run before the row is first written.
     */
    @DatabaseField(columnName =  Field.ID_ACCOUNT_INFO, foreign = true, canBeNull = false)
    private lateinit var accountInfo: AccountInfo

    override fun invoke(accountInfo: AccountInfo): AccessToken {
        this.accountInfo = accountInfo
        return this
    }

    override fun getExpireTime(): WeplanDate = WeplanDate(expireTimeInMillis)

    fun getId(): Int = id

    override fun getRefreshToken(): String? = refreshToken

    override fun getToken(): String? = token

    override fun getType(): String? = type

    override fun hasExpired(): Boolean = super.hasExpired()

    object Field {
        const val ID = "_id"
        const val TOKEN = "token"
        const val TYPE = "type"
        const val REFRESH_TOKEN = "refresh_token"
        const val EXPIRE_TIME = "expire_time"
        const val ID_ACCOUNT_INFO = "id_account_info"
    }

    fun updateToken(accessToken: AccessToken2) {
        this.token = accessToken.getToken()
        this.refreshToken = accessToken.getRefreshToken()
        // Only the millisecond value is kept here; getExpireTime builds a new WeplanDate from it
        // on every call.
        this.expireTimeInMillis = accessToken.getExpireTime().millis
        this.type = accessToken.getType()
    }
}
