@file:JvmName("CheckTelephonyManagerRulesKt")

package com.tordato.utils.tracking

/**
 * Manufacturers whose devices on Android 10 are treated as affected by TelephonyManager crashes.
 */
val AFFECTED_MANUFACTURERS = hashSetOf(
    "LandRover",
    "WIKO",
    "Sony",
    "OUKITEL",
    "Blackview",
    "CUBOT",
    "XGODY",

    "myPhone",

    "Emporia Telecom GmbH & Co. KG",

    "Gigaset",

    "SAIET",

    "Ulefone",

    "Mara Phones",

    "Motorola",

    "Wings Mobile",

    "TCL",

    "DOOGEE",

    "HMD Global",

    "LGE",

    "HXY",

    "Cat",

    "UMIDIGI",
)
