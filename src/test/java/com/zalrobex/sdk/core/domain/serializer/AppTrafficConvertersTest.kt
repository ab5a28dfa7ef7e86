package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.weplansdk.AppCellTraffic
import com.zalrobex.weplansdk.AppUsageDetail
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.NetworkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.lang.reflect.Proxy

/** The per-app traffic and usage converters, which only write. */
class AppTrafficConvertersTest {

    @Test
    fun appCellTrafficWritesCoverageFromItsNetworkTypeAndReadsNothing() {
        val gson = GsonFactory.create(listOf(AppCellTraffic::class.java))
        val traffic = object : AppCellTraffic {
            override val appUid = 10001
            override val appName = "Radio"
            override val appPackage = "com.example.radio"
            override val bytesIn = 2048L
            override val bytesOut = 512L
            override val networkType = NetworkType(13, CoverageType.COVERAGE_ON)
            override val duration = 60_000L
            override val granularity = 15
        }
        val json = gson.toJsonTree(traffic, AppCellTraffic::class.java).asJsonObject
        assertEquals(13, json["networkType"].asInt)
        assertEquals(CoverageType.COVERAGE_ON.getValue(), json["coverageType"].asInt)
        assertEquals(2048L, json["bytesIn"].asLong)
        assertEquals("com.example.radio", json["appPackage"].asString)
        assertNull(gson.fromJson(json, AppCellTraffic::class.java))
    }

    @Test
    fun appUsageDetailWritesEveryNetworkGroupUnderItsKeys() {
        val gson = GsonFactory.create(listOf(AppUsageDetail::class.java))
        // Every number is 3 and every text "x", so each key can be checked against one value.
        val usage = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppUsageDetail::class.java)) { _, method, _ ->
            when (method.returnType) { Int::class.javaPrimitiveType -> 3; Long::class.javaPrimitiveType -> 3L; else -> "x" }
        } as AppUsageDetail
        val json = gson.toJsonTree(usage, AppUsageDetail::class.java).asJsonObject
        assertEquals(23, json.size())
        assertEquals("x", json["appPackage"].asString)
        assertEquals(3, json["appUid"].asInt)
        assertEquals(3L, json["timeUsage4G"].asLong)
        assertEquals(3, json["launchesUsageMobileUnknown"].asInt)
        assertEquals(3L, json["bytesInMobileUnknown"].asLong)
        assertEquals(3L, json["timeUsageMobileUnknown"].asLong)
        assertNull(gson.fromJson(json, AppUsageDetail::class.java))
    }
}
