/*
 * Describes a speed-test endpoint by region, base URL, provider and download path, and turns it
 * into JSON and back through one converter. TestPointSerializerFactory builds that converter the
 * first time either direction runs. AwsTestPoint returns fixed values from getters.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition

import com.zalrobex.weplansdk.JsonConverter
import com.google.gson.reflect.TypeToken

internal interface TestPoint {

    val region: String
    val baseUrl: String
    val provider: String

    val downloadPath: String

    fun toJsonString(): String = serializer.toJson(this)

    object AwsTestPoint: TestPoint {
        // The build flavor is fixed to "pro"
        private val cdnUrl: String = when ("pro") {
            "dev" -> "https://dev-cdn-speedtest.sdk-vendor.example/"
            "pre" -> "https://pre-cdn-speedtest.sdk-vendor.example/"
            else -> "https://cdn-speedtest.sdk-vendor.example/"
        }

        override val region: String
            get() = "eu-central-1"
        override val provider: String
            get() = "aws"
        // cdnUrl is set once, when the object is initialized. Its when subject is a constant, so
        // it always takes the else URL.
        override val baseUrl: String
            get() = cdnUrl

        // 100MB file
        override val downloadPath: String
            get() = "test/download/100MB.bin"
    }

    companion object {

        private val serializerLazy: Lazy<JsonConverter<TestPoint>> = lazy { TestPointSerializerFactory.instance() }
        private val listType = object: TypeToken<List<TestPoint>>() {}

        private val serializer: JsonConverter<TestPoint> by serializerLazy

        /**
         * A null string returns null without touching the serializer, so the lazy converter is not
         * created.
         */
        fun fromJson(json: String?): TestPoint? {
            return json?.let { serializer.fromJson(it) }
        }
    }
}
