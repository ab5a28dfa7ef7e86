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
}
