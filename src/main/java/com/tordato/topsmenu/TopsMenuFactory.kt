/*
 * Always supplies the no-op data source, ignoring the application passed in.
 */
package com.tordato.topsmenu

import android.app.Application
import com.tordato.topsmenu.data.TopsMenuDataSource
import com.tordato.topsmenu.data.TopsMenuNoopResource

internal object TopsMenuFactory {
    fun provideInstance(application: Application): TopsMenuDataSource {
        return TopsMenuNoopResource
    }
}
