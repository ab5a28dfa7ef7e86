package p.haeg.adapters

/**
 * Names the piece of an ad that a lookup searches for.
 */
enum class AdMarkupKey {
    /** A string of a Google Ad Manager native ad that carries Prebid data. */
    GAM_PREBID_NATIVE_STRING,

    /** Prebid's targeting map. */
    PREBID_OBJECT,

    /** A Facebook interstitial's JSON. */
    FACEBOOK_INTERSTITIAL_JSON,

    /** The audio track in an AppLovin interstitial's JSON. */
    APPLOVIN_INTERSTITIAL_JSON_AUDIO_TRACK,

    /** The web view of an AppLovin interstitial, found through its JSON. */
    APPLOVIN_INTERSTITIAL_JSON_WEBVIEW
}
