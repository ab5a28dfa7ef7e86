package com.zalrobex.weplansdk

/** The data of a sync event: the same as a Syncable KPI record. */
typealias SyncableData = Syncable
