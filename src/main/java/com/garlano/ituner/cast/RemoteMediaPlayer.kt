/*
 * Declares a remote player that adds connection state, published as an Observable stream of
 * ConnectionStatus values, to AbstractMediaPlayer.
 */
package com.garlano.ituner.cast

import com.garlano.mytunercustomplayer.AbstractMediaPlayer
import io.reactivex.Observable

interface RemoteMediaPlayer : AbstractMediaPlayer {

    enum class ConnectionStatus {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    fun observeConnectionStatus(): Observable<ConnectionStatus>

}
