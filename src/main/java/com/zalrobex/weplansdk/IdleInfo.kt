package com.zalrobex.weplansdk

/** The idle part of a device snapshot. */
typealias IdleInfo = DeviceIdleStateInfo
