package com.garlano.mytuner.dataprovider.db.errors

/**
 * Exception for issues with the radios database.
 */
class RadiosDatabaseException(message: String? = null, cause: Throwable? = null) :
    RuntimeException(message, cause)
