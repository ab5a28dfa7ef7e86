/*
 * Builds a language_country string from a Locale. It first replaces the legacy language codes that
 * Locale can still report for Indonesian, Hebrew and Yiddish with their current codes.
 */
package com.garlano.coreprovider.android

import java.util.Locale

class OSFixes {
    companion object {
        // Legacy language codes that Locale may still report, mapped to their current forms
        private const val INDONESIAN_LEGACY_LANGUAGE = "in"
        private const val INDONESIAN_LANGUAGE = "id"
        private const val HEBREW_LEGACY_LANGUAGE = "iw"
        private const val HEBREW_LANGUAGE = "he"
        private const val YIDDISH_LEGACY_LANGUAGE = "ji"
        private const val YIDDISH_LANGUAGE = "yi"

        /**
         * Example: language "iw" with country "IL" gives "he_IL". An empty country still leaves a
         * trailing underscore, so language "en" alone gives "en_".
         */
        @JvmStatic
        fun localeToSimplifiedString(locale: Locale) = when (locale.language) {
            INDONESIAN_LEGACY_LANGUAGE -> INDONESIAN_LANGUAGE
            HEBREW_LEGACY_LANGUAGE -> HEBREW_LANGUAGE
            YIDDISH_LEGACY_LANGUAGE -> YIDDISH_LANGUAGE
            else -> locale.language
        } + "_" + locale.country
    }
}
