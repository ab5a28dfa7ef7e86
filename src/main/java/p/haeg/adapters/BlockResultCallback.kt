/*
 * onResult runs onDone on the caller's thread, once for every call it gets.
 */
package p.haeg.adapters

/**
 * Handed to AdListener.onBlockResults; the listener calls onResult once it has dealt with the blocked
 * URLs, which lets the checker report and change the ad's state.
 */
class BlockResultCallback(private val onDone: Runnable) {
    fun onResult() = onDone.run()
}
