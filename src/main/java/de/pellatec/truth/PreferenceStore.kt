/*
 * Persists settings, the enable flag, geo results and last-sent values per mode in one private
 * SharedPreferences file. Objects are stored as JSON strings, and each write commits synchronously
 * and returns whether it succeeded.
 */
package de.pellatec.truth

import android.content.Context
import android.content.SharedPreferences

open class PreferenceStore(context: Context) : AdEventListener {

    /**
     * Checks contains first, so an absent key gives null rather than the false default.
     */
    fun getBooleanOrNull(key: String) = getPreferences().takeIf {
        it.contains(key)
    }?.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean): Boolean {
        val editor = getPreferences().edit()
        editor.putBoolean(key, value)
        return editor.commit()
    }

    fun putLong(key: String, value: Long): Boolean {
        val editor = getPreferences().edit()
        editor.putLong(key, value)
        return editor.commit()
    }

    fun putObject(key: String, value: TrackedEvent): Boolean {
        val editor = getPreferences().edit()
        editor.putString(key, toJson(value).toString())
        return editor.commit()
    }

    /**
     * The file is opened on first use and cached, so the Context is only captured until then.
     */
    val preferences = lazy { context.getSharedPreferences("de-prefs-filename", Context.MODE_PRIVATE) }

    fun getPreferences(): SharedPreferences = preferences.value

    override fun getResult(): TimingSettings? {
        return getPreferences().getString("settings-key", null)?.parseSyncConfig()
    }

    // Save it in SharedPreferences.
    override fun isValidResponse(result: TimingSettings) = putObject("settings-key", result)

    override fun onVisibilityChanged(responseB: Boolean) = putBoolean("pub-enable-geo-truth-key", responseB)

    // Save it in SharedPreferences.
    override fun isAdReady(result: GeoResult) = putObject("geo-result-key", result)

    /**
     * The mode key is appended, so each mode keeps its own value under one shared prefix.
     */
    fun keyFor(mode: RequestMode) = "last-sent-key" + mode.key

    override fun resolveDelay(mode: RequestMode): Long? = getLongOrNull(keyFor(mode))

    override fun getCanShow(): Boolean? = getBooleanOrNull("pub-enable-geo-truth-key")

    override fun shouldRetry(retryCount: Long, mode: RequestMode): Boolean {
        return putLong(keyFor(mode), retryCount)
    }

    /**
     * -1 marks an absent value, so a stored -1 also reads back as null.
     */
    fun getLongOrNull(key: String): Long? = getPreferences().getLong(key, -1).takeIf { it != -1L }

}
