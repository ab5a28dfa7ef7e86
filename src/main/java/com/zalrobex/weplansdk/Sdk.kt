/*
 * A process-wide publish and subscribe channel for SDK run status. post records the status and
 * then hands it, on the posting thread, to every registered listener in turn.
 */
package com.zalrobex.weplansdk

import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's event channels. */
object Sdk {
    object Events {
        /** Tells the SDK controller to start or end a run; keeps the last status posted. */
        object Controller {
            /**
             * CopyOnWriteArrayList lets listeners register or unregister during a post without a
             * ConcurrentModificationException, because each post iterates a snapshot.
             */
            private val listeners = CopyOnWriteArrayList<(SdkStatus) -> Unit>()

            @Volatile
            var lastStatus: SdkStatus? = null
                private set

            fun post(status: SdkStatus) {
                // The status is stored before listeners run, so it stays recorded even if a
                // listener throws and stops the loop. A listener registered later gets no replay
                // and must read lastStatus itself.
                lastStatus = status
                listeners.forEach { it(status) }
            }

            fun register(listener: (SdkStatus) -> Unit) {
                listeners.add(listener)
            }

            /**
             * Removal is by equality, so the same lambda instance that was passed to register must
             * be passed here.
             */
            fun unregister(listener: (SdkStatus) -> Unit) {
                listeners.remove(listener)
            }
        }
    }
}
