/*
 * On execute, calls MyApplication.initIronSource on the held application instance.
 */
package com.garlano.ituner

class IronSourceInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initIronSource()
    }
}
