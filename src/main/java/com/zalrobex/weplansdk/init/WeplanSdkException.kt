package com.zalrobex.weplansdk.init

/** Why the SDK could not be enabled; reported through WeplanSdkCallback.onSdkError. */
class WeplanSdkException(message: String, cause: Throwable? = null) : Exception(message, cause)
