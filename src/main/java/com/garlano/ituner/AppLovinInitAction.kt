/*
 * On execute, calls MyApplication.initAppLovin on the held application instance.
 */
package com.garlano.ituner

class AppLovinInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initAppLovin()
    }
}
