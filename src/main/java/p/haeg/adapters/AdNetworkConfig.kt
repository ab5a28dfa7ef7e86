/*
 * Reads one ad format's section of a network configuration JSON and turns its "wv", "obj" and
 * "wv_dpc" sub-objects into typed detail objects with Gson. Parsing runs once, from the
 * constructor, so the three getters work as soon as an instance exists. A missing key yields a
 * default-constructed detail object instead of an uninitialized field.
 */
package p.haeg.adapters

import com.appharbr.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.appharbr.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.google.gson.GsonBuilder
import org.json.JSONObject

abstract class AdNetworkConfig(obj: JSONObject?, adFormat: String?) :
    BaseConfigHolder(obj, adFormat) {

    /**
     * Declared above the init block so it is already set when parseConfigs reads it. A null obj or
     * a missing adFormat entry gives an empty object, so every parse falls back to defaults.
     * Reassigning it later does not re-run parsing.
     */
    var config: JSONObject = obj?.optJSONObject(adFormat) ?: JSONObject()
    private lateinit var wv: RefGenericConfigAdNetworksDetails
    private lateinit var obj: RefGenericConfigAdNetworksDetails
    private lateinit var dynamicWV: RefDynamicPollerConfigAdNetworksDetails
    private val gson = GsonBuilder()
        .create()

    init {
        parseConfigs()
    }

    fun getDynamicPollerConfig(): RefDynamicPollerConfigAdNetworksDetails = dynamicWV

    fun getObjConfig(): RefGenericConfigAdNetworksDetails = obj

    fun getWebViewConfig(): RefGenericConfigAdNetworksDetails = wv

    private fun parseDynamicPollerConfig() {
        dynamicWV = config.optJSONObject("wv_dpc")?.let {
            gson.fromJson(it.toString(), RefDynamicPollerConfigAdNetworksDetails::class.java)
        } ?: RefDynamicPollerConfigAdNetworksDetails()
    }

    private fun parseObjConfig() {
        obj = config.optJSONObject("obj")?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }

    private fun parseConfigs() {
        parseWebViewConfig()
        parseObjConfig()
        parseDynamicPollerConfig()
    }

    private fun parseWebViewConfig() {
        wv = config.optJSONObject("wv")?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }
}
