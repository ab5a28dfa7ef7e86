/*
 * Builds SdkRepository instances, each backed by a new ContextRepository wrapping the given
 * Context.
 */
package com.zalrobex.weplansdk

import android.content.Context

object RepositoryFactory {
    fun createRepository(context: Context): SdkRepository {
        return ContextRepository(context)
    }
}
