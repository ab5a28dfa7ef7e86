package com.zalrobex.sdk.core.repository.sqlite.user

import android.content.Context
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.OrmLiteBasicDataSource

/** A table of the SDK's user database (account, sims, temporal ids). */
abstract class UserOrmLiteBasicDataSource<RAW>(context: Context, typeParameterClass: Class<RAW>) :
    OrmLiteBasicDataSource<RAW>(typeParameterClass, UserDatabaseHelper.get(context))
