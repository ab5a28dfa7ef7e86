@file:JvmName("BillingModuleImplKt")

package com.garlano.coreprovider.billing

import android.app.Activity
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.SkuDetailsResult

/**
 * Posts to the UI thread, so billing callbacks on any thread can call this.
 */
internal fun Activity.showErrorToast(msg: String) {
    runOnUiThread {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

private fun SkuDetailsResult.isServiceUnavailable(): Boolean {
    return billingResult.isServiceUnavailable()
}

private fun ProductDetailsResult.isServiceUnavailable(): Boolean {
    return billingResult.isServiceUnavailable()
}

/**
 * Only SERVICE_UNAVAILABLE counts; other error codes return false.
 */
private fun BillingResult.isServiceUnavailable(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
}
