/*
 * Decides whether a throwable should count as matched by checking the device for root first and
 * then the error itself. The emulator check narrows the root checks.
 */
package de.pellatec.truth

import android.os.Build
import java.io.File

class EnvironmentChecker : ErrorPredicate {

    val root = ApiErrorChecker()

    fun isEmulator(): Boolean {
        val product = Build.PRODUCT ?: return false
        val hardware = Build.HARDWARE ?: return false
        return product.contains("sdk") || hardware.contains("goldfish") || hardware.contains("ranchu")
    }

    override fun test(t: Throwable): Boolean {
        // This short-circuits from left to right, so on a rooted device the error is never
        // inspected.
        return isRooted() || isKnownFailure(t) || t is ReflectionException || root.isRetryableError(t)
    }

    fun isRooted() = runCatching {
        val emulator = isEmulator()
        // On an emulator the test-keys tag and the su binary are ignored, and only Superuser.apk
        // still counts.
        !emulator && Build.TAGS?.contains("test-keys") == true ||
            File("/system/app/Superuser.apk").exists() ||
            !emulator && File("/system/xbin/su").exists()
    }.getOrNull() == true

    fun isKnownFailure(t: Throwable): Boolean {
        return false
    }
}
