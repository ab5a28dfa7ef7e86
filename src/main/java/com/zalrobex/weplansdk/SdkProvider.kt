/*
 * Builds the SDK's repositories lazily and keeps one provider per application context. get returns
 * the cached provider while the same application context is passed, and builds a new one
 * otherwise. repositories() then kpiSettings() open the web, speed-test and video settings. Each
 * of these is read through a CurrentSettings wrapper that rereads preferences on every current()
 * call. The top-level Gson instances and toJsonString extensions write WebSettings and
 * SpeedTestSettings through their repository serializers.
 */
package com.zalrobex.weplansdk

import android.content.Context
import com.google.gson.GsonBuilder
import com.zalrobex.sdk.core.repository.kpi.throughput.speedtest.PreferencesSpeedTestSettingsRepository
import com.zalrobex.sdk.core.repository.kpi.web.PreferencesWebSettingsRepository
import com.zalrobex.sdk.core.repository.server.datasource.api.response.kpi.VideoSettingsResponse

/** The SDK's repositories, built once per process. */
class SdkProvider private constructor(private val context: Context) {

    /**
     * Built on first call from the host's preferences. Kotlin's default lazy is synchronized, so
     * concurrent callers share one Repositories.
     */
    private val repositories by lazy { Repositories(AppHostChecker.get(context).getPreferences()) }

    fun repositories(): Repositories = repositories

    class Repositories internal constructor(private val preferences: PreferenceDataSource) {
        private val kpiSettings by lazy { KpiSettings(preferences) }
        fun kpiSettings(): KpiSettings = kpiSettings
    }

    /** The current settings of the KPIs a host may ask for. */
    class KpiSettings internal constructor(private val preferences: PreferenceDataSource) {
        /**
         * Both repositories read the same preferences object and are created only when first used.
         */
        private val web by lazy { PreferencesWebSettingsRepository(preferences) }
        private val speedTest by lazy { PreferencesSpeedTestSettingsRepository(preferences) }

        /**
         * The lambda runs on each current() call, so a later settings change is seen without
         * building a new wrapper.
         */
        fun webSettings(): CurrentSettings<WebSettings> = CurrentSettings { web.getSettings() }

        fun speedTestSettings(): CurrentSettings<SpeedTestSettings> = CurrentSettings { speedTest.getSettings() }

        /** Stored as the JSON the settings server sends (VideoSettingsResponse), defaults until then. */
        fun videoSettings(): CurrentSettings<VideoSettings> = CurrentSettings {
            // An empty stored string means nothing was saved, so defaults are returned. A stored
            // "null" makes Gson return null, which also falls back to defaults, while malformed
            // JSON throws out of current().
            preferences.getStringPreference(KEY_VIDEO).takeIf { it.isNotEmpty() }
                ?.let { gson.fromJson(it, VideoSettingsResponse::class.java) } ?: VideoSettings.VideoSettingsDefaults
        }

        /**
         * Writes under the same key that videoSettings reads, so the next current() returns these
         * values.
         */
        fun saveVideoSettings(settings: VideoSettings) = preferences.saveStringPreference(KEY_VIDEO, settings.toJsonString())

        private companion object {
            const val KEY_VIDEO = "kpi_video_settings"
            // A plain Gson with no adapters, used only to read the stored video JSON into
            // VideoSettingsResponse.
            val gson = GsonBuilder().create()
        }
    }

    class CurrentSettings<T> internal constructor(private val read: () -> T) {
        fun current(): T = read()
    }

    companion object {
        @Volatile
        private var instance: SdkProvider? = null

        /** One per application context (a new one when the application changes, as in tests). */
        fun get(context: Context): SdkProvider {
            // Keying on the application context means the same provider is returned whatever
            // Activity or Service context the caller passes. The given context is used when
            // applicationContext is null.
            val appContext = context.applicationContext ?: context
            // Double-checked locking: the unlocked read serves the common case, and the second
            // check under the lock stops two threads from both building a provider. The ===
            // comparison means a different application context replaces the stored instance.
            return instance?.takeIf { it.context === appContext } ?: synchronized(this) {
                instance?.takeIf { it.context === appContext } ?: SdkProvider(appContext).also { instance = it }
            }
        }
    }
}

private val speedTestGson by lazy {
    GsonBuilder().registerTypeHierarchyAdapter(SpeedTestSettings::class.java, PreferencesSpeedTestSettingsRepository.SpeedTestSettingSerializer()).create()
}

/**
 * A hierarchy adapter makes every WebSettings implementation serialize through
 * WebSettingsSerializer instead of its own fields. speedTestGson does the same for
 * SpeedTestSettings.
 */
private val webGson by lazy {
    GsonBuilder().registerTypeHierarchyAdapter(WebSettings::class.java, PreferencesWebSettingsRepository.WebSettingsSerializer()).create()
}

fun WebSettings.toJsonString(): String = webGson.toJson(this, WebSettings::class.java)

fun SpeedTestSettings.toJsonString(): String = speedTestGson.toJson(this, SpeedTestSettings::class.java)
