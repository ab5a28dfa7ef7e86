package com.zalrobex.weplansdk

/** The battery part of a device snapshot. */
typealias BatteryInfo = PowerInfo
