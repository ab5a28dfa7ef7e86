/*
 * Decides whether the consent flow applies by checking a device-derived or caller-given country
 * code against a fixed set of codes, and saves the user's consent through ConfigManager. Both
 * check methods first return false for one hard-coded package or when the config switch is off,
 * and these early answers are never cached. Whichever check first completes a country lookup
 * stores its answer in one shared static field, and every later call of either method returns that
 * answer. A missing country or a failed lookup returns true without caching it.
 */
package com.bradania.android.sdk.job;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LocationUtils;

import java.util.HashSet;

public final class GdprConsent {

    /**
     * Null until the first completed lookup, then holds its answer for the life of the process,
     * because nothing in this class resets it.
     */
    private static Boolean gdprResult;
    /**
     * Holds upper-case codes, and lookups upper-case their input first, so "fr" and "FR" both
     * match.
     */
    private static HashSet<String> gdprCountryCodes = new HashSet<String>();
    static {
        gdprCountryCodes.add("KR");
        gdprCountryCodes.add("JP");
        gdprCountryCodes.add("BR");
        gdprCountryCodes.add("AT");
        gdprCountryCodes.add("BE");
        gdprCountryCodes.add("BG");
        gdprCountryCodes.add("HR");
        gdprCountryCodes.add("CY");
        gdprCountryCodes.add("CZ");
        gdprCountryCodes.add("DK");
        gdprCountryCodes.add("EE");
        gdprCountryCodes.add("FI");
        gdprCountryCodes.add("FR");
        gdprCountryCodes.add("DE");
        gdprCountryCodes.add("GR");
        gdprCountryCodes.add("HU");
        gdprCountryCodes.add("IE");
        gdprCountryCodes.add("IT");
        gdprCountryCodes.add("LV");
        gdprCountryCodes.add("LT");
        gdprCountryCodes.add("LU");
        gdprCountryCodes.add("MT");
        gdprCountryCodes.add("NL");
        gdprCountryCodes.add("PL");
        gdprCountryCodes.add("PT");
        gdprCountryCodes.add("RO");
        gdprCountryCodes.add("SK");
        gdprCountryCodes.add("SI");
        gdprCountryCodes.add("ES");
        gdprCountryCodes.add("SE");
        gdprCountryCodes.add("GB");
        gdprCountryCodes.add("IS");
        gdprCountryCodes.add("NO");

        //France overseas territories
        gdprCountryCodes.add("GP");  //Guadeloupe
        gdprCountryCodes.add("GF");  //French Guiana
        gdprCountryCodes.add("MQ");  //Martinique
        gdprCountryCodes.add("YT");  //Mayotte
        gdprCountryCodes.add("RE");  //Réunion
        gdprCountryCodes.add("MF");  //St. Martin

        gdprCountryCodes.add("LI");
    }

    /**
     * A null context is ignored. Otherwise the consent is saved through the ConfigManager
     * singleton, using the application context.
     */
    public static void setGdprConsent(Context ctx, boolean isConsent) {
        if (ctx == null)
            return;

        ConfigManager.getInstance(ctx.getApplicationContext()).setGdprConsent(isConsent);
    }

    /**
     * Checks run in a fixed order: package exclusion, config switch, cache, then lookup. The
     * location may be null, as isGdpr passes, and is handed to LocationUtils.getCountryCode
     * unchanged. Unlike setGdprConsent, this method needs a non-null context.
     */
    public static boolean isGdprLocation(Context context, Location location) {
        context = context.getApplicationContext();

        String pkg = context.getPackageName();
        // This package always gets false, before the config or the cache is read.
        if (pkg.contentEquals("uk.co.broadbandspeedchecker"))
            return false;

        ConfigManager configManager = ConfigManager.getInstance(context);
        if (!configManager.isGdprCheckEnabled()) {
            // False is not cached here, so a later call runs the real check once it is enabled.
            EDebug.l("** isGDPR -> false");
            return false;
        }

        if (gdprResult != null) {
            EDebug.l("** isGDPR -> " + gdprResult);
            return gdprResult;
        }

        try {
            String countryCode = LocationUtils.getCountryCode(context, location);
            // An unknown country counts as in scope, and the true is not cached, so the next call
            // retries the lookup.
            if (countryCode == null || countryCode.isEmpty())
                return true;

            // For example, "de" becomes "DE", which is in the set, so true is cached; "US" caches
            // false.
            gdprResult = gdprCountryCodes.contains(countryCode.toUpperCase());
            EDebug.l("** isGDPR -> " + gdprResult);
            return gdprResult;

        } catch (Exception e) {
            EDebug.l(e);
        }

        // Reached only after an exception; the result is true and nothing is cached.
        return true;
    }

    /**
     * Runs the same check as isGdprLocation, with a null location.
     */
    public static boolean isGdpr(Context context) {
        return isGdprLocation(context, null);
    }


    /**
     * Uses the same gates as isGdprLocation, but the caller supplies the code. A cached result
     * wins over the argument, so a different code passed later is ignored. The code must be
     * non-null, and an empty string caches false.
     */
    public static boolean isGdprCountry(Context context, String countryCode) {
        context = context.getApplicationContext();

        String pkg = context.getPackageName();
        if (pkg.contentEquals("uk.co.broadbandspeedchecker"))
            return false;

        ConfigManager configManager = ConfigManager.getInstance(context);
        if (!configManager.isGdprCheckEnabled()) {
            EDebug.l("** isGDPR -> false");
            return false;
        }

        if (gdprResult != null) {
            EDebug.l("** isGDPR -> " + gdprResult);
            return gdprResult;
        }

        gdprResult = gdprCountryCodes.contains(countryCode.toUpperCase());
        EDebug.l("** isGDPR -> " + gdprResult);
        return gdprResult;
    }
}
