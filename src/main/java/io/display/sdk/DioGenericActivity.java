package io.display.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.display.sdk.ads.AdUnit;

/**
 * Base of the SDK's activities: click redirects and the back-button lock used while a video
 * plays.
 */
public class DioGenericActivity extends Activity {
    public boolean backEnabled = true;

    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    @Override
    public void onBackPressed() {
        if (backEnabled) super.onBackPressed();
    }

    public void doExtRedirect(String clk) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clk)));
        } catch (ActivityNotFoundException e) {
            Log.e("io.display.sdk", "No activity for " + clk);
        }
    }

    /**
     * The click URL is pinged and the advertised app opened in the store, with the campaign as
     * referrer; without a store the click URL is opened instead.
     */
    public void redirectToApp(String clk, String appId, String cpnId) {
        AdUnit.callBeacon(clk);
        String uri = "market://details?id=" + Uri.encode(appId);
        if (cpnId != null && !cpnId.isEmpty()) uri += "&referrer=" + Uri.encode(cpnId);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            doExtRedirect(clk);
        }
    }
}
