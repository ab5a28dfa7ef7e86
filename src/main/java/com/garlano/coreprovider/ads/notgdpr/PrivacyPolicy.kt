/*
 * Opens the privacy policy through an ACTION_VIEW intent on a link read from string resources.
 */
package com.garlano.coreprovider.ads.notgdpr

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garlano.coreprovider.ads.R
import timber.log.Timber

object PrivacyPolicy {
    /**
     * Opens the privacy policy page in the browser.
     */
    @JvmStatic
    fun showScreen(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_policy_url)))
        // Starting an activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no app can handle the link, the failure is only logged and nothing is shown.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "No browser to show the privacy policy")
        }
    }
}
