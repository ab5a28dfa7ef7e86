/*
 * Subclasses reach the player through playerParams and use castAndInvoke to get its type. A player
 * of another type, or one already collected (null), is skipped, because isInstance(null) is false.
 */
package p.haeg.adapters

/**
 * Base of the adapters that act on an ad's video player: block stops the player when the engine
 * blocks the ad.
 */
abstract class BasePlayerAdapter(protected val playerParams: PlayerParams) {

    abstract fun block(playerData: Any?)

    abstract fun releaseResources()

    /** Runs action with obj as a cls; nothing happens when obj is not one. */
    fun <T> castAndInvoke(cls: Class<T>, obj: Any?, action: (T) -> Unit) {
        if (cls.isInstance(obj)) action(cls.cast(obj))
    }

    fun logException(e: Exception) = Logger.log(e)
}
