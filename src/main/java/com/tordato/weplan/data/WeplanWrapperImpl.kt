/*
 * Decides whether and when to start the Weplan SDK, based on non-blank client credentials, a
 * consent callback and the fine location permission. tryInit reads consent off the main thread. If
 * permission is already granted it enables the SDK at once through firstInit; otherwise it
 * registers a process lifecycle observer. That observer rechecks consent and permission on every
 * resume, enables the SDK at most once and then removes itself. firstInit only logs the SDK's
 * success or error callback.
 */
package com.tordato.weplan.data

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.garlano.weplan.data.WeplanWrapper
import com.zalrobex.weplansdk.WeplanSdk
import com.zalrobex.weplansdk.WeplanSdkCallback
import com.zalrobex.weplansdk.init.WeplanSdkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

class WeplanWrapperImpl(
    private val application: Application,
    private val clientId: String,
    private val clientSecret: String,
    private val getUserConsent: () -> Boolean
) : WeplanWrapper {
    override val hasLocationPermission: Boolean
        get() = ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Blank credentials give false without asking the SDK.
     */
    override fun isSdkProcess(): Boolean = hasClientCredentials && WeplanSdk.isSdkProcess(application)

    override fun disable() = WeplanSdk.disable(application)

    override fun tryInit() {
        // A blank id or secret means nothing is launched, neither init nor observer.
        if (!hasClientCredentials) return

        GlobalScope.launch {
            // The consent callback may block, so it runs on the IO dispatcher; a false result ends
            // the coroutine with no later retry.
            val hasConsentNow = withContext(Dispatchers.IO) {
                getUserConsent()
            }

            if (hasConsentNow) {
                if (hasLocationPermission) {
                    firstInit()
                } else {
                    // The lifecycle observer is registered from the main dispatcher rather than
                    // the background coroutine.
                    launch(Dispatchers.Main) {
                        observeLocationPermission()
                    }
                }
            }
        }
    }

    private val hasClientCredentials: Boolean
        get() = clientId.isNotBlank() && clientSecret.isNotBlank()

    private fun firstInit() {
        // Repeats the credential check because firstInit is also reached from the observer path.
        if (!hasClientCredentials) return

        WeplanSdk.withContext(application)
            .withClientId(clientId)
            .withClientSecret(clientSecret)
            .listening(object : WeplanSdkCallback {
                override fun onSdkInit() {
                    Timber.d("Weplan init success")
                }

                override fun onSdkError(ex: WeplanSdkException) {
                    Timber.w("Weplan init error => $ex")
                }
            })
            .enable()
    }

    // Initializes the SDK once the app resumes with consent and location permission granted
    private fun observeLocationPermission() {
        // Resume coroutines can be suspended on the consent read at the same time; after the first
        // one passes, this flag makes any later one skip init.
        val hasRunOnce = AtomicBoolean(false)
        val lifecycle = ProcessLifecycleOwner.get().lifecycle

        val observer = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // Captures the observer, because inside the launched coroutine `this` is the
                // coroutine scope.
                val thisObserver = this
                owner.lifecycleScope.launch {
                    val hasUserConsentNow = withContext(Dispatchers.IO) {
                        getUserConsent()
                    }

                    // Example: a resume with consent but permission still denied leaves the
                    // observer registered, so the next resume checks again.
                    if (!hasRunOnce.get() && hasUserConsentNow && hasLocationPermission) {
                        hasRunOnce.set(true)
                        GlobalScope.launch(Dispatchers.IO) {
                            firstInit()
                        }
                        lifecycle.removeObserver(thisObserver)
                    }
                }
            }
        }

        lifecycle.addObserver(observer)
    }
}
