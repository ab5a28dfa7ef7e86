package de.pellatec.truth.external

import android.content.Context
import de.pellatec.truth.AndroidUtils
import de.pellatec.truth.ApiConfig
import de.pellatec.truth.ConnectivityProvider
import de.pellatec.truth.CoroutineScopeProvider
import de.pellatec.truth.GeoTruthClient
import de.pellatec.truth.JobRequest
import de.pellatec.truth.LocationClient
import de.pellatec.truth.LocationJobApi
import de.pellatec.truth.NetworkStateMonitor
import de.pellatec.truth.PreferenceStore
import de.pellatec.truth.TruthApiClient
import de.pellatec.truth.TruthJobApi
import de.pellatec.truth.okHttpAvailable
import de.pellatec.truth.requestBodyAvailable
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The SDK's entry point. The enabled state is kept in preferences, so collection resumes at the
 * next process start until [disable] is called.
 */
object GeoTruth {

    @Volatile
    private var context: Context? = null

    @Volatile
    private var api: LocationJobApi? = null

    /**
     * Called at process start by GeoTruthInitProvider.
     */
    internal fun attach(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            this.context = app
            api = null
        }
        if (PreferenceStore(app).getCanShow() == true) jobApi(app).scheduleJob(JobRequest(0))
    }

    fun enable() {
        val context = context ?: return
        PreferenceStore(context).onVisibilityChanged(true)
        jobApi(context).scheduleJob(JobRequest(0))
    }

    fun disable() {
        val context = context ?: return
        PreferenceStore(context).onVisibilityChanged(false)
        CoroutineScopeProvider.scope.launch { jobApi(context).cancelJob() }
    }

    internal fun jobApi(context: Context): LocationJobApi =
        api ?: synchronized(this) { api ?: create(context.applicationContext).also { api = it } }

    // Without a working OkHttp the inert client stands in.
    private fun create(context: Context): LocationJobApi {
        if (!okHttpAvailable.value || !requestBodyAvailable.value) return GeoTruthClient("OkHttp is not available")
        return TruthJobApi(
            context,
            PreferenceStore(context),
            TruthApiClient(apiConfig()),
            NetworkStateMonitor(AndroidUtils.getConnectivityManager(context)?.let { ConnectivityProvider(it) }),
            LocationClient.createClient(context)
        )
    }

    /**
     * The backend address and credentials are settings (system properties); the address points
     * at this machine unless set.
     */
    private fun apiConfig(): ApiConfig {
        val url = System.getProperty("geotruth.api.url", "http://127.0.0.1:8080").toHttpUrl()
        return ApiConfig(
            host = url.host,
            apiKey = System.getProperty("geotruth.api.key", ""),
            encodedKey = System.getProperty("geotruth.api.encoded.key", ""),
            secret = System.getProperty("geotruth.api.secret", ""),
            scheme = url.scheme,
            port = url.port
        )
    }
}
