/*
 * Converts WifiData to and from a flat Gson JSON object. serialize writes the scalar fields, skips
 * an empty ssid, bssid or ASN, adds the provider only when the source reports provider info, and
 * nests performance data under "performance". That nesting goes through a private Gson that hands
 * the WifiPerformance type to the nested WifiDataPerformanceSerializer. deserialize wraps the
 * object in WifiDataFromJson, which reads every key once in its constructor and parses
 * "performance" through the same Gson, so both directions share one key layout.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.WifiData
import com.zalrobex.weplansdk.WifiPerformance
import com.zalrobex.weplansdk.WifiPerformanceAverages
import com.zalrobex.weplansdk.WifiPerformanceCounters
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class WifiDataSerializer : ItemSerializer<WifiData> {

  companion object {
      /**
       * Registering the nested serializer makes toJsonTree and fromJson with
       * WifiPerformance::class.java use the counter and average keys below instead of reflecting
       * over fields.
       */
      private val gson: Gson =
          GsonBuilder()
          .registerTypeAdapter(WifiPerformance::class.java, WifiDataPerformanceSerializer())
          .create()

  }

  /**
   * True when either group exists; a source with neither gets no "performance" key at all, not an
   * empty object.
   */
  private fun WifiPerformance.hasPerformanceData(): Boolean =
      getAverages() != null || getCounters() != null

  /**
   * A JSON element that is not an object fails the cast with ClassCastException.
   */
  override fun deserialize(
      json: JsonElement,
      typeOfT: Type?,
      context: JsonDeserializationContext?
  ): WifiData = WifiDataFromJson(json as JsonObject)

  override fun serialize(
      src: WifiData,
      typeOfSrc: Type?,
      context: JsonSerializationContext?
  ): JsonElement {

      val wifiDataJson = JsonObject()

      // An empty ssid is left out rather than written as "", and WifiDataFromJson maps an absent
      // key back to "", so both forms read back as the same value.
      if (src.wifiSsid.isNotEmpty()) {
          wifiDataJson.addProperty("ssid", src.wifiSsid)
      }

      if (src.wifiBssid.isNotEmpty()) {
          wifiDataJson.addProperty("bssid", src.wifiBssid)
      }

      wifiDataJson.addProperty("frequency", src.frequency)
      wifiDataJson.addProperty("linkSpeed", src.getLinkSpeed())
      wifiDataJson.addProperty("rssi", src.rssi)
      wifiDataJson.addProperty("channel", src.channel)
      wifiDataJson.addProperty("band", src.getBand().getValue())

      if (src.hasWifiProviderInfo()) {
          wifiDataJson.addProperty("wifiProvider", src.wifiProviderName)

          val asn = src.wifiProviderAsn
          if (asn.isNotEmpty()) {
              wifiDataJson.addProperty("wifiProviderAsn", asn)
          }
      }

      if (src.hasPerformanceData()) {
          // src is passed as WifiPerformance, so the registered adapter writes only its counters
          // and averages and none of the other WifiData fields.
          wifiDataJson.add("performance", gson.toJsonTree(src, WifiPerformance::class.java))
      }

      return wifiDataJson
  }

  class WifiDataFromJson(json: JsonObject) : WifiData {

      override val wifiSsid =
          if (json.has("ssid")) json["ssid"].asString else ""
      override val wifiBssid =
          if (json.has("bssid")) json["bssid"].asString else ""
      override val privateIp = ""
      /**
       * frequency, linkSpeed and rssi have no fallback, so these keys must be present; the ssid,
       * bssid and provider keys are optional.
       */
      override val frequency = json["frequency"].asInt
      private val linkSpeed = json["linkSpeed"].asInt
      override val rssi = json["rssi"].asInt

      private val wifiProvider =
          json["wifiProvider"]?.asString ?: ""
      override val wifiProviderAsn =
          json["wifiProviderAsn"]?.asString ?: ""


      /**
       * Parsed once at construction; getCounters and getAverages then forward to it and return
       * null when the key is absent.
       */
      private val performance = json["performance"]?.asJsonObject?.let {
          gson.fromJson(it, WifiPerformance::class.java)
      }

      /**
       * Declared after wifiProvider because properties initialize in source order; placed above
       * it, this would read an unset field.
       */
      override val wifiProviderName = wifiProvider

      override fun getLinkSpeed(): Int = linkSpeed

      override fun getCounters(): WifiPerformanceCounters? = performance?.getCounters()

      override fun getAverages(): WifiPerformanceAverages? = performance?.getAverages()
  }

  class WifiDataPerformanceSerializer : ItemSerializer<WifiPerformance> {

      override fun deserialize(
          json: JsonElement?,
          typeOfT: Type?,
          context: JsonDeserializationContext?
      ): WifiPerformance? {
          return json?.let {
              PerformanceFromJson(it as JsonObject)
          }
      }

      override fun serialize(
          src: WifiPerformance?,
          typeOfSrc: Type?,
          context: JsonSerializationContext?
      ): JsonElement? {

          val perfJson = JsonObject()

          // Each group is written only when present, so a null src, or one with neither group,
          // yields an empty object.
          src?.getCounters()?.let {
              perfJson.addProperty("rxSuccess", it.rxSuccess)
              perfJson.addProperty("txSuccess", it.txSuccess)
              perfJson.addProperty("txBad", it.txBad)
              perfJson.addProperty("txRetries", it.txRetries)
          }

          src?.getAverages()?.let {
              perfJson.addProperty("rxSuccessfulAvg", it.getRxSuccessfulAvg())
              perfJson.addProperty("txSuccessfulAvg", it.getTxSuccessfulAvg())
              perfJson.addProperty("txLostAvg", it.getTxLostAvg())
              perfJson.addProperty("txRetriedAvg", it.getTxRetriedAvg())
          }

          return perfJson
      }

      class PerformanceFromJson(json: JsonObject) : WifiPerformance {

          private val rxSuccess = json["rxSuccess"]?.asLong
          private val txSuccess = json["txSuccess"]?.asLong
          private val txBad = json["txBad"]?.asLong
          private val txRetries = json["txRetries"]?.asLong

          /**
           * Counters are rebuilt only when all four keys parsed;
           * {"rxSuccess":10,"txSuccess":8,"txBad":1} lacks txRetries, so getCounters() returns
           * null and the three values are dropped.
           */
          private val performance: WifiPerformanceCounters? =
              if (rxSuccess != null && txSuccess != null && txBad != null && txRetries != null) {
                  object : WifiPerformanceCounters {
                      override val rxSuccess = this@PerformanceFromJson.rxSuccess!!

                      override val txSuccess: Long = this@PerformanceFromJson.txSuccess!!

                      override val txBad: Long = this@PerformanceFromJson.txBad!!

                      override val txRetries: Long = this@PerformanceFromJson.txRetries!!
                  }
              } else null

          private val rxSuccessfulAvg = json["rxSuccessfulAvg"]?.asDouble
          private val txSuccessfulAvg = json["txSuccessfulAvg"]?.asDouble
          private val txLostAvg = json["txLostAvg"]?.asDouble
          private val txRetriedAvg = json["txRetriedAvg"]?.asDouble


          /**
           * The same all-or-nothing rule applies to the four averages; this field, named counters,
           * holds what getAverages returns.
           */
          private val counters: WifiPerformanceAverages? =
              if (rxSuccessfulAvg != null && txSuccessfulAvg != null && txLostAvg != null && txRetriedAvg != null)  {
                 object : WifiPerformanceAverages {
                 override fun getRxSuccessfulAvg(): Double = rxSuccessfulAvg!!

                 override fun getTxSuccessfulAvg(): Double = txSuccessfulAvg!!

                 override fun getTxLostAvg(): Double = txLostAvg!!

                 override fun getTxRetriedAvg(): Double = txRetriedAvg!!
                }
              } else null

          override fun getCounters(): WifiPerformanceCounters? = performance

          override fun getAverages(): WifiPerformanceAverages? = counters
      }
  }
}
