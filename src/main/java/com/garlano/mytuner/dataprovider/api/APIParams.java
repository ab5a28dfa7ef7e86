/*
 * Collects string constants for request parameter keys and a few fixed values, grouped under
 * headings that name API requests. The class has no methods and no mutable state; callers read the
 * public static final fields directly. Many groups repeat the same string under different names,
 * such as "app_codename", "device_token", "user_token" and "country_code". Changing one constant
 * therefore leaves its twins in other groups as they were.
 */
package com.garlano.mytuner.dataprovider.api;

/**
 * Each field is a compile-time constant, so Java copies the value into the classes that use it;
 * after a value is edited, those classes must be recompiled to see it.
 */
public class APIParams {

    // ====== RadioListRequest ===== //
    public static final String RADIOLIST_DEVICE_TOKEN = "device_token";
    public static final String RADIOLIST_LIST = "list";

    // ====== DeviceRegistrationRequest  ===== //
    public static final String REGISTER_DEVICE_APP_CODENAME = "app_codename";
    /**
     * "country_code" is also the value of RECOMMENDED_COUNTRY_CODE and
     * STATISTICS_SEARCH_COUNTRY_CODE; they are separate constants that happen to hold the same
     * string.
     */
    public static final String REGISTER_DEVICE_COUNTRY_CODE = "country_code";
    public static final String REGISTER_DEVICE_SERIAL_NUMBER = "serial_number";
    public static final String REGISTER_DEVICE_LOCALE = "locale";
    public static final String REGISTER_DEVICE_DEVICE_TYPE = "device_type";
    /**
     * "app_version" is shared with RADIOS_APP_VERSION, while the ads group uses the different key
     * "version_code".
     */
    public static final String REGISTER_DEVICE_APP_VERSION = "app_version";
    public static final String REGISTER_DEVICE_OS_VERSION = "os_version";
    public static final String REGISTER_DEVICE_HARDWARE_MODEL = "hardware_model";
    public static final String REGISTER_DEVICE_SCREEN_WIDTH = "screen_width";
    public static final String REGISTER_DEVICE_SCREEN_HEIGHT = "screen_height";

    // ====== SuggestionRequest ===== //
    public static final String KEY_SUGGEST_APP_CODENAME = "app_codename";
    public static final String KEY_SUGGEST_DEVICE_TOKEN = "device_token";
    public static final String KEY_SUGGEST_USER_TOKEN = "user_token";
    public static final String KEY_SUGGEST_NAME = "name";
    public static final String KEY_SUGGEST_WEBSITE = "website";
    public static final String KEY_SUGGEST_STREAM_URL = "stream_url";

    // ====== StatisticsPlaysRequest ===== //
    public static final String STATISTICS_APP_CODENAME = "app_codename";
    public static final String STATISTICS_DEVICE_TOKEN = "device_token";
    public static final String STATISTICS_PLAYS = "plays";
    public static final String STATISTICS_PLAYS_RADIO_ID = "radio_id";
    public static final String STATISTICS_PLAYS_STREAM_ID = "stream_id";
    /**
     * The name says PLAY_DATE but the string is "connecting_date", and
     * STATISTICS_PODCASTS_PLAY_DATE holds that same string.
     */
    public static final String STATISTICS_PLAYS_PLAY_DATE = "connecting_date";
    /**
     * "start_date" recurs in the podcast, song and usage groups, and "end_date" recurs in the song
     * and usage groups.
     */
    public static final String STATISTICS_PLAYS_START_DATE = "start_date";
    public static final String STATISTICS_PLAYS_END_DATE = "end_date";
    public static final String STATISTICS_PLAYS_SUCCESS = "success";
    public static final String STATISTICS_PLAYS_SOURCE = "source";
    /**
     * The name says only DESCRIPTION, but the key string is "error_description".
     */
    public static final String STATISTICS_PLAYS_DESCRIPTION = "error_description";
    public static final String STATISTICS_PLAYS_HAS_METADATA = "has_metadata";

    // ====== StatisticsPodcastsRequest ===== //
    public static final String STATISTICS_PODCASTS_PODCAST_ID = "podcast_id";
    public static final String STATISTICS_PODCASTS_EPISODE_ID = "episode_id";
    public static final String STATISTICS_PODCASTS_PLAY_DATE = "connecting_date";
    public static final String STATISTICS_PODCASTS_START_DATE = "start_date";
    /**
     * "success" is the same string as STATISTICS_PLAYS_SUCCESS.
     */
    public static final String STATISTICS_PODCASTS_SUCCESS = "success";
    public static final String STATISTICS_PODCASTS_TIME_PLAYED = "time_played";

    // ====== StatisticsSearchesRequest ===== //
    public static final String STATISTICS_SEARCHES = "searches";
    public static final String STATISTICS_SEARCH_SEARCH_TERMS = "search_terms";
    /**
     * The search group uses plain "date", unlike the "start_date" and "end_date" pairs of the
     * other statistics groups.
     */
    public static final String STATISTICS_SEARCH_DATE = "date";
    public static final String STATISTICS_SEARCH_COUNTRY_CODE = "country_code";
    public static final String STATISTICS_SEARCH_SEARCHED_FROM = "searched_from";

