package com.garlano.ituner.application.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.garlano.coreprovider.cast.GoogleCastVolumeHelper;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.rater.RaterFragment;
import com.garlano.itunerlib.R;

/**
 * Two-step rating flow: an "enjoy?" question and then a "rate?" question. Only the listener
 * callbacks end the flow.
 */
public class RaterActivity extends AppCompatActivity implements RaterFragment.RaterFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rater);
    }

    /**
     * The enjoy step is shown on every start, so coming back from the store or from background
     * restarts at the first question.
     */
    @Override
    public void onStart() {
        super.onStart();
        showEnjoyFragment();
    }

    private void showEnjoyFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, RaterFragment.newInstance(RaterFragment.TYPE_ENJOY))
                .commit();
    }

    private void showRateFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, RaterFragment.newInstance(RaterFragment.TYPE_RATE))
                .commit();
    }

    @Override
    public void onEnjoyResult(boolean enjoying) {
        if (enjoying) {
            showRateFragment();
        } else {
            // Answering no to enjoyment still counts as using the rater.
            finish();
            MyApplication.getInstance().getAppUsageTrackerModule().raterUsed();
        }
    }

    @Override
    public void onRateResult(boolean rating) {
        if (rating) {
            String appUrl = AppSettingsManager.getInstance().getAppStoreUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            // The rater is marked used only when an app can open the store URL. Otherwise the flow
            // just closes and may be shown again.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                MyApplication.getInstance().getAppUsageTrackerModule().raterUsed();
            }
        }

        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return GoogleCastVolumeHelper.INSTANCE.processVolumeEvents(event) || super.dispatchKeyEvent(event);
    }
}
