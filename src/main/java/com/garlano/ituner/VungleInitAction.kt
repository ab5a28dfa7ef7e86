package com.garlano.ituner

/**
 * Defers Vungle setup to MyApplication so it can run as one separate step.
 */
class VungleInitAction(
    private val application: MyApplication
) {
    fun execute() {
        application.initVungle()
    }
}
