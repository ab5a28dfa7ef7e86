/*
 * Drains the events queued in EventRepository and posts them as one JSON request over HTTP. init
 * must run first so that every request carries a stable app instance id, read from the SDK
 * preferences. send takes the queued events on a background thread and builds the request from
 * them, adding the default params and user properties stored by ConfigEditor. It serializes the
 * request with AnalyticsRequestSerializer and posts it. takeEvents clears the queue before the
 * post, so events are not sent again if the post fails.
 */
package com.zalrobex.weplansdk

import android.content.Context
import com.google.gson.GsonBuilder
import com.zalrobex.sdk.core.repository.analytics.datasource.remote.AnalyticsRequestSerializer
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.logger.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Sends the waiting SDK events, with the default params and user properties, as one analytics
 * request. The endpoint is a setting (system property "weplansdk.analytics.url"), by default on
 * this machine.
 */
object AnalyticsManager {

    /**
     * Preference key for the instance id, which init writes only when the stored value is empty.
     */
    private const val KEY_APP_INSTANCE_ID = "analytics_app_instance_id"

    /**
     * The property is read on every post, so a change to it takes effect on the next send.
     */
    val endpoint: String
        get() = System.getProperty("weplansdk.analytics.url", "http://127.0.0.1:8080/mp/collect")

    /**
     * A hierarchy adapter is registered so that the anonymous AnalyticsRequest objects from
     * buildRequest use this serializer. toJson is given AnalyticsRequest as the type for the same
     * reason.
     */
    private val gson by lazy {
        GsonBuilder().registerTypeHierarchyAdapter(AnalyticsRequest::class.java, AnalyticsRequestSerializer()).create()
    }

    /** Gives this installation its app instance id once. */
    fun init(context: Context) {
        val preferences = AppHostChecker.get(context).getPreferences()
        // An empty string means no id yet. Once an id is saved, later init calls leave it
        // unchanged.
        if (preferences.getStringPreference(KEY_APP_INSTANCE_ID).isEmpty()) {
            // The id is a random UUID with its dashes removed, so its 36 characters become 32 hex
            // digits.
            preferences.saveStringPreference(KEY_APP_INSTANCE_ID, UUID.randomUUID().toString().replace("-", ""))
        }
    }

    /** Sends off the main thread; onSent runs on the main thread whether or not the send worked. */
    fun send(context: Context, onSent: () -> Unit) {
        // Falls back to the given context when it has no application context.
        val appContext = context.applicationContext ?: context
        appContext.doAsync {
            try {
                // The queue is emptied as soon as the events are taken, so they are gone even if
                // building or posting throws.
                val events = appContext.appHostSDK.getEventRepository().takeEvents()
                // An empty queue sends nothing.
                if (events.isNotEmpty()) post(gson.toJson(buildRequest(appContext, events), AnalyticsRequest::class.java))
            } catch (e: Exception) {
                // Any failure is only logged and never reaches the caller.
                Logger.error(e, "Error sending analytics")
            }
            // Runs the same way after a post, an empty queue or a caught error.
            uiThread { onSent() }
        }
    }

    private fun buildRequest(context: Context, events: List<Pair<String, WeplanDate>>): AnalyticsRequest {
        val host = AppHostChecker.get(context)
        val config = host.getConfigEditor()
        // Each non-empty stored default param becomes a string param, and this same list is
        // attached to every event.
        val params = config.getDefaultParams().map { EventParam.StringParam(it.key, it.value) }
        return object : AnalyticsRequest {
            override val appInstanceId: String = host.getPreferences().getStringPreference(KEY_APP_INSTANCE_ID)
            /**
             * An empty client id is sent as null rather than as an empty string.
             */
            override val userId: String? = host.getKeySetRepository().getClientId().takeIf { it.isNotEmpty() }
            override val userProperties: List<AnalyticsRequest.UserProperty> = config.getUserProperties().map { (key, value) ->
                object : AnalyticsRequest.UserProperty {
                    override val name: String = key
                    override val value: String = value
                }
            }
            override val events: List<AnalyticsEvent> = events.map { (eventName, eventDate) ->
                object : AnalyticsEvent {
                    override val name: String = eventName
                    override val params: List<EventParam<Any>> = params
                    override val date: WeplanDate = eventDate
                }
            }
            /**
             * Set to true for every request.
             */
            override val nonPersonalizedAds: Boolean = true
        }
    }

    private fun post(body: String) {
        // Opens a new connection for each request, and the finally block disconnects it whatever
        // the outcome.
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Connecting and reading the response each have a ten-second limit.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written as UTF-8 JSON, and use closes the stream afterwards.
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the exchange. The code is only logged, so a non-2xx
            // status is not treated as an error.
            Logger.info("Analytics sent: ${connection.responseCode}")
        } finally {
            connection.disconnect()
        }
    }
}
