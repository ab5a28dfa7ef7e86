/*
 * getRewardedConfig may return null, so callers check before use.
 */
package p.haeg.adapters

/**
 * A config that carries the Prebid lookup settings (AdConfig2).
 */
interface ConfigProvider {
    fun getRewardedConfig(): AdConfig2?
}
