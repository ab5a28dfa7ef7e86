/*
 * On execute, calls MyApplication.initTappx on the held application instance.
 */
package com.garlano.ituner

class TappxInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initTappx()
    }
}
