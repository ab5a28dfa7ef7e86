/*
 * On execute, calls MyApplication.initHyBid on the held application instance.
 */
package com.garlano.ituner

class HyBidInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initHyBid()
    }
}
