package com.garlano.ituner.application.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garlano.coreprovider.cast.GoogleCastVolumeHelper;
import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ConsentActivity extends FragmentActivity {

    private static final String TAG = ConsentActivity.class.toString();

    private ProgressBar mLoadingProgress;
    private LinearLayout mConsentLayout;
    private TextView mMessageFirst;
    private TextView mMessageSecond;
    private TextView mMessageThird;
    private TextView mMessageLink;
    private LinearLayout mButtonsLayout;
    private Button btnConsentYes;
    private Button btnConsentNo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consent_ads);

        // progressbar loading
        mLoadingProgress = (ProgressBar) findViewById(R.id.pb_consent_loading);

        // consent
        mConsentLayout = (LinearLayout) findViewById(R.id.cr_consent_layout);
        mMessageFirst = (TextView) findViewById(R.id.tv_message_first);
        mMessageSecond = (TextView) findViewById(R.id.tv_message_second);
        mMessageThird = (TextView) findViewById(R.id.tv_message_third);
        mMessageLink = (TextView) findViewById(R.id.tv_message_link);
        mButtonsLayout = (LinearLayout) findViewById(R.id.cr_consent_buttons);

        btnConsentYes = (Button) findViewById(R.id.btn_consent_yes);
        btnConsentNo = (Button) findViewById(R.id.btn_consent_no);

        // The consent layout stays hidden until remote config has filled in its texts, so
        // placeholder text is never shown.
        showLoading();
        firebaseRemoteConfigFetch();
    }

    private void showLoading() {
        mConsentLayout.setVisibility(View.INVISIBLE);
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    private void showConsentLayout() {
        mLoadingProgress.setVisibility(View.INVISIBLE);
        mConsentLayout.setVisibility(View.VISIBLE);
    }

    public void onCheckTermsAndConditions(View view) {
        showPrivacyPolicy(this);
    }

    /**
     * The activity finishes even if recording consent throws, so the user is never stuck on this
     * screen. The failure is only logged.
     */
    public void onAcceptedConsent(View view) {
        try {
            MyApplication.getInstance().getAdsConsentModule().consentAccepted();
        } catch (Exception e) {
            Log.e(TAG, "Consent error while choosing option 1", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        this.finish();
    }

    public void onRejectedConsent(View view) {
        try {
            MyApplication.getInstance().getAdsConsentModule().consentRejected();
        } catch (Exception e) {
            Log.e(TAG, "Consent error while choosing option 2", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        this.finish();
    }

    private void firebaseRemoteConfigFetch() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Runs whether the fetch succeeded or failed, so the layout is built from activated or
        // default values. Passing the activity scopes the listener to its lifecycle.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            updateUI(firebaseRemoteConfig);
            showConsentLayout();
        });
    }

    /**
     * Fills texts from the pipe-separated "consert_ads" remote config string. Fields 2 to 5 are
     * the messages and link, 6 is the reject label, 7 the accept label, and 1 picks button order.
     * Field 0 is not read. A string with fewer than eight fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private void updateUI(FirebaseRemoteConfig firebaseRemoteConfig) {
        String consentAds = firebaseRemoteConfig.getString("consert_ads");

        if (consentAds != null) {
            // split line
            String[] lineData = consentAds.split("\\|");

            String appName = getString(R.string.app_name);

            if (mMessageFirst != null) {
                String message = lineData[2].replace("-app_name-", appName);
                mMessageFirst.setText(message);
            }

            if (mMessageSecond != null) {
                String message = lineData[3].replace("-app_name-", appName);
                mMessageSecond.setText(message);
            }

            if (mMessageThird != null) {
                String message = lineData[4].replace("-app_name-", appName);
                mMessageThird.setText(message);
            }

            if (mMessageLink != null) {
                String message = lineData[5].replace("-app_name-", appName);
                mMessageLink.setText(message);
            }

            if (btnConsentYes != null) {
                String message = lineData[7].replace("-app_name-", appName);
                btnConsentYes.setText(message);
            }

            if (btnConsentNo != null) {
                String message = lineData[6].replace("-app_name-", appName);
                btnConsentNo.setText(message);
            }

            // Buttons are removed and re-added so their order follows field 1. If field 1 is
            // neither "1" nor "2", no buttons are shown and the user has no way to choose.
            mButtonsLayout.removeAllViews();

            // option 2: reject button first
            if (lineData[1].equalsIgnoreCase("2")) {
                mButtonsLayout.addView(btnConsentNo);
                mButtonsLayout.addView(btnConsentYes);
            }
            // option 1: accept button first
            else if (lineData[1].equalsIgnoreCase("1")) {
                mButtonsLayout.addView(btnConsentYes);
                mButtonsLayout.addView(btnConsentNo);
            }
        }
    }

    /**
     * Static so other screens can open the policy dialog. Any inflation or WebView failure is
     * logged instead of crashing the caller.
     */
    public static void showPrivacyPolicy(final Context context) {
        try {
            View webviewDialog = LayoutInflater.from(context).inflate(R.layout.webviewpreference_layout, null);
            final ProgressBar loading = (ProgressBar) webviewDialog.findViewById(R.id.progress_bar);
            final WebView engine = (WebView) webviewDialog.findViewById(R.id.webview);

            engine.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The spinner hides on the first finished page load and is not shown again for
                    // later navigations.
                    if (loading != null) {
                        loading.setVisibility(View.GONE);
                    }
                }
            });

            engine.getSettings().setJavaScriptEnabled(true);
            engine.loadUrl("https://www.vendor-site.example/mobile/privacy-policy/");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(webviewDialog);
            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "Error while loading privacy terms", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Volume keys go to the cast helper first. The normal handling runs only when the helper does
     * not consume the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return GoogleCastVolumeHelper.INSTANCE.processVolumeEvents(event) || super.dispatchKeyEvent(event);
    }
}
