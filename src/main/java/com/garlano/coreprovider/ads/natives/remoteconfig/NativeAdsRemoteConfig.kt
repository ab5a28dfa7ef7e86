package com.garlano.coreprovider.ads.natives.remoteconfig

/**
 * Holds one enableOnSession value with presets 0 and 1. DEFAULT is a getter returning NEVER_SHOW.
 */
data class NativeAdsRemoteConfig(
        val enableOnSession: Int
) {
    companion object {
        val NEVER_SHOW = NativeAdsRemoteConfig(0)
        val ALWAYS_SHOW = NativeAdsRemoteConfig(1)
        val DEFAULT get() = NEVER_SHOW
    }
}
