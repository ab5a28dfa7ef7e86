/*
 * The weak reference lets the player be collected while these params live; player then reads null.
 */
package p.haeg.adapters

import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

/**
 * The video player an ad plays in, held weakly, and the ad's format.
 */
class PlayerParams(player: Any?, val adFormat: AdFormat) {
    private val playerRef = WeakReference(player)

    val player: Any?
        get() = playerRef.get()
}
