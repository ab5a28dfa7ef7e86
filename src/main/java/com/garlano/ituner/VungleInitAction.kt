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

    /**
     * The SDK start step that MyApplication.initVungle runs; no Vungle SDK is part of this build, so
     * there is nothing to start.
     */
    companion object : CrashlyticsAction {
        override fun execute() = Unit
    }
}
