/*
 * Holder of optional lookup settings. Every field defaults to null, so a config supplies only the
 * parts its ad format uses.
 */
package p.haeg.adapters

import com.appharbr.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails

/**
 * Where to find an ad's Prebid cache id: regexes for it in the ad's strings (nativeDetails), and how
 * deep to search the ad data (adData.md) and the Prebid data (genericDetails.md); and how deep to
 * search a VAST ad for its web view (webViewDetails) and its video (adDetails).
 */
class AdConfig2(
    val nativeDetails: List<RegexDetails>? = null,
    val adData: RefGenericConfigAdNetworksDetails? = null,
    val genericDetails: RefGenericConfigAdNetworksDetails? = null,
    val webViewDetails: VastDetails? = null,
    val adDetails: VastDetails? = null
)

/**
 * vastMD is a search depth.
 */
class VastDetails(val vastMD: Int)

/**
 * reg holds the regular expression's source text.
 */
class RegexDetails(val reg: String)
