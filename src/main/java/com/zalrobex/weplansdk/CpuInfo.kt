package com.zalrobex.weplansdk

/** The CPU part of a device snapshot. */
typealias CpuInfo = CpuStatus
