package com.garlano.coreprovider.ads

import com.garlano.coreprovider.ads.domain.PaidAdValue
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.precisionTypeString
import com.google.android.gms.ads.toDomain
import org.junit.Assert.assertEquals
import org.junit.Test

class PaidValueTest {
    @Test
    fun sdkValueMapsToDomainAndUnknownPrecisionFallsBack() {
        assertEquals(PaidAdValue(1_500_000, "EUR", PaidAdValue.Precision.PRECISE),
            AdValue(AdValue.PrecisionType.PRECISE, "EUR", 1_500_000).toDomain())
        val odd = AdValue(9, "USD", 1)
        assertEquals(PaidAdValue.Precision.UNKNOWN, odd.toDomain().precision)
        assertEquals("ELSE", odd.precisionTypeString)
    }
}
