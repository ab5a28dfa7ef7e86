package de.pellatec.truth

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Transport client for Truth SDK operations.
 *
 * This internal class manages network communication with the Truth backend services.
 * It signs request payloads with [Signer], posts them to the configured host (HTTPS by
 * default) and decodes the signed responses. It implements the [SettingsStore] interface.
 *
 * ## Architecture
 * - **Signing**: Uses [Decoder] for key decoding and [Signer] for request authentication
 * - **Performance**: Calls are executed through Firebase Performance monitoring
 * - **Network**: Supports custom DNS resolution via [DnsConfig] and configurable client builders
 *
 * The OkHttpClient builder is created lazily on first use.
 *
 * @param config Configuration object containing API host, API key, encoded key and secret
 * @param decoder Decoder for the encoded key material (defaults to [Base64Codec])
 * @param builderModifier Function for customizing the OkHttpClient builder
 */
internal open class TruthApiClient(
    private val config: ApiConfig,
    private val decoder: Decoder = Base64Codec,
    private val builderModifier: (OkHttpClient.Builder) -> OkHttpClient.Builder = { it }
) : SettingsStore {

    /**
     * Lazily initialized OkHttpClient builder instance, passed through [builderModifier].
     */
    private val clientBuilder by lazy {
        // One builder is shared across calls; each call builds a fresh client from it, so a DNS
        // setting added in withDns stays on this builder for later calls.
        builderModifier(OkHttpClient.Builder()
            .connectTimeout(60000L, TimeUnit.MILLISECONDS)
            .readTimeout(60000L, TimeUnit.MILLISECONDS)
            .writeTimeout(60000L, TimeUnit.MILLISECONDS))
    }

    private val requestMutex = Mutex()

    // A null config keeps the system resolver; otherwise a DnsResolver is installed on the given
    // builder.
    private fun withDns(builder: OkHttpClient.Builder, dnsConfig: DnsConfig?): OkHttpClient.Builder {
        return if (dnsConfig != null) {
            // OkHttpClient.Builder is mutable, so this call changes the shared builder itself.
            builder.dns(DnsResolver(dnsConfig))
        } else {
            builder
        }
    }

    /**
     * Builds an HTTP POST request carrying the API key and the given headers.
     *
     * @param path API endpoint path
     * @param body Request payload content
     * @param mediaType MIME type for request body serialization
     * @param headers Additional headers
     * @return Constructed OkHttp request ready for execution
     */
    private fun buildRequest(
        path: String,
        body: String,
        mediaType: MediaType?,
        headers: Map<String, String>
    ): Request {
        // The API key header is added before the signed headers, so a signed header with the same
        // name is sent in addition to it and does not replace it.
        return Request.Builder()
            .addHeader("x-api-key", config.apiKey)
            .url(buildUrl(path).toString())
            .post(body.toRequestBody(mediaType))
            .apply { headers.forEach { (key, value) -> addHeader(key, value) } }
            .build()
    }

    /**
     * Constructs the complete API URL from host and path segments.
     *
     * @param path Relative API endpoint path
     * @return Fully qualified URL for the API endpoint
     */
    private fun buildUrl(path: String): HttpUrl {
        // addPathSegments splits the path on slashes, so "anon/gt-settings" becomes two segments
        // under the configured host; scheme and port come from the config too.
        return HttpUrl.Builder()
            .scheme(config.scheme)
            .host(config.host)
            .port(config.port)
            .addPathSegments(path)
            .build()
    }

    /**
     * Executes HTTP request and processes response body through transformation function.
     *
     * @param request Pre-built OkHttp request to execute
     * @param dnsConfig Optional DNS configuration for custom resolution
     * @param responseTransform Function to process the response body string
     * @return [ResultState] with transformed response data or error information
     */
    open fun execute(
        request: Request,
        dnsConfig: DnsConfig?,
        responseTransform: (String) -> String
    ): ResultState {
        // Every failure, including network errors and exceptions from responseTransform, is
        // returned as ErrorState2 and never thrown.
        return try {
            val response = FirebasePerfOkHttpClient.execute(
                withDns(clientBuilder, dnsConfig)
                    .build()
                    .newCall(request)
            )
            // use closes the response on both branches, releasing the connection even when the
            // body is never read.
            response.use { res ->
                if (res.isSuccessful) {
                    // An empty or absent body yields SuccessState(null) without calling
                    // responseTransform.
                    val responseBody = res.toResponseBody().string().takeIf { it.isNotEmpty() }?.let(responseTransform)
                    ResultState.SuccessState(responseBody)
                } else {
                    // A non-2xx status becomes an error carrying the response's string form, not
                    // its body.
                    ResultState.ErrorState2(Throwable(res.toString()))
                }
            }
        } catch (e: Throwable) {
            ResultState.ErrorState2(e)
        }
    }

    /**
     * Constructs a signed HTTP request and executes it with response transformation.
     *
     * @param method HTTP method name included in the signature (the request itself is always sent as POST)
     * @param path API endpoint path
     * @param body Request body content
     * @param extraHeaders Additional headers to sign and include
     * @param dnsConfig Optional DNS configuration
     * @return [ResultState] containing the decoded response or error information
     */
    open fun postSigned(
        method: String,
        path: String,
        body: String,
        extraHeaders: Map<String, String>,
        dnsConfig: DnsConfig?
    ): ResultState {
        // The key is decoded again on every call, so a change to the encoded key takes effect on
        // the next request.
        val requestConfig = RequestConfig(key = decoder.decode(config.encodedKey))
        val signedRequest = Signer.sign(
            requestConfig,
            decoder,
            method,
            config.secret,
            path,
            body,
            extraHeaders
        )
        // The body sent is the signed body, not the caller's raw body, and is sent as text/plain.
        val request = buildRequest(
            path = path,
            body = signedRequest.body,
            mediaType = "text/plain".toMediaType(),
            headers = signedRequest.headers
        )

        // The response is decoded against the same signed request, so the request and its reply
        // are paired by signedRequest.
        return execute(request, dnsConfig) { responseString ->
            Signer.decodeBody(signedRequest, decoder, responseString)
        }
    }

    /**
     * Retrieves the settings.
     *
     * @return [ResultState] containing the decoded settings payload
     */
    override suspend fun loadReport(): ResultState = postSigned(
        method = "GET",
        path = "anon/gt-settings",
        body = JsonObject().toString(),
        extraHeaders = defaultHeaders(),
        dnsConfig = null
    )

    /**
     * Posts a location event report.
     *
     * @param report Event to serialize and send
     * @param dnsConfig Optional DNS configuration
     * @return [ResultState] indicating operation success and response details
     */
    override suspend fun saveReport(report: LocationEvent, dnsConfig: DnsConfig?): ResultState = postSigned(
        method = "POST",
        path = "anon/gt",
        body = JsonMapper.toJson(report).toString(),
        extraHeaders = defaultHeaders(),
        dnsConfig = dnsConfig
    )

    /**
     * Default HTTP headers including SDK version information.
     *
     * @return Immutable map of header key-value pairs
     */
    private fun defaultHeaders(): Map<String, String> = mapOf("x-sdk-version" to "1.0.3")
}
