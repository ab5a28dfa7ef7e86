package p.haeg.adapters

import org.json.JSONObject

/**
 * Holds an ad network's config from the verification engine and the ad format whose section of it
 * applies.
 */
open class BaseConfigHolder(val adConfig: JSONObject?, val adFormat: String?)
