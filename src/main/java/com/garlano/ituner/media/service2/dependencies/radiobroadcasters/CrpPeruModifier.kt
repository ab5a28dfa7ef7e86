/*
 * Rebuilds a stream URL with the same query parameters. Any parameter whose whole value is the
 * placeholder gets an app-prefixed UUID instead. That UUID is made once and stored in preferences,
 * so every later stream reuses it.
 */
package com.garlano.ituner.media.service2.dependencies.radiobroadcasters

import android.app.Application
import android.net.Uri
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import java.util.Locale
import java.util.UUID

class CrpPeruModifier(private val application: Application) : StreamModifier {

    override fun modifyStream(streamToPlay: String): String {
        val stream = Uri.parse(streamToPlay)

        // The query is cleared and built again key by key. Because queryParameterNames is a set
        // and getQueryParameter returns the first value, a repeated key ends up only once.
        val newStream = stream.buildUpon().clearQuery()
        for (key in stream.queryParameterNames) {
            var value = stream.getQueryParameter(key)
            // Only an exact match is replaced, so the value becomes "app:" followed by the UUID; a
            // value holding the placeholder inside other text is kept as it is.
            if (value == "\${TRITON_LSID}") {
                value = value?.replace("\${TRITON_LSID}", "app:${getTritonUuid()}", ignoreCase = false)
            }

            newStream.appendQueryParameter(key, value)
        }

        return newStream.build().toString()
    }

    private fun getTritonUuid(): String {
        var uuid = PreferencesHelpers.getStringSetting(application, R.string.pref_key_other_crp_triton_lsid, null)
        // The UUID is upper-cased with Locale.US and saved, so the same id is sent from then on.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().toUpperCase(Locale.US)

            PreferencesHelpers.setStringSetting(application, R.string.pref_key_other_crp_triton_lsid, uuid)
        }
        return uuid
    }

}
