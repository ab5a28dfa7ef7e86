/*
 * Two lookup tables keyed by the same three-letter codes and filled once when the class loads: one
 * gives a city name, the other a two-letter country code.
 */
package com.bradania.android.sdk.job;

import java.util.HashMap;
import java.util.Map;

/** City and country of a CDN point of presence, by its IATA airport code. */
public final class ColoMappings {
    /**
     * Public, mutable HashMaps: a code that is not listed gives null from get.
     */
    public static final Map<String, String> cities = new HashMap<>();
    public static final Map<String, String> countryCodes = new HashMap<>();

    /**
     * Writes both maps together, so every listed code has both a city and a country.
     */
    private static void put(String colo, String city, String countryCode) {
        cities.put(colo, city);
        countryCodes.put(colo, countryCode);
    }

    static {
        put("AMS", "Amsterdam", "NL");
        put("ARN", "Stockholm", "SE");
        put("ATL", "Atlanta", "US");
        put("BOM", "Mumbai", "IN");
        put("CDG", "Paris", "FR");
        put("DFW", "Dallas", "US");
        put("FRA", "Frankfurt", "DE");
        put("GRU", "Sao Paulo", "BR");
        put("HKG", "Hong Kong", "HK");
        put("IAD", "Ashburn", "US");
        put("LAX", "Los Angeles", "US");
        put("LHR", "London", "GB");
        put("MAD", "Madrid", "ES");
        put("MIA", "Miami", "US");
        put("MXP", "Milan", "IT");
        put("NRT", "Tokyo", "JP");
        put("ORD", "Chicago", "US");
        put("SEA", "Seattle", "US");
        put("SIN", "Singapore", "SG");
        put("SJC", "San Jose", "US");
        put("SYD", "Sydney", "AU");
        put("WAW", "Warsaw", "PL");
        put("YYZ", "Toronto", "CA");
    }

    private ColoMappings() {
    }
}
