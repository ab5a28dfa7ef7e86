package com.garlano.ituner

/**
 * Carries the GDPR flag and a TC string, which may be null, into InMobi setup.
 */
class InMobiInitAction(
    private val application: MyApplication,
    private val insideGdpr: Boolean,
    private val tcString: String?,
) {
    fun execute() {
        application.initInMobi(insideGdpr, tcString)
    }
}
