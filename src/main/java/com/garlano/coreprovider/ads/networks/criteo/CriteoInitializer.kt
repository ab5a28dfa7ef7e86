/*
 * Builds and initialises the Criteo publisher SDK with the given publisher id on each call.
 */
package com.garlano.coreprovider.ads.networks.criteo

import android.app.Application
import com.criteo.publisher.Criteo

object CriteoInitializer {
    fun init(application: Application, publisherId: String) {
        Criteo.Builder(application, publisherId).init()
    }
}
