/*
 * Provides helpers for the billing code. One shows a short toast posted to the activity's UI
 * thread, so it can be called from any thread. The others check whether a SKU or product details
 * query failed because the billing service was unavailable, and both overloads share one private
 * response-code test.
 */
@file:JvmName("BillingModuleImplKt")

package com.garlano.coreprovider.billing

import android.app.Activity
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.SkuDetailsResult

internal fun showErrorToast(activity: Activity, msg: String) {
    activity.runOnUiThread {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}

internal fun isServiceUnavailable(result: SkuDetailsResult): Boolean {
    return result.billingResult.isServiceUnavailable()
}

internal fun isServiceUnavailable(result: ProductDetailsResult): Boolean {
    return result.billingResult.isServiceUnavailable()
}

private fun BillingResult.isServiceUnavailable(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
}
