/*
 * On execute, calls MyApplication.initCriteo on the held application instance.
 */
package com.garlano.ituner

class CriteoInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initCriteo()
    }
}
