/*
 * Lists database-initialisation outcomes: success, a missing database or wrong schema, a specific
 * missing table, geolocation or settings failures, or anything else.
 */
package com.garlano.mytuner.dataprovider.db.errors

enum class InitErrorCode {
    NO_ERRORS,

    DB_MISSING,
    WRONG_SCHEMA,

    TABLE_RADIO_MISSING,
    TABLE_RADIO_CITY_MISSING,
    TABLE_RADIO_GENRES_MISSING,
    TABLE_COUNTRY_MISSING,
    TABLE_CITY_MISSING,
    TABLE_STATE_MISSING,
    TABLE_SETTINGS_MISSING,

    GEOLOCATION_ERROR,
    SETTINGS_ERROR,

    OTHER
}
