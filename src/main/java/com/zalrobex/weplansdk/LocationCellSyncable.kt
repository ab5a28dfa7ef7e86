package com.zalrobex.weplansdk

/** One location sample with the cells and radio state seen there. */
interface LocationCellSyncable : EventualDatableKpi, Syncable
