package com.garlano.ituner

/**
 * Defers DT Exchange setup to MyApplication so it can run as one separate step.
 */
class DtExchangeInitAction(
    private val application: MyApplication,
) {
    fun execute() {
        application.initDtExchange()
    }

    /**
     * The SDK start step that MyApplication.initDtExchange runs; no DT Exchange SDK is part of this build, so
     * there is nothing to start.
     */
    companion object : CrashlyticsAction {
        override fun execute() = Unit
    }
}
