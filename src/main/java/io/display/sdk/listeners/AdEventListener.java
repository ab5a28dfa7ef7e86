/*
 * Callbacks over a shown ad's life. VastAd reports completion and playback failures through it.
 */
package io.display.sdk.listeners;

import io.display.sdk.ads.Ad;

public interface AdEventListener {
    void onShown(Ad ad);

    void onFailedToShow(Ad ad);

    void onClicked(Ad ad);

    void onClosed(Ad ad);

    void onAdCompleted(Ad ad);
}
