/*
 * Provides no-op entry points: init and the view calls do nothing, and both page overloads return
 * null, so callers always receive a null page.
 */
package com.garlano.fullstory

import android.view.View
import com.garlano.fullstory.page.FSWrapperPage

@Suppress("UNUSED_PARAMETER")
object FSWrapper {

    fun init(crashHandler: (Throwable) -> Unit) {
    }

    fun page(name: String, properties: Map<String, Any>? = null): FSWrapperPage? {
        return null
    }

    fun page(name: String, properties: MutableMap<String, Any>.() -> Unit): FSWrapperPage? {
        return null
    }

    fun mask(view: View) {}

    fun exclude(view: View) {}

    fun unmask(view: View) {}
}
