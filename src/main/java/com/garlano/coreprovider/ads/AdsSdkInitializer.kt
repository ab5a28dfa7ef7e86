/*
 * Contract for starting the ad SDKs and for passing a new consent string (tcString) to them.
 */
package com.garlano.coreprovider.ads

import android.app.Application
import android.content.Context
import com.garlano.coreprovider.ads.appharbr.AppHarbrParams

interface AdsSdkInitializer {
    fun initAppHarbr(application: Application, apiKey: String, appHarbrParams: AppHarbrParams)
    fun initSdks(applicationContext: Context)
    fun changeConsent(tcString: String)
}
