package com.garlano.ituner

/**
 * Defers Pubmatic setup to MyApplication so it can run as one separate step.
 */
class PubmaticInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initPubmatic()
    }

    /**
     * The SDK start step that MyApplication.initPubmatic runs; no Pubmatic SDK is part of this build, so
     * there is nothing to start.
     */
    companion object : CrashlyticsAction {
        override fun execute() = Unit
    }
}
