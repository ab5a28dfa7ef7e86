/*
 * Supplies an explicit intent that opens this PlayerActivity subclass; it adds no behaviour beyond
 * that factory.
 */
package com.tordato.countryradios.screens.player

import android.content.Context
import android.content.Intent

/** The full player that the mini-player opens; the same screen as [PlayerActivity]. */
class SlidingPlayerActivity : PlayerActivity() {
    companion object {
        fun startIntent(context: Context) = Intent(context, SlidingPlayerActivity::class.java)
    }
}
