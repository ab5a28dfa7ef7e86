/*
 * Sets up a cast button. It reads the receiver application ID from string resources. If that ID is
 * blank, it logs a warning and hides the button. Otherwise it passes the button to the Cast
 * framework's CastButtonFactory.
 */
package com.garlano.coreprovider.cast

import android.content.Context
import android.util.Log
import android.view.View

import androidx.mediarouter.app.MediaRouteButton

import com.garlano.coreprovider.R
import com.google.android.gms.cast.framework.CastButtonFactory

object GoogleCastMediaButton {
    /**
     * Sets up the given [MediaRouteButton] for casting, or hides it when no receiver application ID is configured.
     */
    fun setup(
        applicationContext: Context,
        mediaButton: MediaRouteButton,
    ) {
        val castApplicationId = applicationContext.getString(R.string.chromecast_app_id)
        when {
            castApplicationId.isBlank() -> {
                Log.w(
                    "GoogleCast",
                    "Receiver application ID is not defined - hiding cast button"
                )
                // INVISIBLE keeps the button's layout space, unlike GONE.
                mediaButton.visibility = View.INVISIBLE
            }
            else -> {
                CastButtonFactory.setUpMediaRouteButton(applicationContext, mediaButton)
            }
        }
    }
}
