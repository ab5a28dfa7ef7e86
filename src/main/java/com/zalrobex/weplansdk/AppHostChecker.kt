package com.zalrobex.weplansdk

import android.content.Context
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils

/**
 * The host app's view of the SDK: its settings, its account (the client credentials), the key set
 * that names the SDK build and host, and the analytics config.
 */
class AppHostChecker private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: AppHostChecker? = null

        /** One per application context (a new one when the application changes, as in tests). */
        fun get(context: Context): AppHostChecker {
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.context === appContext } ?: synchronized(this) {
                instance?.takeIf { it.context === appContext } ?: AppHostChecker(appContext).also { instance = it }
            }
        }
    }

    private val sdkPreferences: PreferenceDataSource by lazy { SharedPreferencesDataSource(context) }

    fun getPreferences(): PreferenceDataSource = sdkPreferences

    fun getSdkAccountRepository(): SdkAccountRepository = SdkAccountRepository(sdkPreferences)

    fun getKeySetRepository(): KeySetRepository = KeySetRepository(sdkPreferences)

    fun getConfigEditor(): ConfigEditor = ConfigEditor(sdkPreferences)

    /** The client id and secret, kept encrypted, and whether the user opted in. */
    class SdkAccountRepository(
        private val preferences: PreferenceDataSource,
        private val cypher: Cypher<String, String> = DefaultCypher(DefaultCypher.installKey(preferences))
    ) {
        fun getSdkAccount(): SdkAccountInfo? {
            val username = preferences.getStringPreference(KEY_USERNAME)
            val password = preferences.getStringPreference(KEY_PASSWORD)
            if (username.isEmpty() || password.isEmpty()) return null
            return StoredAccount(
                cypher.decrypt(username),
                cypher.decrypt(password),
                WeplanDate(preferences.getLongPreference(KEY_CREATION, 0L)),
                preferences.getBooleanPreference(KEY_OPT_IN, true)
            )
        }

        /** A null optIn keeps the stored answer (opted in until one is saved). */
        fun saveCredentials(clientId: String, clientSecret: String, optIn: Boolean? = null) {
            preferences.saveStringPreference(KEY_USERNAME, cypher.encrypt(clientId))
            preferences.saveStringPreference(KEY_PASSWORD, cypher.encrypt(clientSecret))
            preferences.saveLongPreference(KEY_CREATION, WeplanDateUtils.nowMillis())
            optIn?.let { preferences.saveBooleanPreference(KEY_OPT_IN, it) }
        }

        private class StoredAccount(
            override val username: String,
            override val password: String,
            override val creationDate: WeplanDate,
            private val optIn: Boolean
        ) : SdkAccountInfo {
            override val weplanAccountId: Int = 0
            override fun hasValidWeplanAccount(): Boolean = weplanAccountId > 0
            override fun isOptIn(): Boolean = optIn
        }

        private companion object {
            const val KEY_USERNAME = "sdk_account_username"
            const val KEY_PASSWORD = "sdk_account_password"
            const val KEY_CREATION = "sdk_account_creation"
            const val KEY_OPT_IN = "sdk_account_opt_in"
        }
    }

    /** What the SDK reports itself as: its account, its version and the host app. */
    class KeySetRepository(private val preferences: PreferenceDataSource) {

        fun setKeySet(edit: KeySetEditor.() -> Unit) {
            KeySetEditor(preferences).edit()
        }

        fun getSdkVersionName(): String = preferences.getStringPreference("keyset_sdk_version_name")
        fun getSdkVersionCode(): Int = preferences.getIntPreference("keyset_sdk_version_code", 0)
        fun getAppName(): String = preferences.getStringPreference("keyset_app_name")
        fun getPackageName(): String = preferences.getStringPreference("keyset_package_name")
        fun getClientId(): String = preferences.getStringPreference("keyset_client_id")
    }

    class KeySetEditor internal constructor(private val preferences: PreferenceDataSource) {
        /** Only the account's client id goes into the key set; its secret stays with the account. */
        fun setSdkAccount(account: SdkAccountInfo?) =
            preferences.saveStringPreference("keyset_client_id", account?.username ?: "")
        fun setSdkVersionName(value: String) = preferences.saveStringPreference("keyset_sdk_version_name", value)
        fun setSdkVersionCode(value: Int) = preferences.saveIntPreference("keyset_sdk_version_code", value)
        fun setAppName(value: String) = preferences.saveStringPreference("keyset_app_name", value)
        fun setPackageName(value: String) = preferences.saveStringPreference("keyset_package_name", value)
    }

    /** Default event params and user properties that AnalyticsManager sends with each request. */
    class ConfigEditor internal constructor(private val preferences: PreferenceDataSource) {

        fun setDefaultParams(edit: MutableMap<ParamKey, Any>.() -> Unit) {
            mutableMapOf<ParamKey, Any>().apply(edit).forEach { (key, value) ->
                preferences.saveStringPreference(PARAM_PREFIX + key.value, value.toString())
            }
        }

        fun setUserProperties(edit: MutableMap<UserPropertyKey, Any>.() -> Unit) {
            mutableMapOf<UserPropertyKey, Any>().apply(edit).forEach { (key, value) ->
                preferences.saveStringPreference(PROPERTY_PREFIX + key.value, value.toString())
            }
        }

        fun getDefaultParams(): Map<String, String> =
            ParamKey.values().associate { it.value to preferences.getStringPreference(PARAM_PREFIX + it.value) }
                .filterValues { it.isNotEmpty() }

        fun getUserProperties(): Map<String, String> =
            UserPropertyKey.values().associate { it.value to preferences.getStringPreference(PROPERTY_PREFIX + it.value) }
                .filterValues { it.isNotEmpty() }

        private companion object {
            const val PARAM_PREFIX = "config_param_"
            const val PROPERTY_PREFIX = "config_property_"
        }
    }
}
