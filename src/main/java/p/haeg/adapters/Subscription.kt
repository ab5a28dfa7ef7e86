/*
 * The private setter makes dispose one-way: once the callback is dropped, it cannot be set again
 * on this object.
 */
package p.haeg.adapters

/**
 * A callback for one event key, subscribed and unsubscribed as a unit on CoroutineEventBus; dispose
 * drops the callback.
 */
class Subscription<T>(val eventKey: EventKey, callback: (payload: T) -> Unit) {
    var callback: ((payload: T) -> Unit)? = callback
        private set

    fun dispose() {
        callback = null
    }
}
