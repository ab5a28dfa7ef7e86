package p.haeg.adapters

/**
 * Names the piece of an ad that a lookup searches for.
 */
enum class AdMarkupKey {
    /** A string of a Google Ad Manager native ad that carries Prebid data. */
    GAM_PREBID_NATIVE_STRING,

    /** Prebid's targeting map. */
    PREBID_OBJECT
}
