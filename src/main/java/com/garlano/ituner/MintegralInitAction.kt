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

    /**
     * The SDK start step that MyApplication.initMintegral runs; no Mintegral SDK is part of this build, so
     * there is nothing to start.
     */
    companion object : CrashlyticsAction {
        override fun execute() = Unit
    }
}
