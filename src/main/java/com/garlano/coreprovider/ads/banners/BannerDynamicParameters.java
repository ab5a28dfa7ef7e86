/*
 * Contract with a single getter; the returned time is in milliseconds.
 */
package com.garlano.coreprovider.ads.banners;

/**
 * Banner rules that may change while the app runs (remote values), read on every use.
 */
public interface BannerDynamicParameters {
    long getRestartTimeMillis();
}
