/*
 * Koin module that registers the SDK's private SharedPreferences file as a singleton under the
 * "sdk_preferences" qualifier.
 */
package com.pelmelix.m2sdk

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.qualifier.named
import org.koin.dsl.module

val PreferencesModule = module {
    single<SharedPreferences>(named("sdk_preferences")) {
        get<Context>().getSharedPreferences("com.pelmelix.m2sdk", Context.MODE_PRIVATE)
    }
}
