/*
 * Converts an ads SDK AdValue into the domain PaidAdValue, translating its precision type into the
 * domain Precision enum. A separate property gives the precision type's name as a string.
 */
package com.google.android.gms.ads

import com.garlano.coreprovider.ads.domain.PaidAdValue
import com.garlano.coreprovider.ads.domain.PaidAdValue.Precision
import timber.log.Timber

fun AdValue.toDomain(): PaidAdValue {
    return PaidAdValue(
        valueMicros, currencyCode, adValuePrecision
    )
}

val AdValue.adValuePrecision: Precision
    get() {
        // Any precision code other than the four listed falls back to UNKNOWN with a warning log
        // rather than throwing.
        return when (precisionType) {
            AdValue.PrecisionType.UNKNOWN -> Precision.UNKNOWN
            AdValue.PrecisionType.ESTIMATED -> Precision.ESTIMATED
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> Precision.PUBLISHER_PROVIDED
            AdValue.PrecisionType.PRECISE -> Precision.PRECISE
            else -> {
                Timber.w("Precision type not recognized, defaulting to UNKNOWN")
                Precision.UNKNOWN
            }
        }
    }

val AdValue.precisionTypeString: String
    get() {
        // Unlike adValuePrecision, an unrecognized code here yields "ELSE" rather than "UNKNOWN".
        return when(precisionType) {
            AdValue.PrecisionType.UNKNOWN -> "UNKNOWN"
            AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
            AdValue.PrecisionType.PRECISE -> "PRECISE"
            else -> "ELSE"
        }
    }