    // ====== StatisticsSongsRequest ===== //
    public static final String STATISTICS_SONGS = "songs";
    /**
     * "radio_id" is also STATISTICS_PLAYS_RADIO_ID.
     */
    public static final String STATISTICS_SONG_RADIO_ID = "radio_id";
    public static final String STATISTICS_SONG_SONG_ID = "song_id";
    public static final String STATISTICS_SONG_METADATA = "metadata";
    public static final String STATISTICS_SONG_START_DATE = "start_date";
    public static final String STATISTICS_SONG_END_DATE = "end_date";
    public static final String STATISTICS_SONG_WAS_ZAPPING = "was_zapping";

    // ====== StatisticsUsagesRequest ===== //
    public static final String STATISTICS_USAGES = "app_usage";
    /**
     * The outer usage key STATISTICS_USAGES above is "app_usage", not "usages".
     */
    public static final String STATISTICS_USAGE_START_DATE = "start_date";
    public static final String STATISTICS_USAGE_END_DATE = "end_date";
    /**
     * Its name lacks the USAGE part of its neighbours' names, yet it sits in this group;
     * "user_token" is also held by KEY_SUGGEST_USER_TOKEN, KEY_FAVS_USER_TOKEN and
     * RECOMMENDED_USER_TOKEN.
     */
    public static final String STATISTICS_USER_TOKEN = "user_token";

    // ====== FacebookLoginRequest ===== //
    public static final String KEY_LOGIN_FACEBOOK_TOKEN = "authtoken";
    /**
     * The Facebook login and register groups hold identical strings. Their token key is
     * "authtoken", not a name with "facebook" in it.
     */
    public static final String KEY_LOGIN_FACEBOOK_ID = "facebook_id";
    public static final String KEY_LOGIN_APP_CODENAME = "app_codename";

    // ====== MTLoginEmailRequest ===== //
    public static final String KEY_LOGIN_EMAIL = "email";
    /**
     * The email login and register groups both use "email" and "password".
     */
    public static final String KEY_LOGIN_PASSWORD = "password";

    // ====== FacebookRegisterRequest ===== //
    public static final String KEY_REGISTER_FACEBOOK_TOKEN = "authtoken";
    public static final String KEY_REGISTER_FACEBOOK_ID = "facebook_id";
    public static final String KEY_REGISTER_APP_CODENAME = "app_codename";

    // ====== MTRegisterEmailRequest ===== //
    public static final String KEY_REGISTER_EMAIL = "email";
    public static final String KEY_REGISTER_PASSWORD = "password";

    // ====== MTFavoritesRequest ===== //
    public static final String KEY_FAVS_USER_TOKEN = "user_token";
    public static final String KEY_FAVS_APP_CODENAME = "app_codename";
    /**
     * "favorites_timestamp" differs from RADIOS_TIMESTAMP, which is plain "timestamp".
     */
    public static final String KEY_FAVS_TIMESTAMP = "favorites_timestamp";

    /**
     * KEY_FAVS_ACTION is the key, and the three constants after it are the values that key is
     * paired with: "get", "add" and "remove".
     */
    public static final String KEY_FAVS_ACTION = "action";
    public static final String KEY_FAVS_ACTION_GET = "get";
    public static final String KEY_FAVS_ACTION_ADD = "add";
    public static final String KEY_FAVS_ACTION_REMOVE = "remove";

    public static final String KEY_FAVS_ELEMENT = "element";

    // ====== RegisterPushTokenRequest ===== //
    public static final String REGISTER_PUSH_TOKEN_APP_CODENAME = "app_codename";
    public static final String REGISTER_PUSH_TOKEN_DEVICE_TOKEN = "device_token";
    /**
     * Only this group has "push_token"; its other two keys repeat strings used elsewhere.
     */
    public static final String REGISTER_PUSH_TOKEN_PUSH_TOKEN = "push_token";

    // ====== RecommendedRequest ===== //
    public static final String RECOMMENDED_COUNTRY_CODE = "country_code";
    public static final String RECOMMENDED_APP_CODENAME = "app_codename";
    public static final String RECOMMENDED_DEVICE_TOKEN = "device_token";
    public static final String RECOMMENDED_USER_TOKEN = "user_token";

    // ====== RadiosRequest ===== //
    public static final String RADIOS_APP_CODENAME = "app_codename";
    public static final String RADIOS_APP_VERSION = "app_version";
    public static final String RADIOS_TIMESTAMP = "timestamp";

    // ====== MTAdsPrioritiesRequest ===== //
    public static final String KEY_AD_PRIORITIES_APP_CODENAME = "app_codename";

    // ====== MTAdsRequest ===== //
    public static final String KEY_AD_APP_CODENAME = "app_codename";
    public static final String KEY_AD_LOCALE = "locale";
    /**
     * "version_code" is a different key from the "app_version" used in the device registration and
     * radios groups.
     */
    public static final String KEY_AD_VERSION_CODE = "version_code";

}
