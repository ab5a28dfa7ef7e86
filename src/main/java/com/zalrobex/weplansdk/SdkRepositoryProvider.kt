/*
 * Hands out an SdkRepository by delegating each call to RepositoryFactory.createRepository.
 */
package com.zalrobex.weplansdk

import android.content.Context

object SdkRepositoryProvider {
    fun getRepository(context: Context): SdkRepository = RepositoryFactory.createRepository(context)
}
