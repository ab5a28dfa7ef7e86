// Stand-in for Google Mobile Ads: the shared ad server of the stand-in SDK. No ad network can be had here,
// so every request is answered on the main looper by this class: an ad unit in noFillAdUnits gets
// error 3 (no fill), an empty ad unit id gets error 1 (invalid request), any other one gets an ad.
// Shown ads report paidValueMicros (USD, ESTIMATED) through their OnPaidEventListener.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AdStandIn {
    public static final Set<String> noFillAdUnits = Collections.synchronizedSet(new HashSet<String>());
    public static volatile long paidValueMicros = 1000L;
    /** The requests made, by ad unit id, in the order they arrived. */
    public static final java.util.List<java.util.Map.Entry<String, AdRequest>> requests =
            Collections.synchronizedList(new java.util.ArrayList<java.util.Map.Entry<String, AdRequest>>());

    private AdStandIn() {}

    public interface Answer {
        void onLoaded();
        void onFailed(LoadAdError error);
    }

    static void request(final String adUnitId, AdRequest request, final Answer answer) {
        requests.add(new java.util.AbstractMap.SimpleEntry<>(adUnitId, request));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    answer.onFailed(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", MobileAds.ERROR_DOMAIN));
                } else if (noFillAdUnits.contains(adUnitId)) {
                    answer.onFailed(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill", MobileAds.ERROR_DOMAIN));
                } else {
                    answer.onLoaded();
                }
            }
        });
    }

    public static void reportPaid(OnPaidEventListener listener) {
        if (listener != null) {
            listener.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", paidValueMicros));
        }
    }

    /** The placeholder an ad shows: a solid colour with the word "Ad". */
    static android.widget.TextView placeholder(android.content.Context context) {
        android.widget.TextView view = new android.widget.TextView(context);
        view.setText("Ad");
        view.setGravity(android.view.Gravity.CENTER);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(0xFF607D8B);
        return view;
    }
}
