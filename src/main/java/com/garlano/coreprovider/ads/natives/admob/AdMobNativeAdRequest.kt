package com.garlano.coreprovider.ads.natives.admob

import com.google.android.gms.ads.nativead.NativeAd

@Suppress("KDocMissingDocumentation")
internal fun NativeAd.hasIcon() = icon != null

/**
 * True when the ad has video content or at least one image, either of which needs a media view to
 * show.
 */
@Suppress("KDocMissingDocumentation")
internal fun NativeAd.needsMediaView() =
    (mediaContent?.videoController?.hasVideoContent() == true || images.isNotEmpty())
