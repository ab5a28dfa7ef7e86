/*
 * Callback for the outcome of loading an ad. A failure carries no ad and no reason.
 */
package io.display.sdk.listeners;

import io.display.sdk.ads.Ad;

public interface AdLoadListener {
    void onLoaded(Ad ad);

    void onFailedToLoad();
}
