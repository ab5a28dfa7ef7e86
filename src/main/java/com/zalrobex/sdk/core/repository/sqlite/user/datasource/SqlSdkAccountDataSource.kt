/*
 * Persists SDK account credentials so that username and password are stored only in their
 * Cypher-encrypted form. Writes wrap the caller's data in EncryptedAccountInfo, whose getters are
 * read by updateCredentials. get wraps the stored row in DecryptedAccountInfo, so callers see
 * plaintext. Both wrappers pass every other member straight through and run the cypher lazily, at
 * most once per wrapper. The default cypher is built from DefaultCypher.installKey over a
 * SharedPreferencesDataSource for the same context.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.AccountInfo
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.weplansdk.AccountDataSource
import com.zalrobex.weplansdk.Cypher
import com.zalrobex.weplansdk.DefaultCypher
import com.zalrobex.weplansdk.SdkAccount
import com.zalrobex.weplansdk.SdkAccountInfo
import com.zalrobex.weplansdk.SharedPreferencesDataSource

class SqlSdkAccountDataSource(
    context: Context,
    private val cypher: Cypher<String, String> = DefaultCypher(DefaultCypher.installKey(SharedPreferencesDataSource(context)))
) :
    UserOrmLiteBasicDataSource<AccountInfo>(context, AccountInfo::class.java),
    AccountDataSource<SdkAccountInfo> {

    override fun get(): SdkAccountInfo? {
        // Returns null when getFirst finds no row; otherwise decryption is deferred until a
        // credential is read.
        return getFirst()?.let { DecryptedAccountInfo(cypher, it) }
    }

    override fun save(data: SdkAccountInfo) {
        // Always builds a new AccountInfo stamped with the current time, rather than loading the
        // stored row, and then fills in the encrypted credentials.
        val accountInfo = AccountInfo().invoke(WeplanDateUtils.now()).apply {
            updateCredentials(EncryptedAccountInfo(cypher, data))
        }

        dao.createOrUpdate(accountInfo)
    }

    override fun update(sdkAccount: SdkAccount) {
        // If a row exists, only its account fields change and its stored credentials are kept.
        // Otherwise a new row is created whose credentials come from the SdkAccount, encrypted,
        // and which then also receives the account fields.
        val accountInfo = getFirst()?.apply {
            updateAccountInfo(sdkAccount)
        } ?: AccountInfo().invoke(WeplanDateUtils.now())
            .apply {
                updateCredentials(EncryptedAccountInfo(cypher, sdkAccount))
                updateAccountInfo(sdkAccount)
            }

        dao.createOrUpdate(accountInfo)
    }

    /**
     * Decorator that presents encrypted username and password in place of the originals. Dates,
     * ids and flags come unchanged from the wrapped info.
     */
    class EncryptedAccountInfo(
        cypher: Cypher<String, String>,
        private val original: SdkAccountInfo
    ): SdkAccountInfo {

        /**
         * Because the value is lazy, encryption runs only when the password is first read and is
         * then cached for this wrapper.
         */
        private val encryptedPassword by lazy {
            cypher.encrypt(original.password)
        }

        private val encryptedUsername by lazy {
            cypher.encrypt(original.username)
        }

        override val creationDate: WeplanDate
            get() = original.creationDate

        override val password: String
            get() = encryptedPassword

        override val username: String
            get() = encryptedUsername

        override fun hasValidWeplanAccount(): Boolean {
            return original.hasValidWeplanAccount()
        }

        override fun isOptIn(): Boolean {
            return original.isOptIn()
        }

        override val weplanAccountId: Int
            get() = original.weplanAccountId

    }

    /**
     * Mirror of EncryptedAccountInfo for reads. Any failure of cypher.decrypt appears on the first
     * access to username or password, not inside get().
     */
    class DecryptedAccountInfo(
        cypher: Cypher<String, String>,
        private val encrypted: SdkAccountInfo
    ) : SdkAccountInfo {

        private val decryptedPassword by lazy {
            cypher.decrypt(encrypted.password)
        }
        private val decryptedUsername by lazy {
            cypher.decrypt(encrypted.username)
        }

        override val creationDate: WeplanDate
            get() = encrypted.creationDate
        override val password: String
            get() = decryptedPassword
        override val username: String
            get() = decryptedUsername
        override fun hasValidWeplanAccount(): Boolean {
            return encrypted.hasValidWeplanAccount()
        }

        override fun isOptIn(): Boolean {
            return encrypted.isOptIn()
        }

        override val weplanAccountId: Int
            get() = encrypted.weplanAccountId

    }
}
