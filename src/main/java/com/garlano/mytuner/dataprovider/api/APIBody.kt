/*
 * Request bodies for the backend API, each a data class that Gson writes as a JSON object. The
 * @SerializedName keys, not the Kotlin property names, are what the server receives, so a property
 * can be renamed freely but changing a key changes the request.
 */
package com.garlano.mytuner.dataprovider.api

import com.google.gson.annotations.SerializedName

object APIBody {

    /**
     * Serial number, locale and country code are nullable, so this body can be built before those
     * values are known; how a null is written depends on the Gson setup that serializes it.
     */
    data class RegisterDeviceBody(
        @SerializedName("serial_number") val serialNumber: String?,
        @SerializedName("device_type") val deviceType: String,
        @SerializedName("os_version") val osVersion: String,
        @SerializedName("locale") val locale: String?,
        @SerializedName("hardware_model") val hwModel: String,
        @SerializedName("screen_width") val screenWidth: Int,
        @SerializedName("screen_height") val screenHeight: Int,
        @SerializedName("country_code") val countryCode: String?,
        @SerializedName("app_codename") val appCodename: String,
        @SerializedName("app_version") val appVersion: String
    )

    /**
     * pushToken defaults to an empty string, so callers that pass only the Firebase token still
     * send the push_token key with an empty value.
     */
    data class RegisterPushTokenBody(
        @SerializedName("app_codename") val appCodename: String,
        @SerializedName("device_token") val deviceToken: String,
        @SerializedName("push_token") val pushToken: String = "",
        @SerializedName("firebase_push_token") val firebasePushToken: String?
    )

    data class HomeBody(
        @SerializedName("app_codename") val appCodename: String,
        @SerializedName("country_code") val countryCode: String,
        @SerializedName("locale") val locale: String,
        @SerializedName("user_token") val userToken: String,
        @SerializedName("device_token") val deviceToken: String,
        @SerializedName("top_type") val topType: String
    )

    data class SearchBody(
        @SerializedName("app_codename") val appCodename: String,
        @SerializedName("search_terms") val searchTerms: String,
        @SerializedName("country_code") val countryCode: String,
        @SerializedName("locale") val locale: String,
        @SerializedName("device_token") val deviceToken: String,
        @SerializedName("user_token") val userToken: String
    )

    /**
     * clickedPosition is sent as clicked_result_number and objectId as clicked_object_id, so match
     * server fields by key, not by property name.
     */
    data class SearchFeedbackBody(
        @SerializedName("app_codename") val appCodename: String,
        @SerializedName("search_uuid") val searchUuid: String,
        @SerializedName("clicked_result_number") val clickedPosition: Int,
        @SerializedName("clicked_object_type") val clickedObjectType: String,
        @SerializedName("clicked_object_id") val objectId: Long
    )

    /**
     * Each stats list is written as an array of JSON objects, one per map, whose values Gson
     * serializes by their runtime type.
     */
    data class SyncStatsBody(
        @SerializedName("app_codename") val appCodename: String,
        @SerializedName("app_version") val appVersion: String,
        @SerializedName("device_token") val deviceToken: String,
        @SerializedName("user_token") val userToken: String?,
        @SerializedName("plays") val playbackStats: List<HashMap<String, Any?>>?,
        @SerializedName("songs") val songStats: List<HashMap<String, Any?>>?,
        @SerializedName("app_usage") val usageStats: List<HashMap<String, Any?>>?,
        @SerializedName("podcasts") val podcastStats: List<HashMap<String, Any?>>?,
        @SerializedName("volume_changes") val volumeChangeStats: List<HashMap<String, Any?>>?
    )
}
