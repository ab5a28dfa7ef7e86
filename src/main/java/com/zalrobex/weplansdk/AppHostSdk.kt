/*
 * Connects the SDK's event queue to the host app. EventRepository stores events as one JSON array
 * string in the SDK preferences. notifyEvent appends to it and takeEvents reads and clears it,
 * both under the same lock, so no event is lost between them. AnalyticsManager drains the queue
 * through appHostSDK, and notifyHeartbeat queues a heartbeat.
 */
package com.zalrobex.weplansdk

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils

/** The SDK as the host app sees it. */
class AppHostSdk internal constructor(private val context: Context) {
    fun getEventRepository(): EventRepository = EventRepository(AppHostChecker.get(context).getPreferences())
}

/** The host app's identity. */
class HostId internal constructor(private val context: Context) {
    fun getAppHostInfo(): AppHostInfo = AppHostInfo(context.applicationInfo)

    class AppHostInfo(private val applicationInfo: ApplicationInfo) {
        // True when FLAG_DEBUGGABLE is set in the app's flags.
        fun isDebug(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val packageName: String get() = applicationInfo.packageName
    }
}

/**
 * Events waiting for the next analytics request, kept in the SDK preferences as a JSON list of
 * name and time.
 */
class EventRepository internal constructor(private val preferences: PreferenceDataSource) {

    fun notifyEvent(event: SdkEvent, enableOnNextBoot: Boolean = false) {
        // The lock sits in the companion, so it is shared by all instances; every call to
        // getEventRepository makes a new one.
        synchronized(LOCK) {
            val list = read()
            list.add(JsonObject().apply {
                addProperty(NAME, event.eventName)
                // Each entry holds the event name and the time of this call in millis.
                addProperty(TIMESTAMP, WeplanDateUtils.nowMillis())
            })
            preferences.saveStringPreference(KEY_EVENTS, list.toString())
        }
        // Written outside the lock, after the event is queued. AutoInitConditions reads this flag
        // when onBoot is true.
        if (enableOnNextBoot) preferences.saveBooleanPreference(AutoInitConditions.KEY_ENABLE_ON_NEXT_BOOT, true)
    }

    /** Returns the waiting events and forgets them. */
    fun takeEvents(): List<Pair<String, WeplanDate>> = synchronized(LOCK) {
        val list = read()
        // The stored list is cleared before the mapping, while the lock is still held.
        preferences.saveStringPreference(KEY_EVENTS, "")
        list.map { it.asJsonObject.let { o -> o[NAME].asString to WeplanDate(o[TIMESTAMP].asLong) } }
    }

    /**
     * An empty stored string means an empty queue. Otherwise the text is parsed as a JSON array.
     */
    private fun read(): JsonArray =
        preferences.getStringPreference(KEY_EVENTS).takeIf { it.isNotEmpty() }
            ?.let { JsonParser.parseString(it).asJsonArray } ?: JsonArray()

    private companion object {
        val LOCK = Any()
        const val KEY_EVENTS = "sdk_pending_events"
        const val NAME = "name"
        const val TIMESTAMP = "timestamp"
    }
}

val Context.appHostSDK: AppHostSdk
    get() = AppHostSdk(applicationContext ?: this)

fun Context.hostId(): HostId = HostId(this)

fun Context.notifyHeartbeat() {
    appHostSDK.getEventRepository().notifyEvent(SdkEvent.Heartbeat)
}
