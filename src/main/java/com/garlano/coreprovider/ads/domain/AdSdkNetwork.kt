/*
 * Names the two ad SDKs that a configuration's type field can select.
 */
package com.garlano.coreprovider.ads.domain

enum class AdSdkNetwork {
    ADMOB,
    HUAWEI,
}
