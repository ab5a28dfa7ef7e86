/*
 * Supplies a Gson from GsonFactory for the ping model types: PingInfo's packet, summary and jitter
 * parts plus PingRecord; instance is one shared provider.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.Ping
import com.google.gson.Gson

private class PingGsonProvider : () -> Gson {

    override fun invoke(): Gson = GsonFactory.create(
        listOf(
            Ping.PingInfo.PingPacket::class.java,
            Ping.PingInfo.PingSummary::class.java,
            Ping.PingInfo.PingJitter::class.java,
            Ping.PingRecord::class.java,
        )
    )

    companion object {
        val instance = PingGsonProvider()
    }

}
