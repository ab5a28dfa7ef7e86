/*
 * Maps one row of the account_info table through ORMLite. A row holds credentials, a creation time
 * in epoch milliseconds, an opt-in flag and three numeric ids that link the account to its weplan
 * account, line plan and device. Instances are filled in steps: calling one as a function, with a
 * date alone or with username, password and date, sets the starting values. Server data then
 * refreshes it through updateAccountInfo or updateExtra, and other credentials are copied in
 * through updateCredentials. Each step changes only its own fields and never the row id, so an
 * updated instance still points at the same row.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AccountExtra
import com.zalrobex.weplansdk.AccountInfo2
import com.zalrobex.weplansdk.SdkAccount
import com.zalrobex.weplansdk.SdkSubscription
import com.zalrobex.weplansdk.WeplanAccountHolder
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "account_info")
internal class AccountInfo : AccountInfo2, AccountExtra, WeplanAccountHolder, (String, String, WeplanDate) -> AccountInfo,
    (WeplanDate) -> AccountInfo {

    /**
     * Zero lets the database pick the key; because allowGeneratedIdInsert is on, a non-zero value
     * set through setId is kept on insert.
     */
    @DatabaseField(columnName = Field.ID, generatedId = true, allowGeneratedIdInsert = true)
    private var id: Int = 0

    @DatabaseField(columnName = Field.USERNAME)
    private var username: String? = null

    @DatabaseField(columnName = Field.PASSWORD)
    private var password: String? = null

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    @DatabaseField(columnName = Field.ID_WEPLAN_ACCOUNT)
    private var weplanAccountId: Int = 0

    @DatabaseField(columnName = Field.ID_RELATION_LINE_PLAN)
    private var relationLinePlanId: Int = 0

    @DatabaseField(columnName = Field.ID_RELATION_WEPLAN_DEVICE)
    private var relationWeplanDevice: Int = 0

    /**
     * Starts as true, so a row that has never been updated from server data counts as opted in.
     */
    @DatabaseField(columnName = Field.OPT_IN)
    private var optIn: Boolean = true

    /**
     * Sets only the creation time and leaves username and password null.
     */
    override fun invoke(date: WeplanDate): AccountInfo {
        this.creationTimestamp = date.millis
        return this
    }

    override fun invoke(username: String, password: String, creationDate: WeplanDate): AccountInfo {
        this.username = username
        this.password = password
        this.creationTimestamp = creationDate.millis
        return this
    }

    override fun getCreationDate(): WeplanDate = WeplanDate(creationTimestamp)

    override fun getPassword(): String? = password

    fun getId(): Int = id

    override fun getRelationLinePlanId(): Int = relationLinePlanId

    override fun getRelationWeplanDeviceId(): Int = relationWeplanDevice

    override fun getUsername(): String? = username

    override fun getWeplanAccountId(): Int = weplanAccountId

    override fun hasValidWeplanAccount(): Boolean = super.hasValidWeplanAccount()

    override fun isOptIn(): Boolean = optIn

    override fun isValid(): Boolean = super.isValid()

    override fun isValidOptIn(): Boolean = super.isValidOptIn()

    fun setId(id: Int) { this.id = id }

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

    fun updateAccountInfo(sdkAccount: SdkAccount) {
        optIn = sdkAccount.isOptIn()
        weplanAccountId = sdkAccount.getWeplanAccountId()
        // Only the first active subscription is used. With an empty list, the earlier line plan
        // and device ids are kept, while opt-in and the weplan account id are still overwritten.
        val subscription: SdkSubscription? = sdkAccount.getActiveSdkSubscriptionList().firstOrNull()
        if(subscription != null) {
            relationLinePlanId = subscription.getRelationLinePlanId()
            relationWeplanDevice = subscription.getRelationWeplanDeviceId()
        }
    }

    fun updateCredentials(accountInfo: AccountInfo2) {
        this.username = accountInfo.getUsername()
        this.password = accountInfo.getPassword()
    }

    /**
     * Unlike updateAccountInfo, all four values are copied with no condition, so a zero from the
     * source replaces a stored id.
     */
    fun updateExtra(accountExtra: AccountExtra) {
        this.weplanAccountId = accountExtra.getWeplanAccountId()
        this.relationLinePlanId = accountExtra.getRelationLinePlanId()
        this.relationWeplanDevice = accountExtra.getRelationWeplanDeviceId()
        this.optIn = accountExtra.isOptIn()
    }
}
