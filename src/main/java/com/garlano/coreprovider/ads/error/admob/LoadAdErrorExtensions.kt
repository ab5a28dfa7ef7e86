/*
 * Translates the numeric code of a Google Mobile Ads load error into the shared BaseLoadError
 * enum, so callers can handle failures without depending on the SDK's code numbers.
 */
package com.garlano.coreprovider.ads.error.admob

import com.garlano.coreprovider.ads.error.BaseLoadError
import com.google.android.gms.ads.LoadAdError

/**
 * Internal error in Google Mobile Ads SDK.
 */
private const val ERROR_CODE_INTERNAL_ERROR = 0

/**
 * Invalid request.
 */
private const val ERROR_CODE_INVALID_REQUEST = 1

/**
 * Network Error.
 */
private const val ERROR_CODE_NETWORK_ERROR = 2

/**
 * No fill.
 */
private const val ERROR_CODE_NO_FILL = 3

/**
 * Matches the four known codes 0 to 3 one to one; any other code becomes UNKNOWN. For example,
 * code 2 gives NETWORK_ERROR and code 7 gives UNKNOWN.
 */
fun LoadAdError.toBaseError(): BaseLoadError {
    return when(code) {
        ERROR_CODE_INTERNAL_ERROR -> BaseLoadError.INTERNAL_ERROR
        ERROR_CODE_INVALID_REQUEST -> BaseLoadError.INVALID_REQUEST
        ERROR_CODE_NETWORK_ERROR -> BaseLoadError.NETWORK_ERROR
        ERROR_CODE_NO_FILL -> BaseLoadError.NO_FILL
        else -> BaseLoadError.UNKNOWN
    }
}
