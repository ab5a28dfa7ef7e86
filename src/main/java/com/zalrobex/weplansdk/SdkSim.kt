package com.zalrobex.weplansdk

/** A sim subscription stored with the account and line plan it belongs to. */
interface SdkSim : AccountExtra, PhoneSimSubscription, SubscriptionCoverage
