package com.garlano.ituner

/**
 * Defers Mintegral setup to MyApplication so it can run as one separate step.
 */
class MintegralInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initMintegral()
    }
}
