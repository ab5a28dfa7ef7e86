package com.zalrobex.weplansdk

/** The coverage a sim or setting names: the same values as CoverageType. */
typealias Coverage = CoverageType
