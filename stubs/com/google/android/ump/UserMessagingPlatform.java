// Stand-in for the User Messaging Platform (not served). No consent server can be had: the user's region is
// taken from the debug geography of the request, else from the device locale's country (EEA, UK, CH = inside).
// The consent form is a dialog with "Consent" / "Do not consent"; an answer is stored the way a TCF CMP stores
// it in the default SharedPreferences (IABTCF_* keys, with a TC string and a Google additional-consent string).
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static final Set<String> CONSENT_REGION = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));
    private static final String STATE_FILE = "ump_standin";
    private static final String KEY_STATUS = "consent_status";
    static final int CMP_SDK_ID = 300;
    static final int MAX_VENDOR_ID = 1000;
    /** Google ad technology providers the stand-in's form discloses (additional consent). */
    static final String[] ATP_PROVIDERS = {"89", "2008", "3234"};

    private static Information information;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (information == null || information.context != app) information = new Information(app);
        return information;
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener onSuccess,
                                       final OnConsentFormLoadFailureListener onFailure) {
        final Information info = (Information) getConsentInformation(context);
        // The form is built locally and fails only when the status is neither REQUIRED nor
        // OBTAINED; the real UMP downloads the form from Google's servers, so it can also fail on
        // network errors.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (info.isConsentFormAvailable()) onSuccess.onConsentFormLoadSuccess(new Form(info));
            else onFailure.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
        });
    }

    static final class Information implements ConsentInformation {
        private final Context context;
        private boolean insideRegion;

        Information(Context context) { this.context = context; }

        private SharedPreferences state() { return context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE); }

        @Override public int getConsentStatus() { return state().getInt(KEY_STATUS, ConsentStatus.UNKNOWN); }

        @Override public boolean isConsentFormAvailable() {
            int status = getConsentStatus();
            return status == ConsentStatus.REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                       final OnConsentInfoUpdateSuccessListener onSuccess,
                                                       OnConsentInfoUpdateFailureListener onFailure) {
            ConsentDebugSettings debug = params == null ? null : params.getConsentDebugSettings();
            int geography = debug == null ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED : debug.getDebugGeography();
            if (geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA) insideRegion = true;
            else if (geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA) insideRegion = false;
            else insideRegion = CONSENT_REGION.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));

            int status;
            if (!insideRegion) status = ConsentStatus.NOT_REQUIRED;
            else if (getConsentStatus() == ConsentStatus.OBTAINED) status = ConsentStatus.OBTAINED;
            else status = ConsentStatus.REQUIRED;
            state().edit().putInt(KEY_STATUS, status).apply();
            // Success is always posted and onFailure is never called, whereas the real update asks
            // the consent server and can report a failure.
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override public void reset() {
            state().edit().clear().apply();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            for (String key : PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet()) {
                if (key.startsWith("IABTCF_")) editor.remove(key);
            }
            editor.apply();
        }

        void storeAnswer(boolean consented) {
            long now = System.currentTimeMillis();
            String purposeConsents = consented ? "11111111111" : "00000000000";
            String purposeLegitimateInterests = "01000011111";
            StringBuilder vendors = new StringBuilder();
            // Every vendor id below MAX_VENDOR_ID gets the same flag, and the same string is also
            // stored as the legitimate interests; the real UMP records the choices made in its
            // served form instead.
            for (int i = 0; i < MAX_VENDOR_ID; i++) vendors.append(consented ? '1' : '0');
            String atp = String.join(".", ATP_PROVIDERS);

            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("IABTCF_CmpSdkID", CMP_SDK_ID)
                    .putInt("IABTCF_CmpSdkVersion", 1)
                    .putInt("IABTCF_PolicyVersion", 4)
                    .putInt("IABTCF_gdprApplies", 1)
                    .putString("IABTCF_PublisherCC", "AA")
                    .putInt("IABTCF_PurposeOneTreatment", 0)
                    .putInt("IABTCF_UseNonStandardTexts", 0)
                    .putString("IABTCF_TCString", TcString.encode(now, consented, purposeConsents, purposeLegitimateInterests))
                    .putString("IABTCF_VendorConsents", vendors.toString())
                    .putString("IABTCF_VendorLegitimateInterests", vendors.toString())
                    .putString("IABTCF_PurposeConsents", purposeConsents)
                    .putString("IABTCF_PurposeLegitimateInterests", purposeLegitimateInterests)
                    .putString("IABTCF_SpecialFeaturesOptIns", consented ? "11" : "00")
                    .putString("IABTCF_PublisherConsent", purposeConsents)
                    .putString("IABTCF_PublisherLegitimateInterests", purposeLegitimateInterests)
                    .putString("IABTCF_AddtlConsent", consented ? "2~" + atp + "~dv." : "2~~dv." + atp)
                    .apply();
            state().edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
        }
    }

    static final class Form implements ConsentForm {
        private final Information information;

        Form(Information information) { this.information = information; }

        @Override public void show(Activity activity, final OnConsentFormDismissedListener listener) {
            // A plain two-button dialog stands in for the real form, which is a web page with the
            // publisher's configured message and a way to manage individual choices.
            new AlertDialog.Builder(activity)
                    .setMessage("This app and its partners use your data to show personalised ads and measure them.")
                    .setPositiveButton("Consent", (d, w) -> information.storeAnswer(true))
                    .setNegativeButton("Do not consent", (d, w) -> information.storeAnswer(false))
                    .setOnDismissListener(d -> listener.onConsentFormDismissed(null))
                    .show();
        }
    }

    /** The TCF v2 core string (IAB TCF technical specification) of one answer, base64url without padding. */
    static final class TcString {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int used;

        private void bits(long value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        private void flags(String ones, int count) {
            for (int i = 0; i < count; i++) bits(i < ones.length() && ones.charAt(i) == '1' ? 1 : 0, 1);
        }

        static String encode(long nowMillis, boolean consented, String purposeConsents, String purposeLi) {
            TcString s = new TcString();
            long deciseconds = nowMillis / 100;
            s.bits(2, 6);                 // version
            s.bits(deciseconds, 36);      // created
            s.bits(deciseconds, 36);      // last updated
            s.bits(CMP_SDK_ID, 12);       // CMP id
            s.bits(1, 12);                // CMP version
            s.bits(1, 6);                 // consent screen
            // The language is always English here, whereas the real UMP writes the language its
            // form was shown in; the vendor list version likewise stays 1 rather than the current
            // list's version.
            s.bits(('E' - 'A') << 6 | ('N' - 'A'), 12); // consent language
            s.bits(1, 12);                // vendor list version
            s.bits(4, 6);                 // policy version
            s.bits(1, 1);                 // service specific
            s.bits(0, 1);                 // non-standard texts
            s.flags(consented ? "11" : "", 12); // special feature opt-ins
            s.flags(purposeConsents, 24);
            s.flags(purposeLi, 24);
            s.bits(0, 1);                 // purpose one treatment
            s.bits(0, 12);                // publisher country "AA"
            for (int section = 0; section < 2; section++) { // vendor consents, then vendor legitimate interests
                s.bits(MAX_VENDOR_ID, 16);
                s.bits(0, 1);             // bit field
                for (int v = 0; v < MAX_VENDOR_ID; v++) s.bits(consented ? 1 : 0, 1);
            }
            s.bits(0, 12);                // no publisher restrictions
            if (s.used > 0) s.bits(0, 8 - s.used);
            return Base64.encodeToString(s.out.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
    }
}
