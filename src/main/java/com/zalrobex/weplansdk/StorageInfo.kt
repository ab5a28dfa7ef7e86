package com.zalrobex.weplansdk

/** The storage part of a device snapshot. */
typealias StorageInfo = StorageStatus
