/*
 * On execute, calls MyApplication.initAmazonAps on the held application instance.
 */
package com.garlano.ituner

class AmazonApsInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initAmazonAps()
    }
}
