package com.zalrobex.sdk.core.domain.controller.kpi.call.record

import com.zalrobex.weplansdk.CallDimension
import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken keeps the List<CallDimension> element type for Gson at runtime.
 */
class CallDimensionSnapshotListType : TypeToken<List<CallDimension>>()
