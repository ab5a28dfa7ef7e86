/*
 * Reads IAB TCF values from the app's default shared preferences and turns them into yes/no
 * answers, purpose lists and an AdsMode. Each public method fetches the preferences afresh, so
 * results follow whatever is stored at call time and nothing is cached. Purpose strings are
 * checked one position at a time through hasAttribute, where purpose n maps to character n-1 and
 * only '1' counts. hasConsentFor and hasConsentOrLegitimateInterestFor apply that check across a
 * set of purposes.
 */
package com.garlano.coreprovider.consent.iab

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.garlano.coreprovider.consent.model.AdsMode

import timber.log.Timber

/**
 * Helper functions that read the IAB TCF values stored in the default shared preferences.
 *
 * The purpose strings hold one character per purpose; a '1' at a given position means that
 * consent or legitimate interest has been established for that purpose.
 */
internal object IABTCFUtils {

    private const val KEY_IABTCF_GDPR_APPLIES = "IABTCF_gdprApplies"
    private const val KEY_IABTCF_TCSTRING = "IABTCF_TCString"
    private const val KEY_IABTCF_TCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
    private const val KEY_IABTCF_TCF_PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PurposeLegitimateInterests"
    private const val KEY_IABTCF_TCF_VENDOR_CONSENTS = "IABTCF_VendorConsents"
    private const val KEY_IABTCF_APP_PURPOSE_CONSENTS = "IABTCF_PublisherConsent"
    private const val KEY_IABTCF_APP_PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PublisherLegitimateInterests"


    /**
     * Nullable Boolean to differentiate if GDPR applies or not
     */
    internal fun gdprApplies(context: Context) : Boolean? {
        // Going through the all map and toString accepts the flag whether it was stored as an Int
        // or a String (an Int 1 becomes "1" and maps to true), where a typed getter would throw
        // ClassCastException on a mismatch.
        val gdprApplies = PreferenceManager.getDefaultSharedPreferences(context).all[KEY_IABTCF_GDPR_APPLIES]?.toString()
        return when(gdprApplies){
            "1" -> true
            "0" -> false
            else -> null //no preference set
        }
    }

