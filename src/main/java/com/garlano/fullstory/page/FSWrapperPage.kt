/*
 * Contract for a tracked page; updateProperties takes a map of values of any type, keyed by
 * string.
 */
package com.garlano.fullstory.page

/**
 * A tracked screen: started and ended around its visible time, with properties that may change.
 */
interface FSWrapperPage {
    fun started()

    fun ended()

    fun updateProperties(properties: Map<String, Any>)
}
