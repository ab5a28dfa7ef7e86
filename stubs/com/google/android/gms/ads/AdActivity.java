// Stand-in for Google Mobile Ads: AdActivity, the full-screen placeholder of interstitial and app-open ads.
// Tapping it closes it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;

public class AdActivity extends Activity {
    static final String EXTRA_AD = "com.google.android.gms.ads.standin.AD";

    private FullScreenAd ad;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = FullScreenAd.SHOWING.remove(getIntent().getIntExtra(EXTRA_AD, -1));
        if (ad == null) {
            finish();
            return;
        }
        android.view.View placeholder = AdStandIn.placeholder(this);
        placeholder.setOnClickListener(v -> finish());
        setContentView(placeholder);
        ad.onActivityShown();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (ad != null && isFinishing()) ad.onActivityClosed();
    }
}
