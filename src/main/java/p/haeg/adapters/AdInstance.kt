/*
 * Sealed, so a when over AdInstance must cover banner, interstitial, rewarded and native. Only the
 * native kind carries extra state, its NativeAdHelper.
 */
package p.haeg.adapters

/**
 * An ad the engine matched to a Prebid bid, by the bid's cache id.
 */
sealed class AdInstance(val id: String)

class BannerAdInstance(id: String) : AdInstance(id)

class InterstitialAdInstance(id: String) : AdInstance(id)

class RewardedAdInstance(id: String) : AdInstance(id)

class NativeAdInstance(val helper: NativeAdHelper, id: String) : AdInstance(id)

/**
 * A native ad's assets by name, filled as the engine finds them.
 */
class NativeAdHelper {
    /**
     * Keeps assets in the order they were first added and allows null values.
     */
    val assets = LinkedHashMap<String, Any?>()
}
