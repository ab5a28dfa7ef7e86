package com.zalrobex.sdk.core.repository.sqlite.sdk

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.OrmLiteBasicDataSource
import com.zalrobex.weplansdk.DatabaseProvider

/** A table of the SDK's data database (SdkDatabaseHelper). */
abstract class SdkDataOrmLiteBasicDataSource<RAW>(context: Context, typeParameterClass: Class<RAW>) :
    OrmLiteBasicDataSource<RAW>(typeParameterClass, DatabaseProvider.getDatabase(context))
