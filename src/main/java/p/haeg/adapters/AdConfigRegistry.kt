/*
 * Thread-safe map from an ad SDK and ad format pair to its config object. Registering a pair again
 * replaces the earlier config, and an unregistered pair gives null.
 */
package p.haeg.adapters

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import java.util.concurrent.ConcurrentHashMap

/**
 * The engine's config objects per ad SDK and format.
 */
object AdConfigRegistry {
    /**
     * Pair keys compare by value, so a freshly built pair finds the stored entry.
     */
    private val configs = ConcurrentHashMap<Pair<AdSdk, AdFormat>, Any>()

    @JvmStatic
    fun register(adSdk: AdSdk, adFormat: AdFormat, config: Any) {
        configs[adSdk to adFormat] = config
    }

    @JvmStatic
    fun findConfig(adSdk: AdSdk, adFormat: AdFormat): Any? = configs[adSdk to adFormat]
}
