/*
 * Calls AdManager.onAppForegrounded each time the observed lifecycle owner reaches the started
 * state.
 */
package com.garlano.ituner

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garlano.ituner.ad.AdManager

class AdManagerLifecycleObserver : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        AdManager.onAppForegrounded()
    }
}
