/*
 * A placement that builds a new BannerAdContainer for itself and the given request id on each
 * call.
 */
package io.display.sdk;

import android.content.Context;

import io.display.sdk.ads.BannerAdContainer;

public class BannerPlacement extends Placement {
    public BannerPlacement(String id) {
        super(id);
    }

    public BannerAdContainer getBannerContainer(Context context, String requestId) {
        return new BannerAdContainer(context, this, requestId);
    }
}
