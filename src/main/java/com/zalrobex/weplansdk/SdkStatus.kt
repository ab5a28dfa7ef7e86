package com.zalrobex.weplansdk

/** Start and end of an SDK controller run. */
enum class SdkStatus { Start, End }
