package com.tordato.countryradios.screens.main

import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote

/**
 * Gives the tops menu data source consent to collect data and to serve ads.
 * @param fromGdprConsentDialog whether this consent change was done after responding to GDPR's dialog consent.
 *  If that happened we disable that dialog now that the user took action.
 */
suspend fun MainActivity.applyTopsMenuConsent(fromGdprConsentDialog: Boolean) {
    // Only an answer from the GDPR dialog disables that dialog; consent is granted in both cases.
    if (fromGdprConsentDialog) {
        DataCollectionWarningRemote.disableConsentDialog(application)
    }
    // Update the tops menu's collection and ad serving consent
    CountryRadiosApplication.instance.topsMenuDataSource.changeConsent(true, true)
}
