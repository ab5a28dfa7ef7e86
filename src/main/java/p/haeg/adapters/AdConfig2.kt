package p.haeg.adapters

import com.appharbr.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails

/**
 * Where to find an ad's Prebid cache id: regexes for it in the ad's strings (nativeDetails), and how
 * deep to search the ad data (adData.md) and the Prebid data (genericDetails.md).
 */
class AdConfig2(
    val nativeDetails: List<RegexDetails>? = null,
    val adData: RefGenericConfigAdNetworksDetails? = null,
    val genericDetails: RefGenericConfigAdNetworksDetails? = null
)

class RegexDetails(val reg: String)
