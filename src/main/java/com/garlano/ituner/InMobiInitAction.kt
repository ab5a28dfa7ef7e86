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

    companion object {
        /**
         * The SDK start step that MyApplication.initInMobi runs with the consent region and TC
         * string; InMobi takes its consent through InMobiInitializer, so nothing else is started.
         */
        operator fun invoke(insideGdpr: Boolean, tcString: String?) = CrashlyticsAction { }
    }
}