    internal fun getTCString(context: Context) : String{
        val tcf = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_IABTCF_TCSTRING, null)
        // A missing TC string comes back as an empty string rather than null.
        return tcf ?: ""
    }

    /**
     * CAN SHOW NON PERSONALIZED ADS
     *
     * Purpose 1 = X (required consent)
     * Purposes 2,7,9,10 = consent or legitimate interest
     */
    internal fun canShowNonPersonalizedAds(context: Context) : Boolean{
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val purposeConsents = preferences.getString(KEY_IABTCF_TCF_PURPOSE_CONSENTS, null)
        // Both strings must be non-blank; if either is missing the answer is false even when the
        // other alone would satisfy every purpose.
        if (purposeConsents.isNullOrBlank()) return false
        val purposeLegitimateInterests = preferences.getString(KEY_IABTCF_TCF_PURPOSE_LEGITIMATE_INTERESTS, null)
        if (purposeLegitimateInterests.isNullOrBlank()) return false


        // Logs the raw purpose strings at debug level before evaluating, unlike the other checks
        // in this object.
        Timber.tag("IABTCFUtils")
                .d("IAB purposeConsents: \"$purposeConsents\"")
        Timber.tag("IABTCFUtils")
                .d("IAB purposeLI: \"$purposeLegitimateInterests\"")

        // Purpose 1 needs consent alone, while 2, 7, 9 and 10 each pass on either flag; e.g.
        // consents "1000000000" with legitimate interests "0100001011" returns true.
        return hasConsentFor(intArrayOf(1), purposeConsents) && hasConsentOrLegitimateInterestFor(intArrayOf( 2,7,9,10 ), purposeConsents, purposeLegitimateInterests )
    }


    /**
     * CAN SHOW PERSONALIZED ADS
     *
     * Purpose 1 = X (required consent)
     * Purposes 3 & 4 = X (required consent)
     * Purposes 2,7,9,10 = consent or legitimate interest
     */
    internal fun canShowPersonalizedAds(context: Context) : Boolean{
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val purposeConsents = preferences.getString(KEY_IABTCF_TCF_PURPOSE_CONSENTS, null)
        if (purposeConsents.isNullOrBlank()) return false
        val purposeLegitimateInterests = preferences.getString(KEY_IABTCF_TCF_PURPOSE_LEGITIMATE_INTERESTS, null)
        if (purposeLegitimateInterests.isNullOrBlank()) return false


        // Differs from canShowNonPersonalizedAds only by also requiring consent for 3 and 4, so
        // any state that passes here also passes there.
        return hasConsentFor(intArrayOf(1,3,4), purposeConsents)
                && hasConsentOrLegitimateInterestFor(intArrayOf(2,7,9,10), purposeConsents, purposeLegitimateInterests)
    }

    /**
     * CAN SHOW LIMITED ADS
     *
     * Purposes 2,7,9,10 = CONSENT or Legitimate Interest
     */
    internal fun canShowLimitedAds(context: Context) : Boolean{
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val purposeConsents = preferences.getString(KEY_IABTCF_TCF_PURPOSE_CONSENTS, null)
        if (purposeConsents.isNullOrBlank()) return false
        val purposeLegitimateInterests = preferences.getString(KEY_IABTCF_TCF_PURPOSE_LEGITIMATE_INTERESTS, null)
        if (purposeLegitimateInterests.isNullOrBlank()) return false

        // No purpose needs consent alone here, so legitimate interest for 2, 7, 9 and 10 is
        // enough; both stricter checks imply this one.
        return hasConsentOrLegitimateInterestFor(intArrayOf(2,7,9,10), purposeConsents, purposeLegitimateInterests)
    }


    /**
     * Uses the publisher purposes instead of the TCF purposes.
     *
     * Purposes 1,9,10 = consent or legitimate interest
     */
    internal fun acceptedDataCollection(context: Context) : Boolean{
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Reads the publisher keys rather than the TCF purpose keys, so this result does not
        // depend on the ad checks above.
        val purposeConsents = preferences.getString(KEY_IABTCF_APP_PURPOSE_CONSENTS, null)
        if (purposeConsents.isNullOrBlank()) return false
        else {
            val purposeLegitimateInterests = preferences.getString(KEY_IABTCF_APP_PURPOSE_LEGITIMATE_INTERESTS, null)
            if (purposeLegitimateInterests.isNullOrBlank()) return false

            // A string shorter than 10 characters always fails purpose 10.
            return hasConsentOrLegitimateInterestFor(intArrayOf(1,9,10), purposeConsents, purposeLegitimateInterests)
        }
    }

    internal fun getAdsMode(context: Context): AdsMode {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val purposeConsents = preferences.getString(KEY_IABTCF_TCF_PURPOSE_CONSENTS, null)
        // These blank checks repeat those inside the three predicates, so a missing string maps to
        // NONE before any of them runs.
        if (purposeConsents.isNullOrBlank()) return AdsMode.NONE
        else {
            val purposeLegitimateInterests = preferences.getString(KEY_IABTCF_TCF_PURPOSE_LEGITIMATE_INTERESTS, null)
            if (purposeLegitimateInterests.isNullOrBlank()) return AdsMode.NONE

            // Checks run from most to least permissive and the first true one wins; since
            // personalized implies non-personalized and that implies limited, reordering would
            // hide the stronger modes.
            return when {
                canShowPersonalizedAds(context) -> AdsMode.PERSONALIZED
                canShowNonPersonalizedAds(context) -> AdsMode.NON_PERSONALIZED
                canShowLimitedAds(context) -> AdsMode.LIMITED_ADS
                else -> AdsMode.NONE
            }
        }
    }

    fun hasConsentedToTcfVendor(context: Context, vendorId: Int): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val vendorConsentPersistedStatus = preferences.getString(KEY_IABTCF_TCF_VENDOR_CONSENTS, null)
        if (vendorConsentPersistedStatus.isNullOrBlank()) return false
        // vendorId is 1-based; a zero, negative or out-of-range id returns false.
        return hasAttribute(vendorConsentPersistedStatus, vendorId)
    }

    fun getTcfVendorConsents(context: Context): List<Int> {
        val allPurposes = IntArray(11){ it + 1 }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Reads the purpose consents key, so the result lists the numbers 1 to 11 whose character
        // is '1'; e.g. "11010" gives [1, 2, 4], and positions past the end are skipped.
        val vendorConsentPersistedStatus = preferences.getString(KEY_IABTCF_TCF_PURPOSE_CONSENTS, null)
        if (vendorConsentPersistedStatus.isNullOrBlank()) return emptyList()

        return allPurposes.fold(ArrayList<Int>()) { acc, purpose ->
            if (hasAttribute(vendorConsentPersistedStatus, purpose)) {
                acc.add(purpose)
            }
            acc
        }
    }

    fun getTcfVendorLegitimateInterests(context: Context): List<Int> {
        val allPurposes = IntArray(11){ it + 1 }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Same walk as getTcfVendorConsents, but over the purpose legitimate interests string.
        val vendorConsentPersistedStatus =
            preferences.getString(KEY_IABTCF_TCF_PURPOSE_LEGITIMATE_INTERESTS, null)
        if (vendorConsentPersistedStatus.isNullOrBlank()) return emptyList()

        return allPurposes.fold(ArrayList<Int>()) { acc, purpose ->
            if (hasAttribute(vendorConsentPersistedStatus, purpose)) {
                acc.add(purpose)
            }
            acc
        }
    }

    private fun hasAttribute(input: String, index: Int): Boolean {
        // Maps a 1-based index to a 0-based character; e.g. for "1011", index 3 checks input[2]
        // and returns true, while index 0 or 5 returns false without throwing.
        return if(index > 0 && input.length >= index) input[index - 1] == '1' else false
    }

    /**
     * Starts from true and uses short-circuit &&, so one unset purpose makes the result false and
     * an empty purposes array yields true.
     */
    private fun hasConsentFor(purposes: IntArray, consent: String) : Boolean = purposes.fold(true){ acc: Boolean, position: Int ->
        acc && hasAttribute(consent, position)
    }

    /**
     * For each purpose, legitimate interest is checked first, then consent; every purpose must
     * pass one of the two.
     */
    private fun hasConsentOrLegitimateInterestFor(purposes: IntArray, consent: String, li: String) : Boolean = purposes.fold(true){ acc: Boolean, position: Int ->
        acc && (hasAttribute(li, position) || hasAttribute(consent, position ))
    }
}
