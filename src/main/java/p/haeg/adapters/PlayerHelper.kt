/*
 * Constructing it subscribes at once. The callback ignores the event's payload and passes the
 * player as it is at that moment, which is null once the player has been collected.
 */
package p.haeg.adapters

/**
 * Joins a player adapter to the event bus: when the engine publishes AD_BLOCKED, onBlock gets the
 * watched player. release unsubscribes.
 */
internal class PlayerHelper(
    private val eventBus: CoroutineEventBus,
    private val playerParams: PlayerParams,
    onBlock: (Any?) -> Unit
) {
    private val subscription = Subscription<Any?>(EventKey.AD_BLOCKED) { onBlock(playerParams.player) }

    init {
        eventBus.subscribe(subscription)
    }

    /**
     * Removes the same Subscription object that was made at construction.
     */
    fun release() {
        eventBus.unsubscribe(subscription)
    }
}
