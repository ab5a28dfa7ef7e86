/*
 * Stops an exoplayer2 ExoPlayer passed to block, which is given to PlayerHelper as its callback,
 * and clears its media items. It then keeps the player stopped by stopping it again whenever it
 * reaches the ready state. Class-availability checks come first, so nothing runs when the library
 * is absent.
 */
package p.haeg.adapters

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

internal class ExoPlayerAdapter2(eventBus: CoroutineEventBus, playerParams: PlayerParams) :
    BasePlayerAdapter(playerParams) {

    private val playerHelper = PlayerHelper(eventBus, playerParams, this::block)

    override fun releaseResources() {
        playerHelper.release()
    }

    override fun block(playerData: Any?) {
        if (playerData == null) {
            return
        }
        // Checked before the ExoPlayer class literal is resolved, so an app without exoplayer2
        // does not hit a missing-class error.
        if (!ClassUtils.isAvailable("com.google.android.exoplayer2.ExoPlayer")) {
            return
        }
        castAndInvoke(ExoPlayer::class.java, playerData) { player ->
            player?.let {
                stopAndClear(it)

                if (!ClassUtils.isAvailable("com.google.android.exoplayer2.Player")) {
                    return@castAndInvoke
                }

                try {
                    player.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            super.onPlaybackStateChanged(playbackState)
                            // Stop the player again once it becomes ready.
                            if (playbackState == Player.STATE_READY) {
                                stopAndClear(player)
                            }
                        }
                    })
                } catch (e: Exception) {
                    // A registration failure is only logged and does not undo the stop already
                    // done above.
                    logException(e)
                }
            }
        }
    }

    private fun stopAndClear(player: ExoPlayer) {
        player.stop()
        player.clearMediaItems()
    }
}
