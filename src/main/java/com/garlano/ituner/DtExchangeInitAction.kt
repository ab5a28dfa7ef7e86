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
}
