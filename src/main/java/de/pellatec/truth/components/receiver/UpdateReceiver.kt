package de.pellatec.truth.components.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import de.pellatec.truth.CoroutineScopeProvider
import de.pellatec.truth.ReceiverUpdateLambda
import de.pellatec.truth.UpdateLambda

/**
 * Receives the location updates the SDK requested with a PendingIntent.
 */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pending: PendingResult? = goAsync()
        val update = ReceiverUpdateLambda(this, intent, context.applicationContext)
        CoroutineScopeProvider.scope.launch {
            try {
                update()
            } finally {
                pending?.finish()
            }
        }
    }

    suspend fun handleUpdate(intent: Intent, onLocation: UpdateLambda) {
        if (!LocationResult.hasResult(intent)) return
        LocationResult.extractResult(intent)?.lastLocation?.let { onLocation(it) }
    }

    companion object {
        const val ACTION_UPDATE = "de.pellatec.truth.action.LOCATION_UPDATE"
    }
}
