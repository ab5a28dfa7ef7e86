/*
 * Contract with a single callback that takes no arguments.
 */
package com.garlano.coreprovider.ads.listeners

interface AppOpenEvents {
    fun onShowSuccess()
}
