/*
 * One callback per impression, carrying the ad type and its value; the ad load methods take it as
 * a non-null argument.
 */
package com.garlano.coreprovider.ads.listeners

import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.PaidAdValue

/**
 * Told of the revenue of each ad impression.
 */
interface AdsPaidEventListener {
    fun onPaidEvent(adType: PaidAdType, adValue: PaidAdValue)
}
