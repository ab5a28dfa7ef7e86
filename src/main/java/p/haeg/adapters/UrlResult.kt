package p.haeg.adapters

/**
 * What to do with a URL an ad loads: NONE lets it pass, BLOCK_AND_SEND blocks the ad and reports the
 * URL, REPORT_AND_SEND only reports it, BLOCK_ONLY blocks without a report.
 */
enum class UrlAction { NONE, BLOCK_AND_SEND, REPORT_AND_SEND, BLOCK_ONLY }

/**
 * The decision on one URL; type is the kind the ad's script gave it ("autoplay", "amazon"), if any.
 */
class UrlResult(val url: String, val action: UrlAction, val type: String?)
