/*
 * Receives refreshed Firebase push tokens and registers them with the backend API, together with
 * the app codename and the stored device token. onNewToken passes the token to sendTokenToServer,
 * which waits for the request to finish. Only when the response has errorCode 0 does it save the
 * current app version code and the new push token in preferences.
 */
package com.tordato.countryradios.messaging

import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.google.firebase.messaging.FirebaseMessagingService

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        try {
            Timber.d("Refreshed token in Firebase")
            sendTokenToServer(token)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendTokenToServer(firebasePushToken: String) {
        val appCodename = AppSettingsManager.appCodename
        val deviceToken = Preferences.getDeviceToken()
        try {
            val registerPushTokenCancellableTask = API.registerPushToken(appCodename, deviceToken, firebasePushToken, null)
            // get() blocks until the request finishes; a null task or null response leaves the
            // stored settings unchanged.
            val response = registerPushTokenCancellableTask?.get()
            if (response != null) {
                if (response.errorCode == 0) {
                    PreferencesHelpers.setIntSetting(applicationContext, R.string.pref_key_push_token_app_version, MyApplication.getInstance().versionCode)
                    Preferences.setPushToken(firebasePushToken)
                }
            }
        } catch (e: Exception) {
            // Failures are only printed, and the new token is not saved.
            e.printStackTrace()
        }
    }
}
