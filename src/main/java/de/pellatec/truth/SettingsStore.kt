package de.pellatec.truth

/**
 * The backend calls: settings are loaded, location reports are saved.
 */
internal interface SettingsStore {
    suspend fun loadReport(): ResultState
    suspend fun saveReport(report: LocationEvent, dnsConfig: DnsConfig?): ResultState
}

/**
 * Where and as whom [TruthApiClient] calls the backend.
 */
internal class ApiConfig(
    val host: String,
    val apiKey: String,
    val encodedKey: String,
    val secret: String,
    val scheme: String = "https",
    val port: Int = 443
)
