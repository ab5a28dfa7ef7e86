/*
 * Reads the telephony service state and builds registration data by parsing the text form of each
 * NetworkRegistrationInfo, rather than using typed fields for the data-specific block and nrState.
 * It returns null if READ_PHONE_STATE is not granted, if there is no service state, or if no entry
 * yields a block with at least one key=value pair. The first entry whose block parses is returned.
 * The helper functions below cut substrings out of that text and turn space-separated key=value
 * tokens into a map.
 */
package com.quabebex.client.datacollectors

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.quabebex.client.models.DataSpecificRegistrationInfo
import com.quabebex.client.models.NetworkRegistrationData

fun collectNetworkRegistrationInfo(context: Context): NetworkRegistrationData? {
    val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    // Check Read phone State Permission
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return null
    }
    // The return inside this inline forEach exits the whole function, so list order decides which
    // entry wins.
    telephonyManager.serviceState?.networkRegistrationInfoList?.forEach { networkRegistrationInfo ->
        val strNrInfo = networkRegistrationInfo.toString()
        // The block can appear after either a "{ " or a ":{ " marker, so both spellings are tried
        // in turn.
        var dataSpecificInfoString =
            getStringBetweenStrings(strNrInfo, "DataSpecificRegistrationInfo { ", "}")
        if (dataSpecificInfoString == null) {
            dataSpecificInfoString =
                getStringBetweenStrings(strNrInfo, "DataSpecificRegistrationInfo :{ ", "}")
        }
        // The value ends at the next space. For example, "nrState=NONE rRplmn" gives "NONE". A
        // value at the very end with no trailing space is not found and becomes "UNKNOWN".
        val nrStateString = getStringBetweenStrings(strNrInfo, "nrState=", " ") ?: "UNKNOWN"
        if (dataSpecificInfoString != null) {
            try {
                var dataSpecificInfo: DataSpecificRegistrationInfo? = null
                val keyValuePairs = parseDataSpecificString(dataSpecificInfoString);
                // An entry whose block yields no pairs is skipped, and the loop moves on to the
                // next entry.
                if (keyValuePairs.isNotEmpty()) {
                    val data = networkRegistrationInfo.domain.toString()
                    val transport = networkRegistrationInfo.transportType.toString()
                    val accessNetwork = networkRegistrationInfo.accessNetworkTechnology.toString()
                    val serviceList =
                        networkRegistrationInfo.availableServices.map { it.toString() }
                    // Missing or malformed values fall back to 0 or false. toBoolean is true only
                    // for "true", ignoring case.
                    dataSpecificInfo = DataSpecificRegistrationInfo(
                        maxDataCalls = keyValuePairs["maxDataCalls"]?.toIntOrNull() ?: 0,
                        isDcNrRestricted = keyValuePairs["isDcNrRestricted"]?.toBoolean() ?: false,
                        isNrAvailable = keyValuePairs["isNrAvailable"]?.toBoolean() ?: false,
                        isEnDcAvailable = keyValuePairs["isEnDcAvailable"]?.toBoolean() ?: false,
                        lteVopsSupport = keyValuePairs["lteVopsSupport"]?.toIntOrNull() ?: 0,
                        emcBearerSupport = keyValuePairs["emcBearerSupport"]?.toIntOrNull() ?: 0,
                        isUsingCarrierAggregation = keyValuePairs["isUsingCarrierAggregation"]?.toBoolean()
                            ?: false,
                    )
                    return NetworkRegistrationData(
                        domain = data,
                        transportType = transport,
                        accessNetworkTechnology = accessNetwork,
                        availableServices = serviceList,
                        dataSpecificInfo = dataSpecificInfo,
                        nrState = nrStateString
                    )
                }
            } catch (e: Exception) {
                // A parse error here only skips this entry; the loop continues.
                Log.e("TgSdkMeasurementManager", "Error parsing DataSpecificInfo: ${e.message}")
            }
        }
    }


    return null
}

// Helper function to extract a substring between two other strings
private fun getStringBetweenStrings(
    source: String,
    startString: String,
    endString: String
): String? {
    // This is computed before knowing whether the marker exists. For a missing "nrState=" (8
    // characters), indexOf gives -1, so startIndex is 7. The check below rejects it because 7 < 8.
    val startIndex = source.indexOf(startString) + startString.length
    // Both branches search for the end only from startIndex, so an earlier match is ignored.
    val endIndex = if (endString == " ") {
        source.indexOf(' ', startIndex)
    } else {
        source.indexOf(endString, startIndex)
    }

    // Check if both startIndex and endIndex are valid before extracting the substring
    return if (startIndex >= startString.length && endIndex != -1) {
        source.substring(startIndex, endIndex).trim()
    } else {
        null
    }
}

/**
 * Example: "maxDataCalls = 16 isNrAvailable = true" is normalized to "maxDataCalls=16
 * isNrAvailable=true" and becomes a map of two entries. Tokens without exactly one '=' are
 * dropped. A repeated key keeps its last value, and a value containing spaces is cut at the first
 * space.
 */
private fun parseDataSpecificString(dataString: String): Map<String, String> {
    return dataString.replace(" = ", "=") // Normalize spacing around '='
        .split(" ") // Split by spaces into individual key-value pairs
        .map { it.split("=") } // Split each key-value pair by '='
        .filter { it.size == 2 } // Ensure it has both key and value
        .associate { it[0] to it[1] } // Create a map of key-value pairs
}
