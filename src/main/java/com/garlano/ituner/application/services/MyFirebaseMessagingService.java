package com.garlano.ituner.application.services;

import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.toString();

    @Override
    public void onNewToken(String token) {
        try {
            Log.d(TAG, "Refreshed token in Firebase");
            sendTokenToServer(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks on the API call with get(), so it must run off the main thread; onNewToken is called
     * on a background thread.
     */
    private void sendTokenToServer(String firebaseToken) {
        String appPid = AppSettingsManager.getInstance().getAppCodename();
        String deviceToken = Preferences.getDeviceToken();

        try {
            APIResponse.BaseResponse response = API.registerPushToken(appPid, deviceToken, firebaseToken).get();
            // The token and app version are saved only after the server accepts them with error
            // code 0. A failed send leaves the old values in place.
            if (response != null && response.getErrorCode() == 0) {
                PreferencesHelpers.setIntSetting(this, R.string.pref_key_push_token_app_version, MyApplication.getInstance().getVersionCode());
                Preferences.setPushToken(firebaseToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
