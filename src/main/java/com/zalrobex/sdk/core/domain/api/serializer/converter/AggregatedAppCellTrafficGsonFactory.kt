/*
 * Supplies the Gson for app cell traffic records by handing GsonFactory the traffic class and four
 * cell identity classes, with WcdmaCellIdentity under the alias CellIdentity3.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.AppCellTraffic
import com.zalrobex.weplansdk.CdmaCellIdentity
import com.zalrobex.weplansdk.WcdmaCellIdentity as CellIdentity3
import com.zalrobex.weplansdk.GsmCellIdentity
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.LteCellIdentity
import com.google.gson.Gson

internal object AggregatedAppCellTrafficGsonFactory: () -> Gson {
    /**
     * Invoked by lazy in the serializer's companion, so the built Gson is reused.
     */
    override fun invoke(): Gson = GsonFactory.create(
        listOf(
            AppCellTraffic::class.java,
            LteCellIdentity::class.java,
            CellIdentity3::class.java,
            GsmCellIdentity::class.java,
            CdmaCellIdentity::class.java
        ))
}
