package com.garlano.coreprovider.ads.error

/**
 * UNKNOWN covers any error code that has no mapping of its own, so new codes do not fail the
 * conversion.
 */
enum class BaseLoadError {
    UNKNOWN,
    EXCEPTION_BEFORE_LOAD,

    /**
     * The ad failed due to an internal error on Google's servers.
     */
    INTERNAL_ERROR,

    /**
     * There was a problem with the ad request.
     */
    INVALID_REQUEST,

    /**
     * The ad request was unsuccessful due to a network error.
     */
    NETWORK_ERROR,

    /**
     * The ad request was successful, but no ad was returned due to lack of ad inventory.
     */
    NO_FILL
}
