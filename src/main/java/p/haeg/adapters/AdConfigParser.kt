/*
 * Reads the JSON section for one ad format out of an ad config and turns its "wv", "obj", "cid"
 * and "dpc" objects into typed config models with Gson. The constructor picks the sub-object keyed
 * by adFormat into configJson and then runs the four parsers, and each getter hands back the
 * parsed model. Every field starts as a default-constructed model, so a missing or non-object key
 * leaves that default in place rather than null.
 */
package p.haeg.adapters

import com.appharbr.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.appharbr.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.appharbr.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import com.google.gson.GsonBuilder
import org.json.JSONObject

open class AdConfigParser(adConfig: JSONObject?, adFormat: String) :
    BaseConfigHolder(adConfig, adFormat) {

    private val gson = GsonBuilder().create()

    /**
     * Stays an empty object when the ad config is null or has no object under adFormat; the
     * parsers then find none of their keys and change nothing.
     */
    private var configJson: JSONObject = JSONObject()

    private var wvConfig: RefGenericConfigAdNetworksDetails = RefGenericConfigAdNetworksDetails()
    private var objConfig: RefGenericConfigAdNetworksDetails = RefGenericConfigAdNetworksDetails()
    private var cidConfig: RefJsonConfigAdNetworksDetails = RefJsonConfigAdNetworksDetails()
    private var dpcConfig: RefDynamicPollerConfigAdNetworksDetails = RefDynamicPollerConfigAdNetworksDetails()

    init {
        adConfig?.optJSONObject(adFormat)?.let {
            configJson = it
            parseAllConfigs()
        }
        parseAllConfigs()
    }

    fun parseObjConfig() {
        // optJSONObject gives null for a missing or non-object "obj", so objConfig keeps its
        // current value; Gson is handed the object's string form because it does not read org.json
        // objects directly.
        val jsonObject = configJson.optJSONObject("obj")
        jsonObject?.let {
            objConfig = gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        }
    }

    fun parseWvConfig() {
        val jsonObject = configJson.optJSONObject("wv")
        jsonObject?.let {
            wvConfig = gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        }
    }

    fun parseCidConfig() {
        val jsonObject = configJson.optJSONObject("cid")
        jsonObject?.let {
            cidConfig = gson.fromJson(it.toString(), RefJsonConfigAdNetworksDetails::class.java)
        }
    }

    fun parseDpcConfig() {
        val jsonObject = configJson.optJSONObject("dpc")
        jsonObject?.let {
            dpcConfig =
                gson.fromJson(it.toString(), RefDynamicPollerConfigAdNetworksDetails::class.java)
        }
    }


    /**
     * Each parser reads only its own key and writes only its own field, so the order of these
     * calls does not change the result.
     */
    fun parseAllConfigs() {
        parseWvConfig()
        parseCidConfig()
        parseObjConfig()
        parseDpcConfig()
    }

    /**
     * These return the stored model instances themselves, so callers share them with this parser.
     */
    fun getObjConfig(): RefGenericConfigAdNetworksDetails = objConfig
    fun getCidConfig(): RefJsonConfigAdNetworksDetails = cidConfig
    fun getDpcConfig(): RefDynamicPollerConfigAdNetworksDetails = dpcConfig
    fun getWvConfig(): RefGenericConfigAdNetworksDetails = wvConfig

}
