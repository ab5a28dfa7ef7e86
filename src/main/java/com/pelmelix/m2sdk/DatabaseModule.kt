/*
 * Koin module that registers one SDKDatabase singleton and exposes each of its DAOs as its own
 * singleton. Every DAO is read from that single database instance.
 */
package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.database.SDKDatabase
import com.pelmelix.m2sdk.database.daos.BadSignalsDao
import com.pelmelix.m2sdk.database.daos.CounterDao
import com.pelmelix.m2sdk.database.daos.CrashDao
import com.pelmelix.m2sdk.database.daos.LocationDao
import com.pelmelix.m2sdk.database.daos.MNSIDao
import com.pelmelix.m2sdk.database.daos.NDTDao
import com.pelmelix.m2sdk.database.daos.NoSignalMNSIDao
import com.pelmelix.m2sdk.database.daos.WifiDao
import org.koin.dsl.module

/**
 * Module to provide Database dependency injection.
 */
val DatabaseModule = module {
    // Created once, when the module definition runs. Only the SDKDatabase definition uses it.
    val databaseBuilder = DatabaseBuilder()

    single<SDKDatabase> {
        databaseBuilder.createDatabase(null, null)
    }

    // Each DAO definition resolves SDKDatabase through get. Requesting any DAO therefore creates
    // the database first if no definition has created it yet. After that, the same database is
    // reused for every DAO.
    single<CounterDao> {
        get<SDKDatabase>().counterDao
    }

    single<LocationDao> {
        get<SDKDatabase>().locationDao
    }

    single<WifiDao> {
        get<SDKDatabase>().wifiDao
    }
    single<MNSIDao> {
        get<SDKDatabase>().mnsiDao
    }

    single<NDTDao> {
        get<SDKDatabase>().ndtDao
    }

    single<NoSignalMNSIDao> {
        get<SDKDatabase>().noSignalMnsiDao
    }
    
    single<BadSignalsDao> {
        get<SDKDatabase>().badSignalsDao
    }

    single<CrashDao> {
        get<SDKDatabase>().crashDao
    }
}
