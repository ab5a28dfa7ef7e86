/*
 * Names where KPIs are sent. The defaults share one base, and each appends its version path.
 */
package com.zalrobex.weplansdk

/** The region and the two endpoint versions a KPI is sent to. */
interface KpiEndpoint {
    val region: String
    val endpointV1: String
    val endpointV2: String

    /** Points at this machine unless settings name another endpoint. */
    object KpiEndpointDefaults : KpiEndpoint {
        override val region: String = "local"
        /**
         * Each line reads the weplansdk.endpoint system property once, when the object is first
         * used. Without the property, both endpoints point at a local default.
         */
        override val endpointV1: String = System.getProperty("weplansdk.endpoint", "http://127.0.0.1:8080") + "/v1"
        override val endpointV2: String = System.getProperty("weplansdk.endpoint", "http://127.0.0.1:8080") + "/v2"
    }
}
