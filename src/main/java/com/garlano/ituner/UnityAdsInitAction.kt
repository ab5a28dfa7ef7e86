/*
 * On execute, calls MyApplication.initUnityAds on the held application instance.
 */
package com.garlano.ituner

class UnityAdsInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initUnityAds()
    }
}
