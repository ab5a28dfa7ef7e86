/*
 * Binds an UpdateReceiver, intent and context so that invoking it later suspends on handleUpdate
 * with a new UpdateLambda.
 */
package de.pellatec.truth

import android.content.Context
import android.content.Intent
import de.pellatec.truth.components.receiver.UpdateReceiver

class ReceiverUpdateLambda(val receiver: UpdateReceiver, val intent: Intent, val context: Context) {
    suspend operator fun invoke() {
        receiver.handleUpdate(intent, UpdateLambda(context))
    }
}
