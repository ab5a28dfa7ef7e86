/*
 * Supplies the cast framework's options. Only the receiver application id is set, read from string
 * resources on each call, and no extra session providers are added.
 */
package com.garlano.coreprovider.cast

import android.content.Context

import com.garlano.coreprovider.R
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * The cast framework's options for this app, named in the manifest's
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME meta-data: the receiver
 * application is [R.string.chromecast_app_id].
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(context.getString(R.string.chromecast_app_id))
            .build()

    /**
     * Returning null adds no session providers beyond the framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
