package com.zalrobex.weplansdk

/** A KPI record that is sent to the server; CustomKpiSerializerProvider picks its JSON serializer. */
interface Syncable : SdkSnapshot
