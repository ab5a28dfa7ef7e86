/*
 * Opens the catalog database through greenDAO's generated helper, creating all tables on a new
 * file through DaoMaster.OpenHelper.onCreate. It replaces the upgrade step with an additive one.
 */
package com.garlano.mytuner.dataprovider.db

import android.content.Context
import com.garlano.mytuner.dataprovider.db.greendao.DaoMaster
import org.greenrobot.greendao.database.Database

/**
 * Opens the installed catalog database. The bundled file already carries DaoMaster.SCHEMA_VERSION;
 * an older file gets the tables it lacks, and its rows stay.
 */
class DatabaseOpenHelper(context: Context, name: String) : DaoMaster.OpenHelper(context, name) {
    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        // ifNotExists true adds only the tables the file lacks. Existing tables keep their columns
        // and rows, and this runs for any pair of old and new versions.
        DaoMaster.createAllTables(db, true)
    }
}
