/*
 * Contract for banner ads that supply their view, or throw AdViewException.
 */
package io.display.sdk.ads.supers;

import android.view.View;

import io.display.sdk.exceptions.AdViewException;

public interface BannerAdInterface {
    View getView() throws AdViewException;
}
