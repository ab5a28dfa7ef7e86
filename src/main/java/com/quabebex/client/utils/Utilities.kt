/*
 * Puts telephony lookups behind the READ_PHONE_STATE permission and posts serialized sensor data
 * as JSON over HTTP. Both lookup functions return null without that permission. The override
 * lookup also needs a registered Lte entry and non-null registration data before it delegates.
 * serializeSensorData produces the string that postSensorData sends, and the result arrives later
 * through one of two callbacks.
 */
package com.quabebex.client.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.quabebex.client.datacollectors.collectNetworkRegistrationInfo
import com.quabebex.client.datacollectors.determineNetworkOverride
import com.quabebex.client.models.CustomCellInfo
import com.quabebex.client.models.NetworkRegistrationData
import com.quabebex.client.models.SensorData
import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.io.use

fun getNetworkOverrideInfoIfPossible(context: Context, cellInfo: List<CustomCellInfo>, networkRegistrationInfo: NetworkRegistrationData?): String? {
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        Log.d("TgSdkMeasurementManager", "Permission READ_PHONE_STATE not granted")
        return null
    }

    // Either failed condition returns null, so an empty cell list also returns null.
    if (!cellInfo.any { it is CustomCellInfo.Lte && it.IsRegistered } || networkRegistrationInfo == null) {
        Log.d("TgSdkMeasurementManager", "No registered LTE cells or network registration info is null")
        return null
    }

    return determineNetworkOverride(cellInfo, networkRegistrationInfo)
}

fun getNetworkRegistrationInfoIfPossible(context: Context): NetworkRegistrationData? {
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        Log.d("TgSdkMeasurementManager", "getNetworkRegistrationInfoIfPossible returned null")
        return null
    }

    return collectNetworkRegistrationInfo(context)
}

fun postSensorData(serializedData: String, successCallback: (String) -> Unit, errorCallback: (IOException) -> Unit) {
    // A new client is built on every call, so each post gets its own connection pool.
    val client = OkHttpClient()

    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
    val body = serializedData.toRequestBody(mediaType)
    // A fresh UUID is sent in the Tg-Sdk-Head header, so each request carries a distinct id.
    val requestId = UUID.randomUUID().toString()

    val request = Request.Builder()
        // The collector address is a setting; it points at this machine unless set.
        .url(System.getProperty("quabebex.sensor.url", "http://127.0.0.1/ingest/v1/sdk/measurement"))
        .header("Tg-Sdk-Head", requestId)
        .post(body)
        .build()

    val call = client.newCall(request)
    // This returns at once, and the callbacks run later on an OkHttp worker thread rather than the
    // caller's thread.
    FirebasePerfOkHttpClient.enqueue(call, object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("TgSdkMeasurementManager", "Error posting sensor data: ${e.localizedMessage}")
            // Wraps the original exception as the cause, so the caller keeps the underlying error.
            errorCallback(IOException("Error posting sensor data", e))
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response after either branch, even if a callback throws.
            response.use {
                if (!response.isSuccessful) {
                    // A non-2xx status still has its body read into the message passed to
                    // errorCallback.
                    val errorBody = "Failed Response: ${response.body?.string()}"
                    Log.e("TgSdkMeasurementManager", errorBody)
                    errorCallback(IOException("Unexpected code $response with error $errorBody"))
                } else {
                    val responseBody = response.body?.string()
                    // A null body reaches the caller as the text "No data returned" rather than
                    // null.
                    successCallback(responseBody ?: "No data returned")
                }
            }
        }
    })
}

fun serializeSensorData(sensorData: SensorData): String {
    // Uses the default Json configuration with the generated serializer.
    return Json.encodeToString(SensorData.serializer(), sensorData)
}
