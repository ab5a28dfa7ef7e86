/*
 * Callback for an ad request: a provider when an ad came back, or nothing.
 */
package io.display.sdk.listeners;

import io.display.sdk.AdProvider;

public interface AdRequestListener {
    void onAdReceived(AdProvider adProvider);

    void onNoAds();
}
