/*
 * Returns a new default Gson on every call, with no adapters registered.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** The plain Gson the cell data settings read and write their range lists with. */
internal object CellDataGsonFactory {
    fun instance(): Gson = GsonBuilder().create()
}
