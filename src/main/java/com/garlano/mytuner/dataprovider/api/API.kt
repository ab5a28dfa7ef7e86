package com.garlano.mytuner.dataprovider.api

import java.util.Locale

/**
 * Returns "language_country", for example "he_IL", with the legacy codes Java reports for Hebrew,
 * Indonesian and Yiddish mapped to the current ones.
 */
fun Locale.toSimplifiedString(): String {
    val lang = when (language) {
        Locale("iw").language -> "he"
        Locale("in").language -> "id"
        Locale("ji").language -> "yi"
        else -> language
    }

    return "${lang}_${country}"
}
