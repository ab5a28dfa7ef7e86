/*
 * Generic read and write access to one stored settings value of type T.
 */
package com.zalrobex.utils.location.repository.datasource

/** Where the location settings are kept. */
interface LocationSettingsDataSource<T> {
    fun get(): T
    fun update(settings: T)
}
