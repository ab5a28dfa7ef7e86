package de.pellatec.truth

import okhttp3.OkHttpClient

object OkHttpAvailabilityCheck : () -> Boolean {
    override fun invoke(): Boolean {
        // Check if OkHttp is available on the classpath
        return runCatching { OkHttpClient() }.isSuccess
    }
}
