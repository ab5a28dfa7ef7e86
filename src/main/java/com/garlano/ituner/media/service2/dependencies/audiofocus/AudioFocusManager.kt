/*
 * Abstracts requesting and releasing audio focus, reporting later focus gains and three kinds of
 * focus loss to the listener passed with the request.
 */
package com.garlano.ituner.media.service2.dependencies.audiofocus

interface AudioFocusManager {
    interface OnFocusListener {
        fun onFocusGained()
        fun onFocusLost(type: LostFocusType)
    }

    enum class LostFocusType {
        PERMANENT,
        SHORT,
        SHORT_CAN_DUCK
    }

    fun requestFocus(listener: OnFocusListener): Boolean

    fun abandonFocus()
}
