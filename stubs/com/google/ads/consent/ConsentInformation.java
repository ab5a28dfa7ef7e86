// Stand-in for the Google consent library (not served). No consent server can be had: the user counts as
// inside the EEA per the debug geography, else per the device locale's country (EEA, UK, CH) - unknown
// counts as inside. The status the app sets is kept in the SharedPreferences file "consent_standin".
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    private static final List<String> EEA = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");
    private static ConsentInformation instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final List<String> testDevices = new ArrayList<>();
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("consent_standin", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new ConsentInformation(context);
        return instance;
    }

    /**
     * The ids are only kept: here the debug geography holds on any device, while the Google
     * consent library applies it only to test devices.
     */
    public void addTestDevice(String deviceId) { testDevices.add(deviceId); }

    public void setDebugGeography(DebugGeography geography) { debugGeography = geography; }

    public boolean isRequestLocationInEeaOrUnknown() {
        switch (debugGeography) {
            case DEBUG_GEOGRAPHY_EEA: return true;
            case DEBUG_GEOGRAPHY_NOT_EEA: return false;
            default:
                String country = Locale.getDefault().getCountry();
                return country.isEmpty() || EEA.contains(country.toUpperCase(Locale.ROOT));
        }
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    /**
     * publisherIds is ignored; the Google consent library sends them to its server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }
}
