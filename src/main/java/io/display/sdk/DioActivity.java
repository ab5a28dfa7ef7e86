package io.display.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.display.sdk.ads.AdUnit;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.exceptions.DioSdkInternalException;

/**
 * Shows a full-screen ad ("cmd" renderAdComponents, with placementId and requestId) or carries out
 * a click redirect for an ad whose context is not an activity ("cmd" redirect).
 */
public class DioActivity extends DioGenericActivity {
    public AdUnit ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("redirect".equals(intent.getStringExtra("cmd"))) {
            String clk = intent.getStringExtra("clk");
            if (intent.hasExtra("appId")) redirectToApp(clk, intent.getStringExtra("appId"), intent.getStringExtra("cpnId"));
            else doExtRedirect(clk);
            finish();
            return;
        }
        try {
            ad = Controller.getInstance().getPlacement(intent.getStringExtra("placementId"))
                    .getAdRequestById(intent.getStringExtra("requestId")).getAdProvider().getAd();
            ad.render(this);
        } catch (DioSdkException | DioSdkInternalException e) {
            Log.e("io.display.sdk", "Cannot show ad: " + e.getMessage());
            if (ad != null && ad.eventListener != null) ad.eventListener.onFailedToShow(ad);
            ad = null;
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ad != null) ad.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ad != null) ad.activityResumed();
    }

    /**
     * Leaving the activity, by the close button, the creative or back, closes the ad.
     */
    @Override
    protected void onDestroy() {
        if (ad != null) {
            ad.close();
            ad.detachActivityRefs();
            ad = null;
        }
        super.onDestroy();
    }
}
