package com.garlano.coreprovider.cast

import android.os.Build
import android.util.Log
import android.view.KeyEvent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession

private val TAG = GoogleCastVolumeHelper::class.java.simpleName

object GoogleCastVolumeHelper {
    /**
     * Evaluated once, when the object is first loaded.
     */
    private val castCanProcessVolumeButtons = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /*
     * Adjusts the volume of the current cast session from the hardware volume keys
     * on devices older than Marshmallow. Returns true when the event was consumed.
     */
    fun processVolumeEvents(event: KeyEvent?): Boolean {
        // Cannot process obviously - drop event.
        if (event == null) {
            return false
        }
        // This is Marshmallow and higher, all events already handled by Android.
        if (castCanProcessVolumeButtons) {
            return false
        }
        val castSession = castSession ?: return false
        return try {
            // Holds the action code, not a boolean; only ACTION_DOWN changes the volume, so each
            // press steps once and the key-up is ignored.
            val isUpAction = event.action
            val eventCode = event.keyCode
            when (eventCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> if (isUpAction == KeyEvent.ACTION_DOWN) {
                    // Steps by 0.1 within 0.0 to 1.0, e.g. 0.95 becomes 1.0 instead of 1.05.
                    castSession.volume = (castSession.volume + 0.1).coerceAtMost(1.0)
                    true
                } else {
                    false
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> if (isUpAction == KeyEvent.ACTION_DOWN) {
                    castSession.volume = (castSession.volume - 0.1).coerceAtLeast(0.0)
                    true
                } else {
                    false
                }
                else -> false
            }
        } catch (ex: Exception) {
            Log.d(TAG, "Exception while processing volume buttons", ex)
            false
        }
    }

    /**
     * Looked up on every access, so a session started or ended since the last key press is picked
     * up.
     */
    private val castSession: CastSession?
        private get() {
            val castContext: CastContext? = try {
                // getSharedInstance can throw, for example when Play services are unavailable;
                // that case is treated as no session.
                CastContext.getSharedInstance()
            } catch (ex: Throwable) {
                Log.e(TAG, "Exception while initializing cast context", ex)
                return null
            }
            return castContext?.sessionManager?.currentCastSession
        }
}
