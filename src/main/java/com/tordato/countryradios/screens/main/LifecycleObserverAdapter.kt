package com.tordato.countryradios.screens.main

import androidx.lifecycle.Observer

/**
 * Simple LiveData [Observer] that forwards every changed value to the wrapped function.
 */
class LifecycleObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?> {
    /**
     * Forwards every value, including null, with no filtering.
     */
    override fun onChanged(value: Any?) {
        function(value)
    }
}
